/*
 * Gives game code the lifecycle and platform calls of a MIDlet by forwarding them to the
 * MainMidlet instance kept in static fields, so subclasses need not be real MIDlets. Subclasses
 * supply startApp, pauseApp and destroyApp. notifyDestroyed only sets the GameRun exit flag, and
 * platformRequest sets a GameRun flag before it forwards.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

public abstract class FakeMidlet {
	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/**
	 * Ignores its argument and returns the display that the MainMidlet constructor captured.
	 */
	public static Display getDisplay(FakeMidlet midlet) {
		return MainMidlet.game_display;
	}

	public final String getAppProperty(String key) {
		return MainMidlet.game_midlet.getAppProperty(key);
	}

	public final void resumeRequest() {
		MainMidlet.game_midlet.resumeRequest();
	}

	public final int checkPermission(String permission) {
		return MainMidlet.game_midlet.checkPermission(permission);
	}

	public final void notifyDestroyed() {
		GameRun.exitGame = true;
	}

	public final boolean platformRequest(String URL)
			throws ConnectionNotFoundException {
		GameRun.bCalledPlatformRequest = true;
		return MainMidlet.game_midlet.platformRequest(URL);
	}

	public final void notifyPaused() {
		MainMidlet.game_midlet.notifyPaused();
	}

	/**
	 * Returns str unchanged only when bPatchGmg is false, "gmg" occurs past index 0 and suffix is
	 * absent; otherwise appends suffix. For example, ("xgmg", "_a", false) gives "xgmg". Inputs
	 * and result are printed first.
	 */
	public static String getString(String str, String suffix, boolean bPatchGmg) {
		System.out.println();
		System.out.println("str: " + str);
		System.out.println("str.indexOf: "+ str.indexOf("gmg"));
		System.out.println("suffix: "+ suffix);
		System.out.println("bPatchGmg: "+ bPatchGmg);
		System.out.println("final: "+ ((!bPatchGmg && str.indexOf("gmg") > 0 && str.indexOf(suffix) < 0) ? str : (str + suffix)));
		System.out.println();
		return (!bPatchGmg && str.indexOf("gmg") > 0 && str.indexOf(suffix) < 0) ? str
				: (str + suffix);
	}
}
