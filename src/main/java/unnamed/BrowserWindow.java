/*
 * Combines the browser's shared static state and helpers with one window on the canvas's stack.
 * The static members keep device flags and settings, read and write record stores, and load
 * resources and images. They also handle fonts, list entries and URL text, and hold a queue of
 * ScheduledTask events that processEvents runs on the caller's thread. An instance loads URLs: a
 * menu or dialog prefix opens a new window, special: pages are run or built locally, and http(s)
 * pages are fetched on the window's own thread through the handler server via askServer. show then
 * makes the loaded page current and pushes the old one to the history. The instance also lays out
 * and paints its page, and turns keys and pointer events into scrolling, following links, editing
 * inputs and submitting forms.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * The browser's static helper (device flags, strings, fonts, resources, settings, lists, URLs and
 * the event queue) and a window on the canvas's stack. Window types are bits: 1 the page window,
 * 2 a menu, 4 a second page window, 8 a dialog or overlay, 16 a text editor over an input.
 */
public final class BrowserWindow implements Runnable {

    /* ---- Device flags, set by the canvas from what the platform reports ---- */
    public static boolean altSoftkeys, animationsEnabled, compactLayout, compactScreen, disableCache,
            disableSound, exitFullScreenForInput, fileApiAvailable, filterIntentKey, fullRepaint, gcWorkaround,
            glyphCacheEnabled, hasAlpha, hasFullAlpha, hasPointer, hasPointerMotion, hasSkinImage, highMemory,
            landscapeDefault, landscapeDevice, legacyS60, limitTextBox, limitedImages, lowColor, mediaKeys,
            menuOnCenter, nativeCommands, nativeInput, nativeKeyRepeat, nativeMenus, noBoldFont, noCanvasCache,
            noFullScreen, noRecordSize, noSmoothScroll, noSpriteTest, noTransparency, prepareRgb, qwertyKeyboard,
            recreateTextBox, relayoutOnResize, rimDevice, rotateSoftkeys, samsungDevice, showHelpCommand,
            showSubmitAlert, signatureFound, skipBenchmark, slowClipping, slowDevice, slowNetwork, slowScaling,
            smallIcons, smallScreen, smsAvailable, softkeyBounce, squareBuffer, starKeyAsStart, stickyPointer,
            suppressFirstCommand, swapSoftkeys, symbolKeyMenu, timerRepaint, topSoftkeys, touchOnly,
            transformBug, useOffscreen, wideScreenDevice, wideTouchScreen, keyOnRelease, rotated, saveSupported,
            inputLocked, preloadDone, debugMode, warnWideLayout, defaultSkin, keepTimer, clearLastPageOnExit, enhanced;

    /**
     * Of these, touchSlop is the pixel distance a drag must pass before onPointerDragged scrolls.
     * searchEngine is the engine index chosen on page 109, and it is set back to 0 when a list
     * entry is deleted.
     */
    public static int platform, keyLayout, touchMode, inputStyle, maxTextLength, scrollDelay, keyDelay,
            networkDelay, keyRepeatDelay, benchmarkScale, benchmarkThreshold, drawBenchmark, touchSlop,
            fileReadPermission, fileWritePermission, loadProgress, lockProgress, progressValue, progressMax,
            uploadTotal, uploadTransferred, searchEngine, lastPageIndex, inputMode;

    /**
     * checkMemory sets freeMemory and resetIdleTimer sets idleSince.
     */
    public static long freeMemory, usedMemory, idleSince;

    public static String keyMapFrom, keyMapTo, uaProperty, appName, edition, language, homeUrl, startupUrl,
            profileUrl, skinName;

    public static byte[][] glyphCache;

    public static Object[] preloadItems;

    public static Font[] fonts;

    /**
     * Per-font offsets with 8 slots, indexed by font number; measureGlyphs only raises them to at
     * least 0.
     */
    public static byte[] fontTops = new byte[8];

    public static byte[] fontBottoms = new byte[8];

    public static int[] palette;

    /* ---- Settings, kept in the store "settings" but for the flags about the lists, which have no store ---- */
    public static boolean started, startupUrlOpened, storesMigrated, defaultBookmarksImported, bookmarkIdsFixed,
            searchEnginesUpdated, setupDone, textBoxShown, showClock, use24Hour, hideBars;

    /**
     * Vectors of entries in the shape newEntry builds. addBookmark and the deletes on pages 99 and
     * 43 change them in place and then call saveList.
     */
    public static Vector bookmarks, speedDials, searchEngines;

    /**
     * The lines of /strings.txt, loaded on the first getString call and cleared by
     * staticSuperCleaningRoutine.
     */
    private static String[] strings;

    /**
     * A first-in, first-out queue of ScheduledTask: post appends, and processEvents takes the head
     * under the vector's lock.
     */
    private static final Vector events = new Vector();

    /**
     * The one monitor for the idle wait of processEvents, for waitOn and for notifyWaiters, so a
     * finished read also ends an idle wait.
     */
    private static final Object waiters = new Object();

    /** The page a save was asked for, and the window that asks where it goes. */
    private static BrowserPage savePage;

    /* ---- The window ---- */
    public int type;

    /**
     * The window this one was opened over; the save window's opener is the page window.
     */
    public BrowserWindow opener;

    public BrowserPage page;

    /** The page being fetched for this window, or null. */
    public BrowserPage pendingRequest;

    /**
     * Entries from newEntry with [0] the url and [8] the page object; back pops the last one.
     */
    public Vector history = new Vector();

    /**
     * connected is true from the moment the response stream opens until reset or a close through
     * sendCommand.
     */
    public boolean closed, reloadRequested, awaitingInput, connected;

    public int focusType = -1;

    public int pointerMode = 1;

    /**
     * The message of the last failed fetch or stream read.
     */
    public String lastError;

    /** The window whose input a text editor window (type 16) edits. */
    public BrowserWindow editor;

    /**
     * The index, in editor.page.items, of the input this editor window writes back to.
     */
    private int editedItem;

    /** The editor's text box has been shown. */
    private boolean editing;

    /**
     * Trimmed on construction; show(BrowserWindow) treats an empty name as a cancelled save.
     */
    private String saveName;

    /**
     * The open HTTP connection and its body stream, read by requestData. reset drops both without
     * closing them.
     */
    private HttpConnection connection;

    private InputStream response;

    /**
     * Where a touch began and the scroll at that moment, so a drag scrolls relative to the press
     * and not in steps.
     */
    private int pressY, pressScroll;

    /**
     * Either flag stops the release from activating the item under the finger.
     */
    private boolean dragged, longPressed;

    static {
        CalraRel.classLoaded("I");
    }

    public BrowserWindow(int type, BrowserWindow opener) {
        this.type = type;
        this.opener = opener;
    }

    /** The window that saves the asked page under the file name typed on page 60. */
    public BrowserWindow(BrowserCanvas canvas, String fileName) {
        // The save window is a dialog (type 8) opened over the page window (type 1).
        this(8, BrowserCanvas.findWindowWith(1));
        saveName = fileName.trim();
    }

    /* ====================================================================
     * Start-up, settings and resources.
     * ==================================================================== */

