/**
 * A trigger. Kind 10 is a zone at posX, posY, size wide, that runs the level script from value
 * when the player steps in; a value with bit 15 set is the gate to the part that has to be
 * unlocked. Kind 11 is a talk trigger, drawn with its sprite, that Player2.talk runs.
 */
public final class Trigger extends Entity {
    /**
     * Whether the player stood in the zone at the last step. It is saved with the entity, so a
     * load made inside the zone does not run the script again.
     */
    private boolean inside;

    /**
     * Placed by the level script, or made empty for a save to fill; either starts as a talk
     * trigger until the script makes it a zone.
     */
    public Trigger(boolean placed) {
        kind = 11;
    }

    public int step() {
        frameCounter++;

        // Talk triggers only count frames here.
        if (kind != 10) {
            return -1;
        }

        Player2 p = GameCanvas2.player;
        boolean in = BinUtil.inRange(posX, posY, size, p.posX, p.posY, 0);

        // Once per entry, and only from play
        if (in && !inside && GameCanvas2.screenState == 1) {
            // Bit 15 marks the gated zone. The low 15 bits always hold the script position.
            if ((value & 0x8000) != 0 && !GameCanvas.unlocked) {
                // Shut: the player is put back outside and offered the unlock
                p.posX = p.lastX;
                p.posY = p.lastY;
                p.setAction(-1);
                in = false;
                GameCanvas2.screenState = 55;
            } else {
                // The gate bit is masked off the position, so a value of 0x8005 runs the script
                // from 5.
                GameCanvas2.scriptPos = value & 0x7FFF;
                GameCanvas2.screenState = 0;
            }
        }

        // In the shut case in is false, so the next entry offers the unlock again.
        inside = in;
        return -1;
    }

    int tag() {
        return 3;
    }

    public int dataSize() {
        // One more byte for the inside flag. writeTo and readFrom must keep the same order.
        return super.dataSize() + 1;
    }

    public int writeTo(byte[] buf, int off) {
        off = super.writeTo(buf, off);
        buf[off++] = (byte) (inside ? 1 : 0);
        return off;
    }

    public int readFrom(byte[] buf, int off) {
        off = super.readFrom(buf, off);
        inside = buf[off++] > 0;
        return off;
    }
}
