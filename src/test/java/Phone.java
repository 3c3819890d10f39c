import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs a MIDlet in MicroEmulator's Headless mode (240x320 device, record store in
 * memory) inside the test JVM. The MIDlet is loaded by the system class loader, so a test reads
 * and sets the game's static fields directly (the emulator's own loader would make a second copy
 * of them); pom.xml's surefire argLine patches the resources into java.base for the game's
 * String.class.getResourceAsStream calls. Keys go through the emulator's event thread.
 */
public class Phone {
   /**
    * Guards a second Headless start in the same JVM.
    */
   private static boolean started;

   public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   /**
    * Starts the game (MIDlet XConnection); returns once it shows something (at most 5 s). Once a
    * JVM, so once a test class (e.g. in @BeforeClass).
    */
   public static void start() {
      start("XConnection");
   }

   public static void start(String midletClass) {
      if (started) {
         throw new IllegalStateException("the phone runs one MIDlet per JVM (test class)");
      }
      started = true;
      // Set before the emulator touches AWT, so no window is opened.
      System.setProperty("java.awt.headless", "true");
      // The system class loader shares the game's statics with the tests. The device is resizable
      // to 240x320.
      Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", midletClass});
      // The wait's result is ignored: start returns after 5 s even if nothing is shown.
      waitFor(() -> current() != null, 5000);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** What the phone shows now; null once the MIDlet has ended. */
   public static Displayable current() {
      DisplayAccess d = display();
      // display() has no screen once the MIDlet has ended.
      return d == null ? null : d.getCurrent();
   }

   /** Presses a key, holds it a bit more than one 60 ms game frame, releases it. */
   public static void press(int keyCode) {
      // 80 ms is longer than one 60 ms frame, so at least one frame sees the key down.
      hold(keyCode, 80);
   }

   /** Presses a key, holds it for the time given, releases it. */
   public static void hold(int keyCode, long ms) {
      display().keyPressed(keyCode);
      sleep(ms);
      display().keyReleased(keyCode);
      // A short gap so the release is seen before the next press.
      sleep(20);
   }

   /** Waits until the condition holds; false if it did not within the time. */
   public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
      long end = System.currentTimeMillis() + timeoutMs;
      while (!condition.getAsBoolean()) {
         // The condition is checked before the clock, so it is polled every 10 ms and still
         // returns true if it holds at the last check.
         if (System.currentTimeMillis() > end) {
            return false;
         }
         sleep(10);
      }
      return true;
   }

   /** Paints what the phone shows into a new image. */
   public static BufferedImage screen() {
      Displayable d = current();
      // Needs a shown displayable: after the MIDlet ends, current() is null.
      int w = d.getWidth(), h = d.getHeight();
      Image img = Image.createImage(w, h);
      display().paint(img.getGraphics());
      int[] rgb = new int[w * h];
      img.getRGB(rgb, 0, w, 0, 0, w, h);
      BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      out.setRGB(0, 0, w, h, rgb, 0, w);
      return out;
   }

   /** Saves screen() as a PNG file, for looking at while debugging. */
   public static void saveScreen(String path) throws IOException {
      ImageIO.write(screen(), "png", new File(path));
   }

   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Rethrown unchecked so that callers need not declare InterruptedException.
         throw new RuntimeException(e);
      }
   }
}
