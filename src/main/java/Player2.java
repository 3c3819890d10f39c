import javax.microedition.lcdui.Graphics;

/**
 * The player: stats, attributes, inventory, money, movement, attacks, talking and death.
 */
public final class Player2 extends Entity {
    // Attribute table, the 36-byte head of p.dat, loaded while the character panel is open: 12
    // triples (attribute, stat, amount), one point of the attribute adds amount to the stat.
    public static byte[] attributeTable;

    // 0 level (shown + 1), 1 MP, 2 attack, 3 defence, 4 accuracy, 5 dodge in tenths, 6 exp, 7 HP,
    // 8 magic (shown + 5), 9 max MP, 10 exp for the next level, 11 max HP, 12 unused, 13 load
    // limit, 14 load carried
    private int[] stats = new int[15];

    // Thousandths of exp, below stat 6
    public int expThousandths;

    private byte[] attributes = new byte[5];

    public int skillPoints;

    // 3 bytes a stack: item id, count, identified (> 0)
    public byte[] inventory = new byte[120];

    public int listCount;

    // Equipment cells by item type, item id + 1 (0 = empty)
    public byte[] equipped = new byte[5];

    public int gold;

    public int moneyMultiplier = 1;

    public int expMultiplier = 1;

    // 0 over the load limit, 1 fine, 2 near it
    public int loadState = 1;

    // Direction of the move asked for, -1 standing
    public int action = -1;

    // Position before this frame's move, where a shut gate puts the player back
    int lastX;

    int lastY;

    private int timer;

    private int unhurt;

    /**
     * A new player gets the starting stats; a restored one reads them in readFrom.
     */
    public Player2(boolean fresh) {
        sprite = 14;
        size = 20;

        if (fresh) {
            stats = new int[] {0, 30, 12, 3, 5, 50, 0, 100, 0, 30, 100, 100, 0, 30, 0};

            for (int i = 0; i < 5; i++) {
                attributes[i] = 5;
            }

            gold = 500;
        }
    }

    public int statValue(int i) {
        return stats[i];
    }

    public int statOf(int i) {
        return attributes[i];
    }

    public int maxHealth() {
        return stats[11];
    }

    public int getMana() {
        return stats[1];
    }

    /**
     * Spends a skill point on attribute i. False when none is left.
     */
    public boolean raiseAttribute(int i) {
        if (skillPoints <= 0) {
            return false;
        }

        skillPoints--;
        attributes[i]++;
        applyTable(i, 1);
        return true;
    }

    /**
     * Gives back a point spent on attribute i.
     */
    public void lowerAttribute(int i) {
        skillPoints++;
        attributes[i]--;
        applyTable(i, -1);
    }

    private void applyTable(int attribute, int sign) {
        // attributeTable must be loaded. Each matching triple applies, so one attribute can feed
        // several stats.
        for (int i = 0; i < attributeTable.length; i += 3) {
            if (attributeTable[i] == attribute) {
                adjustStatRaw(attributeTable[i + 1], sign * attributeTable[i + 2]);
            }
        }
    }

    public void adjustStatRaw(int stat, int n) {
        stats[stat] += n;
        // Current HP and MP are clamped after every change, so a lower maximum pulls them down and
        // a higher one leaves them.
        stats[7] = Math.min(stats[7], stats[11]);
        stats[1] = Math.min(stats[1], stats[9]);
    }

    /**
     * Adds n to a stat and weighs the load again: over the limit, at 80 % of it or more, or fine.
     */
    public void adjustStat(int stat, int n) {
        adjustStatRaw(stat, n);
        stats[14] = Math.max(0, stats[14]);
        // 5 * load >= 4 * limit is the 80 % test in integers. With limit 30, load 24..30 gives 2,
        // 31 gives 0 and 23 gives 1.
        loadState = stats[14] > stats[13] ? 0 : (stats[14] * 5 >= stats[13] * 4 ? 2 : 1);
    }

    public void heal(int n) {
        stats[7] = Math.min(stats[11], stats[7] + n);
    }

    public void restoreMana(int n) {
        stats[1] = Math.min(stats[9], stats[1] + n);
    }

    /**
     * Adds n of an item to a stack of the same id and identification, or to a new stack.
     */
    public void addItem(int id, int n, boolean identified) {
        int i;

        for (i = 0; i < listCount; i++) {
            // > binds before ==, so the stack must match both id and identification. Identified
            // and unidentified copies stay apart.
            if ((inventory[i * 3] & 255) == id && inventory[i * 3 + 2] > 0 == identified) {
                // Counts stop at 255, and the rest is lost.
                inventory[i * 3 + 1] = (byte) Math.min(255, (inventory[i * 3 + 1] & 255) + n);
                return;
            }
        }

        // 120 bytes hold 40 stacks. With all of them used, a new item is not added.
        if (i * 3 < inventory.length) {
            inventory[i * 3] = (byte) id;
            inventory[i * 3 + 1] = (byte) Math.min(255, n);
            inventory[i * 3 + 2] = (byte) (identified ? 1 : 0);
            listCount++;
        }
    }

