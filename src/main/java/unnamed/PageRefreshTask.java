package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

public final class PageRefreshTask extends TimerTask {
   private final BrowserCanvas canvas;
   public int delay;
   static {
      CalraRel.classLoaded("h");
   }
   public void run() {
      BrowserCanvas.animate(this.canvas, this.delay);
   }
   public PageRefreshTask(BrowserCanvas canvas) {
      this.canvas = canvas;
      // The delay is computed once here; every run passes this same value to animate unless it is
      // reassigned.
      this.delay = BrowserCanvas.clickCount(this.canvas);
   }
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("h");
   }
   public static void staticSuperCleaningRoutine() {
   }
}
