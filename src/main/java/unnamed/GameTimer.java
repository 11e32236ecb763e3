/*
 * Tracks elapsed time in numbered slots. start records the current time and zeroes the end time.
 * elapsed subtracts the start from the end time, or from the current time while the end is still
 * 0. allocate must size the arrays before any slot is used.
 */
package unnamed;

public final class GameTimer {

   public static long[] startTimes;
   public static long[] endTimes;


   public static void allocate(int count) {
      startTimes = new long[count];
      endTimes = new long[count];
   }

   public static final long elapsed(int slot) {
      if(endTimes[slot] != 0L) {
         return endTimes[slot] - startTimes[slot];
      }

      return currentTime() - startTimes[slot];
   }

   public static long currentTime() {
      long time = BaseMidlet.canvas.startTime;
      // -1 means no stored time; fall back to the running clock
      if(time == -1L) {
         time = PauseDetector.getElapsedTime();
      }

      return time;
   }

   public static final void start(int slot) {
      startTimes[slot] = currentTime();
      endTimes[slot] = 0L;
   }
}
