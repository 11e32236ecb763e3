package unnamed;

/**
 * <p>Skeleton for a game loop that runs in its own thread and can be put to sleep and woken up.</p>
 */
public abstract class GameThread extends PersistentRecord implements Runnable {
	private static final int TASK_NONE = 0;
	private static final int TASK_WAIT = 1;
	private static final int TASK_PAUSE = 2;
	private static final int TASK_NOTIFY = 3;
	
	/** State variable controls mutually exclusive access to {@code worker}. */
    volatile int state = TASK_NONE;

    /** The {@code Thread} the loop runs in. */
    Thread worker;

    /** Used to implement a simple lock guarding {@code state}. */
    byte[] lock = new byte[0];
    volatile boolean running; // flag to allow a normal exit from the loop method
    private boolean paused; // set by stop()
    public long startTime = -1L; // time recorded the first time the task is put to sleep

	protected GameThread() {
		// empty
	}
	
	/**
	 * <p>Wake up the task if it is asleep, or notify it that it should wake up when
     * it pauses.</p>
     *
     * <p>This method never blocks.  It acquires {@code lock} to signal the worker
     * thread when it pauses.</p>
	 */
	public final void wake() {
        synchronized (lock) {
            // A task that was only asked to wait has not paused yet, so it is marked as notified
            // instead of being woken.
            if (state == TASK_WAIT) {
            	state = TASK_NOTIFY;
            }
            else {
                // The pause thread is committed to pausing once it acquires 'lock',
                // so this notification can't go unheeded.
                if (state != TASK_NOTIFY) {
                	state = TASK_NONE;
                	lock.notifyAll();
                }
            }
        }
	}
	
	/**
	 * <p>Ask the task to pause at the next possible moment.  Note that this method can
     * return before the task is actually paused.</p>
	 */
	public final void sleep() {
		synchronized(lock) {
			// startTime records only the first sleep; later sleeps keep it.
			if(startTime == -1L)
				startTime = PauseDetector.getElapsedTime();
			pauseSounds();
			
			// Sleep is only requested while the loop runs and is not already paused.
			if(running && state != TASK_PAUSE)
				state = TASK_WAIT;
		}
	}
	
	/**
	 * called while holding the lock when the task is put to sleep
	 */
	public abstract void pauseSounds();
	
	public abstract void onPause();
	
	/**
	 * 
	 * 
	 * @param startTime
	 * @param pauseDuration
	 */
	public abstract void shiftTimers(final long startTime, final long pauseDuration);
		
	public abstract void releaseHeldKeys();
	
	public abstract void resumeSounds();
	
	public abstract void run();

	/**
	 * stops the loop and waits for the worker thread unless called from it
	 * 
	 * @param pause
	 */
	public final void stop(final boolean pause) {
		paused = pause;
		running = false;
		wake();
		
		// Joining the worker from within itself would never return, so the wait is skipped on that
		// thread.
		if(Thread.currentThread() != worker) {
			try {
				worker.join();
			}
			catch(Exception ex) {
				// don't care;
			}
		}
	}
	
	public abstract void cleanup();
	
	public final void showNotify() {
		wake();
	}
	
	public final void hideNotify() {
		sleep();
	}
}