    /**
     * Takes n of an item when a stack holds that many; false otherwise.
     */
    public boolean takeItem(int id, int n) {
        for (int i = 0; i < listCount; i++) {
            // Takes from the first stack that holds n by itself, identified or not. Stacks are
            // never combined.
            if ((inventory[i * 3] & 255) == id && (inventory[i * 3 + 1] & 255) >= n) {
                takeFromStack(i, n);
                return true;
            }
        }

        return false;
    }

    /**
     * Uses n from a stack. An emptied stack is removed; shortcuts bound to it get 0 and those
     * bound to the stacks after it follow them down.
     */
    public void takeFromStack(int stack, int n) {
        int left = (inventory[stack * 3 + 1] & 255) - n;

        // An n at or above the count empties the stack.
        if (left > 0) {
            inventory[stack * 3 + 1] = (byte) left;
            return;
        }

        listCount--;
        // listCount drops first, so the copy moves only the stacks after this one: with listCount
        // 5, stack 1 moves stacks 2..4 down. The old last triple stays past listCount.
        System.arraycopy(inventory, stack * 3 + 3, inventory, stack * 3, (listCount - stack) * 3);

        for (int i = 0; i < GameCanvas2.shortcuts.length; i++) {
            byte[] shortcut = GameCanvas2.shortcuts[i];

            if (shortcut != null && (shortcut[1] & 255) > stack) {
                // shortcut[1] holds a stack index + 1. Removing stack 2 sets 3 to 0, turns 5 into
                // 4 and leaves 2.
                shortcut[1] = (byte) ((shortcut[1] & 255) == stack + 1 ? 0 : shortcut[1] - 1);
            }
        }
    }

    /**
     * Equips one item of the stack into equipment cell slot.
     */
    public void equipItem(int stack, int slot) {
        // Stored as id + 1, so 0 means an empty cell.
        equipped[slot] = (byte) (inventory[stack * 3] + 1);
        takeFromStack(stack, 1);
    }

    /**
     * Identifies the stack.
     */
    public void identifyStack(int stack) {
        inventory[stack * 3 + 2] = 1;
    }

    public void setAction(int dir) {
        action = dir;

        // Stopping keeps the old direction.
        if (dir >= 0) {
            this.dir = dir;
        }
    }

    /**
     * Attacks (fire on a fighting level); the blow lands on the third frame.
     */
    public void attack() {
        if (kind == 0) {
            kind = 1;
            // 9 frames. step returns the target at timer 6, on the third frame.
            timer = 9;
            action = -1;

            int target = monsterInReach(20);

            if (target >= 0) {
                dir = dirTo(GameCanvas2.entities[target].posX - posX, GameCanvas2.entities[target].posY - posY);
            }

            play(2);
        }
    }

    /**
     * Stops, and turns to a talk trigger in reach (fire on a peaceful level); the talk starts
     * when fire is let go, so the held key does not page the dialog on.
     */
    public void talk() {
        setAction(-1);

        // The loop stops once kind turns 4, so the first talk trigger in reach (kind 11) wins.
        for (int i = 0; kind == 0 && i < GameCanvas2.entityCount; i++) {
            Entity e = GameCanvas2.entities[i];

            if (e.kind == 11 && BinUtil.inRange(posX, posY, size, e.posX, e.posY, 24)) {
                dir = dirTo(e.posX - posX, e.posY - posY);
                play(0);
                kind = 4;
                // timer holds the trigger's value, the script position handed to scriptPos when
                // fire is let go.
                timer = e.value;
            }
        }
    }

    public void reset() {
        if (kind != 3) {
            kind = 0;
        }

        action = -1;
        timer = 0;
        unhurt = 0;
        play(0);
    }

    public int step() {
        frameCounter++;
        lastX = posX;
        lastY = posY;

        if (unhurt > 0) {
            unhurt--;
        }

        if (kind == 3) {
            // Play goes on after death only when a revive was bought: stand up, 10 s unhurt
            if (GameCanvas2.screenState == 1) {
                kind = 0;
                stats[7] = stats[11];
                unhurt = 167;
                play(0);
            }
        } else if (kind == 4) {
            // Fire let go: the trigger's script runs
            if (GameCanvas.action != 7) {
                kind = 0;
                GameCanvas2.scriptPos = timer;
                GameCanvas2.screenState = 0;
            }
        } else if (kind == 1) {
            if (--timer <= 0) {
                kind = 0;
                play(0);
            } else if (timer == 6) {
                return monsterInReach(20);
            }
        } else if (action >= 0) {
            // Speed 2 over the load limit, 3 near it, 4 otherwise.
            walk(loadState == 0 ? 2 : (loadState == 2 ? 3 : 4));
            play(1);
        } else {
            play(0);
        }

        return -1;
    }

