import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The skill caster: casts the skills bound to the shortcuts and carries their effect, which
 * hurts the monsters it reaches. A steered skill (command type 3) follows the movement keys.
 */
public final class SkillCaster extends Entity {
    // 13-byte skill rows from /sk.dat: [0] command type (3 = steered), [1] cooldown frames, [2]
    // MP cost, [3] damage, [4] damage per player level, [5] hit radius, [6] frames it lasts, [7]
    // speed, [8..9] unused, [10] sprite id of the effect, [11..12] unused
    public static byte[] table = loadTable();

    public int commandType;

    private int timer;

    private int damage;

    private int speed;

    // A plain skill strikes once per cast
    private boolean struck;

    public SkillCaster() {
        kind = 12;
    }

    /**
     * The script's casters, opcode 29 (the one the shortcuts use) and opcode 34, are the same.
     */
    public SkillCaster(boolean shortcuts) {
        // The flag is ignored.
        this();
    }

    private static byte[] loadTable() {
        try {
            // "/sk.dat".getClass() is String.class, and the leading / resolves the name from the
            // root. Any failure leaves an empty table with no rows.
            InputStream stream = "/sk.dat".getClass().getResourceAsStream("/sk.dat");
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            int b;

            while ((b = stream.read()) >= 0) {
                rows.write(b);
            }

            stream.close();
            return rows.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Casts skill at the player's place when cooldown and mana (MP) allow; the cost comes off
     * the player's MP. False when it could not.
     */
    public boolean useSkill(int cooldown, int skill, int level, int x, int y, int mana) {
        int row = skill * 13;

        // Busy is tested first. The cooldown byte reads unsigned and the MP cost signed.
        if (isBusy() || cooldown < (table[row + 1] & 255) || mana < table[row + 2]) {
            return false;
        }

        Player2 p = GameCanvas2.player;

        // The cost comes off the player's own MP, whatever mana was passed in.
        p.adjustStatRaw(1, -table[row + 2]);
        commandType = table[row];
        // Damage 10 with 2 per level gives 20 at level 5.
        damage = table[row + 3] + table[row + 4] * level;
        speed = table[row + 7];
        // inRange halves size, so radius 12 gives size 24: 12 pixels across and 6 deep.
        size = table[row + 5] << 1;
        timer = table[row + 6] & 255;
        struck = false;
        // A plain skill lands a step ahead of the player, a steered one starts at the player
        setPosition(x + (commandType == 3 ? 0 : DX[p.dir] * 8), y + (commandType == 3 ? 0 : DY[p.dir] * 8));
        // The animation is p.dir: group 0, facing the player's way.
        setSprite(table[row + 10], p.dir);
        frameCounter = 0;
        return true;
    }

    public boolean isBusy() {
        return timer > 0;
    }

    public void steer(int dir) {
        setSprite(sprite, dir);
    }

    public int step() {
        if (timer <= 0) {
            return -1;
        }

        timer--;
        frameCounter++;

        // A blocked steered skill ends.
        if (commandType == 3 && !walk(speed)) {
            timer = 0;
        }

        // A plain skill seeks until it strikes once. A steered one seeks every frame.
        return commandType == 3 || !struck ? monsterInReach(0) : -1;
    }

    /**
     * A steered skill ends on the monster it hits; a plain one strikes every monster in reach.
     */
    public void applyStep(int r) {
        if (r < 0) {
            return;
        }

        if (commandType == 3) {
            ((Npc) GameCanvas2.entities[r]).hurt(damage);
            // Ending the timer also hides it.
            timer = 0;
            return;
        }

        struck = true;

        // Starts at r, because monsterInReach returned the first hittable monster in reach.
        for (int i = r; i < GameCanvas2.entityCount; i++) {
            Entity e = GameCanvas2.entities[i];

            if (e instanceof Npc && BinUtil.inRange(posX, posY, size, e.posX, e.posY, 0)) {
                ((Npc) e).hurt(damage);
            }
        }
    }

    public void draw(Graphics g, int viewX, int viewY) {
        if (timer > 0) {
            super.draw(g, viewX, viewY);
        }
    }

    int tag() {
        return 4;
    }

    public int dataSize() {
        // commandType 1, timer 2, damage 2, speed 1 and struck 1.
        return super.dataSize() + 7;
    }

    public int writeTo(byte[] buf, int off) {
        off = super.writeTo(buf, off);
        buf[off++] = (byte) commandType;
        off = putShort(buf, off, timer);
        off = putShort(buf, off, damage);
        buf[off++] = (byte) speed;
        buf[off++] = (byte) (struck ? 1 : 0);
        return off;
    }

    public int readFrom(byte[] buf, int off) {
        off = super.readFrom(buf, off);
        commandType = buf[off];
        timer = BinUtil.readShort(buf, off + 1);
        damage = BinUtil.readShort(buf, off + 3);
        speed = buf[off + 5];
        struck = buf[off + 6] > 0;
        return off + 7;
    }
}
