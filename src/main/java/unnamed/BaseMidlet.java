/*
 * Ties the MIDlet lifecycle to one game canvas, kept with the midlet in static fields and shown on
 * construction. Starting creates the canvas worker thread or wakes an existing one, pausing puts
 * the canvas to sleep, and destroying stops it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
    public static BaseMidlet instance;
    public static GameCanvasBase canvas;

    public BaseMidlet(GameCanvasBase gameCanvas) {
        instance=this;
        canvas=gameCanvas;
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void startApp() {
        synchronized(canvas.lock) {
            // A new worker is created only when none exists and the running flag is set, with
            // state reset to 0 first; the lock keeps the check and the start together.
            if((canvas.worker == null) && canvas.running) {
                canvas.state=0;
                canvas.worker=new Thread(canvas);
                canvas.worker.start();
            } else {
                canvas.wake();
            }
        }
    }

    protected void pauseApp() {
        canvas.sleep();
    }

    protected void destroyApp(boolean canRefuse) {
        canvas.stop(true);
    }
}
