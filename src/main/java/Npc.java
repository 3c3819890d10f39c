/**
 * A monster, and the loot it leaves. Its spawnTable row names its monsterData record (26 bytes: [0]
 * sprite, [1..2] HP, [3] attack, [4] defence, [5] speed, [6..7] exp, [8] gold, [9] aggro range in
 * 8-pixel units, [10] reach, [11] frames between blows, [12] body size) and its drop, a
 * rewardTable row ([0] chance in percent, [1] count or 0 for gold, [2] gold or lootTable row).
 *
 * Kinds: 5 waiting in the pool (or gone), 7 just spawned (GameCanvas2 counts it in), 8 fighting,
 * 9 falling, 15 gold and 16 item lying on the ground, 20 placed and waiting for the player.
 */
public final class Npc extends Entity {
    // Row of spawnTable, with its weight in [2]: 0 for placed monsters only
    private int row;

    private int health;

    private int cooldown;

    private int timer;

    private boolean pooled;

    // rewardTable row of the loot lying here
    public int rewardRow;

    // Set to 0 when the player picks the loot up
    public int pickupState;

    public Npc(boolean pooled) {
        this.pooled = pooled;
        kind = 5;
    }

    /**
     * Stat 0 is the spawnTable row; it gives the sprite, health and size.
     */
    public void setStat(int stat, int value) {
        if (stat == 0) {
            row = value;
            sprite = record(0);
            health = record(1) << 8 | record(2);
            size = record(12);
        }
    }

    private int record(int i) {
        // A spawnTable row is 3 bytes: [0] reward row, [1] monsterData record, [2] weight.
        return GameCanvas2.monsterData[(GameCanvas2.spawnTable[row * 3 + 1] & 255) * 26 + i] & 255;
    }

    boolean canBeHit() {
        return kind == 8 || kind == 20;
    }