    public void applyStep(int r) {
        // Attack 12 deals 12..15, before the monster's defence.
        if (r >= 0) {
            ((Npc) GameCanvas2.entities[r]).hurt(Math.max(1, stats[2] + random.nextInt(stats[2] / 4 + 1)));
        }
    }

    /**
     * A monster's blow, less defence; at 0 HP the game offers a revive (screenState 58).
     */
    void hurt(int damage) {
        // A blow does nothing while unhurt or dead.
        if (unhurt > 0 || kind == 3) {
            return;
        }

        stats[7] -= Math.max(1, damage - stats[3]);

        if (stats[7] <= 0) {
            stats[7] = 0;
            kind = 3;
            action = -1;
            play(3);
            GameCanvas2.screenState = 58;
        }
    }

    /**
     * Exp from a kill, times expMultiplier, less as the level rises; the thousandths carry in
     * expThousandths. Passing stat 10 raises the level, gives 5 attribute points and refills HP
     * and MP.
     */
    void gainExp(int exp) {
        // In thousandths: exp 20 at stat 0 = 0 gives 20 * 10000 / 10 = 20000, so 20 exp. At stat 0
        // = 10 it gives 10000, half as much.
        int milli = expThousandths + exp * expMultiplier * 10000 / (10 + stats[0]);

        stats[6] += milli / 1000;
        expThousandths = milli % 1000;

        // A loop, so one kill can raise several levels. The threshold grows by half each time:
        // 100, 150, 225.
        while (stats[6] >= stats[10]) {
            stats[6] -= stats[10];
            stats[0]++;
            stats[10] = stats[10] * 3 / 2;
            skillPoints += 5;
            stats[7] = stats[11];
            stats[1] = stats[9];
            GameCanvas2.message = "Lên cấp " + (stats[0] + 1);
            GameCanvas2.messageOffset = 20;
        }
    }

    public void draw(Graphics g, int viewX, int viewY) {
        // Blinks while unhurt after a revive
        if (unhurt % 4 < 2) {
            super.draw(g, viewX, viewY);
        }
    }

    int tag() {
        return 1;
    }

    public int dataSize() {
        // 60 for stats, 2 thousandths, 5 attributes, 2 skill points, 4 gold, 2 multipliers, 1
        // count, the stacks, 5 equipped, then 4 for load state, unhurt and action. Must match
        // writeTo.
        return super.dataSize() + stats.length * 4 + 2 + 5 + 2 + 4 + 2 + 1 + listCount * 3 + 5 + 4;
    }

    public int writeTo(byte[] buf, int off) {
        off = super.writeTo(buf, off);

        for (int i = 0; i < stats.length; i++) {
            off = putInt(buf, off, stats[i]);
        }

        off = putShort(buf, off, expThousandths);
        System.arraycopy(attributes, 0, buf, off, 5);
        // off + 5 steps over the attributes copied raw.
        off = putShort(buf, off + 5, skillPoints);
        off = putInt(buf, off, gold);
        buf[off++] = (byte) moneyMultiplier;
        buf[off++] = (byte) expMultiplier;
        buf[off++] = (byte) listCount;
        System.arraycopy(inventory, 0, buf, off, listCount * 3);
        off += listCount * 3;
        System.arraycopy(equipped, 0, buf, off, 5);
        off += 5;
        buf[off++] = (byte) loadState;
        off = putShort(buf, off, unhurt);
        buf[off++] = (byte) action;
        return off;
    }

    public int readFrom(byte[] buf, int off) {
        off = super.readFrom(buf, off);

        for (int i = 0; i < stats.length; i++) {
            stats[i] = BinUtil.readInt(buf, off);
            off += 4;
        }

        expThousandths = BinUtil.readShort(buf, off);
        System.arraycopy(buf, off + 2, attributes, 0, 5);
        skillPoints = BinUtil.readShort(buf, off + 7);
        gold = BinUtil.readInt(buf, off + 9);
        // 2 thousandths, 5 attributes, 2 skill points and 4 gold.
        off += 13;
        moneyMultiplier = buf[off++];
        expMultiplier = buf[off++];
        listCount = buf[off++];
        System.arraycopy(buf, off, inventory, 0, listCount * 3);
        off += listCount * 3;
        System.arraycopy(buf, off, equipped, 0, 5);
        off += 5;
        loadState = buf[off++];
        unhurt = BinUtil.readShort(buf, off);
        off += 2;
        action = buf[off++];
        return off;
    }
}
