package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class m extends FakeMIDlet {

    public static m Code;
    private static boolean started = false;
    public static boolean Code_2 = false;
    public static r Code_3;
    public static FakeDisplay Code_4;
    t controller;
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
        new r();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Code_2 = true;

        // Cleanup runs only once an r has been registered in Code_3; before that only the flags
        // change.
        if (Code_3 != null) {
            if (k.ba) {
                k.aO = -1;
            }

            k.Code(true);
            k.Code("h1", r.I_3);

            // The timer in Code_15 is cancelled only when k.ai is false.
            if (!k.ai) {
                Code_3.Code_15.cancel();
            }
        }
        started = false;
    }

    @Override
    public void startApp() {
        controller = new t(this);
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