    public int step() {
        frameCounter++;

        Player2 p = GameCanvas2.player;

        switch (kind) {
            case 5:
                // The timer counts only while pooled with spawns left. After 30 frames each frame
                // has a 1 in 40 chance. A failed spawn leaves kind 5 and spawnsLeft as they are.
                if (pooled && GameCanvas2.spawnsLeft > 0 && ++timer > 30 && random.nextInt(40) == 0 && spawn(p)) {
                    GameCanvas2.spawnsLeft--;
                    kind = 7;
                }
                break;
            // Kind 7 lasts exactly one frame.
            case 7:
                kind = 8;
                break;
            case 8:
                return fight(p);
            case 9:
                if (--timer <= 0) {
                    drop();
                }
                break;
            case 15:
            case 16:
                if (pickupState == 0) {
                    kind = 5;
                    sprite = -1;
                }
                break;
            case 20:
                // An aggro range of 4 means 32 pixels.
                if (near(p, record(9) << 3)) {
                    kind = 8;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Takes a random spawn row and a spot on the map about 80 pixels from the player.
     */
    private boolean spawn(Player2 p) {
        int total = 0;
        int i;

        for (i = 2; i < GameCanvas2.spawnTable.length; i += 3) {
            total += GameCanvas2.spawnTable[i];
        }

        if (total <= 0) {
            return false;
        }

        int pick = random.nextInt(total);

        // With weights 3, 0, 5, a pick of 0..2 gives row 0 and 3..7 gives row 2. A zero weight is
        // never picked.
        for (i = 0; pick >= GameCanvas2.spawnTable[i * 3 + 2]; i++) {
            pick -= GameCanvas2.spawnTable[i * 3 + 2];
        }

        setStat(0, i);

        int first = random.nextInt(8);

        for (i = 0; i < 8; i++) {
            dir = first + i & 7;
            posX = p.posX + DX[dir] * 20;
            posY = p.posY + DY[dir] * 20;

            int cx = cellX(posX, posY);
            int cy = cellY(posX, posY);

            // Only the map bounds are tested here, not walls.
            if (cx >= 0 && cy >= 0 && cx < TileMapView.mapWidth && cy < TileMapView.mapHeight) {
                timer = 0;
                // Turns to the opposite direction, towards the player.
                dir ^= 4;
                play(0);
                return true;
            }
        }

        return false;
    }

    private boolean near(Player2 p, int range) {
        return BinUtil.inRange(posX, posY, size, p.posX, p.posY, range);
    }

    /**
     * Chases the player inside the aggro range and strikes when in reach; returns the player's
     * index on the frame a blow lands.
     */
    private int fight(Player2 p) {
        if (cooldown > 0) {
            cooldown--;
        }

        if (p.kind == 3) {
            play(0);
        } else if (near(p, record(10))) {
            dir = dirTo(p.posX - posX, p.posY - posY);

            // The cooldown counts down even while chasing, so the first blow in reach can land at
            // once.
            if (cooldown <= 0) {
                cooldown = record(11);
                play(2);
                return indexOf(p);
            }
        } else if (near(p, record(9) << 3)) {
            dir = dirTo(p.posX - posX, p.posY - posY);
            walk(record(5));
            play(1);
        } else {
            play(0);
        }

        return -1;
    }

    public void applyStep(int r) {
        // r comes only from fight, and is the player's index.
        if (r >= 0) {
            ((Player2) GameCanvas2.entities[r]).hurt(record(3));
        }
    }

    /**
     * Takes damage less defence; at 0 health the player gets its exp and gold and it falls.
     */
    void hurt(int damage) {
        if (!canBeHit()) {
            return;
        }

        // A hit wakes a placed monster.
        kind = 8;
        // At least 1: attack 10 against defence 12 still takes 1.
        health -= Math.max(1, damage - record(4));

        if (health <= 0) {
            Player2 p = GameCanvas2.player;

            p.gainExp(record(6) << 8 | record(7));
            p.gold += record(8) * p.moneyMultiplier;
            kind = 9;
            // 12 frames of falling, then drop.
            timer = 12;
            play(3);
        }
    }

    /**
     * A placed monster drops its rewardRow, a pooled one the reward of its row; with the row's chance
     * it lies as gold (15) or an item (16), else it goes back to the pool.
     */
    private void drop() {
        // A reward row below 0 drops nothing.
        int reward = pooled ? GameCanvas2.spawnTable[row * 3] : rewardRow;

        timer = 0;
        kind = 5;
        sprite = -1;

        if (reward >= 0 && random.nextInt(100) < GameCanvas2.rewardTable[reward * 3]) {
            rewardRow = reward;
            pickupState = 1;
            kind = GameCanvas2.rewardTable[reward * 3 + 1] == 0 ? 15 : 16;
            // Sprite 16, with animation 0 for gold and 1 for an item.
            sprite = 16;
            anim = kind - 15;
            frameCounter = 0;
        }
    }

    int tag() {
        return 2;
    }

    public int dataSize() {
        return super.dataSize() + 10;
    }

    public int writeTo(byte[] buf, int off) {
        off = super.writeTo(buf, off);
        // row and rewardRow each go in one signed byte, so only -128..127 come back the same.
        buf[off++] = (byte) row;
        off = putShort(buf, off, health);
        off = putShort(buf, off, cooldown);
        off = putShort(buf, off, timer);
        buf[off++] = (byte) (pooled ? 1 : 0);
        buf[off++] = (byte) rewardRow;
        buf[off++] = (byte) pickupState;
        return off;
    }

    public int readFrom(byte[] buf, int off) {
        off = super.readFrom(buf, off);
        row = buf[off];
        health = BinUtil.readShort(buf, off + 1);
        cooldown = BinUtil.readShort(buf, off + 3);
        timer = BinUtil.readShort(buf, off + 5);
        pooled = buf[off + 7] > 0;
        rewardRow = buf[off + 8];
        pickupState = buf[off + 9];
        return off + 10;
    }
}
