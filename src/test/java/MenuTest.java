/*
 * Boots the phone once and walks the start screens in the class setup, keeping the splash time and
 * the state after each screen for a_ to check. Tests then work the main menu in name order and
 * each one returns to state 7. z_ ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, settings, help, exit. One game; each test starts and ends on the menu, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static long splashMs;
   static int afterSplash, afterLoading, afterYes, afterTitle;

   @BeforeClass
   public static void boot() {
      long t0 = System.currentTimeMillis();
      Phone.start();
      Play.until(() -> GameCanvas.state != 0);
      // The time is taken from before Phone.start, so it includes emulator startup, and a_ checks
      // it only as a lower bound.
      splashMs = System.currentTimeMillis() - t0;
      afterSplash = GameCanvas.state;
      Play.until(() -> GameCanvas.state != 5);
      afterLoading = GameCanvas.state;
      // SOFT_LEFT answers the music question with yes, as a_ then asserts.
      Play.key(Phone.SOFT_LEFT);
      afterYes = GameCanvas.state;
      Play.key(Phone.FIRE);
      afterTitle = GameCanvas.state;
   }

   static int selected() {
      // Reads selectedIndex by reflection from whatever screen is shown; on the help screen it is
      // the top visible line.
      return (Integer) Play.get(Phone.current(), "selectedIndex");
   }

   /** Moves the menu cursor to entry i and opens it. */
   static void open(int i) {
      // Six presses at most, one per menu entry with wrapping, so a missing entry fails the
      // assertion instead of looping forever.
      for (int n = 0; n < 6 && selected() != i; n++) {
         Play.key(Phone.DOWN);
      }
      assertEquals(i, selected());
      Play.key(Phone.FIRE);
   }

   @Test
   public void a_startGoesSplashLoadingMusicTitleMenu() {
      assertTrue("splash shown " + splashMs + " ms", splashMs >= 2500);
      assertEquals("loading after the splash", 5, afterSplash);
      assertEquals("music question after loading", 6, afterLoading);
      assertEquals("Yes leads to the title", 25, afterYes);
      assertTrue(GameCanvas.musicEnabled);
      assertEquals("a key on the title opens the main menu", 7, afterTitle);
      // With a save present, the menu picks entry 1 instead, as SaveTest shows.
      assertEquals("no save: entry 0 chosen", 0, selected());
   }

   @Test
   public void b_sixEntriesWrap() {
      // UP from entry 0 wraps to the last entry, 5.
      Play.key(Phone.UP);
      assertEquals(5, selected());
      Play.key(Phone.DOWN);
      assertEquals(0, selected());
      assertEquals(7, GameCanvas.state);
   }

   @Test
   public void c_settingsFlipMusic() {
      open(2);
      assertEquals(8, GameCanvas.state);
      Play.key(Phone.FIRE);
      assertFalse(GameCanvas.musicEnabled);
      // Play.get given a Class reads the private static field.
      assertNull("music released", Play.get(GameCanvas.class, "midiPlayer"));
      Play.key(Phone.FIRE);
      assertTrue(GameCanvas.musicEnabled);
      javax.microedition.media.Player p = (javax.microedition.media.Player) Play.get(GameCanvas.class, "midiPlayer");
      assertEquals("music plays again", javax.microedition.media.Player.STARTED, p.getState());
      // LEFT and RIGHT move between the settings and about screens.
      Play.key(Phone.LEFT);
      assertEquals("left: about", 10, GameCanvas.state);
      Play.key(Phone.RIGHT);
      assertEquals("right from about: settings", 8, GameCanvas.state);
      Play.key(Phone.SOFT_RIGHT);
      assertEquals(7, GameCanvas.state);
      // Leaving settings puts the cursor back on the entry that opened it.
      assertEquals("back on the settings entry", 2, selected());
   }

   @Test
   public void d_helpScrollsWithinItsText() {
      open(3);
      assertEquals(9, GameCanvas.state);
      String[] lines = (String[]) Play.get(Phone.current(), "lines");
      // The top line can go from 0 to lines minus rows; for example, 20 lines and 8 rows stop at
      // 12.
      int rows = (Integer) Play.get(Phone.current(), "visibleRows");
      assertTrue("help wraps to more lines than fit", lines.length > rows);
      assertEquals(0, selected());
      Play.key(Phone.UP);
      assertEquals("no scrolling above the top", 0, selected());
      Play.key(Phone.DOWN);
      assertEquals(1, selected());
      // Pressing DOWN as many times as there are lines is more than the remaining distance from 1,
      // so the walk hits the bottom limit.
      for (int i = 0; i < lines.length; i++) {
         Play.key(Phone.DOWN);
      }
      assertEquals("stops with the last line at the bottom", lines.length - rows, selected());
      Play.key(Phone.UP);
      assertEquals(lines.length - rows - 1, selected());
      Play.key(Phone.SOFT_RIGHT);
      assertEquals(7, GameCanvas.state);
      assertEquals(3, selected());
   }

   @Test
   public void z_exitEndsTheApp() {
      open(5);
      // the MIDlet's screen goes (the emulator then shows its own launcher)
      assertTrue("the MIDlet ended", Phone.waitFor(() -> !(Phone.current() instanceof GameCanvas), 3000));
      assertNull("music released", Play.get(GameCanvas.class, "midiPlayer"));
   }
}
