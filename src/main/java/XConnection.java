import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start: shows one GameCanvas and runs its loop on a thread of its
 * own. The canvas calls destroyApp(true) when its loop ends.
 */
public class XConnection extends MIDlet {
   public static XConnection instance;
   private GameCanvas canvas;

   public XConnection() {
      // Static, so code that holds no reference, such as the canvas ending its loop, can reach
      // this MIDlet.
      instance = this;
   }

   protected void startApp() {
      // Read before the canvas is made, because canvas is non-null after that.
      boolean first = canvas == null;
      if (first) {
         canvas = new GameCanvas();
      }
      Display.getDisplay(this).setCurrent(canvas);
      // a resume calls startApp again: the loop is started only once
      if (first) {
         new Thread(canvas).start();
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
