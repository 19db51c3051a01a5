/*
 * Shows a form for the handler server address, the front query and the template switch, and starts
 * the browser when Start is pressed. The three values live in Browser.HandlerUrl[0], HandlerUrl[1]
 * and FeatureFlags.Bool[2]. The constructor fills them through load from the record store, or from
 * the descriptor's Handler-Url, Handler-Query and Handler-Templates properties when no readable
 * record exists. commandAction copies the form back into them, persists them with store, then
 * calls startPoint.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

/**
 * The front screen: the server address (HandlerUrl[0]), the front query (HandlerUrl[1]) and the
 * template switch (FeatureFlags.Bool[2]). Start stores them and starts the browser; the first
 * values come from the descriptor, later ones from the store.
 */
public class HandlerUI implements CommandListener {

    /**
     * Only this exact descriptor value turns templates on; a missing Handler-Templates gives null,
     * which fails the match, so the switch starts off.
     */
    public static final String ON = "on";

    public static final String OFF = "off";

    private static final String STORE = "HandlerUI";

    static {
        CalraRel.classLoaded("HandlerUI");
    }

    private final HandlerUIIFace midlet;

    final TextField server;

    final TextField query;

    final ChoiceGroup templates;

    final Command start = new Command("Start", Command.OK, 1);

    final Command exit = new Command("Exit", Command.EXIT, 2);

    public HandlerUI(HandlerUIIFace midlet) {
        this.midlet = midlet;
        // The listener passed in must also be the MIDlet itself, since properties, the display and
        // notifyDestroyed all go through this cast.
        MIDlet app = (MIDlet) midlet;
        if (!load()) {
            Browser.HandlerUrl[0] = app.getAppProperty("Handler-Url");
            Browser.HandlerUrl[1] = app.getAppProperty("Handler-Query");
            FeatureFlags.Bool[2] = ON.equals(app.getAppProperty("Handler-Templates"));
        }
        Form form = new Form(app.getAppProperty("MIDlet-Name"));
        server = new TextField("Server", Browser.HandlerUrl[0], 400, TextField.URL);
        query = new TextField("Front query", Browser.HandlerUrl[1], 400, TextField.ANY);
        templates = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Templates"}, null);
        templates.setSelectedIndex(0, FeatureFlags.Bool[2]);
        form.append(server);
        form.append(query);
        form.append(templates);
        form.addCommand(start);
        form.addCommand(exit);
        form.setCommandListener(this);
        FakeDisplay.getDisplay(app).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The hook sees the command first; when it reports it handled, nothing below runs.
        if (CalraRel.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == exit) {
            ((MIDlet) midlet).notifyDestroyed();
            return;
        }
        // Any command other than Exit counts as Start.
        Browser.HandlerUrl[0] = server.getString();
        Browser.HandlerUrl[1] = query.getString();
        FeatureFlags.Bool[2] = templates.isSelected(0);
        store();
        midlet.startPoint();
    }

    private static boolean load() {
        byte[] record = BrowserWindow.readRecord(STORE);
        if (record == null) {
            return false;
        }
        try {
            // Fields are read in the order store writes them; a short record throws, and returning
            // false makes the constructor replace all three with descriptor values.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            Browser.HandlerUrl[0] = in.readUTF();
            Browser.HandlerUrl[1] = in.readUTF();
            FeatureFlags.Bool[2] = in.readBoolean();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Stores the handler settings as they stand. */
    public static void store() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF rejects null, so an unset address or query is stored as an empty string.
            out.writeUTF(Browser.HandlerUrl[0] == null ? "" : Browser.HandlerUrl[0]);
            out.writeUTF(Browser.HandlerUrl[1] == null ? "" : Browser.HandlerUrl[1]);
            out.writeBoolean(FeatureFlags.Bool[2]);
            // An IOException is ignored; the values set in memory still hold for this run.
            BrowserWindow.writeRecords(STORE, new byte[][]{bytes.toByteArray()});
        } catch (IOException e) {
        }
    }

    /**
     * Repeats the registration that the static initializer does.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("HandlerUI");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
