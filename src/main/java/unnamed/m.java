package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class m extends FakeMIDlet implements HandlerUIIFace {

    public static m Code;
    private static boolean started = false;
    public static boolean Code_2 = false;
    public static BrowserCanvas Code_3;
    public static FakeDisplay Code_4;
    HandlerUI controller;
    private boolean paused;

    static {
        CalraRel.classLoaded("m");
    }

    public static void Code() {
        Code.destroyApp(false);
        Code.notifyDestroyed();
    }

    @Override
    public void pauseApp() {
        paused = true;
    }

    /**
     * A resume after pauseApp only clears the flag; the static started flag keeps a second start
     * from building another r.
     */
    public void startPoint() {
        Code = this;
        Code_4 = FakeDisplay.getDisplay(this);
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
        Code_2 = true;

        // Cleanup runs only once a BrowserCanvas has been registered in Code_3; before that only the flags
        // change.
        if (Code_3 != null) {
            if (BrowserWindow.clearLastPageOnExit) {
                BrowserWindow.lastPageIndex = -1;
            }

            BrowserWindow.saveSettings(true);
            BrowserWindow.saveVector("h1", BrowserCanvas.recentUrls);

            // The timer is cancelled only when BrowserWindow.keepTimer is false.
            if (!BrowserWindow.keepTimer) {
                Code_3.timer.cancel();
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
        Code = null;
        started = false;
        Code_2 = false;
        Code_3 = null;
        Code_4 = null;
    }
}
