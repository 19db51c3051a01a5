package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import server.HandlerServer;

/** Starts the MIDlet in the headless host, the handler stand-in and a web server of test pages. */
final class AppDriver {

    static HttpServer handler;

    static HttpServer web;

    /** The template switch that start() sets on the handler screen. */
    static boolean templates;

    /** Test pages by path: {content type, body}. */
    static final Map<String, String[]> pages = new HashMap<String, String[]>();

    static synchronized void servers() throws IOException {
        // This runs only on the first call in a JVM. It is synchronized so two tests cannot start
        // the servers twice.
        if (handler == null) {
            // the phone's record stores and files live under user.home, which the build points at target
            File[] stores = new File(System.getProperty("user.home"), ".microemulator").listFiles();
            for (int i = 0; stores != null && i < stores.length; i++) {
                // Suite stores are emptied so HandlerUI finds no record and starts from the
                // descriptor values.
                if (stores[i].getName().startsWith("suite-")) {
                    for (File store : stores[i].listFiles()) {
                        store.delete();
                    }
                }
            }
            // Port 0 takes a free port; handlerUrl() and url() read it back from the server
            // address.
            handler = HandlerServer.start(0);
            // The server listens on loopback only. A backlog of 0 leaves the queue length to the
            // system.
            web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            web.createContext("/", AppDriver::serve);
            web.start();
        }
    }

    static String handlerUrl() {
        return "http://localhost:" + handler.getAddress().getPort() + "/";
    }

    static String url(String path) {
        return "http://localhost:" + web.getAddress().getPort() + path;
    }

    static void page(String path, String title, String body) {
        pages.put(path, new String[]{"text/html", "<html><head><title>" + title + "</title></head><body>" + body
                + "</body></html>"});
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] page = pages.get(path);
        byte[] body;
        // The 3-second delay applies even with no page at /slow; then the 404 arrives late.
        if (path.equals("/slow")) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        }
        // These two paths replace any page registered under the same path.
        if (path.equals("/other-handler")) {
            page = new String[]{HandlerServer.PAGE_TYPE, "TOther handler\n"};
        } else if (path.equals("/echo")) {
            page = new String[]{"text/html", "<html><head><title>Echo</title></head><body>got "
                    + exchange.getRequestURI().getQuery() + "</body></html>"};
        }
        if (page == null) {
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        body = page[1].getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", page[0]);
        // The length counts the UTF-8 bytes, which can exceed the string's character count.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Starts the MIDlet and presses Start on its handler screen with the given server. */
    static BrowserCanvas start(String server) throws Exception {
        servers();
        // A browser still running from an earlier start is shut down before a new host starts.
        if (Browser.canvas != null && !Browser.destroyed) {
            Browser.exit();
        }
        // The canvas registers its statics under a hidden (empty) name, which ClassManager cannot
        // reset; a new VM starts them clean, and so does this.
        BrowserCanvas.staticSuperCleaningRoutine();
        BrowserCanvas.staticClinitSuperClone();
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // "--rms file" keeps record stores on disk under user.home, where servers() cleared them.
        Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "src/main/resources/Browser.jad", "unnamed.Browser"}));
        // As a daemon, the host thread does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        // Comparing with previous keeps an earlier MIDlet, still current, from matching.
        waitFor("the handler screen", () -> MIDletBridge.getCurrentMIDlet() instanceof Browser
                && MIDletBridge.getCurrentMIDlet() != previous
                && ((Browser) MIDletBridge.getCurrentMIDlet()).handler != null);
        HandlerUI ui = ((Browser) MIDletBridge.getCurrentMIDlet()).handler;
        ui.server.setString(server);
        ui.templates.setSelectedIndex(0, templates);
        // Only the address and the switch are set; the query keeps what the screen loaded.
        ui.commandAction(ui.start, null);
        waitFor("the start page", () -> Browser.canvas != null && BrowserCanvas.topWindow() != null
                && BrowserCanvas.topWindow().page != null && !BrowserCanvas.starting);
        Thread.sleep(300); // the canvas's start-up thread marks itself done just after the first page
        return Browser.canvas;
    }

    static BrowserCanvas start() throws Exception {
        servers();
        return start(handlerUrl());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The wait lasts 15 seconds; a RuntimeException from the condition, such as a null not yet
        // set, counts as not ready.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    static String topUrl() {
        return BrowserCanvas.topWindow().page.url;
    }

    /** Waits until the top window shows a page with this title. */
    static void waitForTitle(String title) throws Exception {
        // A matching title alone is not enough while a request is still pending.
        waitFor("a page titled " + title, () -> title.equals(BrowserCanvas.topWindow().page.title)
                && BrowserCanvas.findWindowWith(1).pendingRequest == null);
    }

    static void command(int index) throws Exception {
        command(index, Browser.canvas);
    }

    static void command(int index, Displayable on) throws Exception {
        command(BrowserCanvas.commands[index], on);
    }

    static void command(Command command, Displayable on) throws Exception {
        Browser.canvas.commandAction(command, on);
        waitForHost();
    }

    /** Waits until the host's event thread has run what is queued, such as a command from a test. */
    static void waitForHost() throws Exception {
        boolean[] ran = {false};
        // callSerially runs after the events already queued, so the flag flips once those are
        // handled.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> ran[0] = true);
        waitFor("the host's event thread", () -> ran[0]);
    }

    /** Chooses the command from the host's Menu list, as its Menu soft key and the fire key do. */
    static void menu(Command command) throws Exception {
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // This opens the host's own command list, which is titled "Menu".
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        waitFor("the host's menu", () -> "Menu".equals(host.getCurrent().getTitle()));
        List menu = (List) host.getCurrent();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(command.getLabel())) {
                menu.setSelectedIndex(i, true);
                host.keyPressed(Browser.canvas.getKeyCode(Canvas.FIRE));
                return;
            }
        }
        fail("no " + command.getLabel() + " in the host's menu");
    }

    /** Types an address in the address box, as the menu's "Go to address" opens it. */
    static void go(String address) throws Exception {
        // This goes through the special URL the menu item uses, so the same address box opens.
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(150));
        waitFor("the address box", () -> Browser.display.getCurrent() == Browser.canvas.urlTextBox);
        Browser.canvas.urlTextBox.setString(address);
        command(9, Browser.canvas.urlTextBox);
    }

    /** Moves the focus down to the item with this text and presses Select. */
    static void select(String text) throws Exception {
        // the page is shown once its first focus is set; setting it earlier races with that
        waitFor("a shown page", () -> BrowserCanvas.topWindow().page.focus >= 0);
        BrowserWindow window = BrowserCanvas.topWindow();
        for (int i = 0; i < window.page.items.size(); i++) {
            Object[] item = window.page.item(i);
            if (text.equals(item[1])) {
                window.page.focus = i;
                Browser.canvas.keyPressed(-5);
                return;
            }
        }
        fail("no item " + text + " on " + window.page.url);
    }

    static String text(BrowserPage page) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < page.items.size(); i++) {
            // Every item's text is followed by a space, so the result ends in one, and a null text
            // appears as "null".
            all.append(page.item(i)[1]).append(' ');
        }
        return all.toString();
    }
}
