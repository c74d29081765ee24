/**
 * Drives GameCanvas2 through the lifecycle: the constructor creates and initialises the shared
 * canvas once, startApp shows it on the first start and notifies it, pauseApp hides it, and
 * destroyApp shuts it down.
 */
public class MainApp_01 extends FakeMidlet {
	public MainApp_01() {
		if (GameCanvas2.canvas == null) {
			GameCanvas2.canvas = new GameCanvas2(this);
			GameCanvas2.initGame();
			GameCanvas2.display = null;
		}
	}

	public final void startApp() {
		if (GameCanvas2.display == null) {
			GameCanvas2.display = getDisplay(this);
			GameCanvas2.display.setCurrent(GameCanvas2.canvas);
		}
		GameCanvas2.canvas.showNotify();
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas2.waitAndShutdown();
	}

	public final void pauseApp() {
		GameCanvas2.canvas.hideNotify();
	}
}
