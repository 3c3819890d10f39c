/*
 * Binds potions to the # shortcut, uses one, saves into an empty slot from the pause menu, quits,
 * and continues from that slot. It then compares position, gold, load, the inventory bytes and the
 * shortcut with copies taken before saving. Finally it checks that a used slot asks before saving
 * and that the restored shortcut still takes from its stack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A potion bound to a shortcut, a save from the pause menu, continue from the main menu. */
public class SaveTest {
   static Player2 p() {
      return GameCanvas2.player;
   }

   @Test
   public void saveThenContinueRestoresPositionInventoryAndShortcut() {
      Play.toMenu();
      Play.newGame();
      p().addItem(14, 3, true); // potions
      p().adjustStat(14, 3);
      Play.key(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals("on the potions", 5, Play.gameInt("cursor"));
      Play.key(Phone.FIRE, Phone.DOWN, Phone.FIRE); // item menu, "shortcut"
      assertEquals(25, GameCanvas2.screenState);
      // RIGHT chooses the # slot of the pair, so shortcuts[0] stays empty.
      Play.key(Phone.RIGHT, Phone.FIRE); // the second slot of the pair: #
      assertNull(GameCanvas2.shortcuts[0]);
      assertEquals("potion shortcut on stack 0", 1, GameCanvas2.shortcuts[1][1]);
      Play.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);

      // The lost 60 HP gives the potion something to heal.
      p().adjustStatRaw(7, -60);
      Play.key('#');
      assertEquals("the potion heals", p().maxHealth(), p().statValue(7));
      assertEquals(2, p().inventory[1]);

      Play.at(300, 150);
      // Copied before saving because quitting clears the player and the shortcuts, as the asserts
      // after the quit show.
      byte[] shortcut = GameCanvas2.shortcuts[1].clone();
      byte[] items = java.util.Arrays.copyOf(p().inventory, p().listCount * 3);
      int gold = p().gold, load = p().statValue(14);
      Play.key(Phone.SOFT_LEFT, Phone.FIRE);
      assertEquals("slot list", 39, GameCanvas2.screenState);
      Play.key(Phone.FIRE);
      // An empty slot saves without asking and raises the save count to 1.
      assertEquals("empty slot: saved at once", 38, GameCanvas2.screenState);
      assertEquals(1, GameCanvas.saveCount);

      Play.key(Phone.FIRE, Phone.UP, Phone.FIRE); // back to the menu, "quit"
      assertEquals(35, GameCanvas2.screenState);
      Play.key(Phone.UP, Phone.FIRE); // "yes"
      assertTrue(Play.until(() -> GameCanvas.state == 7));
      assertNull("the game is gone", p());
      assertNull(GameCanvas2.shortcuts[1]);
      // With a save present, the menu now preselects continue.
      assertEquals("continue chosen", 1, Play.get(Phone.current(), "selectedIndex"));

      Play.key(Phone.FIRE);
      assertEquals("slot list", 13, GameCanvas.state);
      Play.key(Phone.FIRE);
      assertTrue(Play.until(() -> GameCanvas.state == 2 && GameCanvas2.screenState == 1));
      // Width 16 is the town, unlike the field's 24.
      assertEquals(16, TileMapView.mapWidth);
      assertEquals(300, p().posX);
      assertEquals(150, p().posY);
      assertEquals(gold, p().gold);
      assertEquals(load, p().statValue(14));
      assertArrayEquals(items, java.util.Arrays.copyOf(p().inventory, p().listCount * 3));
      assertArrayEquals(shortcut, GameCanvas2.shortcuts[1]);
      assertSame(p(), GameCanvas2.focusEntity);

      Play.key(Phone.SOFT_LEFT, Phone.FIRE, Phone.FIRE);
      // Saving into the slot used above asks first; FIRE on its first choice, "no", goes back to
      // the slot list.
      assertEquals("a used slot asks first", 40, GameCanvas2.screenState);
      Play.key(Phone.FIRE); // "no"
      assertEquals(39, GameCanvas2.screenState);
      Play.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
      Play.key('#');
      // The # shortcut takes a second potion from stack 0, bringing it from 2 down to 1.
      assertEquals("the restored shortcut still uses its stack", 1, p().inventory[1]);
   }
}
