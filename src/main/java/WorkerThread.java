public final class WorkerThread extends Thread {
	private boolean pending;
	private int pendingId;
	private int pendingArg;

	public WorkerThread() {
		pending = false;
		pendingId = -1;
		pendingArg = 0;
	}

	/**
	 * Holds the monitor except while waiting, so submit blocks during playback.
	 */
	public final synchronized void run() {
		do {
			if (pending) {
				if (pending) {
					MainCanvas.playSound(pendingId, pendingArg);
					pending = false;
				}
				continue;
			}
			try {
				wait();
				continue;
			} catch (InterruptedException exception) {
				return;
			}
		} while (true);
	}

	/**
	 * Only the newest request is kept; one submitted before the worker reads it replaces the
	 * earlier one.
	 */
	public final synchronized void submit(int soundId, int arg) {
		pendingId = soundId;
		pendingArg = arg;
		pending = true;
		notify();
	}
}
