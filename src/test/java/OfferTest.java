import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The unlock offer, the props shop and the zone rule on the fighting level, one game in order:
 * the gate refused while the billing stand-in refuses, the props shop refusing then (after this
 * test's own paid answer) delivering, the paid gate running its script once per entry, the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfferTest {
   static final int GATE_X = 576, GATE_Y = 112;

   @BeforeClass
   public static void toField() {
      // Answer 0 before the game starts, so every purchase is refused until b_ sets 1.
      feeapi.Main.answer = 0;
      Play.toMenu();
      Play.newGame();
      Play.toField();
      // Both the budget and the per-area refill are zeroed, so no monster takes the player out of
      // play.
      GameCanvas2.spawnsLeft = 0; // no monsters wanted here
      Play.set(GameCanvas2.class, "spawnsPerArea", 0);
   }

   static Player2 p() {
      return GameCanvas2.player;
   }

   static boolean inGate() {
      // The same range check Trigger.step makes, with the gate zone's size of 32.
      return BinUtil.inRange(GATE_X, GATE_Y, 32, p().posX, p().posY, 0);
   }

   /** Walks south-east into the gate zone from a step north-west of it. */
   static void walkIntoGate() {
      // From 40 west and 20 north, holding '9' for 600 ms walks south-east into the zone.
      Play.at(GATE_X - 40, GATE_Y - 20);
      Phone.hold('9', 600);
   }

   /** Waits until the state was seen, then until the state after it. */
   static boolean through(int seen, int then) {
      // Waiting for seen first matters: state 16 is brief, and then alone could match before it.
      return Play.until(() -> GameCanvas.state == seen) && Play.until(() -> GameCanvas.state == then);
   }

   static void clearMessage() {
      GameCanvas2.messageOffset = 0; // first, so the HUD stops drawing it
      GameCanvas2.message = null;
   }

   @Test
   public void a_lockedGateOffersUnlockAndStaysShutWhenRefused() {
      walkIntoGate();
      // Trigger.step put the player back and set screenState 55, which leads to this offer.
      assertEquals("unlock offer", 14, GameCanvas.state);
      assertEquals(55, GameCanvas2.screenState);
      assertFalse("put back outside", inGate());
      Play.key(Phone.SOFT_LEFT);
      assertTrue("not bought, back to play", through(16, 2));
      assertEquals(1, GameCanvas2.screenState);
      assertFalse(GameCanvas.unlocked);
      assertFalse(inGate());
   }

   @Test
   public void b_propsShopDeliversOnlyWhenPaid() {
      // Opens the pause menu, then the props shop entry below the first.
      Play.key(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
      assertTrue("props shop", Play.until(() -> GameCanvas.state == 17));
      Play.key(Phone.FIRE); // entry 0, the sword
      assertEquals("buy?", 19, GameCanvas.state);
      Play.key(Phone.SOFT_LEFT);
      assertTrue("refused: not bought, back to buy?", through(16, 19));
      assertEquals(0, p().listCount);

      feeapi.Main.answer = 1;
      int load = p().statValue(14);
      Play.key(Phone.SOFT_LEFT);
      assertTrue("bought", Play.until(() -> GameCanvas.state == 20));
      assertEquals(1, p().listCount);
      assertEquals(105, p().inventory[0]);
      // The sword adds 4 to the load.
      assertEquals(load + 4, p().statValue(14));
      Play.key(Phone.FIRE);
      assertEquals(17, GameCanvas.state);
      Play.key(Phone.SOFT_RIGHT);
      Play.until(() -> GameCanvas.state == 2);
      Play.key(Phone.SOFT_RIGHT);
      assertEquals(1, GameCanvas2.screenState);
   }

   @Test
   public void c_paidGateOpensAndRunsItsScriptOncePerEntry() {
      // Answer 1, so this time the unlock is bought.
      feeapi.Main.answer = 1;
      walkIntoGate();
      assertEquals(14, GameCanvas.state);
      Play.key(Phone.SOFT_LEFT);
      assertTrue(Play.until(() -> GameCanvas.state == 2 && GameCanvas2.screenState == 1));
      assertTrue(GameCanvas.unlocked);

      clearMessage();
      walkIntoGate();
      assertTrue("in, the script runs", inGate());
      assertEquals("Cổng phong ấn đã mở", GameCanvas2.message);
      clearMessage();
      // Fifteen frames inside with no message show the script runs once per entry.
      Play.frames(15);
      assertTrue(inGate());
      assertNull("not again while inside", GameCanvas2.message);
      // '1' walks north-west, out of the zone.
      Phone.hold('1', 400);
      assertFalse(inGate());
      Phone.hold('9', 800); // the script run stops the walk
      assertTrue(inGate());
      assertNotNull("again on the next entry", GameCanvas2.message);
      assertEquals(1, GameCanvas2.screenState);
   }

   @Test
   public void d_endingZoneRollsTheCreditsThenTheMenu() {
      Play.at(536, 268); // north-west of the ending zone (576, 288)
      Phone.hold('9', 600);
      assertTrue("credits", Play.until(() -> GameCanvas.state == 22));
      assertNull("the game is over", p());
      // The credits take long, so this wait is 40 s instead of until's 10 s.
      assertTrue(Phone.waitFor(() -> GameCanvas.state == 7, 40000));
   }
}
