/*
 * Drives one running game through simulated key presses with the Play and Phone helpers, then
 * checks the static state of GameCanvas2, TileMapView and the player. newGame runs once, so every
 * test shares the same session and player. Each test therefore sets the player fields it depends
 * on, such as gold, listCount and skillPoints, and closes its menus with soft keys so the next
 * test starts at screenState 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The peaceful town level: walking, talk, shop, equipment, attributes, world map. Each test
 * starts and ends in play.
 */
public class TownTest {
   /**
    * Recorded in newGame while the loading screen is still up, because it is gone by the time any
    * test runs; newGameStartsInTheTown asserts it.
    */
   static boolean loadingShown;

   @BeforeClass
   public static void newGame() {
      Play.toMenu();
      Play.key(Phone.FIRE);
      // Sampled right after the fire key and before waiting, so it sees state 1 rather than the
      // later state 2.
      loadingShown = GameCanvas.state == 1 && Play.get(Phone.current(), "lines") != null
            && Play.get(Phone.current(), "progressBar") != null;
      // Blocks until the game reaches state 2 with screenState 1, the in-play state every test
      // expects at its start.
      Play.until(() -> GameCanvas.state == 2 && GameCanvas2.screenState == 1);
   }

   static Player2 p() {
      return GameCanvas2.player;
   }

   @Test
   public void newGameStartsInTheTown() {
      assertTrue("loading screen with a tip and a bar", loadingShown);
      assertEquals(16, TileMapView.mapWidth);
      assertSame(p(), GameCanvas2.focusEntity);
      int talk = 0, exits = 0;
      for (Entity e : GameCanvas2.entities) {
         talk += e != null && e.kind == 11 ? 1 : 0;
         // The town exit is recognised by kind 10, position (384, 192) and value 74 together, and
         // exactly one such entity must exist.
         exits += e != null && e.kind == 10 && e.posX == 384 && e.posY == 192 && e.value == 74 ? 1 : 0;
      }
      assertEquals("elder and shop keeper", 2, talk);
      assertEquals(1, exits);
      assertNotNull("HUD", Play.get(Play.game(), "hudImage"));
   }

   @Test
   public void wallAndMapEdgeStopWalking() {
      Play.at(272, 136); // cell (8, 8), west of the wall on (10, 6..9)
      int view = TileMapView.viewX;
      Phone.hold('9', 1500);
      // Two extra frames after the hold let the last step finish before the cell is read.
      Play.frames(2);
      assertEquals("stopped at the wall", 9, Entity.cellX(p().posX, p().posY));
      assertEquals(8, Entity.cellY(p().posX, p().posY));
      assertTrue("the view followed", TileMapView.viewX > view);
      // Column 15 is the last cell of the 16-wide map checked in newGameStartsInTheTown, so only
      // the edge can stop this walk.
      Play.at(240, 152); // cell (8, 10): no wall on this row
      Phone.hold('9', 2500);
      Play.frames(2);
      assertEquals("stopped at the map edge", 15, Entity.cellX(p().posX, p().posY));
      assertEquals(10, Entity.cellY(p().posX, p().posY));
   }

   @Test
   public void talkPagesTheDialogThenPlayResumes() {
      Play.at(248, 120); // in reach of the elder (224, 112)
      Play.key(Phone.FIRE);
      assertTrue("talk starts when fire is let go", Play.until(() -> GameCanvas2.screenState == 41));
      int lines = Play.gameInt("listSize"), presses = 0;
      assertTrue("the speech wraps to 3+ lines", lines >= 3);
      // The cap of 10 presses ends the loop if the dialog never closes, and the count still fails
      // the next assert.
      for (; GameCanvas2.screenState == 41 && presses < 10; presses++) {
         Play.key(Phone.FIRE);
      }
      // For example, 5 lines take (5 + 1) / 2 = 3 presses when each press shows two more lines.
      assertEquals("two lines a press", (lines + 1) / 2, presses);
      Play.until(() -> GameCanvas2.screenState != 0);
      assertEquals("second speech", 7, GameCanvas2.screenState);
      assertEquals("quest 0 active", 1, GameCanvas2.getQuestProgress(0));
      // presses keeps counting from the first dialog, so the cap of 20 covers both speeches.
      for (; GameCanvas2.screenState == 7 && presses < 20; presses++) {
         Play.key(Phone.FIRE);
      }
      assertEquals(1, GameCanvas2.screenState);
      assertEquals(0, p().kind);
   }

