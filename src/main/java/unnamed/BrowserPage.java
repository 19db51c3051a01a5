/*
 * Holds one page of a window and the steps that turn the page format into pixels. parse reads the
 * lines into the items Vector, and each F line goes into forms. layout wraps the items into lines
 * for a width, and paint, itemBounds and itemAt all work from those lines. addItem, setInputValue
 * and relayout set lines to null, so the next layout builds them again; otherwise layout keeps its
 * lines while the width stays the same. The owning window and its fetch thread set the load state,
 * the sizes, the stream and the soft-key indexes directly on the public fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * One page of a window: read from the page format (UTF-8 lines {@code T} title, {@code X} text,
 * {@code L} url TAB text, {@code F} form action, {@code I} name TAB value, {@code S} submit label),
 * laid out to a width and painted with its focused item. Server pages and local pages share it.
 * Each item is an Object[]: [0] kind char, [1] text or name, [2] url or value, [3] form index.
 */
public final class BrowserPage {

    /**
     * These static icon arrays are shared by every page; staticSuperCleaningRoutine sets both back
     * to null when the classes are reset.
     */
    public static Image[] bulletIcons;

    public static Image[] statusIcons;

    public BrowserWindow window;

    public String url;

    public String target;

    /**
     * Goes to the handler server as the d field of BrowserWindow.askServer; null sends an empty
     * value.
     */
    public String postData;

    public String title = "";

    /** Where a saved target goes, and whether a transfer of it runs. */
    public String filePath;

    /**
     * Set once a save of this page has started from special page 60, so a second save command on
     * the same page does nothing.
     */
    public boolean busy;

    /**
     * Set when parsing ends, when the fetch fails or when stop runs; stop acts only while it is
     * still false.
     */
    public boolean done;

    /**
     * Set by the fetch thread when the response is not text/plain. Such a page is never parsed,
     * and its connection stays open for the save.
     */
    public boolean saveable;

    public boolean fitToScreen = true;

    /**
     * BrowserWindow.run sets it to 1 when the fetch is queued, 2 once the server answered, 3 once
     * the body stream is open and 4 when the body waits to be saved.
     */
    public int loadState;

    /**
     * Taken from HttpConnection.getLength, which gives -1 when the length is unknown.
     */
    public int totalSize;

    public int receivedBytes;

    /**
     * Command indexes that BrowserWindow.onLoadFinished copies to the canvas soft keys;
     * BrowserWindow.show replaces them for menus, dialogs and the list pages.
     */
    public int leftCommand = 0;

    public int rightCommand = 1;

    public int savedLeftCommand;

    public int savedRightCommand;

    public int securityLevel;

    public int inputMode;

    /**
     * The width the current lines were wrapped to; layout compares it to skip a rebuild.
     */
    public int layoutWidth;

    public long lastUsed;

    public Object cache;

    public ConnectionInputStream stream;

    public final Vector items = new Vector();

    /**
     * Form action URLs in the order of their F lines. An item's [3] indexes this vector.
     */
    private final Vector forms = new Vector();

    /** Laid out lines: Object[]{text, Integer item index (-1 for none)}. */
    private Vector lines;

    /**
     * The index into items of the focused item; -1 means none.
     */
    public int focus = -1;

    /**
     * The pixel offset in page coordinates that sits at the top of the view.
     */
    public int scroll;

    static {
        CalraRel.classLoaded("o");
    }

    public BrowserPage(BrowserWindow window, String url, String target, String postData) {
        this.window = window;
        this.url = url;
        this.target = target;
        this.postData = postData;
        lastUsed = System.currentTimeMillis();
    }

    /** Reads a local page, written in the page format, at once. */
    public final void parse(String content) {
        // A local page has no stream that can fail, so any read error is ignored.
        try {
            parse(new ByteArrayInputStream(BrowserWindow.utf8(content)));
        } catch (IOException e) {
        }
        // Set even when reading failed, so stop on a local page does nothing.
        done = true;
    }

