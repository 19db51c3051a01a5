package unnamed;

import java.util.TimerTask;

/**
 * A job for the canvas's timer or the event queue, picked by its type: 0 key repeat, 1 the load
 * animation, 2 the clock, 3 the event queue, 4 the end of a '#'/'*' key wait, 5 a repaint,
 * 6 a navigation to url, 24 the speed dial hint.
 */
public final class ScheduledTask extends TimerTask {

    /** A repaint is scheduled and not yet done. */
    public static boolean pending;

    public final int type;

    public String url;

    public ScheduledTask(int type) {
        this.type = type;
    }

    public void run() {
        BrowserCanvas canvas = Browser.canvas;
        // Types 1 and 24, and any unknown type, fall to default and only repaint the bar.
        switch (type) {
            case 0:
                canvas.checkRepeat();
                break;
            case 2:
                canvas.updateStatusText();
                canvas.repaintBar();
                break;
            case 3:
                BrowserWindow.processEvents(canvas, 0);
                break;
            case 4:
                // Clearing both ends the '#'/'*' wait, so the next press is taken as a new key.
                canvas.multiTapKey = 0;
                canvas.repeatTask = null;
                canvas.repaintBar();
                break;
            case 5:
                canvas.repaint();
                break;
            case 6:
                // url has to be set before this task runs.
                BrowserCanvas.topWindow().load(BrowserWindow.resolveUrl(url), null, null);
                break;
            default:
                canvas.repaintBar();
                break;
        }
    }

    public static void scheduleRepaint() {
        // Repaints asked for within the 20 ms delay share one task. Nothing in this class clears
        // pending, so the painting code has to, or no later repaint is scheduled.
        if (!pending) {
            pending = true;
            Browser.canvas.timer.schedule(new ScheduledTask(5), 20);
        }
    }

    /** A painted frame: a page still loading keeps the bar's animation going. */
    public static void onFrameDone(BrowserPage page) {
        if (page != null && !page.done) {
            Browser.canvas.repaintBar();
        }
    }
}