   @Test
   public void shopRefusesTooLittleGoldAndSellsForEnough() {
      p().gold = 500;
      p().listCount = 0;
      // The carried weight is read before buying so the later check compares against this value,
      // not a fixed number.
      int load = p().statValue(14);
      Play.at(312, 116); // in reach of the shop keeper (336, 104)
      Play.key(Phone.FIRE);
      Play.until(() -> GameCanvas2.screenState == 41);
      while (GameCanvas2.screenState == 41) {
         Play.key(Phone.FIRE);
      }
      Play.until(() -> GameCanvas2.screenState != 0);
      assertEquals("shop menu", 42, GameCanvas2.screenState);
      Play.key(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // buy, item 91 at 300
      assertEquals(44, GameCanvas2.screenState);
      Play.key(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE); // 2 of them, OK
      // At 300 each, 2 items cost 600, which is more than the 500 gold, so nothing is taken or
      // added.
      assertEquals("600 > 500 gold: refused", 46, GameCanvas2.screenState);
      assertEquals(500, p().gold);
      assertEquals(0, p().listCount);
      Play.key(Phone.FIRE, Phone.UP, Phone.LEFT, Phone.DOWN, Phone.FIRE); // 1 of them, OK
      assertEquals(43, GameCanvas2.screenState);
      // Buying one item leaves 500 - 300 = 200 gold.
      assertEquals(200, p().gold);
      assertEquals(91, p().inventory[0]);
      assertEquals("its weight carried", load + 1, p().statValue(14));
      Play.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
   }

   @Test
   public void equipRefusesAnUnmetRequirement() {
      p().listCount = 0;
      p().addItem(105, 1, true);
      p().addItem(107, 1, true); // needs strength 15, the player has 5
      int attack = p().statValue(2);
      Play.key(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals("items tab, on the axe", 6, Play.gameInt("cursor"));
      Play.key(Phone.FIRE, Phone.FIRE); // "use"
      assertEquals("refused", 23, GameCanvas2.screenState);
      assertTrue(((String) Play.get(GameCanvas2.class, "dialogText")).contains("15"));
      // After the refusal the weapon cell is still empty and both added items are still in the
      // list.
      assertEquals(0, p().equipped[0]);
      assertEquals(2, p().listCount);
      Play.key(Phone.FIRE, Phone.SOFT_RIGHT, Phone.LEFT, Phone.FIRE, Phone.FIRE); // the sword
      assertEquals(17, GameCanvas2.screenState);
      assertEquals("the sword in the weapon cell", 106, p().equipped[0]);
      assertEquals(attack + 80, p().statValue(2));
      // The list drops from 2 entries to 1 once the sword is equipped.
      assertEquals(1, p().listCount);
      Play.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
   }

   @Test
   public void attributePointsSpentAndTakenBack() {
      p().skillPoints = 2;
      int con = p().statOf(0), hp = p().maxHealth();
      Play.key(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
      assertEquals(15, GameCanvas2.screenState);
      Play.key(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
      // The third RIGHT press does nothing because the 2 points are already spent.
      assertEquals("two points, none for the third press", 0, p().skillPoints);
      assertEquals(con + 2, p().statOf(0));
      // Each point adds 20 max HP, so 2 points give +40, and taking one back leaves +20.
      assertEquals("20 max HP a point", hp + 40, p().maxHealth());
      Play.key(Phone.LEFT);
      assertEquals(1, p().skillPoints);
      assertEquals(hp + 20, p().maxHealth());
      // Leaving the tab and coming back keeps the points already spent.
      Play.key(Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.LEFT); // leave the tab: kept
      assertEquals(15, GameCanvas2.screenState);
      assertEquals(con + 1, p().statOf(0));
      assertEquals(1, p().skillPoints);
      Play.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
   }

   @Test
   public void worldMapScrollsItsRegion() {
      int viewX = TileMapView.viewX, x = p().posX;
      Play.key(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(59, GameCanvas2.screenState);
      TileMapView map = (TileMapView) Play.get(Play.game(), "camera");
      assertEquals("160 wide, doubled", 320, map.levelWidth);
      assertEquals(400, map.levelHeight);
      int ox = map.offsetX, oy = map.offsetY;
      Phone.hold(Phone.DOWN, 3000);
      // Holding DOWN long enough pins offsetY at its end, 400 - 295 = 105.
      assertEquals("down to the end", 400 - 295, map.offsetY);
      Phone.hold(Phone.RIGHT, 300);
      assertTrue(map.offsetX > ox);
      Play.key(Phone.FIRE);
      // Fire restores the offsets saved before scrolling and leaves the tile map view and player
      // position as they were.
      assertEquals("recentred", ox, map.offsetX);
      assertEquals(oy, map.offsetY);
      assertEquals("the tile map stays", viewX, TileMapView.viewX);
      assertEquals("the player stays", x, p().posX);
      Play.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
   }
}
