/**
 * Plays sounds on its own thread: submit stores a sound id and loop count and wakes run, which
 * plays it and waits again. Both hold the object's lock, and an interrupt while waiting ends the
 * thread.
 */
public final class WorkerThread extends Thread {
	private boolean pending;
	private int pendingId;
	private int pendingLoopCount;

	public WorkerThread() {
		pending = false;
		pendingId = -1;
		pendingLoopCount = 0;
	}

	public final synchronized void run() {
		do {
			if (pending) {
				if (pending) {
					MainCanvas.playSound(pendingId, pendingLoopCount);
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

	public final synchronized void submit(int soundId, int loopCount) {
		pendingId = soundId;
		pendingLoopCount = loopCount;
		pending = true;
		notify();
	}
}
