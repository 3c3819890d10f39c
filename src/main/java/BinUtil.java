import java.io.DataInputStream;
import java.io.IOException;

/**
 * Readers for the big-endian values and 7-bit varints of the data files, and a range test for
 * entity bodies.
 */
public final class BinUtil {
    /**
     * 7 bits per byte, most significant group first; a set high bit means another byte follows.
     * Values below 128 take one byte.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        int b;

        do {
            b = in.readUnsignedByte();
            // << binds before |, and & before |. Bytes 0x81 0x00 give 1 << 7 | 0 = 128. Past five
            // bytes the high bits shift out of the int.
            value = value << 7 | b & 127;
        } while ((b & 128) != 0);

        return value;
    }

    public static byte readByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    public static short readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    /**
     * The count byte that opens the section table of s.dat.
     */
    public static int readCount(DataInputStream in) throws IOException {
        return in.readUnsignedByte();
    }

    public static short readShort(byte[] buf, int off) {
        // The cast sign-extends: bytes 0xFF 0xFE give -2 here, 65534 from readUnsignedShort.
        return (short) ((buf[off] & 255) << 8 | buf[off + 1] & 255);
    }

    public static int readUnsignedShort(byte[] buf, int off) {
        return (buf[off] & 255) << 8 | buf[off + 1] & 255;
    }

    public static int readInt(byte[] buf, int off) {
        return (buf[off] & 255) << 24 | (buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | buf[off + 3] & 255;
    }

    public static long readLong(byte[] buf, int off) {
        // The mask stops the low half's sign from filling the high 32 bits.
        return (long) readInt(buf, off) << 32 | readInt(buf, off + 4) & 0xFFFFFFFFL;
    }

    /**
     * maps.dat opens with the same table as wm.dat: a count byte, then a 16-bit skip per map. The
     * stream is moved the same way TileMapView.loadLevelInfo moves it.
     */
    public static void seekMap(DataInputStream in, int id) throws IOException {
        int count = in.readByte();

        in.skip(id << 1);
        // - binds before <<, so this skips (count - id) * 2 bytes: with count 5 and id 2, 6 bytes
        // past the entry just read, plus that entry's own skip.
        in.skip(in.readShort() + (count - id << 1));
    }

    /**
     * True when the point px, py lies within range of the body standing at x, y. The body is
     * size wide and, seen at the isometric slant, half as deep, so both count half in y.
     */
    public static boolean inRange(int x, int y, int size, int px, int py, int range) {
        // Both sums are halved for y: size 20 and range 4 allow 14 in x and 7 in y.
        return Math.abs(px - x) <= (size >> 1) + range && Math.abs(py - y) <= ((size >> 1) + range >> 1);
    }
}
