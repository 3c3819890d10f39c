import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A level object: the player, a monster, a trigger or the skill caster. GameCanvas2 keeps them
 * in entities; the first entityCount are active, drawn and sorted by sortKey.
 */
public abstract class Entity {
    // Screen-space step of each direction at speed 4: 0 west, 1 south-west, 2 south, 3
    // south-east, 4 east, 5 north-east, 6 north, 7 north-west. Diagonals follow the tile edges.
    static final int[] DX = {-4, -4, 0, 4, 4, 4, 0, -4};
    /**
     * DY is half of DX, the 2:1 slant of the tiles.
     */
    static final int[] DY = {0, 2, 2, 2, 0, -2, -2, -2};

    static final Random random = new Random();

    public int kind;

    public int size;

    public int value;

    public int posX;

    public int posY;

    public int frameCounter;

    // res.dat sprite (-1 = none), its animation (group * 8 + direction) and the direction
    int sprite = -1;

    int anim;

    int dir = 2;

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getHeight() {
        return size;
    }

    /**
     * Depth of the feet, in the same map pixels as TileMapView's draw-list depths.
     */
    public int sortKey() {
        return posY;
    }

    public void draw(Graphics g, int viewX, int viewY) {
        if (sprite >= 0) {
            SpriteSheet.paintFrameAt(g, sprite, anim, frameCounter, posX - viewX, posY - viewY, 0);
        }
    }

    /**
     * One frame of movement or behaviour. Returns the index in GameCanvas2.entities of what it
     * hit this frame, or -1.
     */
    public abstract int step();

    /**
     * Deals the hit that step returned.
     */
    public void applyStep(int r) {
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setSprite(int sprite, int anim) {
        this.sprite = sprite;
        this.anim = anim;
        dir = anim & 7;
    }

    /**
     * Shows animation group 0 idle, 1 walk, 2 attack or 3 down, facing dir.
     */
    void play(int group) {
        // Restarts the frames only on a change, so calling this every frame keeps the animation
        // running.
        if (anim != (group << 3) + dir) {
            anim = (group << 3) + dir;
            frameCounter = 0;
        }
    }

    /**
     * Moves speed / 4 of a step in dir; see move.
     */
    boolean walk(int speed) {
        // Integer division truncates: speed 3 on a diagonal moves 3, 1 rather than 3, 1.5.
        return move(DX[dir] * speed / 4, DY[dir] * speed / 4);
    }

    /**
     * Moves by dx, dy unless the map edge or a wall between the cells is in the way; a blocked
     * diagonal slides along the wall. True when it moved.
     */
    boolean move(int dx, int dy) {
        // Tries the full step, then x alone, then y alone. A straight step gets no slide.
        return tryMove(dx, dy) || dx != 0 && dy != 0 && (tryMove(dx, 0) || tryMove(0, dy));
    }

    private boolean tryMove(int dx, int dy) {
        int cx = cellX(posX, posY);
        int cy = cellY(posX, posY);
        int nx = cellX(posX + dx, posY + dy);
        int ny = cellY(posX + dx, posY + dy);

        if (nx < 0 || ny < 0 || nx >= TileMapView.mapWidth || ny >= TileMapView.mapHeight) {
            return false;
        }

        // The "left" wall of a cell stands between x - 1 and x, the "right" one between y - 1
        // and y. A diagonal step crosses the x edge on the old row, then the y edge.
        if (nx != cx && TileMapView.adjacentAt(Math.max(cx, nx), cy, true) > 0 ||
            ny != cy && TileMapView.adjacentAt(nx, Math.max(cy, ny), false) > 0) {
            return false;
        }

        posX += dx;
        posY += dy;
        return true;
    }

    /**
     * Map cell under a pixel: the inverse of TileMapView's cell position (mapHeight + x - y) * 16,
     * (x + y) * 8, a diamond 32 wide and 16 high.
     */
    static int cellX(int x, int y) {
        // + and - bind before >>. With mapHeight 10, the centre of cell 0, 0 is pixel 176, 8: 176
        // + 16 - 160 - 16 = 16, and >> 5 gives 0. >> floors, so a pixel past the edge gives -1,
        // not 0, and tryMove turns it away.
        return x + 2 * y - 16 * TileMapView.mapHeight - 16 >> 5;
    }

    static int cellY(int x, int y) {
        return 2 * y - x + 16 * TileMapView.mapHeight + 16 >> 5;
    }

    /**
     * The direction closest to dx, dy on screen, with dy counted double for the slant.
     */
    static int dirTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy << 1);

        // dx 10, dy 2 gives ay 4 and east. dx 10, dy 3 gives ay 6 and south-east. A zero vector
        // falls through to 5.
        if (ax > ay << 1) {
            return dx < 0 ? 0 : 4;
        }

        if (ay > ax << 1) {
            return dy > 0 ? 2 : 6;
        }

        return dy > 0 ? (dx < 0 ? 1 : 3) : (dx < 0 ? 7 : 5);
    }

    /**
     * Index of the first active monster that can be hit within range of this body, or -1.
     */
    int monsterInReach(int range) {
        for (int i = 0; i < GameCanvas2.entityCount; i++) {
            Entity e = GameCanvas2.entities[i];

            // The first in array order wins, not the nearest.
            if (e instanceof Npc && ((Npc) e).canBeHit() && BinUtil.inRange(posX, posY, size, e.posX, e.posY, range)) {
                return i;
            }
        }

        return -1;
    }

    static int indexOf(Entity e) {
        // Searches the whole array, active or not.
        for (int i = 0; i < GameCanvas2.entities.length; i++) {
            if (GameCanvas2.entities[i] == e) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Bytes written by writeTo, kind tag included.
     */
    public int dataSize() {
        // Tag and kind take 1 byte each, then four shorts, then sprite, anim and dir: 13. A
        // subclass that adds fields must count their bytes here and read them in writeTo's order.
        return 13;
    }

    /**
     * Writes the kind tag (1 player, 2 monster, 3 trigger, 4 caster) and the common fields,
     * returning the next offset.
     */
    public int writeTo(byte[] buf, int off) {
        buf[off++] = (byte) tag();
        buf[off++] = (byte) kind;
        off = putShort(buf, off, size);
        off = putShort(buf, off, value);
        off = putShort(buf, off, posX);
        off = putShort(buf, off, posY);
        // Bytes and shorts read back signed, so sprite -1 survives. posX and posY must stay within
        // -32768..32767.
        buf[off++] = (byte) sprite;
        buf[off++] = (byte) anim;
        buf[off++] = (byte) dir;
        return off;
    }

    /**
     * Reads what writeTo wrote after the tag, returning the next offset.
     */
    public int readFrom(byte[] buf, int off) {
        // The caller has already read the tag byte.
        kind = buf[off++];
        size = BinUtil.readShort(buf, off);
        value = BinUtil.readUnsignedShort(buf, off + 2);
        posX = BinUtil.readShort(buf, off + 4);
        posY = BinUtil.readShort(buf, off + 6);
        off += 8;
        sprite = buf[off++];
        anim = buf[off++];
        dir = buf[off++];
        return off;
    }

    abstract int tag();

    static int putShort(byte[] buf, int off, int v) {
        buf[off++] = (byte) (v >> 8);
        buf[off++] = (byte) v;
        return off;
    }

    static int putInt(byte[] buf, int off, int v) {
        off = putShort(buf, off, v >> 16);
        return putShort(buf, off, v);
    }
}
