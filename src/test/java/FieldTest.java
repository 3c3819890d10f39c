/*
 * Runs one game through the fighting level, with the tests in name order and each one starting
 * from what the one before left behind. The class setup goes from boot to the field, notes the
 * spawn budget and entity count before any frame has spawned, and then props the player up. Tests
 * press keys through Play, wait on frames, and read or set the game's statics directly. Monster
 * figures come from the private record method: byte 4 is taken off skill damage, bytes 6 and 7
 * form the experience, and byte 8 is the gold.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fighting level: spawns, walls, a skill, a kill and its loot, death; one game in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
   /**
    * Kept so that the first test can check that the field holds the very same Player2 object as
    * the town.
    */
   static Player2 townPlayer;
   static int budget, countBefore;

   @BeforeClass
   public static void toField() {
      Play.toMenu();
      Play.newGame();
      townPlayer = GameCanvas2.player;
      Play.toField();
      // Read before any frame runs on the field, so b_ sees the whole budget and countBefore holds
      // no spawned monster yet.
      budget = GameCanvas2.spawnsLeft;
      countBefore = GameCanvas2.entityCount;
      GameCanvas2.player.adjustStatRaw(11, 5000); // to outlive the wolves until the death test
      GameCanvas2.player.heal(5000);
   }

   static Player2 p() {
      return GameCanvas2.player;
   }

   static Npc boss() {
      return GameCanvas2.npc;
   }

   /** Byte i of the monster's p.dat record. */
   static int record(Npc n, int i) {
      // Play.call finds the private method that takes one int by reflection, and the result is
      // unboxed as an Integer.
      return (Integer) Play.call(n, "record", i);
   }

   @Test
   public void a_exitZoneLoadsTheFieldWithThePlayerCarriedOver() {
      assertEquals(24, TileMapView.mapWidth);
      assertSame(townPlayer, p());
      assertEquals(256, p().posX);
      assertEquals(128, p().posY);
      assertEquals(500, p().gold);
      assertEquals("the boss waits at its place", 20, boss().kind);
      assertEquals(496, boss().posX);
   }

   @Test
   public void b_monstersSpawnWhileTheBudgetLasts() {
      assertEquals(4, budget);
      // Waits up to 10 s for the budget to run out; the 30 frames after it give any surplus spawn
      // time to appear, which the count would then catch.
      assertTrue(Play.until(() -> GameCanvas2.spawnsLeft == 0));
      Play.frames(30);
      int wolves = 0;
      for (int i = 0; i < GameCanvas2.entityCount; i++) {
         Entity e = GameCanvas2.entities[i];
         // Kind 5 is the pooled state, as e_ shows, so free pool entries are not counted as
         // wolves.
         wolves += e instanceof Npc && e != boss() && e.kind != 5 ? 1 : 0;
      }
      assertEquals("four spawned and counted, no more", 4, wolves);
      assertEquals(countBefore + 4, GameCanvas2.entityCount);
      // the rest fights alone: no budget, none given back as the player moves
      Play.set(GameCanvas2.class, "spawnsPerArea", 0);
   }

   @Test
   public void c_wallStopsAMonster() {
      boss().setPosition(528, 152); // cell (13, 5), west of the wall on (14, 3..8)
      Play.at(592, 184); // cell (17, 5): in its aggro range, out of its reach
      Play.frames(20);
      assertEquals("awake", 8, boss().kind);
      assertTrue("it came up to the wall", boss().posX > 528);
      // The boss moved east of 528 but kept cell column 13, so the wall on column 14 held it.
      assertEquals("but not through", 13, Entity.cellX(boss().posX, boss().posY));
   }

   @Test
   public void d_skillRefusedOnCooldownThenCast() {
      // An empty inventory puts the books in stack 0, so inventory[1] below is their count.
      assertEquals(0, p().listCount);
      p().addItem(90, 3, true); // lightning books
      Play.key(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      assertEquals("items tab, on the books", 5, Play.gameInt("cursor"));
      Play.key(Phone.FIRE, Phone.FIRE); // "shortcut"
      assertEquals(25, GameCanvas2.screenState);
      // FIRE picks the first slot, *; the four SOFT_RIGHT presses back out to play.
      Play.key(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
      assertEquals("a skill on *", 1, GameCanvas2.shortcuts[0][0]);

      Npc b = boss();
      b.setPosition(p().posX, p().posY + 4);
      int mp = p().getMana(), hp = (Integer) Play.get(b, "health");
      // This first press comes too early, so it neither starts a cast nor costs mana; 40 frames of
      // about 60 ms each let the wait pass.
      Play.key('*');
      assertFalse("cooling down", GameCanvas2.skillCaster.isBusy());
      assertEquals(mp, p().getMana());
      Play.frames(40);
      Play.key('*');
      assertTrue("cast", GameCanvas2.skillCaster.isBusy());
      // Row 0 holds the mana cost at byte 2, the base damage at byte 3, and the factor at byte 4
      // that multiplies the player's level.
      byte[] skill = SkillCaster.table; // row 0
      assertEquals(mp - skill[2], p().getMana());
      assertEquals("one book used", 2, p().inventory[1]);
      Play.frames(2);
      int damage = skill[3] + skill[4] * p().statValue(0) - record(b, 4);
      assertEquals("hurt once, less defence", hp - damage, Play.get(b, "health"));
      // Waits for the cast to end so that the next test starts with the caster idle.
      Play.until(() -> !GameCanvas2.skillCaster.isBusy());
   }

   @Test
   public void e_killGivesExpAndGoldAndDropsLootPickedUpWithFire() {
      Npc b = boss();
      p().adjustStatRaw(2, 400);
      Play.at(b.posX - 20, b.posY);
      int gold = p().gold, load = p().statValue(14), stacks = p().listCount, next = p().statValue(10);
      // A big-endian value from two record bytes: bytes 1 and 44 give 256 + 44 = 300.
      int exp = record(b, 6) << 8 | record(b, 7);
      assertTrue("the boss is worth a level", exp >= next);
      // FIRE is held through the display, not tapped through Play.key, so the attacks go on until
      // the boss reaches kind 9.
      Phone.display().keyPressed(Phone.FIRE);
      boolean killed = Play.until(() -> b.kind == 9);
      Phone.display().keyReleased(Phone.FIRE);
      assertTrue("the boss falls", killed);
      assertEquals(gold + record(b, 8), p().gold);
      assertEquals("level up", 1, p().statValue(0));
      // Only what the kill gave beyond next stays as current experience.
      assertEquals(exp - next, p().statValue(6));
      assertEquals(5, p().skillPoints);
      assertEquals("HP refilled", p().maxHealth(), p().statValue(7));

      assertTrue("it drops its item", Play.until(() -> b.kind == 16));
      Play.at(b.posX - 20, b.posY);
      Play.key(Phone.FIRE);
      assertEquals(stacks + 1, p().listCount);
      // Masked with 255 because the id 108 is stored in a signed byte; byte +2 is the identified
      // flag.
      assertEquals("the ring", 108, p().inventory[stacks * 3] & 255);
      assertEquals("unidentified", 0, p().inventory[stacks * 3 + 2]);
      assertEquals("its weight carried", load + 2, p().statValue(14));
      assertTrue(GameCanvas2.message, GameCanvas2.message.contains("Không xác định"));
      Play.frames(2);
      assertEquals("back to the pool", 5, b.kind);
   }

   @Test
   public void f_deathOffersReviveRefusedThenGameOver() {
      Entity wolf = null;
      for (Entity e : GameCanvas2.entities) {
         // Keeps the last awake Npc in the array; if there were none it would stay null and the
         // next line would throw.
         wolf = e instanceof Npc && e.kind == 8 ? e : wolf;
      }
      int stacks = p().listCount;
      // Adds 1 minus the current HP, so any value ends at exactly 1; for example 120 plus -119
      // leaves 1.
      p().adjustStatRaw(7, 1 - p().statValue(7)); // 1 HP left
      Play.at(wolf.posX + 10, wolf.posY);
      assertTrue("revive offer", Play.until(() -> GameCanvas.state == 23));
      assertEquals(0, p().statValue(7));
      // SOFT_LEFT accepts the offer; the refused answer passes through state 16 and comes back to
      // the offer with HP still 0.
      Play.key(Phone.SOFT_LEFT);
      assertTrue("not bought", Play.until(() -> GameCanvas.state == 16));
      assertTrue("back to the offer", Play.until(() -> GameCanvas.state == 23));
      assertEquals(0, p().statValue(7));
      assertEquals("no potions given", stacks, p().listCount);
      // SOFT_RIGHT declines, which ends the game, clears the player, and leads back to the main
      // menu.
      Play.key(Phone.SOFT_RIGHT);
      assertEquals("game over", 11, GameCanvas.state);
      assertNull(p());
      assertTrue(Play.until(() -> GameCanvas.state == 7));
   }
}
