package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * Saves a target, fetched through the handler server, into a file in the phone's storage
 * (JSR-75). The canvas's instance holds the running transfer's bytes for the bar.
 */
public final class FileTransfer {

    /** Bytes written so far, or -1 when no transfer runs. */
    public int transferred = -1;

    /**
     * From the Content-Length header by way of getLength(), so -1 when the server sends none.
     */
    public int total;

    /**
     * Set from outside to end the copy loop before its next read.
     */
    public boolean stopped;

    static {
        CalraRel.classLoaded("v");
    }

    /** Fails where the platform has no file API. */
    public FileTransfer() {
        FileSystemRegistry.listRoots();
    }

    /** The file URL of a name in the first storage root. */
    public static String path(String name) {
        Enumeration roots = FileSystemRegistry.listRoots();
        return "file:///" + (roots.hasMoreElements() ? (String) roots.nextElement() : "") + name;
    }

    public static boolean exists(String path) {
        FileConnection file = null;
        try {
            file = (FileConnection) FakeConnector.open(path);
            return file.exists();
        } catch (Exception e) {
            return false;
        } finally {
            BrowserWindow.closeQuietly(file);
        }
    }

    /** Fetches the URL into the file; false when it failed or was stopped. */
    public static boolean save(String url, String path) {
        // Progress goes on the canvas's instance, not a new object, so the bar painter can read
        // it.
        FileTransfer state = Browser.canvas.fileTransfer;
        HttpConnection connection = null;
        FileConnection file = null;
        state.stopped = false;
        state.transferred = 0;
        try {
            connection = BrowserWindow.askServer(url, null);
            state.total = (int) connection.getLength();
            InputStream in = connection.openInputStream();
            file = (FileConnection) FakeConnector.open(path);
            // An existing file is cut to zero first, so a shorter download leaves no old bytes
            // after its end.
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            byte[] buffer = new byte[4096];
            // A read of 0 or -1 ends the copy; stopped is checked before each read, so a stop
            // lands after the block being written.
            for (int count; !state.stopped && (count = in.read(buffer)) > 0;) {
                out.write(buffer, 0, count);
                state.transferred += count;
                Browser.canvas.repaintBar();
            }
            out.close();
            in.close();
            // A stopped transfer leaves the partial file in place and still reports false.
            return !state.stopped;
        } catch (IOException e) {
            // Only IOException shows this dialog; other exceptions still run the finally block and
            // propagate.
            BrowserCanvas.showDialog(BrowserWindow.getString(37), BrowserWindow.getString(188) + " " + url);
            return false;
        } finally {
            BrowserWindow.closeQuietly(connection);
            BrowserWindow.closeQuietly(file);
            // Reset to -1 on every path so the bar drops the progress display.
            state.transferred = -1;
            Browser.canvas.repaintBar();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