    public static void initDefaults() {
        // Starts the settings at their defaults before loadSettings overrides some of them.
        platform = -1;
        keyLayout = 2;
        keyDelay = 400;
        scrollDelay = 100;
        networkDelay = 0;
        maxTextLength = 0;
        benchmarkScale = -1;
        drawBenchmark = -1;
        benchmarkThreshold = 3;
        progressValue = -1;
        uploadTransferred = -1;
        loadProgress = -1;
        animationsEnabled = true;
        defaultSkin = true;
        setupDone = true;
        showClock = true;
        use24Hour = true;
        preloadItems = new Object[0];
        // Browser.instance must already be set, because the MIDlet's jad properties give the app
        // name.
        appName = Browser.instance.getAppProperty("MIDlet-Name");
        edition = "";
        language = "";
        profileUrl = "";
        // The home page is special page 65, the speed-dial list that specialPage builds.
        homeUrl = getSpecialUrl(65);
    }

    public static void initResources() {
        // One string per line of /strings.txt; getString looks a string up by its line number.
        strings = split(fromUtf8(readResource("/strings", ".txt")), '\n');
    }

    public static void initCache() {
        usedMemory = 0;
        checkMemory();
    }

    public static void initInput() {
        // Key repeat follows the key delay, and saving files is offered only when the file API is
        // present.
        keyRepeatDelay = keyDelay;
        saveSupported = fileApiAvailable;
    }

