/*
 * Runs a game loop on its own thread and turns platform lifecycle events into flags that only that
 * thread acts on. handleEvent starts the thread on the first event 2 and sets pending show, hide
 * and resume flags; run checks these flags between frames and calls the subclass hooks. A static
 * state goes from 0 (not started) to 1 (running) after initGame, then to 2 (paused) and back, and
 * to 3 on exit. Each frame latches keys, advances events, updates, renders, flushes, ends the
 * frame, then sleeps toward a 20 ms period.
 */
import javax.microedition.lcdui.Display;

public abstract class GameLoop extends FakeMidlet implements Runnable {
	public static GameLoop instance;
	private static Thread loopThread;
	private static int state;
	private static boolean exitRequested;
	private static boolean pendingResume;
	private static boolean pendingShow;
	private static boolean pendingHide;
	private static long nowMillis;
	private static long lastMillis;
	public static int elapsedMillis;
	public static int frameTime;
	public static Display display;

	public GameLoop() {
		instance = this;
		state = 0;
	}

	public static final void requestExit() {
		exitRequested = true;
	}

	public final void startApp() {
		handleEvent(2);
	}

	public final void destroyApp(boolean unconditional) {
		requestExit();
	}

	public final void pauseApp() {
		handleEvent(0);
	}

	public final void run() {
		lastMillis = System.currentTimeMillis();
		do {
			if (exitRequested)
				break;
			nowMillis = System.currentTimeMillis();
			// The gap since the previous iteration, which includes that iteration's sleep.
			elapsedMillis = (int) (nowMillis - lastMillis);
			lastMillis = nowMillis;
			if (state == 0) {
				// initGame runs once, on the loop thread, before any frame.
				initGame();
				state = 1;
				continue;
			}
			if (state == 1) {
				if (pendingShow) {
					instance.onShow();
					pendingShow = false;
				}
				if (pendingHide) {
					instance.onPaused();
					pendingHide = false;
				}
				if (pendingResume) {
					instance.onResumed();
					pendingResume = false;
				}
				// Clamps the gap to 20..150 ms, so a 300 ms stall passes 150 and a 5 ms frame
				// passes 20.
				frameTime = elapsedMillis;
				if (frameTime > 150)
					frameTime = 150;
				else if (frameTime < 20)
					frameTime = 20;
				MainCanvas.latchKeys();
				MainCanvas.advanceEvent();
				update();
				render();
				MainCanvas.instance.flushGraphics();
				endFrame();
				// Sleeps only what remains of 20 ms; a 25 ms frame gives a negative value and no
				// sleep.
				long sleep = 20L - (System.currentTimeMillis() - nowMillis);
				if (sleep > 0L)
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException ignored) {
					}
			} else if (state == 2) {
				// A pause asked by the platform runs here, between frames.
				if (pendingHide) {
					instance.onPaused();
					pendingHide = false;
				}
				try {
					// Polls for a resume twice a second while paused.
					Thread.sleep(500L);
				} catch (InterruptedException ignored) {
				}
				if (pendingResume) {
					instance.onResumed();
					pendingResume = false;
					state = 1;
				}
			}
		} while (true);
		// Reached only once requestExit has set the flag; the exit hook runs, static references
		// are cleared, then the GameRun exit flag is set.
		onExit();
		state = 3;
		display = null;
		loopThread = null;
		notifyDestroyed();
	}

	public static final void handleEvent(int event) {
		// A show is queued in any state.
		if (event == 4)
			pendingShow = true;
		switch (state) {
		case 0: // '\0'
			// The null check stops a repeated start from creating a second canvas and thread.
			if (event == 2 && display == null) {
				display = getDisplay(instance);
				new MainCanvas();
				display.setCurrent(MainCanvas.instance);
				loopThread = new Thread(instance);
				loopThread.start();
			}
			break;
		case 1: // '\001'
			// Events 0 and 1 queue a hide for the loop thread and pause; events 5 and 6 queue a hide
			// then resume.
			if (event == 0 || event == 1) {
				pendingHide = true;
				state = 2;
				break;
			}
			if (event == 5 || event == 6) {
				pendingHide = true;
				pendingResume = true;
			}
			break;
		case 2: // '\002'
			// Only queues the resume; the loop thread moves state back to 1.
			if (event == 2 || event == 3)
				pendingResume = true;
			break;
		}
	}

	public static final void openUrl(String url) {
		try {
			// Exit is requested before the platform request, and any exception from that request
			// is dropped.
			requestExit();
			instance.platformRequest(url);
		} catch (Exception exception) {
		}
	}

	public abstract void initGame();

	public abstract void onPaused();

	public abstract void onResumed();

	public abstract void onExit();

	public abstract void onShow();

	public abstract void update();

	public abstract void render();

	public abstract void endFrame();
}
