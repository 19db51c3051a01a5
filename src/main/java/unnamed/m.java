package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class m extends FakeMIDlet implements HandlerUIIFace {

    public static m instance;
    private static boolean started = false;
    public static boolean destroyed = false;
    public static BrowserCanvas canvas;
    public static FakeDisplay display;
    HandlerUI controller;
    private boolean paused;

    static {
        CalraRel.classLoaded("m");
    }

    public static void exit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    @Override
    public void pauseApp() {
        paused = true;
    }

    /**
     * A resume after pauseApp only clears the flag; the static started flag keeps a second start
     * from building another canvas.
     */
    public void startPoint() {
        instance = this;
        display = FakeDisplay.getDisplay(this);
        if (paused) {
            paused = false;
            return;
        }
        if (started) {
            return;
        }
        started = true;
        new BrowserCanvas();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        destroyed = true;

        // Cleanup runs only once a BrowserCanvas has been registered in canvas; before that only the flags
        // change.
        if (canvas != null) {
            if (BrowserWindow.clearLastPageOnExit) {
                BrowserWindow.lastPageIndex = -1;
            }

            BrowserWindow.saveSettings(true);
            BrowserWindow.saveVector("h1", BrowserCanvas.recentUrls);

            // The timer is cancelled only when BrowserWindow.keepTimer is false.
            if (!BrowserWindow.keepTimer) {
                canvas.timer.cancel();
            }
        }
        started = false;
    }

    @Override
    public void startApp() {
        controller = new HandlerUI(this);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("m");
    }

    /**
     * Resets every static so a later run in the same VM starts with started false and no stale
     * references.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        started = false;
        destroyed = false;
        canvas = null;
        display = null;
    }
}
