package unnamed;

/**
 * Detects stalls of the runner thread by timing a 200 ms sleep; getElapsedTime subtracts the
 * stalled span so game time excludes suspension.
 */
public final class PauseDetector implements Runnable {
	private static long accumulatedTime = 0; // time spent stalled (ms)
	private static long lastTime = -1;
	private static Object tickLock = new Object();
	private static Object waitLock = new Object();
	private static MainCanvas callbacks;
	private static volatile boolean stopped = false;
	private static volatile boolean pausedFlag = false;
	private static volatile int counter = 0;
	
	private static volatile boolean flag = false;
	public PauseDetector(MainCanvas canvas) {
		callbacks = canvas;
	}
	public static long getElapsedTime() {
		long now = System.currentTimeMillis();
		// If the caller has gone longer than the stall threshold without a tick, it blocks
		// until run() reports, either the stall or a normal tick.
		if(!pausedFlag&&callbacks!=null&&lastTime!=-1&&(now-lastTime)>callbacks.stallThreshold()) {
			synchronized(waitLock) {
				try{
					waitLock.wait();
				} catch(Exception x){}
			}
		}
		if(pausedFlag) {
			// Adds the span from the previous call to now, so the whole gap since the last tick
			// counts as paused time.
			accumulatedTime += now-lastTime; // how long it stalled
			pausedFlag = false;
		}
		lastTime = System.currentTimeMillis();
		return now - accumulatedTime; // running time, not counting stalls
	}

	public final void run() {
		while(true) {
			try {
				long timeReal1 = System.currentTimeMillis();
				Thread.sleep(200L);
				long timeReal2 = System.currentTimeMillis();
				synchronized (tickLock) {
					// The sleep overran: the application was suspended
					if((timeReal2-timeReal1)>callbacks.stallThreshold()) {
						stopped = false;
						pausedFlag = true;
						synchronized(waitLock) {
							waitLock.notifyAll();
						}
						
						Thread.sleep(200L);
						
						try{
							callbacks.pauseForStall();
						}catch(Throwable q) {}
						try{
							Thread.sleep(200L);
						}catch(InterruptedException i){}

						try{
							callbacks.resumeAfterStall();
						}catch(Throwable q) {}
					} else {
						synchronized(waitLock) {
							waitLock.notifyAll();
						}
					}
				}
			} catch (Throwable e) {
			}
		}
	}
}
