/*
 * Spreads a list of load steps over successive calls instead of running them all at once. setItems
 * installs the list, step passes items to the handler given to setHandler, and progress reports
 * how far loading has got.
 */
package unnamed;

public final class Preloader {
    private static boolean busy = false;
    private static int[] items;
    private static int index;
    private static MainCanvas handler;

    private Preloader() {
    }

    public static void setHandler(final MainCanvas handler) {
        Preloader.handler = handler;
    }

    /**
     * Handles at least one item per call and stops after 100 ms; the call after the last item
     * clears the list.
     */
    public static void step() {
        if (items != null) {
            if (index < items.length) {
                // process items for at most 100 ms per call
                final long start = PauseDetector.getElapsedTime();
                do {
                    handler.runLoadStep(items[index]);
                } while (++index < items.length && PauseDetector.getElapsedTime() - start < 100L);
            } else {
                items = null;
            }
        }
    }

    public static void setItems(final int[] items) {
        Preloader.items = items;
        index = 0;
    }

    /**
     * Progress is in 1/4096 units: 3 of 8 items gives 3 * 4096 / 8 = 1536, a finished list gives
     * 4096, and -4096 means no list.
     */
    public static int progress() {
        if (items == null) {
            return -4096;
        }
        return (index << 12) / items.length;
    }

    public static boolean cancel() {
        busy = false;
        return false;
    }
}
