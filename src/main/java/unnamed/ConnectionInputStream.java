/*
 * Adapts a window-backed connection to an InputStream. Read stores the caller's buffer, offset and
 * length in public fields, binds the stream through BrowserWindow.bindStream, then asks its window
 * for data and waits up to 1000 ms per round until buffer becomes null. Setting closed makes a
 * read that is still pending throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

public final class ConnectionInputStream extends InputStream {
   public boolean timeoutFlag;
   public boolean ready;
   public BrowserWindow window;
   public boolean closed;
   private byte[] singleByteBuffer = new byte[1];
   public int offset;
   public int length;
   public int pendingCount;
   public byte[] buffer;
   public int status;
   public int handle;
   static {
      CalraRel.classLoaded("u");
   }
   public int getStatus() {
      // Bit 16 is added when BrowserWindow.enhanced is set, so a status of 1 is reported as 17.
      int status = this.status;
      if (BrowserWindow.enhanced) {
         status |= 16;
      }
      return status;
   }
   public int read() throws IOException {
      // -1 when the fill gave no byte (end of stream); else masking with 255 turns the signed byte into 0..255.
      return this.read(this.singleByteBuffer, 0, 1) < 1 ? -1 : this.singleByteBuffer[0] & 255;
   }
   public int read(byte[] buffer, int offset, int length) throws IOException {
      // Read returns length as it stands once buffer is null, so whoever clears buffer also sets
      // the count returned.
      this.offset = offset;
      this.length = length;
      this.buffer = buffer;
      BrowserWindow.bindStream(this);
      // Poll until the window has filled the request (buffer cleared) or the stream was closed.
      while (true) {
         // A closed stream throws only while a request is still unfilled.
         if (this.closed && this.buffer != null) {
            throw new IOException();
         }
         if (this.buffer == null) {
            return this.length;
         }
         this.window.requestData(this);
         BrowserWindow.waitOn(this, 1000);
      }
   }
   public void close() throws IOException {
      this.window.sendCommand(this.handle, 6);
   }
   public void shutdown(boolean closeWindow) throws IOException {
      this.closed = true;
      if (closeWindow) {
         this.close();
      }
   }
   public void abort() throws IOException {
      this.close();
      // Status 32 is set after the close command, and notifyWaiters(true) is then called.
      this.status = 32;
      BrowserWindow.notifyWaiters(true);
   }
   public void resetWindow() {
      this.window.reset();
   }
   public String getErrorMessage() {
      // The timeout flag wins over the window's lastError.
      if (this.timeoutFlag) {
         return "Timeout";
      } else {
         return this.window.lastError;
      }
   }
   public boolean isConnected() {
      return this.window.connected;
   }
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("u");
   }
   public static void staticSuperCleaningRoutine() {
   }
}
