package calrarel;

import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

import calrarel.misc.PublicKeys;

/**
 * The harness between the app and the MIDP platform: the app's log stream, the command and key
 * hooks, the record stores, and the names of the loaded classes whose static state
 * {@link ClassManager} resets when a MIDlet is created again in the same VM.
 */
public final class CalraRel {

    /**
     * The app's log stream. writeRecords and recordInput print through it, so assigning another
     * stream redirects their output.
     */
    public static PrintStream out = System.out;

    /**
     * Class names in order of first load, each name held once.
     */
    private static final Vector loaded = new Vector();

    public static void classLoaded(String name) {
        if (!loaded.contains(name)) {
            loaded.addElement(name);
        }
    }

    /** Cleans every recorded class, then runs its static re-initialisation. */
    static void resetClasses() {
        // Works on a snapshot, so the loops run over a fixed set of names even when a
        // re-initialisation calls classLoaded again.
        Object[] names = new Object[loaded.size()];
        loaded.copyInto(names);
        // Every class is cleaned before any is re-initialised, so no class rebuilds its statics
        // from another class's old state.
        for (int i = 0; i < names.length; i++) {
            ClassManager.cleanClass((String) names[i]);
        }
        for (int i = 0; i < names.length; i++) {
            ClassManager.reinitClass((String) names[i]);
        }
    }

    /**
     * Lets the harness take a command before the app. It takes one that arrives off the host's
     * event thread (a soft key clicked in the window) and hands it to that thread, where the
     * listener runs it in turn with the screen switches, as on a phone; it takes no other.
     */
    public static boolean previewCommandAction(final CommandListener listener, final Command command,
            final Displayable displayable) {
        // A command already on the host's event thread goes straight to the app's listener.
        if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            return false;
        }
        // Queued behind pending screen switches, so the listener sees the screen the command was
        // chosen on, as on a phone.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                listener.commandAction(command, displayable);
            }
        });
        return true;
    }

    /**
     * The owner is not used: the store always opens in this MIDlet's own suite.
     */
    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    /**
     * The owner is not used here either; a missing store raises RecordStoreException to the
     * caller.
     */
    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /**
     * The global key hooks pass the raw key code to the target unchanged.
     */
    public static void globalKeyPressed(PublicKeys target, int keyCode) {
        target.__keyPressed(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys target, int keyCode) {
        target.__keyRepeated(keyCode);
    }

    public static void globalKeyReleased(PublicKeys target, int keyCode) {
        target.__keyReleased(keyCode);
    }
}
