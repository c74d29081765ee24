/*
 * Acts as the platform entry point, storing itself and its display in static fields that
 * FakeMidlet forwards to. The first startApp creates GameRun; later starts and any pause forward
 * to GameRun.object when it is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static MainMidlet game_midlet = null;
	public static Display game_display = null;
	public static GameRun game_run = null;

	public MainMidlet() {
		game_midlet = this;
		game_display = Display.getDisplay(game_midlet);
	}

	public void startApp() {
		if (game_run == null) {
			game_run = new GameRun();
		} else {
			if (GameRun.object != null) {
				GameRun.object.startApp();
			}
		}
	}

	public void pauseApp() {
		if (GameRun.object != null) {
			GameRun.object.pauseApp();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Clears the current screen before dropping GameRun and notifying the platform.
		Display.getDisplay(game_midlet).setCurrent(null);
		game_run = null;
		notifyDestroyed();
	}
}
