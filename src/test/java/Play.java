import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: sure key taps, the way to the menu and into play, private members. */
class Play {
   /**
    * Taps keys as a player does, but surely: each pressed just after a frame ended (a press landing
    * while a frame handles input is lost in the game), held until the loop took it or ran two
    * frames with it down; returns after the frame that handled the last.
    */
   static void key(int... codes) {
      for (int code : codes) {
         // Presses just after a frame ends; a press during input handling is lost.
         nextFrame();
         Phone.display().keyPressed(code);
         // action leaves -1 once the game has registered the key.
         Phone.waitFor(() -> GameCanvas.action != -1, 200);
         int t = GameCanvas.tick;
         // The game took it when action is back to -1, or a frame has passed with it down.
         Phone.waitFor(() -> GameCanvas.action == -1 || GameCanvas.tick != t, 1000);
         if (GameCanvas.action != -1) {
            // Still down after a frame, so one more frame is allowed to handle it.
            nextFrame();
         }
         Phone.display().keyReleased(code);
         Phone.waitFor(() -> GameCanvas.action == -1, 200);
         // Returns only after the frame that followed the release.
         nextFrame();
      }
   }

   /** Returns just after the game loop finished a frame (at most 2 s). */
   static void nextFrame() {
      int t = GameCanvas.tick;
      long end = System.currentTimeMillis() + 2000;
      // Yields instead of sleeping, to catch the tick soon after it changes; gives up silently
      // after 2 s.
      while (GameCanvas.tick == t && System.currentTimeMillis() < end) {
         Thread.yield();
      }
   }

   static void frames(int n) {
      for (int i = 0; i < n; i++) {
         nextFrame();
      }
   }

   static boolean until(BooleanSupplier c) {
      return Phone.waitFor(c, 10000);
   }

   /** Starts the phone and answers the start screens (music: yes) up to the main menu. */
   static void toMenu() {
      Phone.start();
      until(() -> GameCanvas.state == 6);
      key(Phone.SOFT_LEFT);
      until(() -> GameCanvas.state == 25);
      key(Phone.FIRE);
      until(() -> GameCanvas.state == 7);
   }

   /** From the main menu (entry 0 chosen) into play in the town. */
   static void newGame() {
      key(Phone.FIRE);
      until(() -> GameCanvas.state == 2 && GameCanvas2.screenState == 1);
   }

   /** Into the field through the town's exit zone (the player walks in from the north-west). */
   static void toField() {
      // North-west of the town's exit zone; holding '9' for 300 ms walks in. A map width of 24
      // means the field.
      at(360, 180);
      Phone.hold('9', 300);
      until(() -> GameCanvas.state == 2 && GameCanvas2.screenState == 1 && TileMapView.mapWidth == 24);
   }

   static void at(int x, int y) {
      GameCanvas2.player.posX = x;
      GameCanvas2.player.posY = y;
   }

   static GameCanvas2 game() {
      return (GameCanvas2) get(Phone.current(), "game");
   }

   static int gameInt(String name) {
      return (Integer) get(game(), name);
   }

   /** A private field of o, or a private static one when o is a Class. */
   static Object get(Object o, String name) {
      try {
         return field(o, name).get(o);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object o, String name, Object value) {
      try {
         field(o, name).set(o, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(Object o, String name) throws NoSuchFieldException {
      // getDeclaredField finds only fields declared by that class itself, not inherited ones.
      Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** A private method of o taking one int. */
   static Object call(Object o, String name, int arg) {
      try {
         // Only methods declared by o's own class with one int parameter.
         Method m = o.getClass().getDeclaredMethod(name, int.class);
         m.setAccessible(true);
         return m.invoke(o, arg);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
