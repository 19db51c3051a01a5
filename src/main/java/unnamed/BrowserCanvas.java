/*
 * Runs the browser's single full-screen canvas: the constructor probes the device and sets many
 * BrowserWindow flags, then starts a thread whose run() creates the commands, bar graphics, stored
 * lists and first window, and opens the start page. Windows live in the static windowStack from
 * bottom to top, and paint() draws them upward from the lowest one it must show, adding the
 * command bar and title bar right after the topmost type 21 window. Key events pass through
 * normalizeKey and mapKeyCode into handleKey, and pointer events pass through hitTest into
 * pressedTarget; both end either at the top window or at commandAction, which turns a Command into
 * a URL via commandUrl and opens it through loadPage. Much state is static and shared with
 * BrowserWindow, and Browser.canvas is set in the constructor, so the static helpers assume that
 * construction and run() have already happened. releaseMemory drops history page references after
 * painting or key handling fails.
 */
package unnamed;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * BrowserCanvas is the main canvas displayed by the application.
 * It coordinates the windows, handles input, manages the command bar,
 * and drives the rendering loop.
 */
public final class BrowserCanvas extends Canvas
        implements CommandListener, Runnable, PublicKeys {

    /**
     * -1 while no repeatable key is held. __keyPressed sets it to 0 for an action key, and paint()
     * increments it before each repeated handleKey call, so the running count reaches handleKey as
     * its modifier argument.
     */
    public int keyRepeatCount;

    public static int layoutMode;

    public static int viewState;

    /**
     * Height in pixels of the bottom command bar, computed by initBarIcons from the two small font
     * heights plus touch padding. drawSoftLabel, hitTest and repaintBar all measure from
     * screenHeight minus this value.
     */
    public static int barHeight;

    public static ScheduledTask pendingTask;

    /**
     * Together with lastLeftCommand and lastRightCommand, remembers which command indices were
     * last registered as native commands. drawBar rebuilds the native command set only when one of
     * the three changes.
     */
    public static int lastCenterCommand;

    /**
     * Counts start-up stages. The splash screen in paint() adds 256 units of its 1280-unit
     * progress bar per stage, so run() bumps it before each splash repaint.
     */
    public int frameCount;

    /**
     * Typed addresses, oldest first. addRecentUrl moves a repeated address to the end and drops
     * the oldest once more than 30 are stored; the recent list shows them newest first.
     */
    public static Vector recentUrls;

    /**
     * Global history entries. Each is an Object[] whose slot 8 holds the loaded BrowserPage or
     * null, and releaseMemory, clearPageRefs and releaseCaches clear that slot or the page's cache
     * to free memory.
     */
    public static Vector historyEntries;

    /**
     * Stays false until run() finishes, or until it stops after the setup page. Until then paint()
     * shows the splash screen, handleKey drops keys and hitTest finds nothing.
     */
    private boolean initialized;

    /**
     * Skin palette of 47 colours sampled from one row of the skin image in initBarIcons and also
     * handed to BrowserWindow.palette; drawing code picks entries by fixed index.
     */
    public static int[] colors;

    /** Scratch image used by the start-up speed benchmarks. */
    private Image splashImage;

    /**
     * Built in the constructor from the app name, edition and language, then replaced at the end
     * of the constructor by a value from BrowserWindow.Handler1.
     */
    public static String userAgent;

    public static String versionString;

    /** Clock text shown in the middle of the command bar. */
    private String statusText;

    public static boolean debugFlag;

    public static String defaultUrl;

    public static String currentCode;

    public static String inputText;

    public static int scrollOffset;

    /**
     * Splash logo, loaded lazily by paint() on the first start-up frame and dropped as soon as a
     * normal frame is painted.
     */
    public Image logoImage;

    public static boolean barShown;

    /** Rotates the offscreen buffer onto the screen in rotated mode. */
    private static Sprite overlaySprite;

    private int lastKeyCode;

    public static boolean isPaused;

    /**
     * When this or showBackIcon is true, the title bar draws closeIcon to the left of the other
     * header icons.
     */
    public static boolean repaintPending;

    public static boolean showBackIcon;

    public static int defaultCommandSlot;

    /**
     * Command table with 39 slots indexed by fixed numbers. run() fills most slots; slot 23 is an
     * empty BACK command that stands for "no command", and slot 28 has an empty label. Several
     * slots share a label, so code compares Command objects by identity.
     */
    public static Command[] commands;

    /**
     * Index into commands for the left soft key. drawBar resets it and rightCommandIndex to 23 on
     * every call and then sets them from the progress source or a loading dialog, so their values
     * reflect the most recent drawBar call.
     */
    public static int leftCommandIndex;

    public static int rightCommandIndex;

    /**
     * Index of the centre command. 23 means none, and in that case the bar centre shows the clock
     * or a speed dial key pair instead of a label.
     */
    public static int centerCommandIndex;

    /**
     * When true, the next commandAction call is swallowed and the flag cleared. openTextBox sets
     * it from suppressFirstCommand, and the symbol-key menu path in commandAction sets it to skip
     * the command that follows.
     */
    public boolean suppressNextAction;

    /**
     * Height of the title bar in pixels and the length of barColors. It is at least 13, because
     * initBarIcons takes max(10, line height) plus 3.
     */
    public static int barRowCount;

    public static int lastLeftCommand;

    public static int lastRightCommand;

    /**
     * Whether the back command should stay registered. setBackCommand stores it, and drawBar sets
     * it on rimDevice platforms when command 1 is one of the current soft key commands.
     */
    public static boolean backCommandActive;

    /** Keys that repeat while held down. */
    private static int[] softKeyCodes;

    /**
     * One colour per title bar row, read from the first pixel column of the scaled skin header
     * image. The command bar reuses the same rows for its bottom gradient.
     */
    public int[] barColors;

    /**
     * Mapped code of the held action key, sent again by paint() on each software repeat.
     */
    public int pendingKey;

    /**
     * Time at which checkRepeat triggers the next repeat: first keyRepeatDelay after the press,
     * then every 40 ms.
     */
    public long nextRepeatTime;

    /**
     * 40 ms timer task that drives software key repeat through checkRepeat. It stays null when the
     * platform repeats keys itself, and it cancels itself 20 s after the last due repeat once no
     * key is held.
     */
    public ScheduledTask repaintTask;

    /**
     * Set by checkRepeat or __keyRepeated so that the next paint() re-sends pendingKey once; paint
     * clears it after use.
     */
    private boolean repaintRequested;

    /** Key sequence that toggles the debug mode. */
    private static int[] defaultKeys;

    /**
     * Timeout task armed when # or * starts a two-key speed dial shortcut. While it is non-null,
     * mapKeyCode leaves digit keys unrotated, so the shortcut digit keeps its meaning.
     */
    public ScheduledTask repeatTask;

    /**
     * Sliding window of the most recent mapped key codes, the same length as defaultKeys, which
     * recordKeyCombo compares against it.
     */
    private int[] keyHistory;

    /**
     * Zero when no shortcut is being typed, otherwise the # or * character that started one. The
     * next key completes the shortcut in handleKey, and drawBar shows the pending key in the bar
     * centre.
     */
    public int multiTapKey;

    /** Timestamp when the progress animation started */
    public static long progressStartTime;

    /**
     * Time of the last left soft key release on platforms with softkeyBounce, or -1. A left soft
     * key press within 100 ms of it is ignored.
     */
    private static long lastBackPress;

    /**
     * Marks a left soft key press that the bounce filter ignored, so that its matching release is
     * ignored as well.
     */
    private static boolean backKeyWasDown;

    public static byte[] iconBytes;

    /**
     * Incremented on each pointer press. onAnimationTick acts only when its argument still equals
     * this counter, so a newer press voids an older long-press check.
     */
    private int clickCounter;

    /**
     * Created only when the file API looks available. drawBar reads its transferred and total byte
     * counts for the transfer progress bar, and a failed construction turns the file API flag off.
     */
    public FileTransfer fileTransfer;

    /* ---- Pointer input state ---- */
    private Object pressedTarget;

    /**
     * Open windows from bottom to top. Index 0 is the main window created in run(), topWindow() is
     * the last element, and closeWindow never removes the last remaining window.
     */
    private static Vector windowStack;

    /**
     * Cached result of isMenuState. When it flips, paint() re-lays out every window before
     * drawing, because the visible bars change the space the windows get.
     */
    private boolean cursorVisible;

    /**
     * Side length of header favicons, min(16, barRowCount - 4); barRowCount 16 gives 12.
     */
    public static int iconSize;

    /**
     * True after a pointer press and false after any key. isCanvasIdle uses it, so the
     * key-navigation cursor is hidden during touch use.
     */
    public boolean pointerEnabled;

    /**
     * Logical screen width used for layout. It equals displayHeight when rotated, and screenHeight
     * is swapped the same way.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Physical canvas width as reported by getWidth(), unaffected by rotation. It is recorded,
     * with displayHeight, by run() and sizeChanged.
     */
    public static int displayWidth;

    /**
     * Background tile for the two shortcut keys in the bar centre, scaled by initBarIcons to
     * barHeight - 1 rows.
     */
    public Image multiTapBackground;

    public static boolean dialogOpen;

    /** Offscreen graphics context used for rendering. */
    private static Graphics backGraphics;

    public static Image arrowUpIcon;

    public static int displayHeight;

    /**
     * True from class load. While it is set, paint() keeps showing the splash screen, handleKey
     * drops keys, and run() loops on BrowserWindow.processEvents.
     */
    public static boolean starting;

    /**
     * One-shot 1.5 s timer armed when the current page matches a speed dial entry; handleKey
     * cancels it on the next key.
     */
    public static ScheduledTask speedDialTask;

    private int pendingCount;

    public Image menuArrowIcon;

    public Image backIcon;

    /**
     * Last loadProgress value seen by the splash screen. Together with progressTimestamp, it lets
     * the splash bar creep forward while the same value persists.
     */
    public static int lastProgressValue;

    public static long progressTimestamp;

    public Image leftDivider;

    public Image closeIcon;

    public Image rightArrowIcon;

    /**
     * Vertical offset that centres the menu arrow icon in the command bar, computed in loadImages.
     */
    public int iconOffsetY;

    /**
     * Single timer shared by the clock, key repeat, shortcut timeout, speed dial hint and
     * long-press tasks.
     */
    public Timer timer;

    /**
     * Four-row fade drawn under the title bar. createGradientImages builds it lazily, and
     * sizeChanged discards it so it is rebuilt at the new width.
     */
    public Image topFade;

    public Image bottomFade;

    public static Image checkboxIcon;

    public static Image arrowDownIcon;

    public static Image dotIcon;

    public static Image separatorIcon;

    /**
     * Half-second task started by startClock and cancelled by stopClock. At most one exists,
     * because startClock checks for null first.
     */
    private TimerTask clockTask;

    /* ---- Rendering state ---- */
    private static boolean shouldRepaint;

    /**
     * Text box last prepared by openTextBox; showOverlayBox displays it.
     */
    private static TextBox overlayTextBox;

    /**
     * Real screen Graphics, kept while paint() draws into backGraphics so the finished buffer can
     * be copied onto it.
     */
    private static Graphics currentGraphics;

    /**
     * Set during a frame when something still animates. At the end of paint() it triggers another
     * repaint instead of the frame-done notification.
     */
    private static boolean redrawFlag;

    /**
     * Start time of the current frame, truncated to int; easeValue measures animation progress
     * from it.
     */
    private static int frameStartTime;

    /**
     * Offscreen buffer used when useOffscreen or rotated is set. It is allocated on the first
     * normal frame with its size counted into usedMemory, and sizeChanged drops it when it no
     * longer matches the screen.
     */
    public static Image offscreenImage;

    public TextBox urlTextBox;

    /**
     * Length of the original text passed to openTextBox. showOverlayBox warns instead of showing
     * the box when this exceeds the box's capacity.
     */
    private static int overlayMaxLength;

    /**
     * Minute timer for the clock text, first fired just past the next full minute.
     */
    public TimerTask minuteTask;

    /**
     * Shared text box handler. It is attached when FeatureFlags.Bool[2] is set and detached from
     * the URL box when the flag is cleared.
     */
    public static TBHandlerTmplt TBH;

    /**
     * Records whether TBH is attached to the URL box, so showInputBox can choose between first
     * attachment, re-setting and removal.
     */
    boolean URLTextBoxCommandAdded = false;

    static {
        // Starting values for the static state; staticClinitSuperClone repeats the same
        // assignments.
        CalraRel.classLoaded("");
        defaultUrl = "";
        inputText = "";
        currentCode = "0";
        viewState = 1;
        defaultCommandSlot = 3;
        // Thirty-nine slots. run() fills them by fixed index and creates slot 23 only if it is
        // still null.
        commands = new Command[39];
        // With no soft key codes listed, isActionKey finds no match outside a focused form, so
        // software repeat starts only during form input.
        softKeyCodes = new int[]{};
        // An empty sequence makes keyHistory empty, so recordKeyCombo returns at once.
        defaultKeys = new int[]{};
        lastBackPress = -1;
        windowStack = new Vector();
        starting = true;
        lastProgressValue = -1;
        recentUrls = new Vector();
    }

    /**
     * Applies a change of the rotated setting. When the value differs, it re-measures the bar
     * fonts, forces sizeChanged to recompute the logical screen size and checks whether the page
     * layout still fits; the finally block recomputes topSoftkeys even if one of those steps
     * throws. The trailing block recomputes topSoftkeys on every call, including when nothing
     * changed.
     */
    public final void setFullScreen(boolean rotated) {
        if (rotated != BrowserWindow.rotated) {
            BrowserWindow.rotated = rotated;
            try {
                Browser.canvas.initBarIcons();
                // Arguments -1, -1 never equal the stored display size, so sizeChanged takes its
                // update path and reads the real canvas size. Before run() has recorded a size,
                // the call does nothing.
                Browser.canvas.sizeChanged(-1, -1);
                checkLayoutChange();
            } finally {
                BrowserWindow.topSoftkeys = ((rotated && (!BrowserWindow.hasPointer || BrowserWindow.rotateSoftkeys))
                        ^ (BrowserWindow.wideScreenDevice && displayWidth > 300))
                        || BrowserWindow.landscapeDevice && displayWidth > displayHeight;
            }
        }
        // Soft key labels go to the top when a rotated screen lacks touch (or rotateSoftkeys is
        // set) XOR a wide-screen device is over 300 pixels wide, or when a landscape device is
        // wider than tall. Example: rotated, no pointer, displayWidth 240 gives true; the same on
        // a wide-screen device 320 wide gives true XOR true, which is false.
        if (!((rotated && (!BrowserWindow.hasPointer || BrowserWindow.rotateSoftkeys))
                ^ (BrowserWindow.wideScreenDevice && displayWidth > 300))
                && (!BrowserWindow.landscapeDevice || displayWidth <= displayHeight)) {
            BrowserWindow.topSoftkeys = false;
            return;
        }
        BrowserWindow.topSoftkeys = true;
    }

    /**
     * Builds the translucent fades drawn at the bar edges, each as wide as the logical screen.
     * paint() calls it lazily, and sizeChanged nulls both images so they are rebuilt at the new
     * width.
     */
    private void createGradientImages() {
        int width = screenWidth;
        if (BrowserWindow.prepareRgb) {
            int size;
            int[] pixels = new int[size = width * 10];
            for (int i = 0; i < size; i++) {
                pixels[i] = -1;
            }
            Image.createRGBImage(pixels, width, 10, false);
        }
        // Four rows of width pixels in one array, with row r starting at r * width. Each row gets
        // its own fixed ARGB constant, and createRGBImage keeps the alpha.
        int[] pixels = new int[width << 2];
        for (int i = 0; i < width; i++) {
            pixels[i] = -1291845632;
            pixels[i + width] = 1929379840;
            pixels[i + 2 * width] = 855638016;
            pixels[i + 3 * width] = 436207616;
        }
        topFade = Image.createRGBImage(pixels, width, 4, true);
        // A single row for bottomFade, which paint() draws just above the command bar.
        int[] line = new int[width];
        for (int i = 0; i < width; i++) {
            line[i] = 1929379840;
        }
        bottomFade = Image.createRGBImage(line, width, 1, true);
    }

    /**
     * Returns the page for the top-most window.
     */
    public static BrowserPage currentPage() {
        // Requires at least one window, because topWindow() returns null for an empty stack.
        return topWindow().page;
    }

    /**
     * Hands string resource 37 and the given text to showDialog, which loads them as an overlay
     * page in the top window.
     */
    public static void showInfo(String text) {
        showDialog(BrowserWindow.getString(37), text);
    }

    /* ======================================================================
     * URL navigation.
     * ====================================================================== */

    /** Navigate to a URL in the current (top) window. */
    public final void navigate(String url) {
        // Loads with no target and no post data.
        loadPage(url, null, null);
    }

    /**
     * Runs once at launch. It registers this instance as Browser.canvas, detects the platform
     * family and device quirks into BrowserWindow flags, loads settings and resources, builds six
     * fonts, shows the canvas and starts the thread that runs run(). The flags set here are read
     * later by settings loading, resource loading and the drawing and input paths.
     */
    public BrowserCanvas() {
        frameCount = 0;
        suppressNextAction = false;
        keyRepeatCount = -1;
        keyHistory = new int[defaultKeys.length];
        multiTapKey = 0;
        pendingCount = 0;
        urlTextBox = null;
        statusText = "";
        timer = new Timer();
        // Must come before the probing below, which calls hasPointerEvents and related methods
        // through Browser.canvas.
        Browser.canvas = this;
        BrowserWindow.initDefaults();
        BrowserWindow.uaProperty = Browser.instance.getAppProperty("Operette-UA");
        // Properties are lower-cased once, so every later comparison is case-insensitive. A
        // missing property becomes an empty string, so no comparison throws on null.
        String ua = BrowserWindow.uaProperty == null ? "" : BrowserWindow.uaProperty.toLowerCase();
        String platformProperty;
        String platformName = (platformProperty = BrowserWindow.getSystemProperty("microedition.platform")) == null
                ? "" : platformProperty.toLowerCase();
        String modelProperty;
        String model = (modelProperty = BrowserWindow.getSystemProperty("device.model")) == null
                ? "" : modelProperty.toLowerCase();
        int numAlphaLevels;
        // More than 2 alpha levels counts as some transparency and more than 4 as full. A device
        // reporting 256 levels sets both flags; one reporting 2 sets neither.
        BrowserWindow.hasAlpha = (numAlphaLevels = Browser.display.numAlphaLevels()) > 2;
        BrowserWindow.hasFullAlpha = numAlphaLevels > 4;
        BrowserWindow.hasPointer = Browser.canvas.hasPointerEvents();
        BrowserWindow.hasPointerMotion = Browser.canvas.hasPointerMotionEvents();
        BrowserWindow.signatureFound = BrowserWindow.checkSignature(new char[]{});
        if (!BrowserWindow.signatureFound) {
            BrowserWindow.signatureFound = BrowserWindow.checkSignature(new char[]{});
        }
        // The optional file API counts as present when its version property exists. Later platform
        // rules and a failing FileTransfer constructor can still turn it off.
        BrowserWindow.fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
        BrowserWindow.fileReadPermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
        BrowserWindow.fileWritePermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");
        if (ua.indexOf("sagem") >= 0) {
            BrowserWindow.platform = 5;
            BrowserWindow.swapSoftkeys = true;
        }
        if (platformName.startsWith("")) {
            BrowserWindow.platform = 8;
        }
        // Platform family detection. Each branch tests platform-string markers, system properties
        // or vendor classes through classExists, which catches devices whose platform string is
        // generic. The first matching branch sets BrowserWindow.platform; when none matches, the
        // value set before stays.
        if (platformName.startsWith("rim wireless")) {
            BrowserWindow.platform = 7;
        } else if (platformName.indexOf("nokia") < 0 && !platformName.equals("siemens_sx1")
                && !platformName.equals("sendo x") && !platformName.equals("panasonic x700")) {
            if (platformName.indexOf("palm") >= 0 && !platformName.startsWith("windows ce")) {
                BrowserWindow.platform = 6;
            } else if (BrowserWindow.classExists("")) {
                BrowserWindow.platform = 2;
            } else if (!BrowserWindow.classExists("com.motorola.phonebook.PhoneBookRecord")
                    && !BrowserWindow.classExists("com.motorola.Dialer")
                    && !BrowserWindow.classExists("com.motorola.phone.Dialer")
                    && !BrowserWindow.classExists("com.motorola.graphics.j3d.Light")
                    && !BrowserWindow.classExists("com.motorola.lwt.ComponentScreen")
                    && !BrowserWindow.classExists("com.motorola.game.GameScreen")
                    && !BrowserWindow.classExists("com.motorola.funlight.FunLight")
                    && !BrowserWindow.classExists("com.motorola.multimedia.Lighting")
                    && !BrowserWindow.classExists("com.motorola.io.ConnectorEvent")
                    && !BrowserWindow.classExists("com.motorola.extensions.ScalableJPGImage")
                    && BrowserWindow.getSystemProperty("batterylevel") == null
                    && BrowserWindow.getSystemProperty("BatteryLevel") == null
                    && !BrowserWindow.classExists("com.mot.iden.multimedia.Lighting")) {
                if (platformName.indexOf("sonyericsson") < 0 && !platformName.equals("symbian os")
                        && !platformName.startsWith("")
                        && BrowserWindow.getSystemProperty("com.sonyericsson.IMEI") == null
                        && BrowserWindow.getSystemProperty("com.sonyericsson.imei") == null) {
                    if (!BrowserWindow.classExists("com.samsung.util.AudioClip")
                            && !BrowserWindow.classExists("com.samsung.util.LCDLight")
                            && !BrowserWindow.classExists("com.samsung.util.SM")
                            && !BrowserWindow.classExists("com.samsung.util.SMS")
                            && !BrowserWindow.classExists("com.samsung.util.Vibration") && !model.startsWith("")) {
                        if (platformName.startsWith("sagem")) {
                            BrowserWindow.swapSoftkeys = false;
                            BrowserWindow.platform = 5;
                        }
                    } else {
                        BrowserWindow.platform = 4;
                    }
                } else {
                    BrowserWindow.platform = 3;
                }
            } else {
                BrowserWindow.platform = 1;
            }
        } else {
            BrowserWindow.platform = 0;
        }
        // Class-presence flag, reused below for the font width check and for release-time key
        // handling.
        boolean jblend = BrowserWindow.classExists("com.jblend.util.Case");
        String profiles = BrowserWindow.getSystemProperty("microedition.profiles");
        int width = getWidth();
        int height = getHeight();
        int numColors = Browser.display.numColors();
        String configuration;
        int configMatch = (configuration = BrowserWindow.getSystemProperty("microedition.configuration")) != null
                && configuration.indexOf("") >= 0 ? 1 : 0;
        // Screens 128 pixels wide or narrower get the compact layout, except in family 3.
        if (width <= 128 && BrowserWindow.platform != 3) {
            BrowserWindow.compactScreen = true;
        }
        // Set to 1 by family 7 and by carrier-profile devices; SMS support is probed at the end
        // only while it is still 0.
        int skipSms = 0;
        // Picks a keyLayout code per platform family and sets nativeInput or touchMode where the
        // platform string calls for it; the codes are only stored into BrowserWindow.
        switch (BrowserWindow.platform) {
            case 0:
                BrowserWindow.keyLayout = 4;
                if (platformName.indexOf("") != -1 || platformName.indexOf("") != -1 || platformName.indexOf("") != -1
                        || platformName.indexOf("") != -1 || platformName.startsWith("nokia9300/")
                        || platformName.startsWith("") || platformName.startsWith("nokia9500/")) {
                    BrowserWindow.keyLayout = 10;
                    BrowserWindow.nativeInput = true;
                }
                if (platformName.startsWith("nokian") || platformName.startsWith("")
                        || System.getProperty("com.nokia.mid.countrycode") != null
                        || platformName.startsWith("nokia6124") || platformName.startsWith("nokia6120")
                        || platformName.startsWith("nokia6121") || platformName.startsWith("nokia5700")
                        || platformName.startsWith("nokia6110") || platformName.startsWith("nokia5500")) {
                    BrowserWindow.nativeInput = true;
                }
                if (platformName.startsWith("")) {
                    BrowserWindow.nativeInput = false;
                }
                if (BrowserWindow.hasPointer) {
                    BrowserWindow.touchMode = 1;
                }
                break;
            case 1:
                if (BrowserWindow.classExists("com.mot.iden.multimedia.Lighting")) {
                    BrowserWindow.keyLayout = 6;
                } else {
                    BrowserWindow.keyLayout = 5;
                }
                if (BrowserWindow.hasPointer) {
                    BrowserWindow.touchMode = 1;
                }
                break;
            case 2:
                BrowserWindow.keyLayout = 7;
                if (platformName.startsWith("")) {
                    BrowserWindow.keyLayout = 0;
                }
                break;
            case 3:
                if (platformName.indexOf("") == -1 && platformName.indexOf("") == -1) {
                    BrowserWindow.nativeInput = true;
                }
                BrowserWindow.keyLayout = 3;
                if (platformName.indexOf("symbian") >= 0) {
                    BrowserWindow.keyLayout = 0;
                    break;
                }
                if (platformName.indexOf("") >= 0) {
                    BrowserWindow.keyLayout = 0;
                    break;
                }
                if (platformName.indexOf("") < 0 && platformName.indexOf("") < 0 && platformName.indexOf("") < 0) {
                    break;
                }
                BrowserWindow.keyLayout = 10;
                break;
            case 4:
                if (platformName.startsWith("")) {
                    BrowserWindow.touchMode = 1;
                }
                if (model.endsWith("")) {
                    BrowserWindow.inputStyle = 1;
                }
                BrowserWindow.keyLayout = 8;
                if (ua.indexOf("") != -1) {
                    BrowserWindow.nativeInput = true;
                }
                break;
            case 6:
                BrowserWindow.keyLayout = 13;
                BrowserWindow.nativeInput = true;
                break;
            case 7:
                BrowserWindow.keyLayout = 0;
                BrowserWindow.nativeInput = true;
                break;
            // Covers every platform value without its own case.
            default:
                BrowserWindow.keyLayout = 2;
                // Pointer devices get touch mode unless the platform string names an emulator.
                if (BrowserWindow.hasPointer && platformName.indexOf("emulator") == -1) {
                    BrowserWindow.touchMode = 1;
                }
                if (platformName.startsWith("")) {
                    BrowserWindow.touchMode = 0;
                    BrowserWindow.nativeInput = true;
                    break;
                }
                if (BrowserWindow.platform == 8 && platformName.startsWith("")) {
                    break;
                }
                if (platformName.indexOf("motoq") >= 0) {
                    BrowserWindow.nativeInput = false;
                    BrowserWindow.keyLayout = 10;
                    BrowserWindow.touchMode = 1;
                    BrowserWindow.nativeKeyRepeat = true;
                    break;
                }
                if (platformName.indexOf("palm treo 700w") >= 0) {
                    BrowserWindow.nativeInput = true;
                    BrowserWindow.keyLayout = 10;
                    BrowserWindow.nativeKeyRepeat = true;
                    break;
                }
                // Touch mode is set only for the named runtimes, or for the generic runtime with
                // both screen sides over 128. For example, a 240 by 320 screen reaches touchMode =
                // 1, while 128 by 160 breaks out first.
                if (!jblend && !platformName.equals("jbed-fastdac") && platformName.indexOf("windows") < 0
                        && platformName.indexOf("intent") < 0
                        && (!platformName.equals("jbed") || height <= 128 || width <= 128)) {
                    break;
                }
                BrowserWindow.touchMode = 1;
                break;
        }
        // A carrier runtime class replaces layout 2 with 9 and turns on native input.
        if (BrowserWindow.classExists("com.sprintpcs.util.System") && BrowserWindow.keyLayout == 2) {
            BrowserWindow.keyLayout = 9;
            BrowserWindow.nativeInput = true;
        }
        // Family 0 quirks, keyed on screen width and on model prefixes of the platform string.
        if (BrowserWindow.platform == 0) {
            if (width < 176) {
                BrowserWindow.smallScreen = true;
            }
            // A screen exactly 176 pixels wide gets high-memory mode, native input and a 150 ms
            // scroll delay.
            if (width == 176) {
                BrowserWindow.highMemory = true;
                BrowserWindow.nativeInput = true;
                BrowserWindow.scrollDelay = 150;
            }
            if (width == 240 && height == 248 && configMatch != 0) {
                BrowserWindow.limitedImages = true;
            }
            if (platformName.indexOf("3220") >= 0) {
                BrowserWindow.slowDevice = true;
            }
            // compareVersion compares the firmware part of the platform string with a version
            // suffix; a result of 0 or below means the same or older firmware.
            if (platformName.startsWith("") && BrowserWindow.compareVersion(platformName, "") <= 0
                    || platformName.startsWith("") && BrowserWindow.compareVersion(platformName, "/04.60") <= 0
                    || platformName.startsWith("") && BrowserWindow.compareVersion(platformName, "") <= 0
                    || platformName.startsWith("") && BrowserWindow.compareVersion(platformName, "") <= 0) {
                BrowserWindow.softkeyBounce = true;
            }
            if (platformName.startsWith("nokia3230/")) {
                BrowserWindow.exitFullScreenForInput = true;
            }
            if (platformName.startsWith("nokia6260/")) {
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.startsWith("nokia6280/")) {
                BrowserWindow.slowClipping = true;
            }
            if (platformName.startsWith("nokia6600/")) {
                BrowserWindow.exitFullScreenForInput = true;
                BrowserWindow.recreateTextBox = true;
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.startsWith("nokia6620/")) {
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.startsWith("nokia6630/")) {
                BrowserWindow.showSubmitAlert = true;
                BrowserWindow.slowClipping = true;
                // Firmware older than the listed version has the file API switched off.
                if (BrowserWindow.compareVersion(platformName, "/6.03.40") < 0) {
                    BrowserWindow.fileApiAvailable = false;
                }
            }
            if (platformName.startsWith("nokia6670/")) {
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.startsWith("nokia6680/")) {
                BrowserWindow.gcWorkaround = true;
            }
            if (platformName.startsWith("nokia7610/")) {
                BrowserWindow.exitFullScreenForInput = true;
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.startsWith("nokia7710/")) {
                BrowserWindow.exitFullScreenForInput = true;
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.startsWith("nokia9300/") || platformName.startsWith("")) {
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.wideScreenDevice = true;
            }
            if (platformName.startsWith("nokia9500/")) {
                BrowserWindow.legacyS60 = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.wideScreenDevice = true;
            }
            if (platformName.startsWith("")) {
                BrowserWindow.wideScreenDevice = true;
            }
            if (platformName.startsWith("") || platformName.startsWith("nokian82/") || platformName.startsWith("")) {
                BrowserWindow.landscapeDevice = true;
                BrowserWindow.transformBug = true;
            }
            if (platformName.startsWith("nokian72/") || platformName.startsWith("nokian70/")
                    || platformName.startsWith("nokian70-1/")) {
                BrowserWindow.mediaKeys = true;
            }
            BrowserWindow.keyMapFrom = "";
            BrowserWindow.keyMapTo = "";
        }
        // Family 3 quirks: the small-screen flag, menu key handling, the help command, text length
        // limits, and RGB preparation for screens up to 176 pixels wide.
        if (BrowserWindow.platform == 3) {
            if (width <= 176) {
                BrowserWindow.smallScreen = true;
            }
            if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0) {
                BrowserWindow.symbolKeyMenu = true;
                if (platformName.indexOf("") < 0) {
                    BrowserWindow.menuOnCenter = true;
                }
            }
            if (platformName.indexOf("") >= 0) {
                BrowserWindow.noFullScreen = true;
                BrowserWindow.showHelpCommand = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (platformName.indexOf("symbian") >= 0) {
                BrowserWindow.showHelpCommand = true;
                BrowserWindow.skipBenchmark = true;
            }
            // When multipart messaging exists but the advanced multimedia manager does not, text
            // boxes are limited to 2475 characters.
            if (BrowserWindow.classExists("javax.wireless.messaging.MultipartMessage")
                    && !BrowserWindow.classExists("javax.microedition.amms.GlobalManager")) {
                BrowserWindow.maxTextLength = 2475;
            }
            if (platformName.startsWith("sonyericssonp1") || platformName.startsWith("sonyericssonm600")) {
                BrowserWindow.keyMapFrom = "";
                BrowserWindow.keyMapTo = "";
            }
            if (width <= 176) {
                BrowserWindow.prepareRgb = true;
            }
        }
        // Family 1 keeps the file API only if checkPermission gives a non-zero result for both
        // read and write. It also handles keys on release, caps text at 1024 characters and uses a
        // 290 ms key delay.
        if (BrowserWindow.platform == 1) {
            BrowserWindow.fileApiAvailable = BrowserWindow.fileApiAvailable && BrowserWindow.fileReadPermission != 0
                    && BrowserWindow.fileWritePermission != 0;
            BrowserWindow.keyOnRelease = true;
            BrowserWindow.maxTextLength = 1024;
            BrowserWindow.keyDelay = 290;
            if (width <= 176) {
                BrowserWindow.compactLayout = true;
            }
            if (width >= 240) {
                BrowserWindow.squareBuffer = true;
            }
            if (platformName.indexOf("symbian") >= 0) {
                BrowserWindow.showHelpCommand = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (jblend) {
                BrowserWindow.hasAlpha = false;
                BrowserWindow.hasFullAlpha = false;
                BrowserWindow.keyMapFrom = "";
                BrowserWindow.keyMapTo = "";
            }
            // When this class exists, a long list of costly features is switched off:
            // transparency, bold fonts, caching, sound, smooth scrolling and the benchmark.
            if (BrowserWindow.classExists("com.mot.iden.multimedia.Lighting")) {
                BrowserWindow.smallIcons = true;
                BrowserWindow.noSmoothScroll = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.slowScaling = true;
                BrowserWindow.noTransparency = true;
                BrowserWindow.noBoldFont = true;
                BrowserWindow.disableCache = true;
                BrowserWindow.disableSound = true;
            }
        }
        // Family 4 quirks, mostly keyed on the exact screen size, colour count and alpha levels
        // that identify single models.
        if (BrowserWindow.platform == 4) {
            if (model.startsWith("")) {
                BrowserWindow.qwertyKeyboard = true;
                BrowserWindow.inputStyle = 2;
            }
            if (model.endsWith("")) {
                BrowserWindow.hasPointer = false;
                BrowserWindow.hasPointerMotion = false;
            }
            if (platformName.equals("") && numAlphaLevels == 2 && configMatch != 0 && width == 240 && height == 286
                    && numColors == 65536) {
                BrowserWindow.limitTextBox = true;
                BrowserWindow.maxTextLength = 256;
            }
            if (width == 240 && height == 279 && numColors == 65536 && numAlphaLevels == 256 && configMatch != 0) {
                BrowserWindow.wideTouchScreen = true;
            }
            if (width <= 176 && numAlphaLevels == 2) {
                BrowserWindow.lowColor = true;
            }
            BrowserWindow.samsungDevice = true;
            if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536) {
                BrowserWindow.landscapeDefault = true;
            }
            BrowserWindow.noSmoothScroll = true;
            // Only these three exact screen sizes use small icons.
            if (width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160) {
                BrowserWindow.smallIcons = true;
            }
            BrowserWindow.squareBuffer = true;
            if (platformName.startsWith("")) {
                BrowserWindow.rotateSoftkeys = true;
            }
            if (platformName.startsWith("") || ua.indexOf("") != -1 || ua.indexOf("") != -1) {
                BrowserWindow.fileApiAvailable = false;
            }
            if (ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("") != -1
                    || ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("spha800") != -1
                    || ua.indexOf("spha900") != -1) {
                BrowserWindow.nativeKeyRepeat = true;
            }
        }
        if (platformName.indexOf("") < 0 && platformName.indexOf("") < 0) {
            if (BrowserWindow.platform == 2) {
                BrowserWindow.nativeMenus = true;
                BrowserWindow.noTransparency = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.nativeKeyRepeat = true;
                BrowserWindow.useOffscreen = true;
                if (width < 176) {
                    BrowserWindow.smallScreen = true;
                }
                if (platformName.indexOf("") >= 0) {
                    BrowserWindow.fullRepaint = true;
                }
                if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0) {
                    BrowserWindow.altSoftkeys = true;
                }
                if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0
                        || platformName.indexOf("") >= 0) {
                    BrowserWindow.transformBug = true;
                }
            }
        } else {
            BrowserWindow.limitedImages = true;
            BrowserWindow.platform = 2;
        }
        if (BrowserWindow.platform == 8 && platformName.startsWith("")) {
            BrowserWindow.keyOnRelease = true;
            BrowserWindow.nativeCommands = true;
        }
        // Family 6 settings: native key repeat, touch-only input, timer-driven repaints, a 2000 ms
        // network delay, landscape by default and a 79 ms scroll delay.
        if (BrowserWindow.platform == 6) {
            BrowserWindow.nativeKeyRepeat = true;
            BrowserWindow.touchOnly = true;
            BrowserWindow.timerRepaint = true;
            BrowserWindow.networkDelay = 2000;
            BrowserWindow.landscapeDefault = true;
            BrowserWindow.transformBug = true;
            BrowserWindow.compactLayout = true;
            BrowserWindow.slowNetwork = true;
            BrowserWindow.slowDevice = true;
            BrowserWindow.scrollDelay = 79;
            // An offscreen buffer is used only when the canvas does not double-buffer itself.
            if (!Browser.canvas.isDoubleBuffered()) {
                BrowserWindow.useOffscreen = true;
            }
        }
        // Family 7 settings: native commands, timer-driven repaints and no SMS probe.
        if (BrowserWindow.platform == 7) {
            BrowserWindow.keyMapFrom = "";
            BrowserWindow.keyMapTo = "";
            BrowserWindow.rimDevice = true;
            BrowserWindow.nativeCommands = true;
            BrowserWindow.timerRepaint = true;
            BrowserWindow.transformBug = true;
            skipSms = 1;
        }
        if (BrowserWindow.platform == -1) {
            if (platformName.startsWith("")) {
                BrowserWindow.nativeCommands = true;
            }
            if (platformName.startsWith("windows ce")) {
                BrowserWindow.limitedImages = true;
                if (!Browser.canvas.hasPointerEvents() || platformName.indexOf("palm treo 700w") >= 0) {
                    BrowserWindow.nativeCommands = true;
                }
                BrowserWindow.touchOnly = true;
            }
            if (jblend) {
                BrowserWindow.keyOnRelease = true;
                // Because && binds tighter than ||, the platform-name match applies only to the
                // 320 by 186 case; 240 by 268 and 320 by 250 match on screen size alone.
                if (platformName.equals("") && width == 320 && height == 186 || width == 240 && height == 268
                        || width == 320 && height == 250) {
                    Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    Font boldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    // The glyph cache is enabled only when a sample string in small bold is no
                    // wider than in small plain and no wider than in large bold. If bold is no
                    // wider than plain but wider than large bold, bold fonts are turned off
                    // instead. The cache holds 2048 entries for each of the six fonts, all
                    // starting at -1.
                    if (bold.stringWidth(BrowserWindow.getString(7)) <= plain.stringWidth(BrowserWindow.getString(7))) {
                        if (bold.stringWidth(BrowserWindow.getString(7))
                                <= boldLarge.stringWidth(BrowserWindow.getString(7))) {
                            BrowserWindow.glyphCacheEnabled = true;
                            BrowserWindow.glyphCache = new byte[6][2048];
                            for (int font = 0; font < 6; font++) {
                                for (int glyph = 0; glyph < 2048; glyph++) {
                                    BrowserWindow.glyphCache[font][glyph] = -1;
                                }
                            }
                        } else {
                            BrowserWindow.noBoldFont = true;
                        }
                    }
                }
            } else if (platformName.equals("")) {
                BrowserWindow.limitedImages = true;
                if (width == 128 && height == 129) {
                    BrowserWindow.suppressFirstCommand = true;
                }
            }
            if (platformName.equals("jbed")) {
                BrowserWindow.noRecordSize = true;
                BrowserWindow.noCanvasCache = true;
                if (width == 128 && (height == 110 || height == 142)) {
                    BrowserWindow.suppressFirstCommand = true;
                }
                if (ua.startsWith("semc-venus")) {
                    BrowserWindow.inputStyle = 1;
                    BrowserWindow.relayoutOnResize = true;
                }
            }
            if (platformName.equals("jbed-fastdac")) {
                BrowserWindow.nativeCommands = true;
                BrowserWindow.limitedImages = true;
                BrowserWindow.maxTextLength = 260;
            }
            if (platformName.equals("intent jte")) {
                if (!Browser.canvas.hasPointerEvents()) {
                    BrowserWindow.nativeCommands = true;
                }
                BrowserWindow.filterIntentKey = true;
            }
            if (platformName.equals("jbed-fastbcc") && width == 240 && height == 325 && numColors == 65536
                    && numAlphaLevels == 256 && configMatch != 0) {
                BrowserWindow.inputStyle = 2;
                BrowserWindow.hasPointer = true;
                BrowserWindow.hasPointerMotion = true;
            }
            if (platformName.equals("microemulator-android")) {
                BrowserWindow.noTransparency = true;
                BrowserWindow.legacyS60 = true;
                BrowserWindow.inputStyle = 1;
                BrowserWindow.keyLayout = 0;
                BrowserWindow.nativeCommands = true;
            }
            if (ua.indexOf("") >= 0) {
                BrowserWindow.squareBuffer = false;
            } else {
                BrowserWindow.squareBuffer = true;
            }
            if (platformName.startsWith("maui") || platformName.startsWith("")) {
                BrowserWindow.transformBug = true;
            }
            if (platformName.startsWith("")) {
                BrowserWindow.rotateSoftkeys = true;
            }
            if (platformName.startsWith("")) {
                BrowserWindow.hasPointer = false;
                BrowserWindow.hasPointerMotion = false;
            }
            if (platformName.startsWith("htc touch diamond p3700") || platformName.startsWith("")
                    || platformName.startsWith("")) {
                BrowserWindow.inputStyle = 2;
            }
            if (platformName.startsWith("")) {
                BrowserWindow.relayoutOnResize = true;
                BrowserWindow.stickyPointer = true;
                BrowserWindow.transformBug = true;
            }
            if (platformName.startsWith("")) {
                BrowserWindow.relayoutOnResize = true;
            }
            if (platformName.startsWith("amoi8512")) {
                BrowserWindow.starKeyAsStart = true;
            }
        }
        // A carrier runtime class or profile string adds its own quirks and skips the SMS probe.
        if (BrowserWindow.classExists("com.sprintpcs.util.System")
                || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0) {
            if (platformName.endsWith("") || platformName.endsWith("")) {
                BrowserWindow.keyLayout = 0;
                BrowserWindow.limitedImages = true;
                BrowserWindow.timerRepaint = true;
            }
            BrowserWindow.noCanvasCache = true;
            skipSms = 1;
            if (BrowserWindow.platform == -1) {
                // On these devices, exact screen sizes select release-time key handling.
                if (width == 176 && (height == 177 || height == 182) || width == 128 && height == 136) {
                    BrowserWindow.keyOnRelease = true;
                }
                if (width == 176 && height == 185 && numColors == 65536 && numAlphaLevels == 256) {
                    BrowserWindow.hasFullAlpha = false;
                }
                // Native key repeat is trusted only when the canvas reports repeat events and 256
                // alpha levels.
                if (Browser.canvas.hasRepeatEvents() && numAlphaLevels == 256) {
                    BrowserWindow.nativeKeyRepeat = true;
                }
            }
        }
        // SMS counts as available only when both messaging classes load.
        if (skipSms == 0) {
            BrowserWindow.smsAvailable = BrowserWindow.classExists("javax.wireless.messaging.MessageConnection")
                    && BrowserWindow.classExists("javax.wireless.messaging.TextMessage");
        }
        if (ua.indexOf("spha900") == -1 && ua.indexOf("spha920") == -1) {
            // Paints a rotated sprite and checks the result to detect broken transforms.
            Image target;
            Graphics targetGraphics = (target = Image.createImage(10, 20)).getGraphics();
            Image source = Image.createImage(10, 10);
            Sprite sprite = new Sprite(source);
            Graphics sourceGraphics = source.getGraphics();
            sprite.setTransform(Sprite.TRANS_ROT90);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(0, 0, 5, 5);
            sprite.setPosition(0, 0);
            sprite.paint(targetGraphics);
            sourceGraphics.setColor(16777215);
            sourceGraphics.fillRect(0, 0, 10, 10);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(5, 0, 5, 5);
            sprite.setPosition(0, 10);
            sprite.paint(targetGraphics);
            int[] pixel = new int[1];
            // With a correct 90-degree clockwise rotation, the second source image has colour 0
            // only in its top-right quarter (x 5 to 9, y 0 to 4), which the rotation moves to the
            // bottom-right quarter. Painted at (0, 10), that quarter covers target pixel (9, 19),
            // so any other colour there sets transformBug.
            target.getRGB(pixel, 0, 1, 9, 19, 1, 1);
            if ((pixel[0] & 0xffffff) != 0) {
                BrowserWindow.transformBug = true;
            }
        } else {
            BrowserWindow.noSpriteTest = true;
        }
        // Stored settings are loaded only after probing. When storesMigrated is false, the listed
        // record stores are deleted.
        BrowserWindow.loadSettings();
        if (!BrowserWindow.storesMigrated) {
            BrowserWindow.deleteStore("eurls");
            BrowserWindow.deleteStore("");
            BrowserWindow.deleteStore("");
        }
        BrowserWindow.initResources();
        BrowserWindow.initCache();
        // Any Throwable from the FileTransfer constructor turns the file API flag off, so drawBar,
        // which checks that flag first, does not reach a null fileTransfer through it.
        if (BrowserWindow.fileApiAvailable) {
            try {
                fileTransfer = new FileTransfer();
            } catch (Throwable e) {
                BrowserWindow.fileApiAvailable = false;
            }
        }
        versionString = new StringBuffer().append(BrowserWindow.appName).append(" hifi")
                .append(BrowserWindow.edition.length() > 0 ? " " : "").append(BrowserWindow.edition)
                .append(BrowserWindow.language.length() > 0 ? " " : "").append(BrowserWindow.language).append("")
                .toString();
        userAgent = new StringBuffer().append(BrowserWindow.appName).append("/4.2.13337/hifi/")
                .append(BrowserWindow.edition).append("/").append(BrowserWindow.language).toString();
        pointerEnabled = BrowserWindow.hasPointer;
        // Bold falls back to plain when noBoldFont is set. The six fonts run small, medium, large,
        // with plain at even and bold at odd indices.
        int boldStyle = !BrowserWindow.noBoldFont ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        BrowserWindow.fonts = new Font[6];
        BrowserWindow.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        BrowserWindow.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
        BrowserWindow.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        BrowserWindow.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
        BrowserWindow.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        BrowserWindow.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);
        // Full-screen mode is skipped when noFullScreen is set or native commands are in use.
        if (!BrowserWindow.noFullScreen && !BrowserWindow.nativeCommands) {
            setFullScreenMode(true);
        }
        // The canvas becomes current and run() continues start-up on its own thread, so the
        // constructor returns without waiting for resources and lists.
        Browser.display.setCurrent(this);
        new Thread(this).start();
        // The user agent and version string built above are replaced here by values from
        // BrowserWindow.Handler1.
        userAgent = BrowserWindow.Handler1(new byte[]{});
        byte[] nameBytes = {};
        byte[] editionBytes = {};
        byte[] languageBytes = {};
        versionString = new StringBuffer().append(BrowserWindow.Handler1(nameBytes)).append(" ")
                .append(BrowserWindow.Handler1(editionBytes)).append(" ")
                .append(BrowserWindow.Handler1(languageBytes)).toString();
    }

    /**
     * drawBar with no Graphics only updates the soft key command indices and the native command
     * set; it paints nothing.
     */
    private void paintBar() {
        drawBar((Graphics) null);
    }

    /**
     * Passes one level lower for page trimming than for the history scan; trimMemory does the
     * reverse.
     */
    static void releaseMemory(int level) {
        releaseMemory(level, level - 1);
    }

    /**
     * Starts the half-second task only once. progressStartTime, reset here, is also the zero point
     * of the animated dots in the progress text.
     */
    public final void startClock() {
        if (clockTask == null) {
            progressStartTime = System.currentTimeMillis();
            clockTask = new ScheduledTask(1);
            timer.schedule(clockTask, 0L, 500);
        }
    }

    /** Request a full repaint on the next frame. */
    public static void requestRepaint() {
        // The flag collapses a burst of calls into a single repaint() until paint() clears it, and
        // platform 6 also forces the paint at once through serviceRepaints. redrawFlag is set on
        // every call, so a frame in progress asks for another.
        if (!shouldRepaint) {
            shouldRepaint = true;
            Browser.canvas.repaint();
            if (BrowserWindow.platform == 6) {
                Browser.canvas.serviceRepaints();
            }
        }
        redrawFlag = true;
    }

    /**
     * Resets the key repeating counter.
     */
    private void resetRepeatCount() {
        // -1 means no key is being repeated.
        keyRepeatCount = -1;
    }

    private static void drawSoftLabel(Graphics graphics, int softKeyType,
                                      String label, int x, int anchor) {
        // Centres a label vertically in the command bar. Since + binds tighter than >>, the text
        // offset is (lineHeight + fontTops[type + 6]) / 2. Example: screenHeight 320, barHeight
        // 20, lineHeight 14 and a stored extent of 2 put the label top at 320 - 10 - 1 - 8 = 301.
        BrowserWindow.drawString(graphics, softKeyType, label, x,
                screenHeight - (barHeight >> 1) - 1
                        - (BrowserWindow.lineHeight(softKeyType)
                        + BrowserWindow.fontTops[softKeyType + 6] >> 1), anchor);
    }

    /** Converts a pointer position to the y coordinate of the (possibly rotated) screen. */
    private static int mirrorCoord(int x, int y) {
        // In rotated mode the logical y comes from the physical x, mirrored: displayWidth 240 and
        // x 40 give 200.
        if (BrowserWindow.rotated) {
            return displayWidth - x;
        }
        return y;
    }

    /** Converts a pointer position to the x coordinate of the (possibly rotated) screen. */
    private static int pickByLayout(int x, int y) {
        // Rotated mode uses the physical y as the logical x.
        if (BrowserWindow.rotated) {
            return y;
        }
        return x;
    }

    private static boolean hasPendingUrl() {
        // True only before the start page has been reached while a start-up URL is set; paint()
        // uses it to choose the splash message and progress scale.
        if (!BrowserWindow.started && BrowserWindow.startupUrl != null && BrowserWindow.startupUrl.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void openStartPage() {
        // The first time the start-up URL opens, loadProgress is reset to -1, so the splash bar
        // adds nothing for it and does not creep.
        if (hasPendingUrl()) {
            if (!BrowserWindow.startupUrlOpened) {
                BrowserWindow.startupUrlOpened = true;
                BrowserWindow.loadProgress = -1;
            }
            navigate(BrowserWindow.startupUrl);
            return;
        }
        // Without a start-up URL, special page 65 is opened; loadPage marks the browser as started
        // when this page or the home URL is loaded first.
        navigate(BrowserWindow.getSpecialUrl(65));
    }

    public static void showDialog(String message, String buttonName) {
        // The message and optional button text are escaped into one buffer, which becomes the data
        // of an overlay load of special page 70 in the top window.
        StringBuffer buffer;
        BrowserWindow.appendEscaped((buffer = new StringBuffer()).append(""), message);
        if (buttonName != null) {
            BrowserWindow.appendEscaped(buffer.append(""), buttonName);
        }
        topWindow().load(new StringBuffer().append("overlay:").append(BrowserWindow.getSpecialUrl(70)).toString(),
                null, buffer.toString());
    }

    public static int easeValue(int currentFrame, int targetValue, int endFrame, int frameStart) {
        // Eases from endFrame toward targetValue over 160 ms, measured from frameStart. The factor
        // s(160^2 + 160s - s^2) / 160^3 rises from 0 at s = 0 to 1 at s = 160 with zero slope at
        // the end. Example: endFrame 0, targetValue 100 and s = 80 give 80 * 32000 * 100 / 4096000
        // = 62. With animations off, once currentFrame has arrived, or after 160 ms, it returns
        // targetValue directly.
        if (!BrowserWindow.animationsEnabled) {
            return targetValue;
        } else {
            // Elapsed time, clamped to 0 when frameStart lies after the current frame's start.
            int saturation = Math.max(0, frameStartTime - frameStart);
            if (currentFrame == targetValue || saturation >= 160) {
                return targetValue;
            } else {
                // An unfinished animation marks the frame for another repaint, so paint() keeps
                // producing frames until the eased values arrive.
                shouldRepaint = true;
                redrawFlag = true;
                // The long cast keeps the product from overflowing int: at s = 160 and a distance
                // of 1000 it reaches 4096000000.
                return endFrame +
                        (int)
                                (((long) saturation * ((160 + saturation) * 160 - saturation * saturation)
                                        * (long) (targetValue - endFrame)) / 4096000);
            }
        }
    }

    /**
     * Central key dispatcher, reached from the press, release and repeat paths with already mapped
     * codes. Keys are dropped until start-up finishes.
     */
    private void handleKey(int action, int modifier) {
        if (!initialized || starting) {
            return;
        }
        // Refreshes the soft key indices, since the branches below dispatch through
        // leftCommandIndex, rightCommandIndex and centerCommandIndex.
        paintBar();
        // Any key switches to key navigation, which makes isCanvasIdle false and shows the cursor
        // again.
        pointerEnabled = false;
        if (speedDialTask != null) {
            speedDialTask.cancel();
            speedDialTask = null;
        }

        // On family 3 a normalized -11 runs commands[4] directly.
        if (BrowserWindow.platform == 3 && action == -11) {
            commandAction(commands[4], this);
            return;
        }

        BrowserWindow targetWindow;
        if ((targetWindow = topWindow()) == null) {
            return;
        }

        targetWindow.focusType = -1;
        // Two-key speed dial shortcuts. They apply on type 1 windows, and on type 8 windows except
        // for the arrow game actions (1 up, 6 down, 2 left, 5 right), which keep moving the
        // selection.
        multiTap: {
            if (!targetWindow.hasType(1)) {
                if (!targetWindow.hasType(8)) {
                    break multiTap;
                }
                if (action == 1 || action == 6 || action == 2 || action == 5) {
                    break multiTap;
                }
            }
            int previousKey = multiTapKey;
            if (BrowserWindow.qwertyKeyboard && "".indexOf(action) != -1) {
                switch (action) {
                    case 115:
                        action = 42;
                        break;
                    case 121:
                    case 122:
                        action = 35;
                        break;
                    default:
                        break;
                }
            }
            // A shortcut is already open, so this key completes it: the pair picks a speed dial
            // URL, closeOverlay clears multiTapKey and the timeout, and the URL is opened. During
            // start-up the key is swallowed and the shortcut stays open.
            if (previousKey != 0) {
                if (BrowserWindow.started && !starting) {
                    String newUrl = BrowserWindow.getSpeedDialUrl(previousKey, action, false);
                    closeOverlay();
                    navigate(newUrl);
                }
                return;
            }
            // # or * opens a shortcut only after start-up, with no progress bar showing, on a type
            // 1 window that is not special page 73. The pending key is shown in the bar and
            // repeatTask ends it after 1.5 s; in every other case the key is simply consumed.
            if (action == '#' || action == '*') {
                if (BrowserWindow.started && !starting && !drawBar(null) && targetWindow.hasType(1)
                        && BrowserWindow.specialPageId(currentUrl()) != 73
                        && !currentUrl().startsWith("")) {
                    multiTapKey = action;
                    repaintBar();
                    repeatTask = new ScheduledTask(4);
                    timer.schedule(repeatTask, 1500);
                }
                return;
            }
        }

        // -6 and -7 are the normalized left and right soft keys. With native commands the platform
        // handles these itself.
        if (action == -6) {
            if (BrowserWindow.nativeCommands) {
                return;
            }
            commandAction(commands[leftCommandIndex], this);
        } else if (action == -7) {
            if (BrowserWindow.nativeCommands) {
                return;
            }
            commandAction(commands[rightCommandIndex], this);
        } else if (action == -8 && targetWindow.page != null
                && targetWindow.getSelection() != -1) {
            int dialogId = -1;
            switch (BrowserWindow.specialPageId(targetWindow.page.url)) {
                case 90:
                    dialogId = 99;
                    break;
                case 91:
                    dialogId = 50;
                    break;
                case 109:
                    if (targetWindow.getSelection() > 0) {
                        dialogId = 43;
                        break;
                    }
                    dialogId = -1;
                    break;
                case 136:
                    dialogId = 139;
                    break;
                default:
                    break;
            }
            if (dialogId != -1) {
                navigate("dialog:" + BrowserWindow.getSpecialUrl(dialogId));
            }
        } else if (action == -5 && centerCommandIndex > 0
                && centerCommandIndex != 23
                && centerCommandIndex != 29) {
            if (centerCommandIndex == 28 && leftCommandIndex > -1) {
                commandAction(commands[leftCommandIndex], this);
                return;
            }
            commandAction(commands[centerCommandIndex], this);
            return;
        }

        // Keys not consumed above go to the top window. Timer-repaint platforms queue the repaint
        // instead of calling repaint().
        targetWindow.handleKey(action, modifier);
        if (BrowserWindow.timerRepaint) {
            ScheduledTask.scheduleRepaint();
            return;
        }
        repaint();
    }

    /**
     * Restores the starting values of the static initializer. After staticSuperCleaningRoutine has
     * nulled windowStack and recentUrls, this must run before the canvas is used again, since most
     * methods dereference them.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("");
        defaultUrl = "";
        inputText = "";
        currentCode = "0";
        viewState = 1;
        defaultCommandSlot = 3;
        commands = new Command[39];
        softKeyCodes = new int[]{};
        defaultKeys = new int[]{};
        lastBackPress = -1;
        windowStack = new Vector();
        starting = true;
        lastProgressValue = -1;
        recentUrls = new Vector();
    }

    public static void staticSuperCleaningRoutine() {
        // Resets every static field listed here to zero, false or null, dropping the windows,
        // history, images, text box and handler.
        layoutMode = 0;
        viewState = 0;
        barHeight = 0;
        pendingTask = null;
        lastCenterCommand = 0;
        recentUrls = null;
        historyEntries = null;
        colors = null;
        userAgent = null;
        versionString = null;
        debugFlag = false;
        defaultUrl = null;
        currentCode = null;
        inputText = null;
        scrollOffset = 0;
        barShown = false;
        overlaySprite = null;
        isPaused = false;
        repaintPending = false;
        showBackIcon = false;
        defaultCommandSlot = 0;
        leftCommandIndex = 0;
        rightCommandIndex = 0;
        centerCommandIndex = 0;
        barRowCount = 0;
        lastLeftCommand = 0;
        lastRightCommand = 0;
        backCommandActive = false;
        progressStartTime = 0L;
        lastBackPress = 0L;
        backKeyWasDown = false;
        iconBytes = null;
        windowStack = null;
        iconSize = 0;
        screenWidth = 0;
        screenHeight = 0;
        displayWidth = 0;
        dialogOpen = false;
        backGraphics = null;
        arrowUpIcon = null;
        displayHeight = 0;
        starting = false;
        speedDialTask = null;
        lastProgressValue = 0;
        progressTimestamp = 0L;
        checkboxIcon = null;
        arrowDownIcon = null;
        dotIcon = null;
        separatorIcon = null;
        shouldRepaint = false;
        overlayTextBox = null;
        currentGraphics = null;
        redrawFlag = false;
        frameStartTime = 0;
        offscreenImage = null;
        overlayMaxLength = 0;
        TBH = null;
    }

    public static int clickCount(BrowserCanvas canvas) {
        // Static accessor for the pointer press counter.
        return canvas.clickCounter;
    }

    public static void animate(BrowserCanvas canvas, int index) {
        // Static entry point that forwards a press number to onAnimationTick.
        canvas.onAnimationTick(index);
    }

    public final void updateStatusText() {
        // Passing -1 makes formatTime read the hour from the calendar.
        statusText = formatTime(-1, true, null);
    }

    public final void stopClock() {
        // Does nothing when no clock task is running.
        if (clockTask != null) {
            clockTask.cancel();
            clockTask = null;
        }
    }

    private static boolean isSpecialPage() {
        // True when the main window's page exists and its base URL is missing or lacks a fixed
        // internal prefix. drawBar and the title bar then hide the label of command 21.
        BrowserWindow window;
        String url;
        if ((window = findWindowWith(1)) != null
                && window.page != null
                && ((url = window.page.getBaseUrl()) == null
                || !url.startsWith("myopera:///b/g/"))) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isFormFocused() {
        // Type 16 marks a window with an inline editor (closeWindow closes win.editor for it).
        // normalizeKey and mapKeyCode pass unchanged any key that this editor's input mapping
        // accepts.
        BrowserWindow window;
        if ((window = topWindow()) != null && window.hasType(16)) {
            return true;
        } else {
            return false;
        }
    }

    public static BrowserWindow topWindow() {
        // Returns null for an empty stack. Callers such as currentPage and closeOverlay assume at
        // least the main window exists.
        if (windowStack.isEmpty()) {
            return null;
        }
        return (BrowserWindow) windowStack.lastElement();
    }

    private static boolean isActionKey(int keyCode) {
        // Decides whether a key repeats, and whether it is handled on press when keyOnRelease is
        // set. In a focused form every key except select, left soft and right soft counts, and
        // right soft also counts when the right command is 26. Elsewhere only keys listed in
        // softKeyCodes count.
        if (isFormFocused()) {
            if (keyCode != -5 && keyCode != -6 && (keyCode != -7 || rightCommandIndex == 26)) {
                return true;
            }
            return false;
        }
        int[] keys = softKeyCodes;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /** Toggles the debug mode when the secret key sequence has been entered. */
    private void recordKeyCombo(int keyCode) {
        // Shifts the history left by one, appends the key, then compares position by position,
        // reusing keyCode as the loop index. The loop stops at the first mismatch. Reaching the
        // last index means the whole sequence matched, which toggles debugMode, deletes a record
        // store (errors ignored) and vibrates for 500 ms.
        if (keyHistory.length == 0) {
            return; // no debug key sequence
        }
        for (int i = 1; i < keyHistory.length; ++i) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = keyCode;
        for (keyCode = 0; keyHistory[keyCode] == defaultKeys[keyCode]; ++keyCode) {
            if (keyCode == keyHistory.length - 1) {
                if (!BrowserWindow.debugMode) {
                    BrowserWindow.debugMode = true;
                } else {
                    BrowserWindow.debugMode = false;
                }
                try {
                    CalraRel.deleteRecordStore("", "");
                } catch (Throwable t) {
                }
                Browser.display.vibrate(500);
                return;
            }
        }
    }

    /**
     * Opens url in the top window unless resolving it leads to a hand-off. Special page 66 first
     * clears dialogOpen; addresses matching the prefix checks are wrapped in a ScheduledTask(6)
     * and posted through BrowserWindow.post instead of loaded here. A null url does nothing.
     */
    public final synchronized void loadPage(String url, String target, String data) {
        if (url != null) {
            String resolved;
            if ((resolved = BrowserWindow.resolveUrl(url)).equals(BrowserWindow.getSpecialUrl(66))) {
                dialogOpen = false;
            } else if (resolved.startsWith("") || url.startsWith("")) {
                ScheduledTask task;
                (task = new ScheduledTask(6)).url = url.startsWith("") ? url : resolved;
                BrowserWindow.post(task);
                return;
            }
            // The first load of special page 65 or the home URL marks start-up as done and saves
            // settings at once.
            if (!BrowserWindow.started
                    && (url.equals(BrowserWindow.getSpecialUrl(65)) || url.equals(BrowserWindow.homeUrl))) {
                BrowserWindow.started = true;
                BrowserWindow.saveSettings(false);
            }
            topWindow().load(url, target, data);
        }
    }

    /**
     * Updates the soft key commands and, if a graphics context is given,
     * paints the command bar with the progress indicator or the clock.
     * Returns whether a progress indicator is shown.
     */
    private boolean drawBar(Graphics graphics) {
        boolean showProgress = true;
        int total = 0;
        int done = 0;
        StringBuffer buffer = new StringBuffer();
        int progressStyle = 0;
        // Both soft keys start empty on each call; only the sources below give them commands.
        leftCommandIndex = 23;
        rightCommandIndex = 23;
        // Progress sources in priority order: an input lock with a fixed total of 160, an explicit
        // progress value shown with a percentage, a file transfer, and finally page loading in the
        // main window or a type 4 window.
        if (BrowserWindow.inputLocked) {
            total = 160;
            done = BrowserWindow.lockProgress;
        } else if (BrowserWindow.progressValue >= 0) {
            total = BrowserWindow.progressMax;
            done = BrowserWindow.progressValue;
            progressStyle = 2;
        } else if (BrowserWindow.fileApiAvailable
                && (Browser.canvas.fileTransfer.transferred >= 0 || BrowserWindow.uploadTransferred >= 0)) {
            int upload;
            // Upload wins when more bytes have been uploaded than downloaded. The label shows
            // thousands of bytes, so 5300 of 12000 reads 5/12, and the right soft key becomes
            // command 3.
            total = (upload = BrowserWindow.uploadTransferred > Browser.canvas.fileTransfer.transferred ? 1 : 0) != 0
                    ? BrowserWindow.uploadTotal : Browser.canvas.fileTransfer.total;
            done = upload != 0 ? BrowserWindow.uploadTransferred : Browser.canvas.fileTransfer.transferred;
            rightCommandIndex = 3;
            buffer.append(upload != 0 ? BrowserWindow.getString(172) : BrowserWindow.getString(173)).append(" ")
                    .append(done / 1000).append('/').append(total / 1000).append("");
        } else {
            if (findWindowWith(1) == null) {
                return false;
            }
            BrowserPage page;
            // Falls back to the loading page of a type 4 window when the main window has none.
            if ((page = findWindowWith(1).getLoadingPage()) == null && findWindowWith(4) != null) {
                page = findWindowWith(4).getLoadingPage();
            }
            // While a page loads, an open dialog (type 8) supplies both soft keys. Otherwise the
            // right key offers command 38 when the page can be saved, or command 3.
            if (page != null && !page.done) {
                BrowserWindow dialog;
                if ((dialog = findWindowWith(8)) != null && dialog.page != null) {
                    leftCommandIndex = dialog.page.leftCommand;
                    rightCommandIndex = dialog.page.rightCommand;
                } else if (page.isSaveable() && BrowserWindow.saveSupported) {
                    rightCommandIndex = 38;
                } else {
                    rightCommandIndex = 3;
                }
                total = page.getTotalSize();
                done = page.getLoadedSize();
                // Load states 1 and 2 show a text with animated dots; states 3 and 4 show received
                // and total thousands of bytes.
                switch (page.loadState) {
                    case 1:
                        buffer.append(BrowserWindow.getString(20));
                        progressStyle = 1;
                        break;
                    case 2:
                        buffer.append(BrowserWindow.getString(22));
                        progressStyle = 1;
                        break;
                    case 3:
                    case 4:
                        buffer.append(BrowserWindow.getString(23));
                        buffer.append(' ').append(page.getReceivedBytes() / 1000).append('/').append(total / 1000)
                                .append("");
                        break;
                    default:
                        break;
                }
            } else {
                // When nothing is loading there is no progress bar, and onLoadFinished is called
                // on the top window on each such call.
                showProgress = false;
                topWindow().onLoadFinished();
            }
        }
        // With native commands, the platform command set is rebuilt only when a soft key index
        // changed: every command except 23 and 28 is removed and the current ones are added back.
        // On rimDevice platforms command 1 is left out in favour of backCommandActive, and the
        // centre command is added; elsewhere the centre command is left out.
        if (BrowserWindow.nativeCommands) {
            if (leftCommandIndex != lastLeftCommand || rightCommandIndex != lastRightCommand
                    || centerCommandIndex != lastCenterCommand) {
                if (!starting) {
                    if (BrowserWindow.nativeCommands) {
                        for (int index = 0; index < commands.length; index++) {
                            if (commands[index] != null && index != 23 && index != 28) {
                                removeCommand(commands[index]);
                                if (leftCommandIndex == index || rightCommandIndex == index
                                        || centerCommandIndex == index) {
                                    if (index == 1) {
                                        if (BrowserWindow.rimDevice) {
                                            backCommandActive = true;
                                            continue;
                                        }
                                        if (index == centerCommandIndex) {
                                            continue;
                                        }
                                    } else if (!BrowserWindow.rimDevice && index == centerCommandIndex) {
                                        continue;
                                    }
                                    addCommand(commands[index]);
                                }
                            }
                        }
                        lastLeftCommand = leftCommandIndex;
                        lastRightCommand = rightCommandIndex;
                        lastCenterCommand = centerCommandIndex;
                    }
                    if (BrowserWindow.rimDevice) {
                        addCommand(commands[14]);
                        setBackCommand(backCommandActive);
                    }
                }
            }
            // With native commands and nothing loading, nothing is painted, because the platform
            // shows its own commands.
            if (!showProgress) {
                return false;
            }
        }
        // paintBar, hitTest and isMenuState call this with null only to refresh the indices.
        if (graphics == null) {
            return showProgress;
        }
        int leftWidth = 0;
        int rightWidth = 0;
        int barTop = screenHeight - barHeight;
        int width = screenWidth;
        int height = barHeight;
        if (!BrowserWindow.nativeCommands) {
            graphics.setColor(colors[26]);
            graphics.drawLine(0, barTop, width - 1, barTop);
            int fill;
            // Rows above the bottom barRowCount rows get a solid fill in barColors[0], and the
            // gradient rows follow below it. With barHeight 20 and barRowCount 16, rows 1 to 4 are
            // solid and the 16 gradient rows start at row 5.
            if ((fill = Math.max(0, height - barRowCount)) > 0) {
                BrowserWindow.fillRect(graphics, 0, barTop + 1, screenWidth, fill, barColors[0]);
            }
            fill++;
            for (int row = 0; row < barRowCount; row++) {
                graphics.setColor(barColors[row]);
                graphics.drawLine(0, barTop + row + fill, width - 1, barTop + row + fill);
            }
            String leftLabel = commands[leftCommandIndex].getLabel();
            if (leftCommandIndex == 21 && isSpecialPage()) {
                leftLabel = "";
            }
            String rightLabel = commands[rightCommandIndex].getLabel();
            String centerLabel = commands[centerCommandIndex].getLabel();
            // With soft keys at the top, the left label is drawn in the title bar instead, so the
            // bottom bar leaves it blank.
            if (BrowserWindow.topSoftkeys) {
                leftLabel = "";
            }
            leftWidth = BrowserWindow.stringWidth(0, leftLabel)
                    + (leftCommandIndex != 23 && !BrowserWindow.topSoftkeys ? 4 : 0);
            int rightTextWidth = BrowserWindow.stringWidth(0, rightLabel);
            int rightOffset = rightCommandIndex - 23;
            // adds 4 pixels of padding unless the command is the empty one
            rightWidth = rightTextWidth + ((rightOffset | -rightOffset) >>> 31 << 2);
            int centerTextWidth = BrowserWindow.stringWidth(1, centerLabel);
            int centerOffset = centerCommandIndex - 23;
            // Same trick as for the right label: (o | -o) >>> 31 is 1 for any non-zero o and 0 for
            // zero, shifted into 4 pixels of padding. With centerCommandIndex 23 the offset is 0,
            // so no padding is added.
            int centerWidth = centerTextWidth + ((centerOffset | -centerOffset) >>> 31 << 2);
            // width - centerWidth >> 1 is half the room left beside the centre label. If either
            // side label does not fit, both are truncated with a "." suffix; for example, width
            // 240 and centerWidth 40 leave 100 pixels, so labels are cut to 99.
            if (leftWidth >= width - centerWidth >> 1 || rightWidth >= width - centerWidth >> 1) {
                leftLabel = BrowserWindow.truncate(0, leftLabel, (width - centerWidth >> 1) - 1, ".");
                leftWidth = BrowserWindow.stringWidth(0, leftLabel);
                rightLabel = BrowserWindow.truncate(0, rightLabel, (width - centerWidth >> 1) - 1, ".");
                rightWidth = BrowserWindow.stringWidth(0, rightLabel);
            }
            // The menu arrow is shown for right commands 12 and 38, and for command 3 while a
            // saveable page loads and saving is supported.
            int showArrow = rightCommandIndex != 12 && rightCommandIndex != 38
                    && (rightCommandIndex != 3 || topWindow().getLoadingPage() == null
                    || !topWindow().getLoadingPage().isSaveable() || !BrowserWindow.saveSupported) ? 0 : 1;
            // The arrow stays only if it fits beside the right label within the half width.
            if (menuArrowIcon != null) {
                int previous = showArrow;
                if (menuArrowIcon.getWidth() + 1 + rightWidth < (width - centerWidth >> 1) - 1) {
                    showArrow = previous & 1;
                } else {
                    showArrow = previous & 0;
                }
            }
            if (showArrow != 0) {
                rightWidth += menuArrowIcon.getWidth();
            }
            graphics.setColor(colors[1]);
            // The command under a pressed pointer is drawn highlighted, unless it is the empty
            // command.
            if (pressedTarget == commands[leftCommandIndex] && commands[leftCommandIndex] != commands[23]) {
                BrowserWindow.drawHighlight(graphics, 0, barTop, leftWidth, barHeight - 1);
                graphics.setColor(colors[2]);
            }
            drawSoftLabel(graphics, 0, leftLabel, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(colors[1]);
            if (pressedTarget == commands[rightCommandIndex] && commands[rightCommandIndex] != commands[23]) {
                BrowserWindow.drawHighlight(graphics, width - rightWidth, barTop, rightWidth, barHeight - 1);
                graphics.setColor(colors[2]);
                if (showArrow != 0) {
                    graphics.drawImage(menuArrowIcon, width - rightWidth + 1,
                            screenHeight - menuArrowIcon.getHeight() - iconOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (showArrow != 0) {
                graphics.drawImage(rightArrowIcon, width - rightWidth + 1,
                        screenHeight - menuArrowIcon.getHeight() - iconOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            drawSoftLabel(graphics, 0, rightLabel, width - 2, Graphics.TOP | Graphics.RIGHT);
            if (pressedTarget == commands[centerCommandIndex] && commands[centerCommandIndex] != commands[23]) {
                BrowserWindow.drawHighlight(graphics, (width >> 1) - (centerWidth >> 1), barTop, centerWidth,
                        barHeight - 1);
                graphics.setColor(colors[2]);
            } else {
                graphics.setColor(colors[1]);
            }
            if (!BrowserWindow.topSoftkeys) {
                drawSoftLabel(graphics, 1, centerLabel, width >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The progress bar fills the space between the two labels. filled = w * value / total,
        // with value clamped to [0, total] and 0 when total is 0; for example, w 100 after the
        // border and 50 of 200 give 25 pixels.
        if (showProgress) {
            int y = screenHeight - barHeight;
            int w = screenWidth - rightWidth - leftWidth;
            int h = barHeight;
            int x = leftWidth;
            int value = BrowserWindow.clamp(done, 0, total);
            graphics.setColor(colors[26]);
            graphics.drawRect(x, y, w - 1, h);
            x++;
            y++;
            w -= 2;
            int filled = total != 0 ? w * value / total : 0;
            BrowserWindow.fillGradient(graphics, x, y, filled, h, colors[38], colors[39]);
            int rest = w - filled;
            BrowserWindow.fillGradient(graphics, x + filled, y, rest, h, colors[29], colors[30]);
            // Up to three shading lines mark the boundary, each drawn only if enough unfilled
            // width remains.
            if (rest >= 1) {
                graphics.setColor(colors[32]);
                graphics.drawLine(x + filled, y, x + filled, y + h - 2);
            }
            if (rest >= 2) {
                graphics.setColor(colors[33]);
                graphics.drawLine(x + 1 + filled, y, x + 1 + filled, y + h - 2);
                graphics.drawLine(x + 1 + filled, y, w, y);
            }
            if (rest >= 3) {
                graphics.setColor(colors[34]);
                graphics.drawLine(x + 2 + filled, y + 1, x + 2 + filled, y + h - 2);
                graphics.drawLine(x + 2 + filled, y + 1, w, y + 1);
            }
            graphics.setColor(colors[28]);
            if (progressStyle == 2) {
                // Percentage of the clamped value, with total taken as at least 1: 50 of 200 shows
                // 25%.
                buffer.append(' ').append(value * 100 / Math.max(total, 1)).append('%');
            }
            // Length of the text before the dots, kept so the overflow branch can strip that part
            // back out.
            int length = buffer.length();
            int textWidth = BrowserWindow.stringWidth(0, buffer.toString());
            // The dot count is ((now - progressStartTime) >> 9) & 3, cycling through 0 to 3 dots
            // every 512 ms; 1500 ms after startClock gives 2 dots.
            if (progressStyle == 1) {
                // animated ellipsis
                buffer.append("...".substring(0, (int) (System.currentTimeMillis() - progressStartTime >> 9) & 3));
            }
            String text = buffer.toString();
            // If the centred text overflows, everything before the dots is deleted from buffer.
            // That leaves the dots for style 1, or an empty buffer that gets "..." otherwise, and
            // the remainder becomes the suffix passed to truncate.
            if ((w - textWidth >> 1) + BrowserWindow.stringWidth(0, text) > w) {
                buffer.delete(0, length);
                if (progressStyle != 1) {
                    buffer.insert(0, "...");
                }
                text = BrowserWindow.truncate(0, text, w, buffer.toString());
                textWidth = BrowserWindow.stringWidth(0, text);
            }
            drawSoftLabel(graphics, 0, text, x + (w >> 1) - (textWidth >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (centerCommandIndex == 23) {
            int clockWidth = BrowserWindow.stringWidth(0, statusText);
            if (leftWidth + (clockWidth >> 1) + 1 < width >> 1 && rightWidth + (clockWidth >> 1) + 1 < width >> 1) {
                int firstKey = this.multiTapKey;
                char secondKey = ' ';
                BrowserPage page;
                String address;
                // When no shortcut is being typed, the current page address is matched against the
                // speed dial entries under # and * to find the key pair that leads to it.
                if (firstKey == 0 && (page = topWindow().page) != null && page.hasAddress()
                        && (address = topWindow().page.getAddress()) != null) {
                    // find the speed dial key sequence that leads to the current page
                    char[] keys = new char[2];
                    if (BrowserWindow.hasPrefix(address, "speeddial:")) {
                        address = address.substring(12);
                    }
                    search:
                    for (int prefix = 0; prefix < 2; prefix++) {
                        char prefixKey = "#*".charAt(prefix);
                        for (int digit = 0; digit < Math.min(12, "".length()); digit++) {
                            char digitKey = "".charAt(digit);
                            String dialUrl;
                            if ((dialUrl = BrowserWindow.getSpeedDialUrl(prefixKey, digitKey, false)) != null
                                    && (dialUrl.equals(address)
                                    || dialUrl.equals(new StringBuffer().append("").append(address).toString())
                                    || dialUrl.equals(new StringBuffer().append("nint:").append(address).toString())
                                    || dialUrl.startsWith("feed:start") && address.startsWith("feed:start"))) {
                                keys[0] = prefixKey;
                                keys[1] = digitKey;
                                break search;
                            }
                        }
                    }
                    // On a type 2 window without an open dialog, the pair is not drawn; instead
                    // speedDialTask is armed once, 1.5 s ahead. Otherwise the found pair is drawn
                    // like a typed shortcut.
                    if (topWindow().hasType(2) && !dialogOpen) {
                        if (keys[0] != '\0' && speedDialTask == null) {
                            speedDialTask = new ScheduledTask(24);
                            timer.schedule(speedDialTask, 1500);
                        }
                    } else {
                        firstKey = keys[0];
                        secondKey = keys[1];
                    }
                }
                // The background tile is drawn twice, once on each side of the centre through the
                // anchors, with one key character centred on each half.
                if (firstKey != 0) {
                    graphics.drawImage(multiTapBackground, (width >> 1) - 1, barTop + 1, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(multiTapBackground, width >> 1, barTop + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(colors[31]);
                    drawSoftLabel(graphics, 1, String.valueOf((char) firstKey),
                            (width - multiTapBackground.getWidth() >> 1) - 1, Graphics.TOP | Graphics.HCENTER);
                    drawSoftLabel(graphics, 1, String.valueOf(secondKey),
                            width + multiTapBackground.getWidth() >> 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.setColor(colors[1]);
                    drawSoftLabel(graphics, 0, statusText, width >> 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        return showProgress;
    }

    /**
     * Ends a pending speed dial shortcut and closes the top window if it is the type 8 overlay
     * showing special page 76. The return value tells commandAction whether a window was closed,
     * in which case the command counts as used. At least one window must be on the stack.
     */
    private boolean closeOverlay() {
        boolean closed = false;
        multiTapKey = 0;
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
        if (topWindow().hasType(8) && currentPage().url.equals(BrowserWindow.getSpecialUrl(76))) {
            closeWindow(topWindow());
            closed = true;
        }
        repaintBar();
        return closed;
    }

    /**
     * Adds or removes the back command from the command set.
     */
    public final void setBackCommand(boolean needsBackCommand) {
        // Removes the back command unless it is the left soft key. Otherwise adds it, except when
        // the left key is command 36, a centre command is set, or a type 8 window has command 7 on
        // the left. The flag is stored in every case.
        if (!needsBackCommand && leftCommandIndex != 1) {
            removeCommand(commands[1]);
        } else if (leftCommandIndex != 36 && centerCommandIndex == 23
                && (!topWindow().hasType(8) || leftCommandIndex != 7)) {
            addCommand(commands[1]);
        }
        backCommandActive = needsBackCommand;
    }

    /**
     * Reloads the window currently showing the given special page, unless it has a pending request
     * and always is false; returns whether a reload started.
     */
    public static boolean openSpecial(int specialId, boolean always) {
        BrowserWindow win;
        if ((win = findWindowByUrl(BrowserWindow.getSpecialUrl(specialId))) != null
                && (always || win.pendingRequest == null)) {
            win.reloadRequested = true;
            win.reload();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pages laid out to fit the screen reload when their layout width no longer matches. Wider
     * fixed layouts instead show warning page 126 when warnWideLayout is set.
     */
    private void checkLayoutChange() {
        BrowserWindow window;
        if ((window = findWindowWith(1)) != null && window.page != null) {
            if (window.page.fitToScreen) {
                if (window.page.layoutWidth != screenWidth) {
                    window.reloadRequested = true;
                    window.reload();
                    return;
                }
            } else if (window.page.layoutWidth > screenWidth && BrowserWindow.warnWideLayout) {
                navigate("overlay:" + BrowserWindow.getSpecialUrl(126));
            }
        }
    }

    /**
     * Shows a length warning or switches the display to the overlay text box.
     */
    public static void showOverlayBox(boolean checkLength) {
        // Does nothing until openTextBox has created a box.
        if (overlayTextBox == null) {
            return;
        }
        // When the original text was longer than the box can hold, warning page 144 is shown
        // instead of the box; passing false skips the check.
        if (checkLength && overlayMaxLength > overlayTextBox.getMaxSize()) {
            Browser.canvas.navigate("overlay:"
                    + BrowserWindow.getSpecialUrl(144));
        } else {
            Browser.display.setCurrent(overlayTextBox);
            BrowserWindow.prepareTextBox(overlayTextBox);
            // The first showing is remembered in the settings.
            if (!BrowserWindow.textBoxShown) {
                BrowserWindow.textBoxShown = true;
                BrowserWindow.saveSettings(false);
            }
        }
    }

    /**
     * Derives bar font metrics, bar sizes and skin graphics. run() calls it after the commands
     * exist, because it measures their labels, and setFullScreen calls it again on rotation. It
     * ends by re-laying out every window.
     */
    public final void initBarIcons() {
        byte[] tops = BrowserWindow.fontTops;
        int index0 = BrowserWindow.fontIndex(0);
        // The extents start at -128, the lowest byte value, before the measurements that follow.
        BrowserWindow.fontBottoms[BrowserWindow.fontIndex(0)] = -128;
        tops[index0] = -128;
        byte[] tops1 = BrowserWindow.fontTops;
        int index1 = BrowserWindow.fontIndex(1);
        BrowserWindow.fontBottoms[BrowserWindow.fontIndex(1)] = -128;
        tops1[index1] = -128;
        // Measures the labels of commands 0 to 14 and strings 20 to 23 in both bar fonts, so slots
        // 6 and 7 cover the texts the bar shows.
        for (int i = 0; i <= 14; ++i) {
            BrowserWindow.measureGlyphs(BrowserWindow.fontIndex(0), commands[i].getLabel());
            BrowserWindow.measureGlyphs(BrowserWindow.fontIndex(1), commands[i].getLabel());
        }
        for (int i = 20; i <= 23; ++i) {
            BrowserWindow.measureGlyphs(BrowserWindow.fontIndex(0), BrowserWindow.getString(i));
            BrowserWindow.measureGlyphs(BrowserWindow.fontIndex(1), BrowserWindow.getString(i));
        }
        // Slots 6 and 7 take the bar-text extents. After the six base fonts are re-measured below,
        // the base extents are subtracted, leaving offsets that drawSoftLabel reads through
        // fontTops[type + 6].
        BrowserWindow.fontTops[6] = BrowserWindow.fontBottoms[BrowserWindow.fontIndex(0)];
        BrowserWindow.fontTops[7] = BrowserWindow.fontBottoms[BrowserWindow.fontIndex(1)];
        BrowserWindow.fontBottoms[6] = BrowserWindow.fontBottoms[BrowserWindow.fontIndex(0)];
        BrowserWindow.fontBottoms[7] = BrowserWindow.fontBottoms[BrowserWindow.fontIndex(1)];

        for (int i = 0; i < 6; ++i) {
            byte[] bytes = BrowserWindow.fontTops;
            BrowserWindow.fontBottoms[i] = -128;
            bytes[i] = -128;
            BrowserWindow.measureGlyphs(i, "");
        }
        BrowserWindow.fontTops[6] -= BrowserWindow.fontBottoms[BrowserWindow.fontIndex(0)];
        BrowserWindow.fontTops[7] -= BrowserWindow.fontBottoms[BrowserWindow.fontIndex(1)];
        BrowserWindow.fontBottoms[6] -= BrowserWindow.fontBottoms[BrowserWindow.fontIndex(0)];
        BrowserWindow.fontBottoms[7] -= BrowserWindow.fontBottoms[BrowserWindow.fontIndex(1)];

        // Example: font heights 12 and 13 give 16, which the minimum rule raises to 18; height 11
        // gives 14, which stays. Touch adds 4, or 10 with a qwerty keyboard, before the minimum
        // rule applies.
        barHeight =
                Math.max(BrowserWindow.fontHeight(0), BrowserWindow.fontHeight(1)) + 3;
        // At least 13 rows: max(10, line height) + 3.
        barRowCount = Math.max(10, BrowserWindow.lineHeight(1)) + 3;
        if (BrowserWindow.hasPointer && BrowserWindow.platform != 6) {
            barHeight += (BrowserWindow.qwertyKeyboard ? 1 : 0) * 6 + 4;
        }
        barHeight = Math.max
                (barHeight, barHeight < 16 ? 14 : 18);
        colors = new int[47];
        barColors = new int[barRowCount];
        Image image = null;
        byte[] imageData;
        // Skin source order: a custom skin resource unless the default skin is chosen, then the
        // bundled /s.png, then image 68.
        if (!BrowserWindow.defaultSkin
                && (imageData = BrowserWindow.readResource
                (BrowserWindow.skinName, "")) != null) {
            image = Image.createImage(imageData, 0, imageData.length);
        }
        if (image == null) {
            image = BrowserWindow.loadResourceImage("/s.png");
        }
        if (image == null) {
            image = BrowserWindow.loadImage(68);
        }
        if (image != null) {
            // Reads 47 pixels from row 21 of the skin into the palette.
            image.getRGB(colors, 0, colors.length, 0, 21, colors.length, 1);
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = colors[i] & ~0;
            }
            // The divider and close icon come from optional tiles at x 62 and 82. Each is loaded
            // only if the image is wide enough and is scaled to barRowCount rows.
            if (image.getWidth() > 62) {
                leftDivider = BrowserWindow.scaleImage(Image.createImage
                        (image, 62, 0, 20, 22, 0),
                        1, barRowCount, 1, false);
            }
            if (image.getWidth() > 82) {
                closeIcon = BrowserWindow.scaleImage(Image.createImage
                        (image, 82, 0, 20, 22, 0),
                        1, barRowCount, 1, false);
            }
            multiTapBackground = BrowserWindow.scaleImage(Image.createImage
                    (image, 42, 0, 20, 20, 0),
                    0, barHeight - 1, 1, false);
            // The 42 by 22 header tile is scaled to barRowCount rows. Its first column supplies
            // barColors, one colour per row, and the scaled tile itself becomes backIcon.
            image = BrowserWindow.scaleImage(Image.createImage
                    (image, 0, 0, 42, 22, 0),
                    1, barRowCount, 1, false);
            Image.createImage
                    (image, 0, 0, 1, barRowCount, 0)
                    .getRGB(barColors, 0, 1, 0, 0, 1, barRowCount);
        }
        // Null when no skin image loaded, which makes paint() skip the header background and
        // divider.
        backIcon = image;
        BrowserWindow.palette = colors;
        // Example: barRowCount 16 gives icons 12 pixels square.
        iconSize = Math.min(16, barRowCount - 4);
        BrowserWindow.invalidate(null);

        refreshWindows();
    }

    /**
     * Loads the bar arrows, bullet and status icons and icon data. The bullet icons, status icons
     * and icon data are loaded only while their targets are null, so repeated calls reuse them;
     * the two arrows are rebuilt on every call.
     */
    public final void loadImages() {
        byte[] rawData = BrowserWindow.loadData(8);
        Object[] images = new Object[3];

        // decodeImage fills images with the pixel array, width and height.
        BrowserWindow.decodeImage(rawData, 0, rawData.length, 256, images);
        // Bars under 18 pixels scale the arrow to 12 rows, and the new width is the pixel count
        // divided by 12.
        if (barHeight < 18) {
            images[0] = BrowserWindow.scalePixels
                    ((int[]) images[0], ((Integer) images[1]).intValue(),
                            ((Integer) images[2]).intValue(), 12, 1, true);
            images[1] = new Integer(((int[]) images[0]).length / 12);
            images[2] = new Integer(12);
        }
        menuArrowIcon = Image.createRGBImage((int[]) images[0],
                ((Integer) images[1]).intValue(),
                ((Integer) images[2]).intValue(), true);

        // Example: barHeight 18 and a 12-row icon give (18 - 12) / 2 - 1 = 2.
        iconOffsetY = (barHeight - menuArrowIcon.getHeight() >> 1) - 1;
        // Built by compositeIcon from the same pixels with barColors and an offset of
        // -iconOffsetY; drawBar uses it when the right key is not pressed.
        rightArrowIcon = BrowserWindow.compositeIcon
                (images, barColors, -iconOffsetY);

        if (BrowserPage.bulletIcons == null) {
            BrowserPage.bulletIcons = new Image[4];
            Image image;
            if ((image = BrowserWindow.loadImage(2)) != null) {
                // Four 11 by 10 bullets stacked at y 0, 10, 20 and 30 of image 2. The 4-pixel
                // pieces below them are cut only with alpha support.
                BrowserPage.bulletIcons[0] = BrowserWindow.cropImage
                        (image, 0, 0, 11, 10, 0);
                BrowserPage.bulletIcons[1] = BrowserWindow.cropImage
                        (image, 0, 10, 11, 10, 0);
                BrowserPage.bulletIcons[2] = BrowserWindow.cropImage
                        (image, 0, 20, 11, 10, 0);
                BrowserPage.bulletIcons[3] = BrowserWindow.cropImage
                        (image, 0, 30, 11, 10, 0);
                if (BrowserWindow.hasAlpha) {
                    checkboxIcon = BrowserWindow.cropImage
                            (image, 0, 40, 4, 4, 0);
                    separatorIcon = BrowserWindow.cropImage
                            (image, 4, 40, 4, 4, 0);
                    arrowUpIcon = BrowserWindow.cropImage
                            (image, 0, 44, 4, 4, 0);
                    dotIcon = BrowserWindow.cropImage
                            (image, 4, 44, 1, 4, 0);
                    arrowDownIcon = BrowserWindow.cropImage
                            (image, 4, 44, 1, 4, 6);
                }
            }
        }

        if (BrowserPage.statusIcons == null) {
            BrowserPage.statusIcons = new Image[6];
            // With full alpha, images from 71 onward are used, five or six of them. Otherwise five
            // images from 77 onward are used, and the sixth slot stays null.
            if (BrowserWindow.hasFullAlpha) {
                for (int i = 0;
                     (!BrowserWindow.legacyS60 && !BrowserWindow.showHelpCommand)
                             ? i < 6 : i < 5; ++i) {
                    BrowserPage.statusIcons[i] =
                            BrowserWindow.loadImage(71 + i);
                }
            } else {
                for (int i = 0; i < 5; ++i) {
                    BrowserPage.statusIcons[i] =
                            BrowserWindow.loadImage(77 + i);
                }
            }
        }
        // Raw data 3 is loaded once.
        if (iconBytes == null) {
            iconBytes = BrowserWindow.loadData(3);
        }
    }

    /**
     * Second stage of start-up, on its own thread. It records screen sizes, starts the clock,
     * measures scaling and drawing speed, creates the commands and bar graphics, loads stored
     * lists, opens the start page and finally sets initialized. Each stage bumps frameCount and
     * repaints so the splash bar advances.
     */
    public final void run() {
        setCommandListener(this);
        BrowserWindow.resetIdleTimer();
        // Records the physical size first; rotated mode swaps it into the logical size.
        BrowserCanvas.screenWidth = displayWidth = getWidth();
        screenHeight = displayHeight = getHeight();
        if (BrowserWindow.rotated) {
            BrowserCanvas.screenWidth = displayHeight;
            screenHeight = displayWidth;
        }
        setFullScreen(BrowserWindow.rotated);
        if (BrowserWindow.showClock) {
            if (minuteTask == null) {
                minuteTask = new ScheduledTask(2);
                int second = Calendar.getInstance().get(Calendar.SECOND);
                // The first tick is aligned to just past the next minute, then every 60 s; at
                // second 45 the delay is 16 s.
                timer.scheduleAtFixedRate(minuteTask, (61 - second) * 1000, 60000L);
                updateStatusText();
            }
        } else if (minuteTask != null) {
            minuteTask.cancel();
            minuteTask = null;
            repaintBar();
        }
        ++frameCount;
        // measures how fast images can be scaled
        if (BrowserWindow.benchmarkScale < 0) {
            // Repeatedly scales an 80-pixel image, the target 2 pixels smaller per step, counting
            // steps in benchmarkScale until one second passes or the count reaches 10. Fewer steps
            // than benchmarkThreshold mark scaling as slow and disable animations. Devices marked
            // skipBenchmark get 3 instead.
            splashImage = Image.createImage(80, 80);
            if (!BrowserWindow.skipBenchmark) {
                long deadline = System.currentTimeMillis() + 1000;
                do {
                    splashImage = BrowserWindow.scaleImage(splashImage,
                            0, 80 - (BrowserWindow.benchmarkScale << 1), 1, true);
                    ++BrowserWindow.benchmarkScale;
                }
                while (System.currentTimeMillis() < deadline
                        && BrowserWindow.benchmarkScale < 10);
            } else {
                BrowserWindow.benchmarkScale = 3;
            }
            if (BrowserWindow.benchmarkScale < BrowserWindow.benchmarkThreshold) {
                BrowserWindow.slowScaling = true;
                BrowserWindow.animationsEnabled = false;
            }
        }
        // measures how fast full-screen images can be drawn
        if (BrowserWindow.drawBenchmark < 0) {
            // Counts full-screen image draws in 500 ms; fewer than 10 (87 on family 0) disable
            // animations.
            splashImage = Image.createImage
                    (displayWidth, displayHeight);
            Graphics gfx = Image.createImage
                    (displayWidth, displayHeight).getGraphics();
            long deadline = System.currentTimeMillis() + 500;
            do {
                ++BrowserWindow.drawBenchmark;
                gfx.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            while (System.currentTimeMillis() < deadline);
            int minAnimTicks = 10;
            if (BrowserWindow.platform == 0) {
                minAnimTicks = 87;
            }
            if (BrowserWindow.drawBenchmark < minAnimTicks) {
                BrowserWindow.animationsEnabled = false;
            }
        }

        // Shows the splash at its next stage before the slower work below.
        repaint();

        serviceRepaints();

        // Removes commands 10 and 7 if they were added before the table is rebuilt.
        if (BrowserWindow.rimDevice) {
            if (commands[10] != null) {
                removeCommand(commands[10]);
            }
            if (commands[7] != null) {
                removeCommand(commands[7]);
            }
        }
        // These values go into the Command type argument, which the platform uses to place
        // commands on its soft keys. The defaults are OK, CANCEL, BACK, STOP and ITEM, and the
        // checks below change them per platform, for native commands and for a qwerty keyboard.
        int priority4 = 4;
        int priority3 = 3;
        int priority2 = 2;
        int priority6 = 6;
        int priority8 = 8;
        switch (BrowserWindow.platform) {
            case 2:
                priority3 = 8;
                break;

            case 3:
                priority3 = 2;
                break;

            default:
                break;
        }
        if (BrowserWindow.nativeCommands) {
            priority8 = 1;
            priority2 = 1;
            priority6 = 1;
            priority3 = 1;
            priority4 = 8;
        }
        if (BrowserWindow.rimDevice) {
            priority6 = 3;
            priority2 = 3;
            priority3 = 3;
        }
        if (BrowserWindow.menuOnCenter) {
            priority3 = 8;
        }
        if (BrowserWindow.qwertyKeyboard) {
            priority4 = 3;
            priority3 = 8;
        }
        // Some slots share labels (4 and 12, 3 and 38, 0 and 25), so commandUrl and commandAction
        // tell them apart by object identity.
        commands[0] = new Command(BrowserWindow.getString
                (28), Command.SCREEN, 1);
        commands[1] = new Command(BrowserWindow.getString
                (43), Command.SCREEN, 1);
        commands[2] = new Command(BrowserWindow.getString
                (70), Command.SCREEN, 1);
        commands[10] = new Command(BrowserWindow.getString
                (1),
                priority3, 10);
        commands[3] = new Command(BrowserWindow.getString
                (3),
                priority6, 20);
        commands[15] = new Command(BrowserWindow.getString
                (6),
                Command.ITEM, 20);
        commands[18] = new Command(BrowserWindow.getString
                (106), Command.ITEM, 20);
        commands[11] = new Command(BrowserWindow.getString
                (19),
                priority8, 20);
        commands[17] = new Command(BrowserWindow.getString
                (5),
                Command.SCREEN, 20);
        commands[12] = new Command(BrowserWindow.getString
                (4), priority2, 10);
        commands[14] = new Command(BrowserWindow.getString
                (10), Command.EXIT, 10);
        commands[4] = new Command(BrowserWindow.getString
                (4), priority2, 10);
        commands[5] = new Command(BrowserWindow.getString
                (11), priority4, 1);
        commands[6] = new Command(BrowserWindow.getString
                (12), priority3, 10);
        commands[8] = new Command(BrowserWindow.getString
                (62), Command.SCREEN, 1);
        commands[9] = new Command(BrowserWindow.getString
                (0), priority4, 1);
        commands[7] = new Command(BrowserWindow.getString
                (17), Command.SCREEN, 1);
        commands[16] = new Command(BrowserWindow.getString
                (66), Command.SCREEN, 10);
        commands[13] = new Command(BrowserWindow.getString
                (104), Command.SCREEN, 1);
        commands[19] = new Command(BrowserWindow.getString
                (108), Command.ITEM, 20);
        commands[20] = new Command(BrowserWindow.getString
                (21), Command.SCREEN, 1);
        commands[21] = new Command(BrowserWindow.getString
                (109), Command.SCREEN, 1);
        commands[22] = new Command(BrowserWindow.getString
                (135), Command.SCREEN, 1);
        commands[37] = new Command(BrowserWindow.getString
                (35), Command.SCREEN, 1);
        commands[38] = new Command(BrowserWindow.getString
                (3), priority2, 1);
        commands[27] = new Command(BrowserWindow.getString
                (174), Command.SCREEN, 1);
        commands[28] = new Command("", Command.SCREEN, 1);
        commands[29] = new Command(BrowserWindow.getString
                (15), priority4, 1);
        commands[24] = new Command(BrowserWindow.getString
                (142), Command.SCREEN, 1);
        commands[25] = new Command(BrowserWindow.getString
                (28), Command.SCREEN, 1);
        commands[26] = new Command(BrowserWindow.getString
                (14), priority3, 10);
        commands[36] = new Command(BrowserWindow.getString
                (160), priority4, 1);
        // Slot 23 is created once and then kept, so identity checks against it stay valid across
        // later runs.
        if (commands[23] == null) {
            commands[23] = new Command("", Command.BACK, 1);
        }

        // The soft keys are empty until drawBar assigns commands.
        leftCommandIndex = 23;
        rightCommandIndex = 23;
        urlTextBox = createUrlBox();
        // Must follow the command table, because it measures the labels of commands 0 to 14.
        initBarIcons();
        BrowserWindow.initInput();
        if (BrowserWindow.hasPointer) {
            // Touch slop scales with the short screen side: 240 by 320 gives max(6, 9) = 9.
            BrowserWindow.touchSlop = Math.max
                    (6, Math.min(displayWidth, displayHeight) / 26);
        }

        // The main window goes at index 0; closeWindow never removes it.
        windowStack.addElement(new BrowserWindow(1, null));
        historyEntries = BrowserWindow.loadList
                (true, "", 0);
        if (historyEntries == null) {
            historyEntries = new Vector(30);
        }
        BrowserWindow.bookmarks = BrowserWindow.loadList
                (true, "", 0);
        BrowserWindow.speedDials = BrowserWindow.loadList
                (true, "", 0);
        BrowserWindow.searchEngines = BrowserWindow.loadList
                (true, "", 0);
        if (BrowserWindow.bookmarks == null) {
            BrowserWindow.bookmarks = new Vector();
        }
        boolean shortcutsJustLoaded = false;
        if (BrowserWindow.speedDials == null) {
            BrowserWindow.speedDials = new Vector();
            shortcutsJustLoaded = true;
        }
        // Speed dials are padded to nine placeholder entries, with slot 5 = 83 and slot 6 = 0.
        while (BrowserWindow.speedDials.size() < 9) {
            Object[] metadata;
            (metadata = BrowserWindow.newEntry())[5] = new Integer(83);
            metadata[6] = new Integer(0);
            BrowserWindow.speedDials.addElement(metadata);
        }

        // Missing search engines come from default list 67. When searchEnginesUpdated is set, only
        // the first entry is replaced by the new default and the list is saved.
        if (BrowserWindow.searchEngines == null) {
            BrowserWindow.searchEngines =
                    BrowserWindow.loadList(false, null, 67);
        } else if (BrowserWindow.searchEnginesUpdated) {
            Vector defaults;
            if ((defaults =
                    BrowserWindow.loadList(false, null, 67)).size() > 0) {
                BrowserWindow.searchEngines.setElementAt
                        (defaults.elementAt(0), 0);
            }
            BrowserWindow.saveList(BrowserWindow.searchEngines, false);
        }

        // imports the default bookmarks once
        if (!BrowserWindow.defaultBookmarksImported) {
            // Imports default list 66 once. Special pages are skipped, as are entries whose
            // normalized URL is already a bookmark; type 1 entries fill speed dial slots from 0,
            // but only when the speed dials were just created, and the rest are appended to the
            // bookmarks.
            Vector newURLs = BrowserWindow.loadList(false, null, 66);
            int continueMarker = 0;
            for (int i = 0; i < newURLs.size(); ++i) {
                Object[] metadata = (Object[]) newURLs.elementAt(i);
                boolean duplicateFound = false;
                if (BrowserWindow.specialPageId((String) metadata[0]) == -1) {
                    String normalized = BrowserWindow.normalizeUrl((String) metadata[0]);
                    for (int j = 0; j < BrowserWindow.bookmarks.size(); ++j) {
                        if (BrowserWindow.normalizeUrl(
                                (String) ((Object[]) BrowserWindow.bookmarks.
                                        elementAt(j))[0]).
                                equals(normalized)) {
                            duplicateFound = true;
                            break;
                        }
                    }
                    if (duplicateFound) {
                        continue;
                    }
                    if (BrowserWindow.isEntryType(metadata, 1)) {
                        if (shortcutsJustLoaded) {
                            BrowserWindow.speedDials.setElementAt(metadata,
                                    continueMarker++);
                        }
                    } else {
                        BrowserWindow.bookmarks.addElement(metadata);
                    }
                }
            }
            BrowserWindow.saveList(BrowserWindow.bookmarks, true);
            BrowserWindow.saveList(BrowserWindow.speedDials, true);
        }
        // Set even when the import was skipped, so the import runs at most once.
        BrowserWindow.defaultBookmarksImported = true;

        // gives bookmarks that share an id new ones
        if (!BrowserWindow.bookmarkIdsFixed) {
            // Gives bookmarks with equal ids (slot 7) new ones. For each equal pair the later
            // entry gets a new id, the earlier one only on its first match, and slot 5 is set to
            // 65 unless it holds 97 or 82. The fixed flag is saved only when a duplicate was
            // found.
            boolean duplicateIdFound = false;
            for (int i = 0; i < BrowserWindow.bookmarks.size() - 1; i++) {
                Object[] metadata =
                        (Object[]) BrowserWindow.bookmarks.elementAt(i);
                byte[] data1 = (byte[]) metadata[7];
                for (int j = i + 1; j < BrowserWindow.bookmarks.size(); j++) {
                    Object[] metadata2 =
                            (Object[]) BrowserWindow.bookmarks.elementAt(j);
                    if (BrowserWindow.bytesEqual(data1,
                            (byte[]) metadata2[7])) {
                        duplicateIdFound = true;
                        if (metadata != null) {
                            if (BrowserWindow.getEntryInt(metadata, 5) != 97
                                    && BrowserWindow.getEntryInt(metadata, 5) != 82) {
                                metadata[5] = new Integer(65);
                            }
                            metadata[7] = BrowserWindow.newEntryId();
                            metadata = null;
                        }
                        if (BrowserWindow.getEntryInt(metadata2, 5) != 97
                                && BrowserWindow.getEntryInt(metadata2, 5) != 82) {
                            metadata2[5] = new Integer(65);
                        }
                        metadata2[7] = BrowserWindow.newEntryId();
                    }
                }
            }
            if (duplicateIdFound) {
                BrowserWindow.bookmarkIdsFixed = true;
                BrowserWindow.saveList(BrowserWindow.bookmarks, false);
                BrowserWindow.saveSettings(false);
            }
        }

        BrowserWindow.checkMemory();
        // More than 200000 free bytes enable high-memory mode. Less than four bytes per pixel plus
        // 50000 sets transformBug; on a 240 by 320 screen that threshold is 357200 bytes.
        if (BrowserWindow.freeMemory > 200000L) {
            BrowserWindow.highMemory = true;
        }
        if (BrowserWindow.freeMemory <
                (getWidth() * getHeight() << 2) + 50000) {
            BrowserWindow.transformBug = true;
        }
        ++frameCount;
        repaint();
        serviceRepaints();
        boolean startPageOpened = false;

        // Without completed setup, the start page opens now and events are pumped while starting
        // is true. If setup is still not done afterwards, initialized is set and the remaining
        // steps are skipped.
        if (!BrowserWindow.setupDone) {
            startPageOpened = true;
            BrowserWindow.started = false;
            openStartPage();
            while (starting) {
                BrowserWindow.processEvents(this, 0);
            }
            if (!BrowserWindow.setupDone) {
                initialized = true;
                repaint();
                return;
            }
        }

        // hasSkinImage is true only when image 6 exists and is 1 pixel wide.
        if (!BrowserWindow.limitedImages) {
            Image codeImage;
            BrowserWindow.hasSkinImage =
                    (codeImage = BrowserWindow.loadImage(6)) != null
                            && codeImage.getWidth() == 1;
        }

        loadImages();
        ++frameCount;
        repaint();
        serviceRepaints();
        if (!startPageOpened) {
            openStartPage();
        }
        initialized = true;
        repaint();
        serviceRepaints();
        // Settings are saved once start-up completes.
        BrowserWindow.saveSettings(false);
    }

    /**
     * Draws either the splash screen during start-up or a full frame. A full frame paints the
     * windows bottom-up, the command and title bars after the type 21 window, and the cursor, then
     * copies the offscreen buffer when one is used. Any Throwable ends the frame and calls
     * releaseMemory(2).
     */
    public final synchronized void paint(Graphics g) {
        if (!initialized || starting) {
            // start-up screen with a progress bar
            try {
                BrowserWindow.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(),
                        g.getClipHeight(), 16777215);
                if (logoImage == null) {
                    logoImage = BrowserWindow.loadImage(69);
                }
                if (logoImage != null) {
                    g.drawImage(logoImage, getWidth() >> 1,
                            getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Splash progress in units: 256 per start-up stage out of 1280, plus 512 per
                // preload item when a start-up URL is pending. Example: width 240 and frameCount 2
                // give barDone 768 and a bar 1920 * 768 / 12800 = 115 pixels long inside a
                // 192-pixel frame.
                int barTotal = 1280;
                int barDone = 256 * (1 + frameCount);
                StringBuffer msg;
                if (hasPendingUrl()) {
                    msg = new StringBuffer(BrowserWindow.getString(113));
                    barTotal = 1280 + 512 * BrowserWindow.preloadItems.length;
                    if (BrowserWindow.preloadDone) {
                        barDone += 512 * BrowserWindow.preloadItems.length;
                    } else {
                        barDone += 512 * Math.max(0, BrowserWindow.loadProgress);
                        // While loadProgress stays the same, the bar creeps up by at most one more
                        // 512-unit step over 30 s, so the splash keeps moving.
                        if (BrowserWindow.loadProgress == lastProgressValue
                                && BrowserWindow.loadProgress != -1) {
                            barDone += 512 * BrowserWindow.clamp
                                    ((int) (System.currentTimeMillis() - progressTimestamp),
                                            0, 30000) / 30000;
                        } else {
                            progressTimestamp = System.currentTimeMillis();
                            lastProgressValue = BrowserWindow.loadProgress;
                        }
                    }
                } else {
                    msg = new StringBuffer(BrowserWindow.getString(134));
                }
                int barTop = getHeight() - BrowserWindow.fonts[0].getHeight() - 15;
                g.setColor(9362241);
                g.fillRect(getWidth() / 10, barTop,
                        (getWidth() << 3) * barDone / (10 * barTotal), 10);
                g.setColor(0);
                g.drawRect(getWidth() / 10, barTop, (getWidth() << 3) / 10, 10);
                g.setColor(0);
                g.setFont(BrowserWindow.fonts[0]);
                g.drawString(msg.toString(), getWidth() >> 1,
                        getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            } catch (Throwable e) {
            }
        } else {
            logoImage = null;
            // The buffer is allocated on the first normal frame. Its cost is estimated at 2 bytes
            // per pixel, or 4 above 65536 colours, and added to usedMemory.
            if (BrowserWindow.useOffscreen || BrowserWindow.rotated) {
                if (offscreenImage == null) {
                    int size = displayWidth * displayHeight << 1;
                    FakeDisplay display = Browser.display;
                    try {
                        if (display.numColors() > 65536) {
                            size <<= 1;
                        }
                        // Rotated frames are drawn into a buffer that is displayHeight wide (or
                        // the shorter side, with squareBuffer) and displayWidth tall. It is copied
                        // to the screen through a sprite turned 90 degrees.
                        if (BrowserWindow.rotated) {
                            offscreenImage = Image.createImage(BrowserWindow.squareBuffer
                                    ? Math.min(displayHeight, displayWidth) : displayHeight, displayWidth);
                            overlaySprite = new Sprite(offscreenImage);
                            overlaySprite.setTransform(Sprite.TRANS_ROT90);
                            overlaySprite.setPosition(0, 0);
                        } else {
                            offscreenImage = Image.createImage(displayWidth, displayHeight);
                        }
                        backGraphics = offscreenImage.getGraphics();
                        BrowserWindow.usedMemory += (long) size;
                    } catch (Throwable e) {
                        // An allocation failure frees memory and skips this frame.
                        releaseMemory(2);
                        return;
                    }
                }
                try {
                    currentGraphics = g;
                    (g = backGraphics).setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
                } catch (Throwable e) {
                    releaseMemory(2);
                    return;
                }
            }
            try {
                redrawFlag = false;
                // Software key repeat runs inside paint, so repeats are paced by frames; the count
                // is incremented before the call.
                if (repaintRequested && keyRepeatCount >= 0) {
                    handleKey(pendingKey, ++keyRepeatCount);
                }
                repaintRequested = false;
                frameStartTime = (int) System.currentTimeMillis();
                // In rotated mode with a buffer narrower than the logical width, the frame is
                // drawn in vertical strips: the first takes the remainder and the rest the full
                // buffer width. Example: screenWidth 320 and a 240-wide buffer give strips of 80
                // and 240.
                int stripWidth;
                // in rotated mode the screen is painted in strips of the buffer's width
                for (int stripX = 0; stripX < screenWidth; stripX += stripWidth) {
                    if (BrowserWindow.rotated) {
                        stripWidth = stripX == 0 && screenWidth != offscreenImage.getWidth()
                                ? screenWidth % offscreenImage.getWidth() : offscreenImage.getWidth();
                        // The translation maps the strip's logical x to buffer x 0.
                        g.translate(-stripX - g.getTranslateX(), -g.getTranslateY());
                        g.setClip(-g.getTranslateX(), 0, stripWidth, offscreenImage.getHeight());
                    } else {
                        stripWidth = screenWidth;
                    }
                    // Recomputed for each strip; a change re-lays out all windows because bar
                    // visibility changes their space.
                    if (cursorVisible != isMenuState()) {
                        cursorVisible = !cursorVisible;
                        refreshWindows();
                    }
                    int barWindowIndex = -1;
                    int first = 0;
                    BrowserWindow lowest = null;
                    // Walks from the top down. barWindowIndex ends at the topmost type 21 window,
                    // every window is prepared, and first moves down to index j unless
                    // win.covers(lowest) holds while lowest is not transparent. Painting then
                    // starts at first.
                    for (int j = windowStack.size() - 1; j >= 0; j--) {
                        BrowserWindow win = (BrowserWindow) windowStack.elementAt(j);
                        if (barWindowIndex < 0 && win.hasType(21)) {
                            barWindowIndex = j;
                        }
                        win.prepare(keyRepeatCount >= 0);
                        if (lowest == null || !win.covers(lowest) || lowest.isTransparent()) {
                            first = j;
                            lowest = win;
                        }
                    }
                    for (; first < windowStack.size(); first++) {
                        BrowserWindow window;
                        (window = (BrowserWindow) windowStack.elementAt(first)).paint(g);
                        // The bars are drawn right after the bar-owning window, so windows above
                        // it paint over them.
                        if (barWindowIndex == first) {
                            if (cursorVisible) {
                                // Drawn only when the clip reaches the bottom bar area.
                                if (g.getClipY() + g.getClipHeight() > screenHeight - barHeight) {
                                    drawBar(g);
                                }
                                if (!window.hidesBarShadow()
                                        && g.getClipY() + g.getClipHeight() > screenHeight - barHeight - 1
                                        && BrowserWindow.hasAlpha) {
                                    if (bottomFade == null) {
                                        createGradientImages();
                                    }
                                    g.drawImage(bottomFade, 0, screenHeight - barHeight - 1,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (isBarVisible()) {
                                // Title bar: the gradient rows, an optional top soft key label,
                                // the page title, favicon, security marks and close icon. Items
                                // are laid out from the right edge inward by shrinking clipWidth.
                                if (g.getClipY() < barRowCount) {
                                    // title bar
                                    Graphics graphics = g;
                                    Image image = null;
                                    String header = null;
                                    int titleTop = 0;
                                    int iconWidth = 2;
                                    int security = 0;
                                    BrowserPage page = findWindowWith(5).page;
                                    int clipWidth = screenWidth;
                                    for (int row = 0; row < barRowCount; row++) {
                                        graphics.setColor(barColors[row]);
                                        graphics.drawLine(0, row, clipWidth, row);
                                    }
                                    // With top soft keys, the left command's label sits at the
                                    // right end of the title bar.
                                    if (BrowserWindow.topSoftkeys && !BrowserWindow.nativeCommands) {
                                        String label = commands[leftCommandIndex].getLabel();
                                        if (leftCommandIndex == 21 && isSpecialPage()) {
                                            label = "";
                                        }
                                        graphics.setColor(colors[1]);
                                        BrowserWindow.drawString(graphics, 1, label, clipWidth - 2, 1,
                                                Graphics.TOP | Graphics.RIGHT);
                                        clipWidth -= BrowserWindow.stringWidth(1, label) + 4;
                                    }
                                    if (page != null) {
                                        header = page.title;
                                        image = page.getFavicon();
                                        security = page.securityLevel;
                                        if (image != null) {
                                            iconWidth = 2 + (4 + iconSize);
                                        }
                                    }
                                    // On unrotated family 0 screens of these heights, the title
                                    // shifts right by a fixed offset.
                                    if (!BrowserWindow.rotated && BrowserWindow.platform == 0) {
                                        switch (getHeight()) {
                                            case 160:
                                                titleTop = 13;
                                                break;
                                            case 208:
                                                titleTop = 17;
                                                break;
                                            case 320:
                                                titleTop = 22;
                                                break;
                                            case 416:
                                                titleTop = 28;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    int textX = iconWidth + titleTop;
                                    if (backIcon != null) {
                                        BrowserWindow.drawHeaderBackground(graphics,
                                                graphics.getClipX(), graphics.getClipY(),
                                                graphics.getClipWidth(), barRowCount);
                                        graphics.drawImage(backIcon, clipWidth, 0, Graphics.TOP | Graphics.RIGHT);
                                        clipWidth -= backIcon.getWidth();
                                        // Security levels above 1 draw the divider; levels below 3
                                        // also get three diagonal strokes over it.
                                        if (security > 1) {
                                            graphics.drawImage(leftDivider,
                                                    clipWidth, barRowCount - leftDivider.getHeight() >> 1,
                                                    Graphics.TOP | Graphics.RIGHT);
                                            if (security < 3) {
                                                graphics.setColor(0);
                                                graphics.drawLine(clipWidth - 1, 0,
                                                        clipWidth - leftDivider.getWidth(),
                                                        leftDivider.getHeight() - 2);
                                                graphics.drawLine(clipWidth + 1, 0,
                                                        clipWidth - leftDivider.getWidth() + 2,
                                                        leftDivider.getHeight() - 2);
                                                graphics.setColor(16776960);
                                                graphics.drawLine(clipWidth, 0,
                                                        clipWidth - leftDivider.getWidth() + 1,
                                                        leftDivider.getHeight() - 2);
                                            }
                                            clipWidth -= leftDivider.getWidth();
                                        }
                                        BrowserWindow.finishHeader(graphics);
                                    }
                                    if (showBackIcon || repaintPending) {
                                        graphics.drawImage(closeIcon,
                                                clipWidth, barRowCount - closeIcon.getHeight() >> 1,
                                                Graphics.TOP | Graphics.RIGHT);
                                        clipWidth -= closeIcon.getWidth();
                                    }
                                    if (header != null) {
                                        // The title is truncated to the space between the icons
                                        // and drawn in palette entry 0.
                                        String content =
                                                BrowserWindow.truncate(1, header, clipWidth - textX, null);
                                        graphics.setColor(colors[0]);
                                        BrowserWindow.drawString(graphics, 1, content, textX, 1,
                                                Graphics.TOP | Graphics.LEFT);
                                        int space;
                                        // On special pages whose title is exactly the app name and
                                        // contains a space, the first word is redrawn in palette
                                        // entry 37.
                                        if (BrowserWindow.specialPageId(page.url) != -1
                                                && content.equals(BrowserWindow.appName)
                                                && (space = content.indexOf(32)) != -1) {
                                            graphics.setColor(colors[37]);
                                            BrowserWindow.drawString(graphics, 1,
                                                    content.substring(0, space), textX, 1,
                                                    Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    if (image != null) {
                                        graphics.drawImage(image, titleTop + 2,
                                                barRowCount - iconSize - 1 >> 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                // The top fade is drawn below the title bar only with alpha
                                // support and when the clip reaches it.
                                if (g.getClipY() < barRowCount + 4 && BrowserWindow.hasAlpha) {
                                    if (topFade == null) {
                                        createGradientImages();
                                    }
                                    g.drawImage(topFade, 0, barRowCount, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                    // The cursor is drawn only while keys are in use and the top window has a
                    // page.
                    if (!isCanvasIdle()) {
                        topWindow().paintCursor(g);
                    }

                    if (BrowserWindow.useOffscreen || BrowserWindow.rotated) {
                        // The rotated sprite is placed at y = stripX, so each strip lands in its
                        // own place; the unrotated buffer is copied with a single drawImage.
                        if (BrowserWindow.rotated) {
                            currentGraphics.setClip(0, 0, displayWidth, displayHeight);
                            overlaySprite.setPosition(0, stripX);
                            overlaySprite.paint(currentGraphics);
                        } else {
                            currentGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // An animation still running requests another frame. Otherwise a queued repaint
                // ends with ScheduledTask.pending cleared and onFrameDone told about the current
                // page.
                if (redrawFlag) {
                    if (BrowserWindow.timerRepaint) {
                        ScheduledTask.scheduleRepaint();
                        return;
                    }
                    repaint();
                    return;
                }
                if (shouldRepaint) {
                    shouldRepaint = false;
                    ScheduledTask.pending = false;
                    ScheduledTask.onFrameDone(currentPage());
                    return;
                }
                return;
            } catch (Throwable e) {
            }
        }
        // Reached when a start-up or normal frame failed.
        releaseMemory(2);
    }

    /* ---- Key handling ---- */

    /**
     * Normalizes a device key code to the codes used by the browser.
     * @param keyCode The key code to be normalized.
     * @return The normalized key code.
     */
    private int normalizeKey(int keyCode) {
        // Order of checks: keys a focused form accepts pass unchanged, then keyMapFrom/keyMapTo,
        // family 3 codes, key names, raw code tables, digits with # and *, and last game actions,
        // where FIRE (8) becomes -5 and 0 keeps the raw code. Results are -6 left soft, -7 right
        // soft, -5 select, the clear action, an arrow game action (1, 2, 5, 6) or the code itself.
        boolean inputFocused;
        String keyName = null;
        int mapped;
        if ((inputFocused = isFormFocused()) &&
                BrowserWindow.mapInputKey(keyCode, -1, false) != -1) {
            return keyCode;
        }
        // The clear action is -7 normally, -6 when rotated, and -8 when the left command is 2 or a
        // form is focused. softAction keeps the rotation-based value for family 3 code -11.
        int specialAction = -7;
        if (BrowserWindow.rotated) {
            specialAction = -6;
        }
        int softAction = specialAction;
        if (leftCommandIndex == 2 || inputFocused) {
            specialAction = -8;
        }
        // getKeyName may throw for unknown codes; the name then stays null and only raw codes are
        // checked.
        try {
            keyName = getKeyName(keyCode);
        } catch (Throwable t) {
        }
        if (BrowserWindow.keyMapFrom != null &&
                (mapped = BrowserWindow.keyMapFrom.indexOf((char) keyCode)) >= 0) {
            return BrowserWindow.keyMapTo.charAt(mapped);
        }
        if (BrowserWindow.platform == 3) {
            if (keyCode == -14) {
                return -6;
            }
            if (keyCode == -13) {
                return -7;
            }
            if (keyCode == -20 || keyCode == -22) {
                return 0;
            }
            // On family 3, code -11 keeps its value on special page 60 and becomes the soft key
            // action elsewhere.
            if (keyCode == -11) {
                if (currentPage() != null && currentPage().url.equals(BrowserWindow.getSpecialUrl(60))) {
                    return keyCode;
                }
                return softAction;
            }
        }
        if (keyName != null) {
            // Names are compared in lower case.
            keyName = keyName.toLowerCase();
            if (keyName.equals("sk2(left)")) {
                return -6;
            } else if (keyName.equals("sk1(right)")) {
                return -7;
            } else if (BrowserWindow.swapSoftkeys && keyCode == -7) {
                return -6;
            } else if (BrowserWindow.swapSoftkeys && keyCode == -6) {
                return -7;
            } else if (keyCode == 105) {
                return -6;
            } else if (BrowserWindow.starKeyAsStart && keyCode == 42
                    && keyName.equals("start")) {
                return 42;
            } else if (keyCode == -20 && keyName.equals("symbol")) {
                return -11;
            } else if (keyName.indexOf("soft") >= 0) {
                int keyNameLength = keyName.length();
                if (keyName.charAt(keyNameLength - 1) == '1'
                        || keyName.startsWith("left")) {
                    return -6;
                } else if (keyName.charAt(keyNameLength - 1) == '2'
                        || keyName.charAt(keyNameLength - 1) == '4'
                        || keyName.startsWith("right")) {
                    return -7;
                }
            }
            if (keyName.equals("clear") || keyName.equals("backspace")
                    || keyName.equals("back")) {
                return specialAction;
            } else if (keyName.equals("select")
                    || keyName.equals("")
                    || keyName.equals("send")
                    || keyName.equals("fire") || keyName.equals("5")
                    || keyName.equals("start") || keyName.equals("enter")) {
                return -5;
            } else if (keyName.equals("") || keyName.equals("2")
                    || keyName.equals("up arrow")) {
                return 1;
            } else if (keyName.equals("down") || keyName.equals("8")
                    || keyName.equals("down arrow")) {
                return 6;
            } else if (keyName.equals("left") || keyName.equals("4")
                    || keyName.equals("left arrow")) {
                return 2;
            } else if (keyName.equals("right") || keyName.equals("6")
                    || keyName.equals("right arrow")) {
                return 5;
            } else if (keyName.equals("sidedown") || keyName.equals("")) {
                return -10;
            } else if (keyName.equals("sideup") || keyName.equals("")) {
                return -9;
            } else if (BrowserWindow.rimDevice) {
                if (multiTapKey == 0
                        && (keyName.equals("0") || keyCode == 32)) {
                    return 56;
                } else if (keyCode == -8 || keyCode == 10) {
                    return -5;
                } else if (keyCode == 27) {
                    return keyCode;
                } else if (keyCode == 8) {
                    return specialAction;
                }
            }
            if (keyName.equals("") ||
                    keyName.equals("")) {
                return -6;
            } else if (keyName.equals("") ||
                    keyName.equals("")) {
                return -7;
            }
        }
        // Raw code tables for keys whose names did not decide. The first two cases turn a code
        // into 0 on families 0 and 2.
        if (keyCode == -11 && BrowserWindow.platform == 0) {
            return 0;
        } else if (keyCode == -22 && BrowserWindow.platform == 2) {
            return 0;
        } else if (keyCode == -6 || keyCode == -21
                || keyCode == 21 ||
                keyCode == 65 ||
                keyCode == 66 ||
                keyCode == -202 ||
                keyCode == 113 ||
                keyCode == 57345) {
            return -6;
        } else if (keyCode == -7 ||
                keyCode == -22 ||
                keyCode == 22 ||
                keyCode == 67 ||
                keyCode == 68 ||
                keyCode == 106 ||
                keyCode == -203 ||
                keyCode == 112 ||
                keyCode == 57346) {
            return -7;
        } else if (keyCode == -5 ||
                keyCode == -10 ||
                keyCode ==
                        -20 ||
                keyCode == 20 ||
                keyCode == 23 ||
                keyCode ==
                        -14 ||
                keyCode == -26 ||
                keyCode == -200 ||
                keyCode == 13) {
            return -5;
        } else if (keyCode == -8 ||
                keyCode ==
                        -11 ||
                keyCode == -16 ||
                keyCode ==
                        -19 ||
                keyCode ==
                        -204) {
            return specialAction;
        } else {
            // Digits 0 to 9, # and * are returned unchanged.
            switch (keyCode) {
                case 35:
                case 42:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    return keyCode;

                default:
                    int gameAction;
                    try {
                        // getGameAction may throw for codes it does not know; the raw code is kept
                        // then.
                        gameAction = getGameAction(keyCode);

                    } catch (Throwable t) {
                        return keyCode;
                    }
                    if (gameAction == 0) {
                        return keyCode;
                    } else if (gameAction == 8) {
                        return -5;
                    } else {
                        return gameAction;
                    }
            }
        }
    }

    /**
     * Finds what a logical point hits: the topmost window containing it, otherwise a soft key
     * command in the bar when bars are in menu state, otherwise null.
     */
    private Object hitTest(int x, int y) {
        if (!initialized) {
            return null; // nothing to hit before the windows and commands exist
        }
        for (int i = windowStack.size(); i-- > 0;) {
            BrowserWindow win = (BrowserWindow) windowStack.elementAt(i);
            if (win.contains(x, y)) {
                return win;
            }
        }
        // Refreshes the soft key indices before mapping bar zones to commands.
        paintBar();
        if (isMenuState()) {
            if (y > screenHeight - barHeight
                    || (BrowserWindow.topSoftkeys && y < barHeight)) {
                // The left zone is at least a third of the width, and the right zone starts at
                // most two thirds in. Example: width 240, a 30-pixel left label gives w3 = 80, and
                // a 40-pixel right label gives w2 = 196, capped to 160; x above 160 is then right,
                // 80 to 160 centre, below 80 left.
                int w3 = BrowserWindow.stringWidth
                        (1, commands[leftCommandIndex].getLabel()) + 4;
                int w2 = (screenWidth
                        - BrowserWindow.stringWidth(1,
                        commands[rightCommandIndex].getLabel())
                        - (rightCommandIndex == 12 ? (menuArrowIcon.getWidth() + 6) : 4));
                if (w3 < screenWidth / 3) {
                    w3 = screenWidth / 3;
                }
                if (w2 > screenWidth / 3 << 1) {
                    w2 = screenWidth / 3 << 1;
                }

                // With top soft keys, the right command stays in the bottom bar's right part,
                // while the left command sits at the top right, where the title bar draws its
                // label.
                if (BrowserWindow.topSoftkeys) {
                    if (x > w2 && y > screenHeight - barHeight) {
                        return commands[rightCommandIndex];
                    } else if (x > screenWidth - w3 && y < barHeight) {
                        return commands[leftCommandIndex];
                    }
                } else
                if (y > screenHeight - barHeight) {
                    if (x > w2) {
                        return commands[rightCommandIndex];
                    } else if (x >= w3 && x <= w2) {
                        return commands[centerCommandIndex];
                    } else if (x < w3) {
                        return commands[leftCommandIndex];
                    }
                }
            }
        }
        return null;
    }

    /** Reports a long press if the pointer has not been released since. */
    private synchronized void onAnimationTick(int pressNumber) {
        // Only the press that scheduled the check counts. A release clears pressedTarget and a new
        // press changes clickCounter, and either one stops the long press.
        if (pressNumber == clickCounter
                && pressedTarget != null) {
            ((BrowserWindow) pressedTarget).onLongPress();
        }
    }

    /**
     * Maps a command, by identity, to the URL that commandAction opens for it. Menus and dialogs
     * get a menu: or dialog: prefix; the rest are special page URLs, the home URL or the profile
     * URL. Commands without an entry give null.
     */
    private static String commandUrl(Command command) {
        if (command == commands[0]) {
            return "menu:"
                    + BrowserWindow.getSpecialUrl(66);
        } else if (command == commands[11]) {
            return "dialog:"
                    + BrowserWindow.getSpecialUrl(32);
        } else if (command == commands[2]) {
            return "menu:"
                    + BrowserWindow.getSpecialUrl(68);
        } else if (command == commands[4]) {
            return BrowserWindow.getSpecialUrl(81);
        } else if (command == commands[3]) {
            return BrowserWindow.getSpecialUrl(110);
        } else if (command == commands[9]
                || command == commands[36]) {
            return BrowserWindow.getSpecialUrl(113);
        } else if (command == commands[10]) {
            return BrowserWindow.getSpecialUrl(114);
        } else if (command == commands[1]
                || command == commands[29]) {
            return BrowserWindow.getSpecialUrl(115);
        } else if (command == commands[7]) {
            return BrowserWindow.getSpecialUrl(116);
        } else if (command == commands[5]) {
            return BrowserWindow.getSpecialUrl(121);
        } else if (command == commands[6]) {
            return BrowserWindow.getSpecialUrl(122);
        } else if (command
                == commands[12]
                || command == commands[38]) {
            return BrowserWindow.getSpecialUrl(117);
        } else if (command == commands[13]) {
            return BrowserWindow.homeUrl;
        } else if (command == commands[20]) {
            return BrowserWindow.getSpecialUrl(92);
        } else if (command == commands[22]) {
            return BrowserWindow.getSpecialUrl(96);
        } else if (command == commands[8]) {
            return BrowserWindow.getSpecialUrl(93);
        } else if (command == commands[21]) {
            return BrowserWindow.getSpecialUrl(94);
        } else if (command == commands[17]) {
            return BrowserWindow.getSpecialUrl(83);
        } else if (command == commands[37]) {
            return "openp:"
                    + BrowserWindow.profileUrl;
        } else if (command == commands[27]) {
            return BrowserWindow.getSpecialUrl(59);
        } else if (command == commands[24]) {
            return BrowserWindow.getSpecialUrl(51);
        } else if (command == commands[25]) {
            return "menu:"
                    + BrowserWindow.getSpecialUrl(128);
        } else if (command == commands[26]) {
            return BrowserWindow.getSpecialUrl(132);
        }
        return null;
    }

    /** Command handler invoked when a command is selected. */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        // An external hook can consume the command first.
        if (CalraRel.previewCommandAction(this, command, displayable)) {
            return;
        }
        String content = BrowserWindow.getString(17);
        // A command labelled like command 7 on a page titled "Handler Menu" re-reads that page's
        // configuration and then acts as command 10.
        if (command.getLabel().equals(content) &&
                topWindow().page.title.equals("Handler Menu")) {
            topWindow().page.ReadConfig();
            commandAction(commands[10], displayable);
            return;
        }
        if (suppressNextAction) {
            suppressNextAction = false;
            return;
        }
        // While the top window awaits input, command 3 stops the page instead of opening its URL.
        if (command == commands[3]
                && topWindow().awaitingInput) {
            currentPage().stop();
            return;
        }
        // Where the symbol key acts as menu key, the menu command triggered by raw key -11 arms
        // suppressNextAction, so the next command is swallowed.
        if (BrowserWindow.symbolKeyMenu
                && command == commands[4] && lastKeyCode == -11) {
            suppressNextAction = true;
        }
        if (command == commands[14]) {
            Browser.showHelp();
            return;
        }
        // Any command first closes a pending shortcut or overlay; if that closed a window, the
        // command is used up.
        if (closeOverlay()) {
            return;
        }
        // Commands from the canvas itself open their URL.
        if (displayable == this) {
            navigate(commandUrl(command));
            return;
        }
        // Commands from text boxes and lists: next is the screen to show afterwards. It defaults
        // to the canvas and becomes null when the code below switches the display itself.
        Displayable next = this;
        // Commands 4 and 10 leave; from a list they return to the URL box.
        if (command != commands[4] && command != commands[10]) {
            if (command != commands[9] && command != List.SELECT_COMMAND && command != commands[19]) {
                next = null;
                // Command 15 shows the recent addresses newest first; choosing one runs command 9,
                // which copies it into the URL box.
                if (command == commands[15]) {
                    if (BrowserWindow.exitFullScreenForInput) {
                        setFullScreenMode(false);
                    }
                    List recentList =
                            new List(BrowserWindow.getString
                                    (6), List.IMPLICIT);
                    for (int i = recentUrls.size() - 1; i >= 0; --i) {
                        recentList.append((String)
                                recentUrls.elementAt(i), null);
                    }
                    recentList.setSelectCommand(commands[9]);
                    recentList.addCommand(commands[4]);
                    addHelpCommand(recentList);
                    recentList.setCommandListener(this);
                    Browser.display.setCurrent(recentList);
                } else if (command == commands[18]) {
                    try {
                        BrowserWindow window;
                        if (BrowserWindow.specialPageId((window = findWindowWith(1)).page.url) == -1) {
                            urlTextBox.setString(window.page.url);
                        }
                    } catch (Throwable t) {
                        urlTextBox.setString("");
                    }
                } else if (command == commands[11] && urlTextBox != null
                        && Browser.display.getCurrent() == urlTextBox) {
                    urlTextBox.setString("");
                }
            } else if (displayable instanceof List) {
                List list;
                int selected;
                if ((selected = (list = (List) displayable).getSelectedIndex()) >= 0) {
                    urlTextBox.setString(list.getString(selected));
                }
                next = urlTextBox;
            } else if (displayable instanceof TextBox) {
                String text = ((TextBox) displayable).getString();
                if (currentPage() != null && currentPage().inputMode != 97 && text.indexOf(10) != -1
                        || text.indexOf(8232) != -1 || text.indexOf(8233) != -1) {
                    StringBuffer reCmd;
                    BrowserWindow.replaceChar(reCmd = new StringBuffer(text), 8233, 10);
                    BrowserWindow.replaceChar(reCmd, 8232, 10);
                    if (currentPage().inputMode != 97) {
                        BrowserWindow.replaceChar(reCmd, 10, displayable == urlTextBox ? 0 : 32);
                    }
                    text = reCmd.toString();
                }
                submit: {
                    // Routes the text by context: command 19 opens special page 47, an editor
                    // window takes the text, special page 109 runs a search with the chosen
                    // engine, a focused field (focusType 127) sets its value, and special page 60
                    // opens a new window for it. Otherwise the page handles the text, or it is
                    // opened as an address.
                    if (command == commands[19]) {
                        navigate(BrowserWindow.getSpecialUrl(47));
                    } else if (topWindow().hasType(16)) {
                        topWindow().submitText(text);
                    } else if (BrowserWindow.specialPageId(currentPage().url) == 109) {
                        navigate((String) BrowserWindow.getEntry(BrowserWindow.searchEngines,
                                BrowserWindow.searchEngine)[0], text);
                    } else if (topWindow().focusType == 127) {
                        BrowserPage page;
                        BrowserWindow win;
                        try {
                            page = currentPage();
                            win = topWindow();
                            // A value the page rejects (result 0) shows warning overlay 46.
                            // Otherwise the page enters state 1 and the window waits for input
                            // with soft keys 24 and 3, the previous ones kept in savedLeftCommand
                            // and savedRightCommand.
                            if (page.setInputValue(text) == 0) {
                                win.load("overlay:" + BrowserWindow.getSpecialUrl(46), null, null);
                                break submit;
                            }
                            page.setState(1);
                        } catch (Throwable t) {
                            break submit;
                        }
                        win.awaitingInput = true;
                        page.savedLeftCommand = page.leftCommand;
                        page.savedRightCommand = page.rightCommand;
                        page.leftCommand = 24;
                        page.rightCommand = 3;
                    } else if (BrowserWindow.specialPageId(currentPage().url) == 60) {
                        BrowserWindow.show(new BrowserWindow(this, text));
                    } else if (!currentPage().handleInput(text, false)) {
                        addRecentUrl(text);
                    }
                }
                // A 50 ms alert confirms the submission and returns to the canvas.
                if (BrowserWindow.showSubmitAlert) {
                    Alert alert;
                    (alert = new Alert(BrowserWindow.appName, BrowserWindow.getString(22), null, AlertType.INFO))
                            .setTimeout(50);
                    Browser.display.setCurrent(alert, this);
                    next = null;
                }
            }
        } else if (displayable instanceof List) {
            next = urlTextBox;
        }
        // Restores full-screen mode on devices that left it for text input.
        if (BrowserWindow.exitFullScreenForInput && next == this) {
            setFullScreenMode(true);
        }
        if (next != null) {
            Browser.display.setCurrent(next);
        }
    }

    /**
     * Trims the input, then either moves a repeated address to the end or drops the oldest one
     * when more than 30 are stored, so at most 31 remain, and opens the address. Empty input is
     * ignored.
     */
    public final void addRecentUrl(String inputUrl) {
        String url = inputUrl.trim();
        if (!url.equals("") && url.length() > 0) {
            if (recentUrls.contains(url)) {
                recentUrls.removeElement(url);
            }
            if (recentUrls.size() > 30) {
                recentUrls.removeElement(recentUrls.firstElement());
            }
            recentUrls.addElement(url);
            navigate("" + url);
        }
    }

    /**
     * Pushes the new window before loading, so topWindow() returns it during the load. The first
     * argument is loaded as the URL and the second is passed as data, then the window is laid out.
     */
    public final void openWindow(String key, String url, int windowType,
                                 BrowserWindow opener) {
        BrowserWindow window = new BrowserWindow(windowType, opener);
        windowStack.addElement(window);
        window.load(key, null, url);
        window.layout();
        if (BrowserWindow.timerRepaint) {
            ScheduledTask.scheduleRepaint();
            return;
        }
        repaint();
    }

    /**
     * Closes a type 16 window's editor even when the window cannot be removed; the bottom window
     * is never removed. After a removal, closeOverlay may also close a shortcut overlay that is
     * now on top. Returns whether win was removed.
     */
    public final boolean closeWindow(BrowserWindow win) {
        boolean closed = false;
        if (win.hasType(16)) {
            win.editor.close();
        }
        if (windowStack.size() > 1) {
            win.closed = true;
            windowStack.removeElement(win);
            closeOverlay();
            closed = true;
        }
        repaint();
        return closed;
    }

    /**
     * Timer callback, every 40 ms, for software repeat. While a key is held and due, it sets the
     * next repeat 40 ms later and asks paint() to resend the key. Once no key is held and 20 s
     * have passed since nextRepeatTime, the task cancels itself.
     */
    public final synchronized void checkRepeat() {
        long currentTime = System.currentTimeMillis();
        if (keyRepeatCount >= 0 && currentTime >= nextRepeatTime) {
            nextRepeatTime = currentTime + 40;
            repaintRequested = true;
            requestRepaint();
            return;
        }
        if (currentTime >= nextRepeatTime + 20000) {
            repaintTask.cancel();
            repaintTask = null;
        }
    }

    /** Opens a search template with the given query filled in. */
    public final void navigate(String template, String query) {
        if (template.startsWith("http://")) {
            query = BrowserWindow.urlEncode(query, true);
        }
        navigate("" + BrowserWindow.fillTemplate(template, "", query));
    }

    /**
     * Prepares and shows the URL box: either a fresh box, or the old one with its commands removed
     * first so none are added twice. The recent-list command appears only when addresses have been
     * typed, and command 18 only when the main page is not a special page. TBH is attached or
     * detached according to FeatureFlags.Bool[2].
     */
    public final void showInputBox(String currUrl) {
        if (BrowserWindow.exitFullScreenForInput) {
            setFullScreenMode(false);
        }
        if (BrowserWindow.recreateTextBox) {
            urlTextBox = createUrlBox();
        } else {
            urlTextBox.removeCommand(commands[9]);
            urlTextBox.removeCommand(commands[10]);
            urlTextBox.removeCommand(commands[15]);
            urlTextBox.removeCommand(commands[18]);
            urlTextBox.removeCommand(commands[14]);
            urlTextBox.removeCommand(commands[11]);
        }
        urlTextBox.addCommand(commands[9]);
        urlTextBox.addCommand(commands[10]);
        urlTextBox.addCommand(commands[11]);
        if (recentUrls.size() > 0) {
            urlTextBox.addCommand(commands[15]);
        }
        if
                (BrowserWindow.specialPageId(findWindowWith(1).page.url) ==
                -1) {
            urlTextBox.addCommand(commands[18]);
        }
        addHelpCommand(urlTextBox);
        urlTextBox.setCommandListener(this);
        if (currUrl == null) {
            urlTextBox.setString("");
        } else {
            urlTextBox.setString(currUrl);
        }
        Browser.display.setCurrent(urlTextBox);
        BrowserWindow.prepareTextBox(urlTextBox);
        if (FeatureFlags.Bool[2]) {
            if (!URLTextBoxCommandAdded) {
                if (TBH == null) {
                    TBH = new TBHandlerTmplt(urlTextBox, Browser.display, Browser.canvas, true);
                } else {
                    TBH.init(urlTextBox, Browser.display, Browser.canvas, true);
                }
                URLTextBoxCommandAdded = true;
            } else {
                TBH.set(urlTextBox, Browser.display, Browser.canvas, true);
            }
        } else {
            if (URLTextBoxCommandAdded) {
                TBH.remove(urlTextBox);
                URLTextBoxCommandAdded = false;
            }
        }
    }

    public final void trimMemory(int level) {
        // Scans history at one level below the page trimming level.
        releaseMemory(level - 1, level);
    }

    /** Closes all windows above the given one. */
    public final boolean closeWindowsAbove(BrowserWindow window) {
        // Nothing closes while an explicit progress value is shown. Otherwise windows are popped
        // until the given one is on top, which requires it to be in the stack.
        if (BrowserWindow.progressValue >= 0) {
            return false;
        }
        boolean closed = false;
        BrowserWindow top;
        while ((top = (BrowserWindow) windowStack.elementAt(windowStack.size() - 1)) != window) {
            closeWindow(top);
            closed = true;
        }
        return closed;
    }

    public void keyPressed(int keyCode) {
        // Hands the event to CalraRel.globalKeyPressed; the browser's own handling is in
        // __keyPressed.
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        // Any Throwable from the handling below ends in releaseMemory(2).
        try {
            BrowserWindow.resetIdleTimer();
            BrowserWindow.recordInput(keyCode);
            // While input is locked, only action keys pass.
            if (BrowserWindow.inputLocked
                    && !isActionKey(normalizeKey(keyCode))) {
                return;
            }
            // Keys are ignored during a pointer press.
            if (pressedTarget != null) {
                return;
            }
            if (BrowserWindow.softkeyBounce &&
                    keyCode == -6) {
                // ignores a second soft key press that follows a release too closely
                if (lastBackPress + 100 > System.currentTimeMillis()) {
                    backKeyWasDown = true;
                    return;
                }
            }
            if (BrowserWindow.platform == -1 &&
                    keyCode == lastKeyCode + 100) {
                getKeyName(keyCode);
            }
            if (BrowserWindow.filterIntentKey && keyCode ==
                    59440) {
                return;
            }
            lastKeyCode = keyCode;
            // On family 3, raw key -11 switches to release-time handling for this press;
            // __keyReleased switches it back.
            if (keyCode == -11 &&
                    BrowserWindow.platform == 3) {
                BrowserWindow.keyOnRelease = true;
            }
            // Converts the raw code to a device-independent code, then adjusts it for rotation.
            keyCode = mapKeyCode(normalizeKey(keyCode));
            resetRepeatCount();

            // With release-time handling, non-action keys wait for __keyReleased.
            if (BrowserWindow.keyOnRelease &&
                    !isActionKey(keyCode)) {
                return;
            }
            recordKeyCombo(keyCode);
            handleKey(keyCode, 0);
            // Action keys start repeating, first after keyRepeatDelay and then every 40 ms from
            // one timer task, unless the platform repeats keys itself.
            if (isActionKey(keyCode)) {
                pendingKey = keyCode;
                keyRepeatCount = 0;
                nextRepeatTime = System.currentTimeMillis() + BrowserWindow.keyRepeatDelay;
                if (!BrowserWindow.nativeKeyRepeat &&
                        repaintTask == null) {
                    repaintTask = new ScheduledTask(0);
                    timer.schedule
                            (repaintTask, 40, 40);
                }
            }
            return;
        } catch (Throwable t) {
        }

        releaseMemory(2);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
        // Only matters with nativeKeyRepeat: a platform repeat of an action key asks paint() to
        // resend pendingKey.
        if (BrowserWindow.inputLocked) {
            return;
        }
        if (pressedTarget != null) {
            return;
        }
        if (BrowserWindow.nativeKeyRepeat && isActionKey(mapKeyCode(normalizeKey(keyCode)))) {
            repaintRequested = true;
            requestRepaint();
        }
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
        // Key handlers pass 8 to setInputMode, and pointer handlers pass 1.
        BrowserWindow.resetIdleTimer();
        BrowserWindow.recordInput(keyCode);
        BrowserWindow.setInputMode(8);
        if (BrowserWindow.inputLocked &&
                !isActionKey(normalizeKey(keyCode))) {
            return;
        }
        if (pressedTarget != null) {
            return;
        }
        // Bounce filter: a release of the left soft key records its time, unless its press was
        // filtered, in which case the release is dropped as well.
        if (BrowserWindow.softkeyBounce) {
            lastBackPress = -1;
            if (keyCode == -6) {
                if (backKeyWasDown) {
                    backKeyWasDown = false;
                    return;
                }
                lastBackPress =
                        System.currentTimeMillis();
            }
            backKeyWasDown = false;
        }

        // Only the release of the last accepted press counts. MAX_VALUE then makes any later
        // release without a matching press ignored.
        if (keyCode != lastKeyCode) {
            return;
        }
        lastKeyCode = Integer.MAX_VALUE;
        resetRepeatCount();
        keyCode = mapKeyCode(normalizeKey(keyCode));
        // Non-action keys held back by release-time handling are dispatched now.
        if (BrowserWindow.keyOnRelease &&
                !isActionKey(keyCode)) {
            recordKeyCombo(keyCode);
            handleKey(keyCode, 0);
            if (keyCode == -11 && BrowserWindow.platform == 3) {
                BrowserWindow.keyOnRelease = false;
            }
        }
    }

    /**
     * Adjusts soft keys and navigation keys to a landscape or rotated screen.
     */
    private int mapKeyCode(int keyCode) {
        // Keys a focused form accepts pass unchanged. A landscape device wider than tall swaps the
        // soft keys and turns digits a quarter turn (2 to 4, 4 to 8, 6 to 2, 8 to 6) unless a
        // shortcut is pending. Rotated mode turns the arrow game actions the same way (up to left,
        // left to down, right to up, down to right), rotates digits likewise, and swaps the soft
        // keys except on wide-screen devices over 300 pixels.
        if (isFormFocused() &&
                BrowserWindow.mapInputKey(keyCode, -1, false) != -1) {
            return keyCode;
        }
        if (BrowserWindow.landscapeDevice && displayWidth > displayHeight) {
            if (keyCode == -6) {
                return -7;
            }
            if (keyCode == -7) {
                return -6;
            }
            if (repeatTask == null) {
                switch (keyCode) {
                    case 50:
                        return 52;
                    case 52:
                        return 56;
                    case 54:
                        return 50;
                    case 56:
                        return 54;
                    default:
                        break;
                }
            }
        } else if (BrowserWindow.rotated) {
            switch (keyCode) {
                case 1:
                    return 2;
                case 2:
                    return 6;
                case 5:
                    return 1;
                case 6:
                    return 5;
                default:
                    if (repeatTask == null) {
                        switch (keyCode) {
                            case 50:
                                return 52;
                            case 52:
                                return 56;
                            case 54:
                                return 50;
                            case 56:
                                return 54;
                            default:
                                break;
                        }
                    }
                    if (BrowserWindow.wideScreenDevice && displayWidth > 300) {
                        break;
                    }
                    if (keyCode == -6) {
                        return -7;
                    }
                    if (keyCode == -7) {
                        return -6;
                    }
                    break;
            }
        }
        return keyCode;
    }

    public final synchronized void pointerReleased(int x, int y) {
        BrowserWindow.resetIdleTimer();
        BrowserWindow.recordInput(x);
        BrowserWindow.recordInput(y);
        BrowserWindow.setInputMode(1);
        if (BrowserWindow.inputLocked) {
            return;
        }
        // Converts physical to logical coordinates, as every pointer handler does.
        int px = pickByLayout(x, y);
        int py = mirrorCoord(x, y);
        // The final position is delivered as a drag first.
        pointerDragged(x, y);
        Object target = pressedTarget;
        boolean onWindow = target instanceof BrowserWindow;
        if (onWindow) {
            if (((BrowserWindow) target).pointerMode != 1) {
                onWindow = false;
            }
        }
        // Windows in pointer mode 1 get the release. A command fires only if the release lands on
        // the same command that was pressed.
        if (onWindow) {
            ((BrowserWindow) pressedTarget).onPointerReleased(px, py);
        } else if (hitTest(px, py) == pressedTarget && pressedTarget instanceof Command) {
            commandAction((Command) pressedTarget, this);
            repaintBar();
        }
        // Ends the press, which lets key handling resume.
        pressedTarget = null;
    }

    public final synchronized void pointerPressed(int x, int y) {
        resetRepeatCount();
        pointerEnabled = true;
        // Numbers this press for the long-press check.
        clickCounter++;
        BrowserWindow.resetIdleTimer();
        BrowserWindow.recordInput(x);
        BrowserWindow.recordInput(y);
        BrowserWindow.setInputMode(1);
        if (BrowserWindow.inputLocked) {
            return;
        }
        int px = pickByLayout(x, y);
        int py = mirrorCoord(x, y);
        pressedTarget = hitTest(px, py);
        // Commands whose URL opens a menu fire at once on press, and pressedTarget then becomes
        // the top window. Other commands only highlight until release.
        if (pressedTarget instanceof Command) {
            if (BrowserWindow.hasPrefix(commandUrl((Command) pressedTarget), "menu:")) {
                pointerReleased(x, y);
                pressedTarget = topWindow();
            }
            repaintBar();
            return;
        }
        Object target = pressedTarget;
        boolean onWindow = target instanceof BrowserWindow;
        if (onWindow) {
            if (((BrowserWindow) target).pointerMode != 1) {
                onWindow = false;
            }
        }
        // A window press first closes the windows above it. The press continues, with a long-press
        // check after 1 s, only when nothing was closed or the window is type 2; otherwise it is
        // dropped.
        if (onWindow) {
            if (!closeWindowsAbove((BrowserWindow) pressedTarget) || ((BrowserWindow) pressedTarget).hasType(2)) {
                // detects a long press
                timer.schedule(new PageRefreshTask(this), 1000);
                ((BrowserWindow) pressedTarget).onPointerPressed(px, py);
                return;
            }
            pressedTarget = null;
        }
    }

    public final synchronized void pointerDragged(int x, int y) {
        BrowserWindow.resetIdleTimer();
        BrowserWindow.recordInput(x);
        BrowserWindow.recordInput(y);
        BrowserWindow.setInputMode(1);
        if (BrowserWindow.inputLocked) {
            return;
        }
        int px = pickByLayout(x, y);
        int py = mirrorCoord(x, y);
        Object target = pressedTarget;
        boolean onWindow = target instanceof BrowserWindow;
        if (onWindow) {
            if (((BrowserWindow) target).pointerMode != 1) {
                onWindow = false;
            }
        }
        // A window drag moves over to a type 2 window in pointer mode 1 under the pointer.
        if (onWindow) {
            Object hit = hitTest(px, py);
            boolean hitWindow = hit instanceof BrowserWindow;
            if (hitWindow) {
                if (((BrowserWindow) hit).pointerMode != 1) {
                    hitWindow = false;
                }
            }
            if (hitWindow && ((BrowserWindow) hit).hasType(2)) {
                pressedTarget = hit;
            }
            ((BrowserWindow) pressedTarget).onPointerDragged(px, py);
            return;
        }
        // Dragging off a pressed command cancels it and removes its highlight.
        if (hitTest(px, py) != pressedTarget) {
            pressedTarget = null;
            repaintBar();
        }
    }

    /**
     * Repaints only the command bar area. In rotated mode the bar lies along the physical left
     * edge, so width and height swap: barHeight 18 and screenWidth 320 give repaint(0, 0, 18,
     * 320). fullRepaint and start-up use a full repaint, and timer-repaint platforms queue one
     * instead.
     */
    public final void repaintBar() {
        if (BrowserWindow.fullRepaint) {
            repaint();
            return;
        }
        int top = screenHeight - barHeight;
        int width = BrowserCanvas.screenWidth;
        int height = barHeight;
        if (BrowserWindow.timerRepaint) {
            ScheduledTask.scheduleRepaint();
            return;
        }
        if (initialized && !starting) {
            int left = Math.max(0, 0);
            int top2 = Math.max(top, 0);
            if (BrowserWindow.rotated) {
                repaint(left, 0, (top + height) - top2,
                        width - left);
                return;
            }
            repaint(left, top2, width - left,
                    (top + height) - top2);
            return;
        }
        repaint();
    }

    private static void releaseMemory(int level, int pageLevel) {
        try {
            // Levels 2 and above, or negative levels, scan the histories. Each entry whose page is
            // not shown is collected; dropped pages (all of them, or the five least recently used
            // for negative levels) are released at level 2 and unlinked, while the rest are
            // released at pageLevel + 1.
            if (level >= 2 || level < 0) {
                Vector droppedPages = new Vector();
                Vector cleanedEntries = new Vector();
                for (int entry = historyEntries.size() - 1; entry >= 0; entry--) {
                    collectEntries(level,
                            droppedPages, cleanedEntries,
                            (Object[]) historyEntries.elementAt(entry));
                }
                for (int entry = 0; entry < windowStack.size(); entry++) {
                    BrowserWindow win =
                            (BrowserWindow) windowStack.elementAt(entry);
                    for (int i = win.history.size() - 1; i >= 0; i--) {
                        collectEntries(level,
                                droppedPages, cleanedEntries,
                                (Object[]) win.history.elementAt(i));
                    }
                }
                int i = cleanedEntries.size() - 1;
                while (i >= 0) {
                    Object[] entryData = (Object[]) cleanedEntries.elementAt(i);
                    BrowserPage page = (BrowserPage) entryData[8];
                    if (droppedPages.contains(page)) {
                        page.release(2);
                        entryData[8] = null;
                    } else {
                        page.release(pageLevel + 1);
                    }
                    --i;
                }
            }
            // Every window trims its cache at pageLevel, and from pageLevel 1
            // BrowserWindow.invalidate(null) is called.
            int size = windowStack.size();
            while (size-- > 0) {
                ((BrowserWindow) windowStack.elementAt(size)).trimCache(pageLevel);
            }
            if (pageLevel >= 1) {
                BrowserWindow.invalidate(null);
            }
        } catch (OutOfMemoryError e) {
            // drops every page that is not currently shown
            for (int entry = 0; entry < historyEntries.size(); entry++) {
                // If memory runs out during the scan, every page not shown by its window is
                // unlinked from both histories.
                BrowserPage page;
                Object[] entryData =
                        (Object[]) historyEntries.elementAt(entry);
                if ((page = (BrowserPage) entryData[8]) != null && page.window.page != page) {
                    entryData[8] = null;
                }
            }
            for (int entry = 0; entry < windowStack.size(); entry++) {
                BrowserWindow win =
                        (BrowserWindow) windowStack.elementAt(entry);
                for (int i = 0; i < win.history.size(); i++) {
                    Object[] entryData =
                            (Object[]) win.history.elementAt(i);
                    BrowserPage page;
                    if ((page = (BrowserPage) entryData[8]) != null && page.window.page != page) {
                        entryData[8] = null;
                    }
                }
            }
        }
        System.gc();
    }

    public static BrowserWindow findWindowWith(int type) {
        // Searches from the top, so the topmost window of that type wins.
        int size = windowStack.size();
        while (size-- > 0) {
            BrowserWindow browserWindow;
            if ((browserWindow = (BrowserWindow) windowStack.elementAt(size)).hasType(type)) {
                return browserWindow;
            }
        }
        return null;
    }

    public static void clearPageRefs() {
        // Unlinks pages from the global history and from the bottom window's history only.
        for (int i = 0; i < historyEntries.size(); i++) {
            ((Object[]) historyEntries.elementAt(i))[8] = null;
        }
        BrowserWindow browserWindow =
                (BrowserWindow) windowStack.firstElement();
        for (int i = 0; i < browserWindow.history.size(); i++) {
            ((Object[]) browserWindow.history.elementAt(i))[8] = null;
        }
    }

    public static void releaseCaches() {
        // Drops page caches from the same two histories; errors are ignored.
        try {
            for (int i = 0; i < historyEntries.size(); i++) {
                BrowserPage page;
                if ((page = (BrowserPage) ((Object[]) historyEntries.elementAt(i))[8]) != null) {
                    page.cache = null;
                }
            }
            BrowserWindow window;
            if ((window = (BrowserWindow) windowStack.firstElement()) == null || window.history == null) {
                return;
            }
            for (int i = 0; i < window.history.size(); i++) {
                BrowserPage page;
                if ((page = (BrowserPage) ((Object[]) window.history.elementAt(i))[8]) != null) {
                    page.cache = null;
                }
            }
        } catch (Throwable th) {
        }
    }

    public static BrowserWindow findWindowByUrl(String url) {
        // Searches from the top, comparing page URLs exactly.
        BrowserWindow window;
        int size = windowStack.size();
        while (size-- > 0) {
            if
                    (((window = (BrowserWindow) windowStack.elementAt(size)).page != null) && url.equals(window.page.url)) {
                return window;
            }
        }
        return null;
    }

    private static String currentUrl() {
        // Null when the top window has no page.
        BrowserPage page;
        if ((page = currentPage()) != null) {
            return page.url;
        }
        return null;
    }

    /**
     * Collects history entries whose pages are not shown. With a negative
     * level only the five least recently used pages are picked for dropping.
     */
    private static void collectEntries(int level,
                                       Vector windowPages, Vector cleanedEntries, Object[] entryData) {
        // Each entry is taken once, and only if its page is not the one its window shows. For
        // negative levels windowPages is kept sorted by lastUsed ascending and trimmed to five, so
        // it holds the five oldest pages; for example, with lastUsed values 7, 3, 9, 1, 5, 8 the
        // sixth insert drops 9.
        BrowserPage page;
        if ((page = (BrowserPage) entryData[8]) != null
                && !cleanedEntries.contains(entryData)
                && page.window.page != page) {
            cleanedEntries.addElement(entryData);
            if (!windowPages.contains(page)) {
                if (level < 0) {
                    int orderIndex = 0;
                    while (orderIndex < windowPages.size()
                            && ((BrowserPage) windowPages.elementAt(orderIndex)).lastUsed <= page.lastUsed) {
                        orderIndex++;
                    }
                    windowPages.insertElementAt(page, orderIndex);
                    if (windowPages.size() > 5) {
                        windowPages.removeElementAt(windowPages.size() - 1);
                        return;
                    }
                } else {
                    windowPages.addElement(page);
                }
            }
        }
    }

    /**
     * Re-lays out every window; used when bar sizes or visibility change.
     */
    private static void refreshWindows() {
        for (int i = 0; i < windowStack.size(); i++) {
            ((BrowserWindow) windowStack.elementAt(i)).layout();
        }
    }

    public final boolean isBarVisible() {
        // Bars are hidden only when hideBars is set, unless soft keys are at the top and the bar
        // is in menu state.
        if (BrowserWindow.hideBars && (!BrowserWindow.topSoftkeys || !isMenuState())) {
            return false;
        }
        return true;
    }

    public final boolean isCanvasIdle() {
        // Idle means no key-driven cursor: true after pointer use or when the top window has no
        // page.
        if (!pointerEnabled && topWindow().page != null) {
            return false;
        }
        return true;
    }

    public final boolean isMenuState() {
        // With hidden bars and nothing for the soft keys (no form, and either no window or no page
        // commands), and with native commands in every case, the result is whether drawBar(null)
        // reports a progress bar; otherwise it is true. On that path drawBar also refreshes the
        // soft key indices.
        if ((BrowserWindow.hideBars
                && !isFormFocused()
                && (windowStack.size() <= 0
                || (currentPage().leftCommand <= 0
                && currentPage().rightCommand <= 0)))
                || BrowserWindow.nativeCommands) {
            if (!drawBar(null)) {
                return false;
            }
        }
        return true;
    }

    public final void toggleFlag() {
        // Flips hideBars, re-lays out the windows and repaints.
        BrowserWindow.hideBars = !BrowserWindow.hideBars;
        refreshWindows();
        repaint();
    }

    public final synchronized void sizeChanged(int width, int height) {
        // Ignored until run() has recorded a size, and when the given size matches. Otherwise the
        // real canvas size is read regardless of the arguments, which is why setFullScreen can
        // pass -1, -1 to force an update.
        if (!(displayWidth == 0 || displayHeight == 0)) {
            if (!(width == displayWidth
                    && height == displayHeight)) {
                width = getWidth();
                height = getHeight();
                if (BrowserWindow.rotated) {
                    BrowserCanvas.screenWidth = height;
                    screenHeight = width;
                } else {
                    screenHeight = height;
                    BrowserCanvas.screenWidth = width;
                }
                displayWidth = width;
                displayHeight = height;
                // The fades are rebuilt lazily at the new width.
                bottomFade = null;
                topFade = null;
                setFullScreen(BrowserWindow.rotated);
                for (int i = 0; i < windowStack.size(); i++) {
                    BrowserWindow win =
                            (BrowserWindow) windowStack.elementAt(i);
                    if (win.page != null) {
                        win.page.relayout();
                    }
                }
                refreshWindows();
                if (BrowserWindow.relayoutOnResize) {
                    checkLayoutChange();
                }
                // A buffer of the wrong size is dropped, and its estimated cost (2 bytes per
                // pixel, or 4 above 65536 colours) is subtracted from usedMemory; paint()
                // allocates a new one.
                if (!(offscreenImage == null
                        || offscreenImage.getWidth() == screenWidth
                        && offscreenImage.getHeight()
                        == screenHeight)) {
                    int size = (offscreenImage.getWidth() * offscreenImage.getHeight()) << 1;
                    if (Browser.display.numColors()
                            > 65536) {
                        size <<= 1;
                    }
                    BrowserWindow.usedMemory -= (long) size;
                    overlaySprite = null;
                    offscreenImage = null;
                }
                repaint();
            }
        }
    }

    public final synchronized void showNotify() {
        // Display changes stop key repeat, so a key held during the switch does not keep
        // repeating.
        resetRepeatCount();
        repaint();
    }

    public final synchronized void hideNotify() {
        // Stops key repeat when the canvas is hidden.
        resetRepeatCount();
    }

    /**
     * Opens a text box that uses the platform's native editor.
     * @param title the title of the text box
     * @param content Current text box content
     * @param constraints the input constraints of the text box
     * @param allowLinks <code>true</code> to add the link command
     */
    public static void openTextBox(String title, String content, int constraints,
                                   boolean allowLinks) {
        // Stops the current page load, then creates a native text box for content. The capacity is
        // max(5524, length), or maxTextLength when set. Each failed construction lowers it by a
        // tenth (5524, 4972, 4475, ...), and once it falls to 255 or below no box is made. Content
        // longer than the capacity is cut.
        int size = content.length();
        BrowserPage currentPage;
        if ((currentPage = currentPage()) != null) {
            currentPage.stop();
        }
        int maxSize = Math.max(5524, content.length());
        if (BrowserWindow.maxTextLength > 0) {
            maxSize = BrowserWindow.maxTextLength;
        }
        while (maxSize > 255) {
            if (content.length() > maxSize) {
                content = content.substring(0, maxSize);
            }
            TextBox box;
            try {
                box = new TextBox("", content, maxSize, constraints);
            } catch (Throwable e) {
                maxSize -= maxSize / 10;
                continue;
            }
            // A null title uses string 40, and the title shows the real capacity in parentheses.
            if (title == null) {
                title = BrowserWindow.getString(40);
            }
            box.setTitle(title + " (" + box.getMaxSize() + ")");
            box.addCommand(commands[9]);
            box.addCommand(commands[10]);
            if (allowLinks) {
                box.addCommand(commands[19]);
            }
            addHelpCommand(box);
            // suppressNextAction takes the value of suppressFirstCommand, so commandAction
            // swallows the first command when that flag is set.
            Browser.canvas.suppressNextAction =
                    BrowserWindow.suppressFirstCommand;
            box.setCommandListener(Browser.canvas);
            overlayTextBox = box;
            // The original length, so showOverlayBox can warn when the content was cut.
            overlayMaxLength = size;
            showOverlayBox(true);
            break;
        }
        // TBH attaches to overlayTextBox, which keeps its earlier value if no box could be
        // created.
        if (FeatureFlags.Bool[2]) {
            if (TBH == null) {
                TBH = new TBHandlerTmplt(overlayTextBox, Browser.display, Browser.canvas, true);
            } else {
                TBH.init(overlayTextBox, Browser.display, Browser.canvas, true);
            }
        }
    }

    private static void addHelpCommand(Screen screen) {
        // Adds the help command only on platforms that show it.
        if (screen != null && BrowserWindow.showHelpCommand) {
            screen.addCommand(commands[14]);
        }
    }

    private static TextBox createUrlBox() {
        // Tries 400 characters with URL constraints and no prediction; if the device rejects those
        // arguments, it falls back to 200 characters with no constraint.
        try {
            return new TextBox(BrowserWindow.getString
                    (39), "", 400,
                    TextField.NON_PREDICTIVE | TextField.URL | TextField.ANY);
        } catch (IllegalArgumentException e) {
            return new TextBox(BrowserWindow.getString
                    (39), "", 200, TextField.ANY);
        }
    }

    public static String formatTime(int hour, boolean display24Hour, Calendar calendarIn) {
        Calendar calendar;
        // A null calendar is fetched through BrowserWindow.getCalendar with the 24-hour argument,
        // but the output format follows BrowserWindow.use24Hour. An hour outside 0 to 23 is read
        // from the calendar.
        if (calendarIn == null) {
            calendar = BrowserWindow.getCalendar(false, display24Hour);
        } else {
            calendar = calendarIn;
        }
        if (hour < 0 || hour > 23) {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }
        int minute = calendar.get(Calendar.MINUTE);
        // The 24-hour form pads both fields: 9 and 5 give 09:05.
        if (BrowserWindow.use24Hour) {
            return (new StringBuffer()).append(hour < 10 ? "0" : "").append(hour)
                    .append(":").append(minute < 10 ? "0" : "").append(minute).toString();
        }
        else {
            // The 12-hour form subtracts 12 from hours of 12 or more and shows 0 as 12, so 13:07
            // gives 1:07 and 0:30 gives 12:30; minutes are padded, hours are not.
            boolean am = true;
            if (hour >= 12) {
                am = false;
                hour -= 12;
            }
            return (new StringBuffer()).append(hour == 0 ? 12 : hour).append(":")
                    .append(minute < 10 ? "0" : "").append(minute)
                    .append(am ? "" : "").toString();
        }
    }
}