    public static void loadSettings() {
        // Reads the four flags in the same order saveSettings writes them. With no record the
        // defaults stay; with a short record the flags read before the EOFException keep their
        // stored values and the rest keep their defaults.
        byte[] data = readRecord("settings");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                storesMigrated = in.readBoolean();
                textBoxShown = in.readBoolean();
                showClock = in.readBoolean();
                use24Hour = in.readBoolean();
            } catch (IOException e) {
            }
        }
        // Forced true whatever the record held.
        storesMigrated = true;
        // The typed-URL store "h1" replaces the canvas's list only when the store exists.
        Vector typed = loadVector("h1");
        if (typed != null) {
            BrowserCanvas.recentUrls = typed;
        }
    }

    /**
     * One record of four booleans, in the order loadSettings reads them; the exiting argument
     * makes no difference.
     */
    public static void saveSettings(boolean exiting) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(storesMigrated);
            out.writeBoolean(textBoxShown);
            out.writeBoolean(showClock);
            out.writeBoolean(use24Hour);
            writeRecords("settings", new byte[][]{bytes.toByteArray()});
        } catch (IOException e) {
        }
    }

    /** The first record of a store, or null. */
    static byte[] readRecord(String name) {
        byte[][] records = readRecords(name);
        return records == null || records.length == 0 ? null : records[0];
    }

    /** Every record of a store in order, or null when there is none; an empty name is none. */
    static byte[][] readRecords(String name) {
        // Reads record ids 1 to n in order. A gap in the ids makes getRecord throw, and then the
        // whole read gives null, as a missing store does (openRecordStore with create false
        // throws). A zero-length record comes back as null from getRecord and is turned into an
        // empty array.
        if (name.length() == 0) {
            return null;
        }
        RecordStore store = null;
        try {
            store = CalraRel.openRecordStore(name, false, "I");
            byte[][] records = new byte[store.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = store.getRecord(i + 1);
                if (records[i] == null) {
                    records[i] = new byte[0];
                }
            }
            return records;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, the return included, so the store is never left open.
            closeStore(store);
        }
    }

    /** Replaces a store's records; an empty name is none. */
    static void writeRecords(String name, byte[][] records) {
        // Deleting the store first makes the new records start again at id 1, which is the only
        // layout readRecords can read. When adding fails, the error goes to CalraRel.out and the
        // store keeps only the records added so far.
        if (name.length() == 0) {
            return;
        }
        deleteStore(name);
        RecordStore store = null;
        try {
            store = CalraRel.openRecordStore(name, true, "I");
            for (int i = 0; i < records.length; i++) {
                store.addRecord(records[i], 0, records[i].length);
            }
        } catch (Exception e) {
            CalraRel.out.println("store " + name + ": " + e);
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any failure is swallowed, a store that does not exist included, so writeRecords can call it
     * on a first save.
     */
    public static void deleteStore(String name) {
        try {
            CalraRel.deleteRecordStore(name, "I");
        } catch (Throwable e) {
        }
    }

    /**
     * Writes one UTF-8 record per string; loadVector reads them back in the same order.
     */
    public static void saveVector(String name, Vector list) {
        byte[][] records = new byte[list.size()][];
        for (int i = 0; i < records.length; i++) {
            records[i] = utf8((String) list.elementAt(i));
        }
        writeRecords(name, records);
    }

    public static Vector loadVector(String name) {
        byte[][] records = readRecords(name);
        if (records == null) {
            return null;
        }
        Vector list = new Vector();
        for (int i = 0; i < records.length; i++) {
            list.addElement(fromUtf8(records[i]));
        }
        return list;
    }

    /**
     * Falls back to the platform's default encoding when UTF-8 is not supported; fromUtf8 does the
     * same.
     */
    static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            return text.getBytes();
        }
    }

    static String fromUtf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /**
     * Keeps empty parts: "a\n\nb\n" gives "a", "", "b", "". Text with no separator gives one part.
     */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String getString(int index) {
        if (strings == null) {
            initResources();
        }
        // An index past the end gives "". The trim also drops the \r that a CRLF file leaves on
        // each line.
        return index < strings.length ? strings[index].trim() : "";
    }

    /** Hidden text is not decoded here: it stays empty. */
    public static String Handler1(byte[] hidden) {
        return "";
    }

    public static byte[] readResource(String name, String extension) {
        // The name plus the extension is looked up as a class resource. A null name or a missing
        // resource gives null.
        InputStream in = name == null ? null : BrowserWindow.class.getResourceAsStream(name + extension);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Stops when read returns -1 at the end, or returns 0.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The data resource with this index; missing data is empty. */
    public static byte[] loadData(int index) {
        // The resource name is just "/" and the index, with no extension.
        byte[] data = readResource("/" + index, "");
        return data == null ? new byte[0] : data;
    }

    /** The image resource with this index; missing art is a blank placeholder. */
    public static Image loadImage(int index) {
        Image image = loadResourceImage("/" + index + ".png");
        return image == null ? blank(1, 1) : image;
    }

    public static Image loadResourceImage(String name) {
        byte[] data = readResource(name, "");
        try {
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static Image blank(int width, int height) {
        // A zero-filled ARGB array is a fully transparent image, always at least 1 by 1.
        return Image.createRGBImage(new int[Math.max(1, width * height)], Math.max(1, width), Math.max(1, height),
                true);
    }

    /** Decodes image data into out[0] pixels, out[1] width and out[2] height; bad data gives a blank. */
    public static void decodeImage(byte[] data, int offset, int length, int alphaLevels, Object[] out) {
        // out must hold at least three slots. Undecodable data gives an 8 by 8 transparent image
        // in place of an exception.
        Image image;
        try {
            image = Image.createImage(data, offset, length);
        } catch (Exception e) {
            image = blank(8, 8);
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        out[0] = pixels;
        out[1] = new Integer(image.getWidth());
        out[2] = new Integer(image.getHeight());
    }

    /** Scales pixels to a new height (the width follows) by nearest neighbour. */
    public static int[] scalePixels(int[] pixels, int width, int height, int newHeight, int unused,
                                    boolean alpha) {
        // The width keeps the aspect: 40x20 scaled to height 10 gives width 20. Each target pixel
        // samples the source at (y*height/newHeight, x*width/newWidth), so target (3, 5) reads
        // source row 6, column 10. The two unnamed flags are not used.
        int newWidth = Math.max(1, width * newHeight / Math.max(1, height));
        int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                scaled[y * newWidth + x] = pixels[(y * height / newHeight) * width + x * width / newWidth];
            }
        }
        return scaled;
    }

    /** Scales an image to a width (mode 0) or a height (mode 1); the other side keeps the aspect. */
    public static Image scaleImage(Image image, int mode, int size, int unused, boolean alpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (size <= 0 || (mode == 0 ? width : height) == size) {
            return image;
        }
        // Mode 0 reaches the width through the height: 100x50 at size 40 gives height 20, and
        // scalePixels then works out width 100*20/50 = 40. Rounding can make the final width
        // differ from size by a pixel, which is why it is taken from scaled.length/newHeight.
        int newHeight = mode == 0 ? Math.max(1, height * size / width) : size;
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] scaled = scalePixels(pixels, width, height, newHeight, 1, alpha);
        return Image.createRGBImage(scaled, scaled.length / newHeight, newHeight, true);
    }

    public static Image cropImage(Image image, int x, int y, int width, int height, int transform) {
        // A crop that runs past the right or bottom edge gives a transparent image of the asked
        // size.
        if (x + width > image.getWidth() || y + height > image.getHeight()) {
            return blank(width, height);
        }
        return Image.createImage(image, x, y, width, height, transform);
    }

    /** Lays an icon (decoded as by decodeImage) over the bar's colour rows, shifted by offsetY. */
    public static Image compositeIcon(Object[] icon, int[] rowColors, int offsetY) {
        // Pixels with alpha of 128 or more are kept, and the rest take the opaque colour of their
        // bar row. The row is the pixel row minus offsetY, clamped to rowColors. With width 16,
        // pixel 40 lies in row 2, and with offsetY 1 it takes rowColors[1].
        int[] pixels = (int[]) icon[0];
        int width = ((Integer) icon[1]).intValue();
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int row = clamp(i / width - offsetY, 0, rowColors.length - 1);
            result[i] = (pixels[i] >>> 24) >= 128 ? pixels[i] : rowColors[row] | 0xff000000;
        }
        return Image.createRGBImage(result, width, pixels.length / width, true);
    }

    /* ====================================================================
     * Fonts and drawing.
     * ==================================================================== */

    public static int fontIndex(int font) {
        // fonts must hold at least six fonts, because every index is clamped to 0..5.
        return clamp(font, 0, 5);
    }

    public static int lineHeight(int font) {
        return fonts[fontIndex(font)].getHeight();
    }

    public static int fontHeight(int font) {
        return lineHeight(font);
    }

    public static int stringWidth(int font, String text) {
        return fonts[fontIndex(font)].stringWidth(text);
    }

    /** Glyph extents are not measured: a font seen here gets no offsets above or below its line. */
    public static void measureGlyphs(int font, String text) {
        // Raises a negative offset to 0 and leaves the others as they are.
        fontTops[font] = (byte) Math.max(fontTops[font], 0);
        fontBottoms[font] = (byte) Math.max(fontBottoms[font], 0);
    }

    public static void drawString(Graphics g, int font, String text, int x, int y, int anchor) {
        g.setFont(fonts[fontIndex(font)]);
        g.drawString(text, x, y, anchor);
    }

    /** Cuts the text to fit the width, ending it with the suffix ("..." when none is given). */
    public static String truncate(int font, String text, int width, String suffix) {
        // Drops one char at a time from the end until the text plus the suffix fits. If even the
        // suffix alone is too wide, the suffix alone is returned.
        if (stringWidth(font, text) <= width) {
            return text;
        }
        String end = suffix == null ? "..." : suffix;
        int length = text.length();
        while (length > 0 && stringWidth(font, text.substring(0, length) + end) > width) {
            length--;
        }
        return text.substring(0, length) + end;
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Fills with a vertical gradient from the top colour to the bottom one. */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        // Each row mixes the blue, green and red bytes (shifts 0, 8, 16) in proportion to
        // row/(height-1). From 0x000000 to 0x0000FF over 5 rows, row 2 gets blue 255*2/4 = 127. A
        // height of 1 gives only the top colour.
        for (int row = 0; row < height; row++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = top >> shift & 255;
                int to = bottom >> shift & 255;
                color |= (from + (to - from) * row / Math.max(1, height - 1)) << shift;
            }
            g.setColor(color);
            g.drawLine(x, y + row, x + width - 1, y + row);
        }
    }

    public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        fillRect(g, x, y, width, height, BrowserCanvas.colors[6]);
    }

    /** Underlines the title bar. */
    public static void drawHeaderBackground(Graphics g, int x, int y, int width, int height) {
        g.setColor(BrowserCanvas.colors[26]);
        g.drawLine(x, height - 1, x + width - 1, height - 1);
    }

    public static void finishHeader(Graphics g) {
        g.setColor(BrowserCanvas.colors[0]);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Whatever is passed, every canvas cache is released.
     */
    public static void invalidate(Object unused) {
        BrowserCanvas.releaseCaches();
    }

    /* ====================================================================
     * Platform.
     * ==================================================================== */

    public static String getSystemProperty(String name) {
        try {
            // Any Throwable, a security refusal included, gives null.
            return System.getProperty(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean classExists(String name) {
        try {
            // Catching Throwable also turns linkage errors from a present but unusable class into
            // false.
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean checkSignature(char[] className) {
        return classExists(new String(className));
    }

    /** Compares the part of a platform name from its '/' with a version. */
    public static int compareVersion(String platformName, String version) {
        // Compares from the slash on, the slash included, as plain strings: "X/2.0" against "/1.5"
        // is positive. A name without a slash compares "".
        int slash = platformName.indexOf('/');
        return (slash < 0 ? "" : platformName.substring(slash)).compareTo(version);
    }

    /**
     * Both flags make no difference; the default calendar is returned.
     */
    public static Calendar getCalendar(boolean utc, boolean clock24) {
        return Calendar.getInstance();
    }

    public static void checkMemory() {
        freeMemory = Runtime.getRuntime().freeMemory();
    }

    public static void resetIdleTimer() {
        idleSince = System.currentTimeMillis();
    }

    public static void recordInput(int value) {
        if (debugMode) {
            CalraRel.out.println("input " + value);
        }
    }

    public static void setInputMode(int mode) {
        inputMode = mode;
    }

    /** Keys are not mapped to text on the canvas: input goes through the platform's text box. */
    public static int mapInputKey(int keyCode, int none, boolean shifted) {
        // Always returns the none value that was passed in.
        return none;
    }

    public static void prepareTextBox(TextBox box) {
        new n(box).start();
    }

    public static void startThread(Runnable job) {
        new Thread(job).start();
    }

    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Walks from the end, so deleting a char does not shift positions still to be visited. A to of
     * 0 deletes each match, and any other value replaces it.
     */
    public static void replaceChar(StringBuffer buffer, int from, int to) {
        for (int i = buffer.length() - 1; i >= 0; i--) {
            if (buffer.charAt(i) == from) {
                if (to == 0) {
                    buffer.deleteCharAt(i);
                } else {
                    buffer.setCharAt(i, (char) to);
                }
            }
        }
    }

    /* ====================================================================
     * Lists: entries are Object[9], [0] url, [1] title, [5] kind, [6] flags (1 a speed dial),
     * [7] id bytes, [8] the page.
     * ==================================================================== */

    public static Object[] newEntry() {
        // A fresh entry has empty url and title, kind 65 at [5], no flags at [6] and a new random
        // id at [7].
        return new Object[]{"", "", null, null, null, new Integer(65), new Integer(0), newEntryId(), null};
    }

    public static byte[] newEntryId() {
        // Eight bytes, each the low byte of nextInt from a Random made for this call.
        byte[] id = new byte[8];
        Random random = new Random();
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) random.nextInt();
        }
        return id;
    }

    public static int getEntryInt(Object[] entry, int index) {
        // A slot that does not hold an Integer, null included, reads as 0.
        return entry[index] instanceof Integer ? ((Integer) entry[index]).intValue() : 0;
    }

    public static boolean isEntryType(Object[] entry, int mask) {
        return (getEntryInt(entry, 6) & mask) != 0;
    }

    public static Object[] getEntry(Vector list, int index) {
        return index >= 0 && index < list.size() ? (Object[]) list.elementAt(index) : null;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        // When either array is null or the lengths differ, they count as equal only when they are
        // the same reference, such as both null.
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** One entry as a line: url TAB title TAB flags. */
    private static Object[] parseEntry(String line) {
        String[] cells = split(line, '\t');
        Object[] entry = newEntry();
        entry[0] = cells[0].trim();
        entry[1] = cells.length > 1 ? cells[1].trim() : cells[0].trim();
        entry[6] = new Integer(cells.length > 2 ? Integer.parseInt(cells[2].trim()) : 0);
        return entry;
    }

    /** A list from a store (null when there is none) or from a data resource. */
    public static Vector loadList(boolean fromStore, String storeName, int resource) {
        String[] lines;
        if (fromStore) {
            byte[][] records = readRecords(storeName);
            if (records == null) {
                return null;
            }
            lines = new String[records.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = fromUtf8(records[i]);
            }
        } else {
            // A resource is read as UTF-8 lines; from either source, blank lines are skipped.
            lines = split(fromUtf8(loadData(resource)), '\n');
        }
        Vector list = new Vector();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                list.addElement(parseEntry(lines[i]));
            }
        }
        return list;
    }

    /**
     * Stores a list under the name it is read from. The canvas reads all four lists from a hidden
     * (empty) store name, which is none, so nothing is written.
     */
    public static void saveList(Vector list, boolean sync) {
        // Each entry becomes the same url TAB title TAB flags line that parseEntry reads, so only
        // those three fields would last.
        byte[][] records = new byte[list.size()][];
        for (int i = 0; i < records.length; i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            records[i] = utf8(entry[0] + "\t" + entry[1] + "\t" + getEntryInt(entry, 6));
        }
        writeRecords("", records);
    }

    /** The speed dial for a key after '#' or '*': keys '1' to '9' pick the entries in order. */
    public static String getSpeedDialUrl(int prefixKey, int key, boolean unused) {
        // Key '1' gives index 0. Any key outside the list, or an entry with an empty url, gives
        // null.
        Object[] entry = getEntry(speedDials, key - '1');
        return entry == null || ((String) entry[0]).length() == 0 ? null : (String) entry[0];
    }

    /* ====================================================================
     * URLs.
     * ==================================================================== */

    public static String getSpecialUrl(int id) {
        // Id 65 gives "special:65".
        return "special:" + id;
    }

    /** The id of a special page's URL, or -1 for any other URL. */
    public static int specialPageId(String url) {
        // Reads the digits after the eight-char "special:" prefix: "special:60?s=0" gives 60, and
        // "special:" or "special:x" gives -1. Digits too large for an int throw
        // NumberFormatException.
        if (url == null || !url.startsWith("special:")) {
            return -1;
        }
        int end = 8;
        while (end < url.length() && Character.isDigit(url.charAt(end))) {
            end++;
        }
        return end == 8 ? -1 : Integer.parseInt(url.substring(8, end));
    }

    /** What follows '?' in a special page's URL. */
    private static String specialArgument(String url) {
        // "special:109?2" gives "2"; without a '?' it gives null, which runSpecial reads as no
        // argument.
        int query = url.indexOf('?');
        return query < 0 ? null : url.substring(query + 1);
    }

    public static boolean hasPrefix(String text, String prefix) {
        return text != null && text.startsWith(prefix);
    }

    private static boolean hasScheme(String url) {
        int colon = url.indexOf(':');
        if (colon > 0 && (url.substring(0, colon).indexOf('.') >= 0 || url.startsWith("localhost:"))) {
            return false; // a host and its port
        }
        for (int i = 0; i < colon; i++) {
            if (!Character.isLowerCase(url.charAt(i)) && !Character.isDigit(url.charAt(i))) {
                return false;
            }
        }
        return colon > 0;
    }

    /** An address without a scheme is a host: it gets http. */
    public static String resolveUrl(String url) {
        url = url.trim();
        return hasScheme(url) ? url : "http://" + url;
    }

    public static String normalizeUrl(String url) {
        String result = url.trim().toLowerCase();
        if (result.startsWith("http://")) {
            result = result.substring(7);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Encodes the UTF-8 bytes. ASCII letters, digits and -_.~ are kept, a space becomes + when
     * asked, and every other byte becomes %XX, so "é" gives %C3%A9.
     */
    public static String urlEncode(String text, boolean plusForSpace) {
        StringBuffer out = new StringBuffer();
        byte[] bytes = utf8(text);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 255;
            if (c < 128 && (Character.isLowerCase((char) c) || Character.isUpperCase((char) c)
                    || Character.isDigit((char) c) || "-_.~".indexOf(c) >= 0)) {
                out.append((char) c);
            } else if (c == ' ' && plusForSpace) {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }

    /** Puts the value where the placeholder stands, or at the end when the template has none. */
    public static String fillTemplate(String template, String placeholder, String value) {
        // An empty placeholder always appends, as a missing one does.
        int at = placeholder.length() == 0 ? -1 : template.indexOf(placeholder);
        if (at < 0) {
            return template + value;
        }
        return template.substring(0, at) + value + template.substring(at + placeholder.length());
    }

    /** Appends the text as one line of a local page's data. */
    public static void appendEscaped(StringBuffer buffer, String text) {
        // Line breaks become spaces, so the text stays one line of the page format and cannot
        // start a new item.
        buffer.append(text.replace('\n', ' ').replace('\r', ' ')).append('\n');
    }

    /* ====================================================================
     * Event queue.
     * ==================================================================== */

    public static void post(ScheduledTask task) {
        // After the task is queued, a ScheduledTask built with 3 is put on the canvas timer with
        // no delay.
        events.addElement(task);
        Browser.canvas.timer.schedule(new ScheduledTask(3), 0);
    }

    /** Runs the queued events, or waits a little for one. */
    public static void processEvents(BrowserCanvas canvas, int wait) {
        // Takes the head under the lock but runs it outside, so a task may post more. Each task
        // found starts a nested call for the next one. With the queue empty, the call waits on
        // waiters for at least 50 ms when a wait was asked or the canvas is starting, and a
        // notifyWaiters ends that wait early.
        ScheduledTask task = null;
        synchronized (events) {
            if (!events.isEmpty()) {
                task = (ScheduledTask) events.firstElement();
                events.removeElementAt(0);
            }
        }
        if (task != null) {
            task.run();
            processEvents(canvas, wait);
        } else if (wait > 0 || BrowserCanvas.starting) {
            synchronized (waiters) {
                try {
                    waiters.wait(Math.max(wait, 50));
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /* ====================================================================
     * The response stream: ConnectionInputStream asks its window for data.
     * ==================================================================== */

    public static void bindStream(ConnectionInputStream stream) {
        stream.ready = true;
    }

    /**
     * Waits only while the stream has an unanswered request (a buffer set) and is open;
     * requestData clears the buffer and then wakes every waiter.
     */
    public static void waitOn(ConnectionInputStream stream, int millis) {
        synchronized (waiters) {
            if (stream.buffer != null && !stream.closed) {
                try {
                    waiters.wait(millis);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static void notifyWaiters(boolean all) {
        synchronized (waiters) {
            if (all) {
                waiters.notifyAll();
            } else {
                waiters.notify();
            }
        }
    }

    /** Fills the stream's request from the HTTP response. */
    public final void requestData(ConnectionInputStream stream) {
        // Reads into the stream's buffer at its offset and length. The count, -1 at the end of the
        // body, goes back as the new length, and a positive count is added to the pending page's
        // bytes for the progress bar. A null buffer marks the request as answered; a read error
        // closes the stream in its place.
        try {
            int count = response.read(stream.buffer, stream.offset, stream.length);
            if (count > 0 && pendingRequest != null) {
                pendingRequest.receivedBytes += count;
                Browser.canvas.repaintBar();
            }
            stream.length = count;
            stream.buffer = null;
        } catch (Exception e) {
            lastError = e.getMessage();
            stream.closed = true;
        }
        stream.ready = false;
        notifyWaiters(true);
    }

    /** Command 6 closes the window's connection. */
    public final void sendCommand(int handle, int command) {
        // The handle makes no difference, and 6 is the only command acted on. The response stream
        // is closed before its connection.
        if (command == 6) {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
            }
            closeQuietly(connection);
            connected = false;
        }
    }

    /**
     * Drops the references without closing; callers close through sendCommand or the stream first.
     */
    public final void reset() {
        connection = null;
        response = null;
        connected = false;
    }

    /* ====================================================================
     * Loading.
     * ==================================================================== */

    public final boolean hasType(int mask) {
        // Masks may hold several types: hasType(5) holds for both page window types, 1 and 4.
        return (type & mask) != 0;
    }

    public final BrowserPage getLoadingPage() {
        return pendingRequest;
    }

    /**
     * Repeats the same url, target and post data; a special page is built again from the current
     * lists.
     */
    public final void reload() {
        if (page != null) {
            load(page.url, page.target, page.postData);
        }
    }

    /** Loads a URL in this window, or in a new one for the menu:, dialog: and overlay: prefixes. */
    public final void load(String url, String target, String data) {
        // The new window gets the text after the first colon, so "menu:special:66" opens
        // "special:66" as type 2 over this window.
        int windowType = url.startsWith("menu:") ? 2 : url.startsWith("dialog:") || url.startsWith("overlay:") ? 8 : 0;
        if (windowType != 0) {
            Browser.canvas.openWindow(url.substring(url.indexOf(':') + 1), data, windowType, this);
            return;
        }
        int id = specialPageId(url);
        if (id != -1) {
            // runSpecial comes first; only when it returns false is the page built locally and
            // shown at once, with no network.
            if (!runSpecial(id, url, data)) {
                BrowserPage local = new BrowserPage(this, url, target, data);
                local.parse(specialPage(id, data));
                show(local);
            }
        } else if (url.startsWith("sms:")) {
            // "sms:123?body=hi+there" gives the number "123" and the decoded body "hi there";
            // without ?body= the body is "".
            int query = url.indexOf("?body=");
            new B(url.substring(4, query < 0 ? url.length() : query),
                    query < 0 ? "" : urlDecode(url.substring(query + 6))).send();
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            // A window has one fetch at a time. stop on the old page reaches onStopped, which
            // clears pendingRequest and resets the connection fields before the new page takes its
            // place and a thread runs this window.
            if (pendingRequest != null) {
                pendingRequest.stop();
            }
            pendingRequest = new BrowserPage(this, url, target, data);
            pendingRequest.loadState = 1;
            Browser.canvas.startClock();
            startThread(this);
        } else {
            // Any other scheme goes to the platform. If the platform refuses it, the url is shown
            // as an info message.
            try {
                Browser.instance.platformRequest(url);
            } catch (Exception e) {
                BrowserCanvas.showInfo(url);
            }
        }
        Browser.canvas.repaint();
    }

    /** Asks the handler server for a URL (with form data): an HTTP POST of u, d and w. */
    static HttpConnection askServer(String url, String data) throws IOException {
        String server = Browser.HandlerUrl[0];
        if (Browser.HandlerUrl[1] != null) {
            server += Browser.HandlerUrl[1];
        }
        HttpConnection connection = (HttpConnection) FakeConnector.open(server);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("User-Agent", BrowserCanvas.userAgent);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.openOutputStream();
        out.write(utf8("u=" + urlEncode(url, true) + "&d=" + urlEncode(data == null ? "" : data, true)
                + "&w=" + BrowserCanvas.screenWidth));
        out.close();
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            String message = connection.getResponseMessage();
            connection.close();
            throw new IOException(message);
        }
        return connection;
    }

    /** Fetches the pending page through the handler server. */
    public final void run() {
        // The page is captured first because another load may replace pendingRequest while this
        // fetch runs; show is called only if it is still the pending one.
        BrowserPage loading = pendingRequest;
        try {
            connection = askServer(loading.url, loading.postData);
            loading.loadState = 2;
            response = connection.openInputStream();
            connected = true;
            loading.totalSize = (int) connection.getLength();
            loading.loadState = 3;
            ConnectionInputStream stream = new ConnectionInputStream();
            stream.window = this;
            loading.stream = stream;
            String type = connection.getType();
            // Only text/plain, or a missing type, is parsed as a page. Any other body marks the
            // page saveable and returns with the connection still open for the save.
            if (type != null && !type.startsWith("text/plain")) {
                // not a page: it waits to be saved or stopped
                loading.saveable = true;
                loading.loadState = 4;
                return;
            }
            loading.parse(stream);
            stream.shutdown(true);
            loading.done = true;
            if (pendingRequest == loading) {
                show(loading);
            }
        } catch (Exception e) {
            // A page that stop already marked done fails quietly; only a fetch still running shows
            // the error dialog.
            if (!loading.done) {
                loading.done = true;
                lastError = e.getMessage();
                onStopped(loading);
                BrowserCanvas.showDialog(getString(37), getString(188) + " " + loading.url);
            }
        } finally {
            // The connection is kept for a saveable page. It is also kept while a newer fetch owns
            // the window's connection fields.
            if (!loading.saveable && (pendingRequest == null || pendingRequest == loading)) {
                reset();
            }
        }
    }

    /** Shows a loaded page; the page it replaces goes to the history. */
    private void show(BrowserPage loaded) {
        // The clock stops, and pendingRequest is cleared, only when this page was the pending
        // fetch or none was running, so a local page shown during a fetch leaves it going.
        if (pendingRequest == loaded || pendingRequest == null) {
            pendingRequest = null;
            Browser.canvas.stopClock();
        }
        // Only page windows keep a history, and a page with the same url, such as a reload,
        // replaces the current one without an entry.
        if (page != null && hasType(5) && !page.url.equals(loaded.url)) {
            Object[] entry = newEntry();
            entry[0] = page.url;
            entry[8] = page;
            history.addElement(entry);
        }
        int id = specialPageId(loaded.url);
        // Menus and dialogs get left 7 on the Handler Menu (116) or 23 elsewhere, and right 10. In
        // a page window the bookmark and search lists (90, 109) get left 2.
        if (!hasType(5)) {
            loaded.leftCommand = id == 116 ? 7 : 23;
            loaded.rightCommand = 10;
        } else if (id == 90 || id == 109) {
            loaded.leftCommand = 2;
        }
        page = loaded;
        // A new page starts with the focus on its first focusable item.
        if (page.focus < 0) {
            moveFocus(1);
        }
        layout();
        BrowserCanvas.starting = false;
        Browser.canvas.repaint();
    }

    /** A fetch that was stopped or failed: the window keeps its page. */
    public final void onStopped(BrowserPage stopped) {
        // A stop or failure of a page that is no longer pending changes nothing.
        if (pendingRequest == stopped) {
            pendingRequest = null;
            reset();
            Browser.canvas.stopClock();
            Browser.canvas.repaint();
        }
    }

    /**
     * %XX gives that byte, + gives a space, and any other char gives its UTF-8 bytes. The whole is
     * decoded as UTF-8 at the end, so "%C3%A9" gives "é". A % with fewer than two chars after it
     * stays literal, and non-hex digits throw NumberFormatException.
     */
    public static String urlDecode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] bytes = utf8(String.valueOf(c));
                out.write(bytes, 0, bytes.length);
            }
        }
        return fromUtf8(out.toByteArray());
    }

    /* ====================================================================
     * Special pages.
     * ==================================================================== */

    /** Runs a special id that acts instead of showing a page; false when it is a page. */
    private boolean runSpecial(int id, String url, String data) {
        // Returns true when the id did its work here; false lets load build and show the page of
        // that id.
        BrowserCanvas canvas = Browser.canvas;
        BrowserWindow pageWindow = BrowserCanvas.findWindowWith(1);
        String argument = specialArgument(url);
        switch (id) {
            // Marks the canvas file transfer stopped and stops the page window's fetch.
            case 110:
                if (canvas.fileTransfer != null) {
                    canvas.fileTransfer.stopped = true;
                }
                if (pageWindow.pendingRequest != null) {
                    pageWindow.pendingRequest.stop();
                }
                return true;
            case 113:
                BrowserCanvas.topWindow().activate();
                return true;
            case 114:
                canvas.closeWindow(BrowserCanvas.topWindow());
                return true;
            case 115:
                BrowserCanvas.topWindow().back();
                return true;
            // From a window that is not a dialog, the Handler Menu opens as a dialog over it;
            // inside that dialog it is built as a page.
            case 116:
                if (!hasType(8)) {
                    canvas.openWindow(url, data, 8, this);
                    return true;
                }
                return false;
            // The page window's menu opens only while a fetch is running; inside a menu the page
            // is built.
            case 117:
                if (hasType(2)) {
                    return false;
                }
                if (pageWindow.pendingRequest != null) {
                    canvas.openWindow(url, data, 2, this);
                }
                return true;
            case 150:
                canvas.showInputBox(null);
                return true;
            case 151:
                addBookmark(pageWindow.page);
                return true;
            case 152:
                pageWindow.reload();
                return true;
            case 153:
                Browser.exit();
                return true;
            // Three forms: "?name" comes after the overwrite was confirmed, no data is the save
            // command itself, and data s=... builds the save page.
            case 60:
                if (argument != null) {
                    // writing over the file was confirmed
                    new n(savePage, savePage.url).start();
                    return true;
                }
                if (data == null) {
                    // the save command: ask where the loading target goes
                    savePage = pageWindow.pendingRequest;
                    if (savePage != null && !savePage.busy) {
                        savePage.busy = true;
                        new n(savePage).start();
                    }
                    return true;
                }
                return false;
            case 99:
            case 43:
                if (argument != null) {
                    // yes: delete the entry chosen on the list page under the question
                    Vector list = id == 99 ? bookmarks : searchEngines;
                    // The list page under the question (90 or 109) has one link per entry and
                    // nothing else focusable, so the page window's selection is the entry's index.
                    list.removeElementAt(pageWindow.getSelection());
                    saveList(list, false);
                    searchEngine = 0;
                    pageWindow.reload();
                    return true;
                }
                return false;
            case 109:
                if (argument != null) {
                    // The link's argument is the engine's index, and the text box that follows
                    // asks for the query.
                    searchEngine = Integer.parseInt(argument);
                    BrowserCanvas.openTextBox(getString(190), "", TextField.ANY, false);
                    return true;
                }
                return false;
            case 144:
                if (argument != null) {
                    // True only when this is a text editor window (type 16), so its prepare can
                    // close it once the canvas is current again.
                    editing = hasType(16);
                    BrowserCanvas.showOverlayBox(false);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void addBookmark(BrowserPage page) {
        // The title falls back to the url. Pages with no address, the special ones, are never
        // bookmarked.
        if (page != null && page.hasAddress()) {
            Object[] entry = newEntry();
            entry[0] = page.url;
            entry[1] = page.title.length() > 0 ? page.title : page.url;
            bookmarks.addElement(entry);
            saveList(bookmarks, false);
            BrowserCanvas.showInfo(getString(179) + ": " + entry[1]);
        }
    }

    /** A local page, in the page format. */
    private static String specialPage(int id, String data) {
        StringBuffer page = new StringBuffer();
        String[] lines = split(data == null ? "" : data, '\n');
        switch (id) {
            // Speed dials are numbered by their place in the list from 1; entries with an empty
            // url are left out but still use up their number.
            case 65:
                page.append('T').append(appName).append('\n');
                for (int i = 0; i < speedDials.size(); i++) {
                    Object[] entry = (Object[]) speedDials.elementAt(i);
                    if (((String) entry[0]).length() > 0) {
                        link(page, (String) entry[0], (i + 1) + " " + entry[1]);
                    }
                }
                link(page, getSpecialUrl(90), getString(178));
                link(page, getSpecialUrl(109), getString(180));
                break;
            case 66:
            case 68:
                page.append('T').append(getString(28)).append('\n');
                link(page, getSpecialUrl(150), getString(175));
                link(page, getSpecialUrl(152), getString(176));
                link(page, getSpecialUrl(65), getString(177));
                link(page, getSpecialUrl(90), getString(178));
                link(page, getSpecialUrl(151), getString(196));
                link(page, getSpecialUrl(109), getString(180));
                link(page, getSpecialUrl(116), getString(17));
                link(page, getSpecialUrl(153), getString(181));
                break;
            case 70:
                // split always gives at least one part, so lines[0] is there even for empty data;
                // a missing second line leaves the text empty.
                page.append('T').append(lines[0]).append('\n');
                page.append('X').append(lines.length > 1 ? lines[1] : "").append('\n');
                link(page, getSpecialUrl(114), getString(0));
                break;
            case 90:
            case 109:
                page.append('T').append(getString(id == 90 ? 178 : 180)).append('\n');
                Vector list = id == 90 ? bookmarks : searchEngines;
                for (int i = 0; i < list.size(); i++) {
                    Object[] entry = (Object[]) list.elementAt(i);
                    // Bookmark links go straight to their url. Engine links go to special:109 with
                    // the engine's index, which runSpecial then reads.
                    link(page, id == 90 ? (String) entry[0] : getSpecialUrl(109) + "?" + i, (String) entry[1]);
                }
                break;
            case 99:
            case 43:
                page.append('X').append(getString(182)).append('\n');
                // The yes link carries "?yes", so runSpecial deletes; the no link closes the
                // dialog through special:114.
                link(page, getSpecialUrl(id) + "?yes", getString(183));
                link(page, getSpecialUrl(114), getString(184));
                break;
            case 116:
                // The input order has to match the indexes 0, 1 and 2 that BrowserPage.ReadConfig
                // reads back.
                page.append("THandler Menu\n");
                page.append('I').append(getString(193)).append('\t').append(Browser.HandlerUrl[0]).append('\n');
                page.append('I').append(getString(194)).append('\t').append(Browser.HandlerUrl[1]).append('\n');
                page.append('I').append(getString(195)).append('\t')
                        .append(FeatureFlags.Bool[2] ? HandlerUI.ON : HandlerUI.OFF).append('\n');
                break;
            case 117:
                page.append('T').append(getString(28)).append('\n');
                link(page, getSpecialUrl(60), getString(197));
                link(page, getSpecialUrl(110), getString(3));
                break;
            case 60:
                page.append('T').append(getString(197)).append('\n');
                if (data.startsWith("s=0")) {
                    String name = savePage == null ? "" : savePage.url.substring(savePage.url.lastIndexOf('/') + 1);
                    page.append('I').append(getString(185)).append('\t').append(name).append('\n');
                } else {
                    page.append('X').append(getString(data.startsWith("s=1") ? 186 : 187)).append(' ')
                            .append(data.substring(data.indexOf("u=") + 2)).append('\n');
                    if (data.startsWith("s=2")) {
                        // "s=2&u=f.zip" gives the link "special:60?f.zip", which the confirmed
                        // save uses.
                        link(page, getSpecialUrl(60) + "?" + data.substring(data.indexOf("u=") + 2), getString(183));
                    }
                    link(page, getSpecialUrl(114), getString(data.startsWith("s=2") ? 184 : 0));
                }
                break;
            case 144:
                page.append('X').append(getString(191)).append('\n');
                link(page, getSpecialUrl(144) + "?go", getString(192));
                break;
            default:
                page.append('T').append(appName).append('\n');
                break;
        }
        return page.toString();
    }

    /**
     * Writes an L line as url TAB text, the order that BrowserPage.addLine reads.
     */
    private static void link(StringBuffer page, String url, String text) {
        page.append('L').append(url).append('\t').append(text).append('\n');
    }

    /* ====================================================================
     * The window on screen.
     * ==================================================================== */

    /** The window's bounds: x, y, width, height. */
    public final int[] bounds() {
        // Page windows fill the space between the top bar and the bottom bar, and a text editor
        // window is zero-sized, so it paints nothing and takes no touches. With a screen 240 wide,
        // top 20, bottom 300 and 100 px of content, a dialog gets height 104 and the box {8, 108,
        // 224, 104}.
        int top = Browser.canvas.isBarVisible() ? BrowserCanvas.barRowCount : 0;
        int bottom = BrowserCanvas.screenHeight - BrowserCanvas.barHeight;
        int width = BrowserCanvas.screenWidth;
        if (hasType(16)) {
            return new int[]{0, 0, 0, 0};
        }
        if (hasType(5) || page == null) {
            return new int[]{0, top, width, bottom - top};
        }
        // These widths equal box[2]-4 for the box that follows (3/4 width minus 4 for a menu,
        // width-16-4 for a dialog), so layout reuses the lines built here.
        page.layout(hasType(2) ? width * 3 / 4 - 4 : width - 20);
        int height = Math.min(page.contentHeight() + 4, bottom - top);
        if (hasType(2)) {
            return new int[]{0, bottom - height, width * 3 / 4, height};
        }
        return new int[]{8, top + (bottom - top - height) / 2, width - 16, height};
    }

    public final void layout() {
        if (page != null) {
            int[] box = bounds();
            page.layout(box[2] - 4);
        }
    }

    public final void prepare(boolean repeating) {
        // editing means the text box was shown; if the canvas is current again and no submitText
        // has closed this window, the box was left with Cancel.
        if (editing && Browser.display.getCurrent() == Browser.canvas) {
            // the text box was left with Cancel
            Browser.canvas.closeWindow(this);
        }
    }

    public final void paint(Graphics g) {
        if (page == null || hasType(16)) {
            return;
        }
        int[] box = bounds();
        page.paint(g, box[0], box[1], box[2], box[3]);
        // Menus and dialogs get a one-pixel frame; page windows do not.
        if (!hasType(5)) {
            g.setColor(BrowserCanvas.colors[26]);
            g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
        }
    }

    /** Outlines the focused item. */
    public final void paintCursor(Graphics g) {
        // The item's page coordinates are moved by the window top and the scroll to reach screen
        // coordinates.
        int[] item = page == null ? null : page.itemBounds(page.focus);
        if (item != null) {
            int[] box = bounds();
            g.setColor(BrowserCanvas.colors[26]);
            g.drawRect(box[0], box[1] + item[0] - page.scroll, box[2] - 1, item[1] - item[0] - 1);
        }
    }

    public final boolean contains(int x, int y) {
        int[] box = bounds();
        return x >= box[0] && y >= box[1] && x < box[0] + box[2] && y < box[1] + box[3];
    }

    /** Whether the other window, above this one, hides it whole. */
    public final boolean covers(BrowserWindow other) {
        // True when the other window's box holds this one's box whole.
        int[] mine = other.bounds();
        int[] theirs = bounds();
        return mine[0] <= theirs[0] && mine[1] <= theirs[1] && mine[0] + mine[2] >= theirs[0] + theirs[2]
                && mine[1] + mine[3] >= theirs[1] + theirs[3];
    }

    public final boolean isTransparent() {
        return hasType(16);
    }

    public final boolean hidesBarShadow() {
        return !hasType(5);
    }

    /** The soft keys of the page and its focused item. */
    public final void onLoadFinished() {
        // The middle soft key gets command 9 when the focus is on a focusable item, or 23
        // otherwise.
        if (page != null) {
            BrowserCanvas.leftCommandIndex = page.leftCommand;
            BrowserCanvas.rightCommandIndex = page.rightCommand;
            BrowserCanvas.centerCommandIndex = page.isFocusable(page.focus) ? 9 : 23;
        }
    }

    /** The place of the focused entry in a list page, or -1. */
    public final int getSelection() {
        return page == null ? -1 : page.focusableIndex(page.focus);
    }

    /** Moves the focus to the next focusable item in a direction and scrolls to it. */
    private void moveFocus(int direction) {
        // Skips text items. The next item is taken when it lies less than two screens below the
        // top or within one screen above it, or when it has no lines yet; otherwise the view
        // scrolls half a screen. The scroll then keeps the item in view: with height 100, scroll 0
        // and an item at {120, 150}, the scroll becomes max(min(0, 120), 50) = 50.
        int height = bounds()[3];
        int next = page.focus + direction;
        while (next >= 0 && next < page.items.size() && !page.isFocusable(next)) {
            next += direction;
        }
        int[] item = page.itemBounds(next);
        if (next >= 0 && next < page.items.size()
                && (item == null || item[0] < page.scroll + 2 * height && item[1] > page.scroll - height)) {
            page.focus = next;
            if (item != null) {
                page.scroll = Math.max(Math.min(page.scroll, item[0]), item[1] - height);
            }
        } else {
            scroll(direction * height / 2);
        }
    }

    private void scroll(int by) {
        // Kept between 0 and the content height minus the window height, and at 0 when the content
        // fits.
        page.scroll = clamp(page.scroll + by, 0, Math.max(0, page.contentHeight() - bounds()[3]));
    }

    /**
     * Actions 1 and 6 move the focus back and forward, 2 and 5 scroll a full window up and down,
     * and -5 activates the focused item; any other action only repaints.
     */
    public final void handleKey(int action, int repeat) {
        if (page == null) {
            return;
        }
        switch (action) {
            case 1:
                moveFocus(-1);
                break;
            case 6:
                moveFocus(1);
                break;
            case 2:
                scroll(-bounds()[3]);
                break;
            case 5:
                scroll(bounds()[3]);
                break;
            case -5:
                activate();
                break;
            default:
                break;
        }
        Browser.canvas.repaint();
    }

    /** Follows the focused link, edits the focused input or submits its form. */
    public final void activate() {
        Object[] item = page == null ? null : page.item(page.focus);
        if (item == null) {
            return;
        }
        switch (BrowserPage.kind(item)) {
            case 'L':
                String url = (String) item[2];
                // A menu or dialog closes before its link is followed; the special:114 link is
                // just that close, so nothing more is done.
                if (!hasType(5)) {
                    Browser.canvas.closeWindow(this);
                    if (url.equals(getSpecialUrl(114))) {
                        return;
                    }
                }
                Browser.canvas.navigate(url);
                return;
            case 'I':
                BrowserWindow editorWindow = null;
                // Except on the save page (60), an editor window (type 16) is pushed that records
                // this window and the item, so submitText can write the text back.
                if (specialPageId(page.url) != 60) {
                    Browser.canvas.openWindow(getSpecialUrl(16), null, 16, this);
                    editorWindow = BrowserCanvas.topWindow();
                    editorWindow.editor = this;
                    editorWindow.editedItem = page.focus;
                }
                BrowserCanvas.openTextBox((String) item[1], (String) item[2], TextField.ANY, false);
                if (editorWindow != null) {
                    // false while a notice (page 144) comes before the box
                    editorWindow.editing = Browser.display.getCurrent() != Browser.canvas;
                }
                return;
            case 'S':
                // Submitting loads the form's action with the form data as its post data; for http
                // this reaches the handler server as the d field.
                int form = ((Integer) item[3]).intValue();
                load(page.formAction(form), null, page.formData(form));
                return;
            default:
                return;
        }
    }

    /** The text box's OK: the text goes into the edited input. */
    public final void submitText(String text) {
        // The item is found again by its index, and relayout shows the new value at the next
        // layout.
        Object[] item = editor.page.item(editedItem);
        if (item != null) {
            item[2] = text;
            editor.page.relayout();
        }
        Browser.canvas.closeWindow(this);
    }

    /** Ends the editing of an input of this window when its editor window closes. */
    public final void close() {
        layout();
    }

    /** Back through the window's history; a menu or dialog closes. */
    public final void back() {
        // Menus and dialogs close. A page window first stops a running fetch, and only with none
        // running does it step back through its history.
        if (!hasType(5)) {
            Browser.canvas.closeWindow(this);
        } else if (pendingRequest != null) {
            pendingRequest.stop();
        } else if (history.size() > 0) {
            Object[] entry = (Object[]) history.lastElement();
            history.removeElementAt(history.size() - 1);
            BrowserPage previous = (BrowserPage) entry[8];
            if (previous == null) {
                load((String) entry[0], null, null);
                history.removeElementAt(history.size() - 1);
            } else {
                page = previous;
                layout();
            }
        }
        Browser.canvas.repaint();
    }

    /**
     * Only pages in the history release memory; the page on show keeps everything.
     */
    public final void trimCache(int level) {
        for (int i = 0; i < history.size(); i++) {
            BrowserPage old = (BrowserPage) ((Object[]) history.elementAt(i))[8];
            if (old != null) {
                old.release(level);
            }
        }
    }

    /**
     * The screen y becomes a page y by subtracting the window top and adding the scroll; a
     * focusable item under the finger takes the focus on the press.
     */
    public final void onPointerPressed(int x, int y) {
        if (page != null) {
            int[] box = bounds();
            pressY = y;
            pressScroll = page.scroll;
            dragged = false;
            longPressed = false;
            int index = page.itemAt(y - box[1] + page.scroll);
            if (page.isFocusable(index)) {
                page.focus = index;
            }
            Browser.canvas.repaint();
        }
    }

    public final void onPointerDragged(int x, int y) {
        // Once the finger has moved past touchSlop, the scroll is set from the press: pressScroll
        // plus (pressY - y).
        if (page != null && Math.abs(y - pressY) > touchSlop) {
            dragged = true;
            page.scroll = pressScroll;
            scroll(pressY - y);
            Browser.canvas.repaint();
        }
    }

    public final void onPointerReleased(int x, int y) {
        // Only a tap that ends inside the window, on the item focused at the press and with no
        // drag or long press, activates it.
        if (page != null && !dragged && !longPressed && contains(x, y)
                && page.itemAt(y - bounds()[1] + page.scroll) == page.focus) {
            activate();
        }
    }

    /** A long press opens the menu. */
    public final void onLongPress() {
        longPressed = true;
        Browser.canvas.navigate("menu:" + getSpecialUrl(66));
    }

    /** Pushes the save window: it asks before writing over a file, else the transfer starts. */
    public static void show(BrowserWindow window) {
        // The top window closed here is the save window itself. No asked page, or an empty name,
        // ends the save. The page's fetch is stopped before the file's existence is checked; an
        // existing file leads to the overwrite question (state s=2) over the page window.
        Browser.canvas.closeWindow(BrowserCanvas.topWindow());
        if (savePage == null || window.saveName.length() == 0) {
            return;
        }
        savePage.filePath = FileTransfer.path(window.saveName);
        savePage.stop();
        if (FileTransfer.exists(savePage.filePath)) {
            Browser.canvas.openWindow(getSpecialUrl(60), "s=2&u=" + window.saveName, 8, window.opener);
        } else {
            new n(savePage, savePage.url).start();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("I");
    }

    /**
     * Clears the lists, strings, queue, the save state and the start-up flags, so a MIDlet created
     * again starts without them; device flags and most settings are left as they are.
     */
    public static void staticSuperCleaningRoutine() {
        bookmarks = null;
        speedDials = null;
        searchEngines = null;
        strings = null;
        events.removeAllElements();
        savePage = null;
        started = false;
        startupUrlOpened = false;
        storesMigrated = false;
        defaultBookmarksImported = false;
        bookmarkIdsFixed = false;
        textBoxShown = false;
        hideBars = false;
        rotated = false;
        inputLocked = false;
        debugMode = false;
    }
}
