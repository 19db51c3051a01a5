package calrarel;

import javax.microedition.midlet.MIDlet;

/** The app's MIDlet base: a MIDlet created again in the same VM starts from the first static state. */
public abstract class FakeMIDlet extends MIDlet {

    /**
     * True once any MIDlet of the app has been built in this VM.
     */
    private static boolean created;

    protected FakeMIDlet() {
        // The first construction keeps the statics that were just loaded. Later constructions
        // reset every recorded class first.
        if (created) {
            CalraRel.resetClasses();
        }
        created = true;
    }
}