    /**
     * Reads one char at a time. A newline or the end of input completes a line, and a \r is
     * dropped, so CRLF text gives the same lines as LF. Empty lines are skipped, which keeps
     * charAt(0) in addLine in range.
     */
    public final void parse(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            if (c == '\n' || c == -1) {
                if (line.length() > 0) {
                    addLine(line.toString());
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
    }

    private void addLine(String line) {
        char kind = line.charAt(0);
        String rest = line.substring(1);
        String first = rest;
        String second = "";
        int tab = rest.indexOf('\t');
        if (tab >= 0) {
            first = rest.substring(0, tab);
            second = rest.substring(tab + 1);
        }
        switch (kind) {
            case 'T':
                // The title takes the whole rest of the line, tabs included.
                title = rest;
                return;
            case 'F':
                forms.addElement(rest);
                return;
            // A link line without a tab shows its url as its text.
            case 'L':
                // a link: the text is shown, the url is followed
                addItem(kind, second.length() > 0 ? second : first, first);
                return;
            case 'I':
            case 'X':
            case 'S':
                // Only an input uses second, as its value; text and submit lines keep their text
                // in first.
                addItem(kind, first, second);
                return;
            default:
                return;
        }
    }

    private void addItem(char kind, String text, String arg) {
        // The form index is forms.size()-1, the form of the last F line read so far, or -1 before
        // any F. Clearing lines forces a new layout.
        items.addElement(new Object[]{new Character(kind), text, arg, new Integer(forms.size() - 1)});
        lines = null;
    }

    public static char kind(Object[] item) {
        return ((Character) item[0]).charValue();
    }

    public final Object[] item(int index) {
        // Gives null for any index out of range, -1 included, so callers may pass focus unchecked.
        return index < 0 || index >= items.size() ? null : (Object[]) items.elementAt(index);
    }

    public final boolean isFocusable(int index) {
        Object[] item = item(index);
        // Every item but plain text can take the focus; an index out of range cannot.
        return item != null && kind(item) != 'X';
    }

    /** The number of focusable items before the given one: the entry's place in a list page. */
    public final int focusableIndex(int index) {
        // Counts the focusable items up to and including the given one, starting from -1. For
        // items X, L, L and index 2 the count is -1+1+1 = 1, the second link's place in the list.
        // A negative index gives -1.
        int count = -1;
        for (int i = 0; i <= index && i < items.size(); i++) {
            if (isFocusable(i)) {
                count++;
            }
        }
        return index < 0 ? -1 : count;
    }

    /** The form's data, name=value pairs with their values encoded. */
    public final String formData(int form) {
        // Names and values are both encoded with + for spaces. For an input q with value "a b" the
        // result is "q=a+b". Inputs of other forms are skipped, and a form with no inputs gives
        // "".
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Object[] item = item(i);
            if (kind(item) == 'I' && ((Integer) item[3]).intValue() == form) {
                if (data.length() > 0) {
                    data.append('&');
                }
                data.append(BrowserWindow.urlEncode((String) item[1], true)).append('=')
                        .append(BrowserWindow.urlEncode((String) item[2], true));
            }
        }
        return data.toString();
    }

    public final String formAction(int form) {
        // An index with no F line, such as -1 for inputs before any form, posts to the page's own
        // url.
        return form < 0 || form >= forms.size() ? url : (String) forms.elementAt(form);
    }

    public final String inputValue(int index) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Object[] item = item(i);
            if (kind(item) == 'I' && count++ == index) {
                return (String) item[2];
            }
        }
        return "";
    }

    /** Reads the Handler Menu's inputs back and stores them as the handler screen does. */
    public final void ReadConfig() {
        // Depends on the input order that BrowserWindow.specialPage writes for the Handler Menu
        // (page 116): the two handler URL parts, then an on/off value compared with HandlerUI.ON.
        Browser.HandlerUrl[0] = inputValue(0);
        Browser.HandlerUrl[1] = inputValue(1);
        FeatureFlags.Bool[2] = inputValue(2).equals(HandlerUI.ON);
        HandlerUI.store();
    }

    /**
     * Returns 1 when the focused item is an input and takes the text, or 0 when it is not.
     */
    public final int setInputValue(String text) {
        Object[] item = item(focus);
        if (item == null || kind(item) != 'I') {
            return 0;
        }
        item[2] = text;
        lines = null;
        return 1;
    }

    public final void setState(int state) {
        loadState = state;
    }

    public final boolean handleInput(String text, boolean submit) {
        return false;
    }

    public final void stop() {
        // The done check keeps this to one run. The stream is aborted with its errors ignored, and
        // the window then drops this page if it is still the window's pending fetch.
        if (!done) {
            done = true;
            if (stream != null) {
                try {
                    stream.abort();
                } catch (IOException e) {
                }
            }
            window.onStopped(this);
        }
    }

    public final boolean isSaveable() {
        return saveable;
    }

    public final int getTotalSize() {
        return totalSize;
    }

    public final int getLoadedSize() {
        return receivedBytes;
    }

    public final int getReceivedBytes() {
        return receivedBytes;
    }

    public final boolean hasAddress() {
        // Special pages have no address, so addBookmark skips them.
        return BrowserWindow.specialPageId(url) == -1;
    }

    public final String getAddress() {
        return url;
    }

    public final String getBaseUrl() {
        return url;
    }

    public final Image getFavicon() {
        return null;
    }

    /**
     * Level 1 drops only the cache. Level 2 and above also drop the lines, which the next layout
     * builds again.
     */
    public final void release(int level) {
        cache = null;
        if (level >= 2) {
            lines = null;
        }
    }

    public final void relayout() {
        lines = null;
    }

    /** Breaks the items into lines that fit the width. */
    public final void layout(int width) {
        if (lines != null && layoutWidth == width) {
            return;
        }
        layoutWidth = width;
        Vector laidOut = new Vector();
        // Layout, paint and lineHeight must all use fonts[2], or the wrapped widths and the line
        // heights would not match.
        Font font = BrowserWindow.fonts[2];
        for (int i = 0; i < items.size(); i++) {
            Object[] item = item(i);
            String text = (String) item[1];
            switch (kind(item)) {
                // Inputs show as "Name: [value]" and submits as "[ Send ]"; this decoration is
                // wrapped with the text.
                case 'I':
                    text = text + ": [" + item[2] + "]";
                    break;
                case 'S':
                    text = "[ " + text + " ]";
                    break;
                default:
                    break;
            }
            Integer index = new Integer(i);
            while (true) {
                int end = text.length();
                // While the piece is too wide, end moves back to the last space before it, or by
                // one char when there is none. It never drops below 1, so each line holds at least
                // one char and the loop always advances. With "aaa bbb" too wide as a whole, end
                // goes to 3 and the line is "aaa".
                while (end > 1 && font.stringWidth(text.substring(0, end)) > width) {
                    int space = text.lastIndexOf(' ', end - 1);
                    end = space > 0 ? space : end - 1;
                }
                laidOut.addElement(new Object[]{text.substring(0, end), index});
                // The trim removes the space at the break, so the next line does not start with
                // it.
                text = text.substring(end).trim();
                if (text.length() == 0) {
                    break;
                }
            }
        }
        lines = laidOut;
    }

    public final int lineHeight() {
        // The font height plus a 2 px gap, used for every line, so line i starts at i*lineHeight.
        return BrowserWindow.fonts[2].getHeight() + 2;
    }

    public final int contentHeight() {
        return lines == null ? 0 : lines.size() * lineHeight();
    }

    /** The top and bottom of an item in page coordinates, or null. */
    public final int[] itemBounds(int index) {
        int top = -1;
        int bottom = -1;
        for (int i = 0; lines != null && i < lines.size(); i++) {
            if (((Integer) ((Object[]) lines.elementAt(i))[1]).intValue() == index) {
                if (top < 0) {
                    top = i * lineHeight();
                }
                bottom = (i + 1) * lineHeight();
            }
        }
        return top < 0 ? null : new int[]{top, bottom};
    }

    /** The item on the line at a page y, or -1. */
    public final int itemAt(int y) {
        int line = y / lineHeight();
        if (lines == null || y < 0 || line >= lines.size()) {
            return -1;
        }
        return ((Integer) ((Object[]) lines.elementAt(line))[1]).intValue();
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        // The 2 px margin on each side matches the box[2]-4 that BrowserWindow.layout passes, so
        // the cached lines are reused here.
        layout(width - 4);
        int[] colors = BrowserCanvas.colors;
        BrowserWindow.fillRect(g, x, y, width, height, colors[3]);
        g.setFont(BrowserWindow.fonts[2]);
        int lineHeight = lineHeight();
        // Starts at the first line that reaches the view and stops once a line begins below it.
        int first = Math.max(0, scroll / lineHeight);
        for (int i = first; i < lines.size(); i++) {
            int top = y + i * lineHeight - scroll;
            if (top > y + height) {
                break;
            }
            Object[] line = (Object[]) lines.elementAt(i);
            int index = ((Integer) line[1]).intValue();
            char kind = kind(item(index));
            String text = (String) line[0];
            // The focused item gets colors[6] behind colors[7]. Other lines use colors[4] for
            // plain text and colors[5] for links, inputs and submits.
            if (index == focus) {
                BrowserWindow.fillRect(g, x, top, width, lineHeight, colors[6]);
                g.setColor(colors[7]);
            } else {
                g.setColor(kind == 'X' ? colors[4] : colors[5]);
            }
            g.drawString(text, x + 2, top + 1, Graphics.TOP | Graphics.LEFT);
            // Links are underlined 2 px above the bottom of their line.
            if (kind == 'L') {
                int baseline = top + lineHeight - 2;
                g.drawLine(x + 2, baseline, x + 2 + BrowserWindow.fonts[2].stringWidth(text), baseline);
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("o");
    }

    /**
     * Only the shared icon arrays need clearing; everything else is per instance.
     */
    public static void staticSuperCleaningRoutine() {
        bulletIcons = null;
        statusIcons = null;
    }
}
