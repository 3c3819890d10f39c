/*
 * Checks helper rules directly, without starting the phone: the byte grouping of
 * BinUtil.readVarInt, the BitSet cursor, Player2's load state against its carrying limit, and how
 * removing a stack renumbers item shortcuts. The shortcut test writes the shared
 * GameCanvas2.shortcuts statics.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** Rules that play rests on, where a fault would not show at once in play. No phone. */
public class RulesTest {
   @Test
   public void varIntTakesMostSignificantGroupFirst() throws Exception {
      // The bytes decode as follows: 0x7F stands alone because its top bit is clear; 0x81 0x00
      // gives 1 << 7 = 128; 0x82 0x85 0x03 gives 32768 + 640 + 3 = 33411; 0x05 gives 5.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(
            new byte[] {0x7F, (byte) 0x81, 0x00, (byte) 0x82, (byte) 0x85, 0x03, 0x05}));
      assertEquals(127, BinUtil.readVarInt(in));
      assertEquals(128, BinUtil.readVarInt(in));
      assertEquals((2 << 14) | (5 << 7) | 3, BinUtil.readVarInt(in));
      assertEquals("each read takes exactly its bytes", 5, BinUtil.readVarInt(in));
   }

   @Test
   public void bitSetCursorWalksSetBitsAcrossWords() {
      // A size of 3 has to cover bit 95, that is three 32-bit words, so bits 31 and 32 sit on
      // either side of a word boundary.
      BitSet s = new BitSet(3);
      s.set(0);
      s.set(31);
      s.set(32);
      s.set(95);
      // The cursor walk starts only after rewind; after the last bit it keeps returning -1 until
      // it is rewound.
      s.rewind();
      assertEquals(0, s.nextSetBit());
      assertEquals(31, s.nextSetBit());
      assertEquals(32, s.nextSetBit());
      assertEquals(95, s.nextSetBit());
      assertEquals(-1, s.nextSetBit());
      assertEquals("stays at the end", -1, s.nextSetBit());
      s.rewind();
      assertEquals(0, s.nextSetBit());
      s.clear();
      s.rewind();
      assertEquals(-1, s.nextSetBit());
   }

   @Test
   public void loadStateFollowsTheLimit() {
      Player2 p = new Player2(true);
      int limit = p.statValue(13); // 30
      assertEquals(1, p.loadState);
      // With a limit of 30 this is 23, one below 80 % (24); the next +1 reaches 24, the near
      // state.
      p.adjustStat(14, limit * 4 / 5 - 1);
      assertEquals("below 80 %", 1, p.loadState);
      p.adjustStat(14, 1);
      assertEquals("at 80 %: near", 2, p.loadState);
      p.adjustStat(14, limit - p.statValue(14));
      assertEquals("at the limit: still near", 2, p.loadState);
      p.adjustStat(14, 1);
      assertEquals("over it", 0, p.loadState);
      // The load is clamped at 0, which also brings the state back to 1.
      p.adjustStat(14, -1000);
      assertEquals("never below nothing", 0, p.statValue(14));
      assertEquals(1, p.loadState);
   }

   @Test
   public void usingUpAStackKeepsShortcutsOnTheirStacks() {
      Player2 p = new Player2(true);
      p.addItem(14, 2, true);
      p.addItem(15, 1, true);
      p.addItem(90, 5, true);
      p.addItem(14, 1, true);
      p.addItem(108, 1, false);
      // Five adds make four stacks: the second potion add joins stack 0, bringing it to 3, and the
      // unidentified ring gets a stack of its own.
      assertEquals("same id and identification share a stack", 4, p.listCount);
      assertEquals(3, p.inventory[1]);
      // Byte 1 of a shortcut is the stack index plus 1, with 0 meaning none, and byte 0 is 1 for a
      // skill; null is an empty slot.
      byte[] onFirst = {0, 1}, onSecond = {0, 2}, onThird = {1, 3};
      GameCanvas2.shortcuts[0] = onFirst;
      GameCanvas2.shortcuts[1] = onSecond;
      GameCanvas2.shortcuts[2] = onThird;
      GameCanvas2.shortcuts[3] = null;

      // Stack 1 empties and is removed, so later stacks move down three bytes: the books go from
      // inventory[6] to [3] and the ring from [9] to [6].
      p.takeFromStack(1, 1); // the last potion of stack 1 goes
      assertEquals(3, p.listCount);
      assertEquals(90, p.inventory[3]);
      assertEquals(108, p.inventory[6] & 255);
      assertEquals("before it: kept", 1, onFirst[1]);
      assertEquals("on it: gone", 0, onSecond[1]);
      assertEquals("after it: follows down", 2, onThird[1]);

      // Taking only part of a stack leaves the stacks and their shortcuts in place.
      p.takeFromStack(1, 2); // part of the books
      assertEquals(3, p.listCount);
      assertEquals(3, p.inventory[4]);
      assertEquals(2, onThird[1]);
      // Taking all three potions removes stack 0, moving the books' shortcut from 2 to 1; the
      // failed request for more books than held moves nothing.
      assertTrue("taking by id", p.takeItem(14, 3));
      assertFalse("no more than held", p.takeItem(90, 4));
      assertEquals(1, onThird[1]);
   }
}
