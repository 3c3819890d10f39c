/*
 * Loads sprite, animation, frame and tile sheet data from the packed resource file /res.dat into
 * static tables, and draws tiles and animated sprites from them. loadAll must run first: it reads
 * the tile sheet table, rewrites the tile, sprite and object id arrays held by TileMapView into
 * sheet- and sprite-relative form, loads the sprites those ids need, and fills the image table.
 * refreshDirty later unloads sprites marked in GameCanvas2.spriteFlags and loads those marked in
 * GameCanvas2.itemFlags, reusing tileSheetCount and the image table left by loadAll. Images come
 * from compact per-image files that loadImage wraps in a PNG signature, header and trailer before
 * decoding. The draw methods read the packed byte tables using the layout flags in spriteHeaders,
 * and apply flips through clipping and the DirectUtils graphics transform.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every caller; the sprite tables are indexed by sprite number
 * and stay null for sprites that are not loaded.
 */
public final class SpriteSheet
{
    // Per sprite: packed cells (x, y, width, height), x and y one or two bytes wide
    private static byte[][] data;
    // Per sprite and frame: frame offset and size, followed by packed pieces
    private static byte[][][] frames;
    // Per sprite and animation: 7 header bytes, then (end time, frame) pairs
    public static byte[][][] animations;
    // Per sprite: flag byte and image index
    private static byte[] spriteHeaders;
    // Number of tile sheet images
    private static int tileSheetCount;
    // Per tile sheet image: columns and rows
    private static byte[] tileSheetSizes;
    // Image table
    private static Image[] img;
    // Maximum image index
    private static int greatestImg = -1;
    // PNG signature and IHDR chunk type
    private static int pngSignatureHigh = -1991225785;
    private static int pngSignatureLow = 218765834;
    private static int ihdrChunkType = 1229472850;
    /**
     * Set by loadImage for the duration of one load and set back to null after a successful close.
     */
    private static DataInputStream imageStream = null;

    /**
     * CRC-32 lookup table for the reflected polynomial 0xEDB88320, filled on first use by crc32.
     */
    private static long[] crcTable = new long[256];
    /**
     * 0 until crc32 has filled crcTable, then 1, so the table is built once and reused by every
     * later call.
     */
    private static int crcTableReady = 0;



    /**
     * Drops every sprite table and the image table and sets greatestImg back to -1, so the next
     * loadAll starts empty; tileSheetCount keeps its value until loadAll reads it again.
     */
    public static void reset()
    {
        data = null;
        frames = null;
        animations = null;
        tileSheetSizes = null;
        spriteHeaders = null;
        greatestImg = -1;
        img = null;
    }



    /**
     * Builds a decodable PNG from the resource /<index>.p. That file holds a 4-byte big-endian
     * length sl, the width and height as shorts, and one byte with the palette entry count,
     * followed by the stored bytes. The buffer is 48 + sl bytes: 33 bytes of signature and IHDR
     * chunk, 8 bytes of PLTE length and type, the stored bytes from offset 41, and a 12-byte IEND
     * chunk at the end. Returns null if the resource is missing or any read or decode throws.
     */
    public static Image loadImage(int index)
    {
        int sl;
        byte[] pngBytes = new byte[4];

        Image image;

        try
        {
            (imageStream = new DataInputStream( "/res.dat".getClass().getResourceAsStream( "/" + index + ".p"))).readFully( pngBytes);
            // Big-endian length of the image data
            sl = pngBytes[0] << 24 & ~0x00FFFFFF | pngBytes[1] << 16 & 0x00FF0000 | pngBytes[2] << 8 & 0x0000FF00 | pngBytes[3] & 255;

            // Width and height are read as signed shorts and widened to int when written into the
            // header.
            short imgWidth = imageStream.readShort();
            short imgHeight = imageStream.readShort();
            int info = imageStream.readByte() & 255;

            // Example: sl = 105 gives a 153-byte buffer; readFully takes sl - 5 = 100 stored bytes
            // into offsets 41 to 140, leaving 141 to 152 for IEND and 0 to 40 for the header
            // writes below.
            pngBytes = new byte[48 + sl];
            imageStream.readFully(pngBytes, 41, 48 + sl - 41 - 12);

            // PNG signature, IHDR, PLTE header and IEND
            writeBigEndianInt(pngBytes, 0, pngSignatureHigh);
            writeBigEndianInt(pngBytes, 4, pngSignatureLow);
            writeBigEndianInt(pngBytes, 8, 13);
            writeBigEndianInt(pngBytes, 12, ihdrChunkType);
            // Bytes 16 to 28 are the IHDR data: width, height, bit depth 8 at offset 24, and at 25
            // the four remaining single-byte IHDR fields written as one int.
            writeBigEndianInt(pngBytes, 16, imgWidth);
            writeBigEndianInt(pngBytes, 20, imgHeight);
            pngBytes[24] = 8;
            writeBigEndianInt(pngBytes, 25, 50331648);
            // The IHDR CRC covers the chunk type and data, so it is computed over a separate
            // 17-byte copy with the same fields and stored at offset 29.
            byte[] m = buildHeader( imgWidth, imgHeight);
            writeBigEndianInt(pngBytes, 29, (int) crc32(m, m.length));
            // The PLTE length is three bytes per palette entry, e.g. info = 16 gives 48.
            writeBigEndianInt(pngBytes, 33, 3 * info);
            writeBigEndianInt(pngBytes, 37, 1347179589);
            // The last 12 bytes form the IEND chunk: zero length, chunk type, then its CRC, which
            // is constant because the chunk never carries data.
            writeBigEndianInt(pngBytes, 48 + sl - 12, 0);
            writeBigEndianInt(pngBytes, 48 + sl - 8, 1229278788);
            writeBigEndianInt(pngBytes, 48 + sl - 4, -1371381630);

            image = Image.createImage( pngBytes, 0, 48 + sl);

            imageStream.close();
            imageStream = null;

            return image;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Its 17 bytes match offsets 12 to 28 of the buffer in loadImage, so crc32 over them gives the
     * CRC that loadImage stores at offset 29.
     */
    private static byte[] buildHeader( int imgWidth, int imgHeight) {
        // Builds the IHDR chunk type and data, over which the chunk CRC is computed.
        byte[] header = new byte[17];
        writeBigEndianInt(header, 0, ihdrChunkType);
        writeBigEndianInt(header, 4, imgWidth);
        writeBigEndianInt(header, 8, imgHeight);
        header[12] = 8;
        writeBigEndianInt(header, 13, 50331648);

        return header;
    }

    /**
     * Unsigned shifts and byte casts write the two's-complement bytes, so -1 becomes four 0xFF
     * bytes; index must leave room for four bytes in buf.
     */
    private static void writeBigEndianInt(byte[] buf, int index, int value) {
        // Writes value big-endian at index
        buf[index] = (byte) (value >>> 24);
        buf[index + 1] = (byte) (value >>> 16);
        buf[index + 2] = (byte) (value >>> 8);
        buf[index + 3] = (byte) value;
    }

    /**
     * Computes the standard CRC-32 used by PNG chunks over the first len bytes of buf: the
     * register starts at all ones, each byte selects a table entry by the low 8 bits of register
     * XOR byte, and the final register is inverted.
     */
    private static long crc32(byte[] buf, int len) {
        if (crcTableReady == 0) {
            // Create table
            int i, j;
            long c;
            // Each entry is its byte value shifted right eight times, XORing in the polynomial
            // whenever the bit shifted out is 1.
            for (i = 0; i < 256; i++) {
                c = (long) i;
                for (j = 0; j < 8; j++) {
                    if ((int) (c & 1L) != 0) {
                        c = 0xEDB88320L ^ (c >> 1);
                    } else {
                        c = c >> 1;
                    }
                }
                crcTable[i] = c;
            }
            crcTableReady = 1;
        }
        // Table can be cached
        // Update CRC
        long crc = 0xFFFFFFFFL;
        for (int n = 0; n < len; n++) {
            // buf[n] is sign-extended to long, but the & 0xFF after the int cast keeps only its
            // low byte, so negative bytes index the table correctly; the register never exceeds 32
            // bits because table entries and the right shift stay below 2^32.
            crc =  crcTable[(int) (crc ^ buf[n]) & 0xFF] ^ (crc >> 8);
        }

        // XOR result with magic constant
        return crc ^ 0xFFFFFFFFL;

    }



    // -------------------------------------------------------------
    // | Resource init
    // -------------------------------------------------------------

    public static void refreshDirty()
    {
        // Applies pending sprite changes after loadAll: first unloads each sprite marked in
        // GameCanvas2.spriteFlags, then loads each sprite marked in GameCanvas2.itemFlags whose
        // data slot is empty. Sprites loaded here get all their animations and only the frames
        // those animations reference. It relies on the tables, tileSheetCount and img set up by
        // loadAll, and on the sprite records following the sprite offset table in index order.
        BitSet m1;

        int k;
        int i;
        int j;
        int l;
        DataInputStream is;

        // Unload sprites marked for removal
        (m1 = GameCanvas2.spriteFlags).rewind();
        // A marked sprite loses its cell, frame and animation tables; its spriteHeaders bytes are
        // kept, so its image index is still available for the sharing check below.
        while ((k = m1.nextSetBit()) >= 0)
        {
            data[k] = null;
            frames[k] = null;
            animations[k] = null;

            // Only unallocate image if no other sprites use it
            j = 0;
            // A sprite unloaded earlier in this loop has data null and no longer keeps an image
            // alive; image indexes are compared as the stored bytes.
            for (i = 0; i < data.length; i++)
            {
                if (i != k && data[i] != null && spriteHeaders[(i << 1) + 1] == spriteHeaders[(k << 1) + 1])
                {
                    j = 1;
                }
            }

            if (j == 0)
            {
                // The image slot is cleared only when no other loaded sprite names the same image
                // index.
                img[spriteHeaders[(k << 1) + 1]] = null;
            }
        }

        // Load marked sprites
        (m1 = GameCanvas2.itemFlags).rewind();
        // The file is opened only when at least one sprite is marked; the marker is rewound again
        // before the loading loop so that loop starts from the first marked sprite.
        if (m1.nextSetBit() < 0)
        {
            // There is nothing marked to be reloaded
            return;
        }

        try
        {
            is = new DataInputStream( "/res.dat".getClass().getResourceAsStream( "/res.dat"));

            // Skip the tile sheet table
            is.skip(1L);
            // Passes over one byte and then tileSheetCount bytes, the region where loadAll read
            // the sheet count and the sheet sizes.
            is.skip(tileSheetCount);

            // Skip the two id tables
            l = BinUtil.readVarInt( is);
            // Each group is passed over as one byte, then a varint count and that many bytes,
            // covering the sprite id and object id group tables that loadAll reads.
            for (i = 0; i < l; i++)
            {
                is.skip(1L);
                is.skip( BinUtil.readVarInt( is));
            }
            l = BinUtil.readVarInt( is);
            for (i = 0; i < l; i++)
            {
                is.skip(1L);
                is.skip(BinUtil.readVarInt( is));
            }

            // varint: Number of sprites
            int q;
            // q sizes the offset table and frameMasks here, and is reused below as a per-animation
            // pair count.
            q = BinUtil.readVarInt( is);
            int sizes[] = new int[q];
            // The sprite table is a base offset followed by one end offset per sprite, and sizes
            // holds the differences; e.g. base 100 and offsets 130, 180 give sizes 30 and 50.
            j = BinUtil.readInt( is);
            for (i = 0; i < q; i++)
            {
                sizes[i] = BinUtil.readInt( is) - j;
                j += sizes[i];
            }

            m1.rewind();
            // e is the index of the next sprite record at the stream position, so the skip before
            // each sprite covers only the records from e up to k.
            int e = 0;
            // Images used by the loaded sprites
            BitSet usedImages = new BitSet(8);
            // Frames used per sprite
            BitSet frameMasks[] = new BitSet[q];
            // Marked sprites are visited in ascending order, which keeps the forward-only skips
            // valid; a sprite that is already loaded is passed over without moving the stream, so
            // e stays put and its bytes are included in the next skip.
            while ((k = m1.nextSetBit()) >= 0)
            {
                if (data[k] == null)
                {
                    j = 0;
                    // Skips the necessary number of bytes
                    for (i = e; i < k; i++)
                    {
                        j += sizes[i];
                    }
                    is.skip(j);
                    e = k + 1;

                    // Map imgs and update max
                    i = BinUtil.readVarInt( is);
                    // Byte 2k + 1 holds the image index and byte 2k the layout flags; greatestImg
                    // grows so the image table can be widened after reading.
                    spriteHeaders[(k << 1) + 1] = (byte) i;
                    usedImages.set(i);
                    if (i > greatestImg)
                    {
                        greatestImg = i;
                    }

                    j = BinUtil.readVarInt( is);
                    spriteHeaders[k << 1] = (byte) j;
                    // Flag bits 1 and 2 make a cell's x and y two bytes wide; bits 4 and 8 do the
                    // same for the x and y offsets of frames and pieces.
                    int t = (j & 1) != 0 ? 1 : 0;
                    int s = (j & 2) != 0 ? 1 : 0;
                    int fn = (j & 4) != 0 ? 1 : 0;
                    int ew = (j & 8) != 0 ? 1 : 0;
                    // r is the stride of one frame piece (cell, flags, x, y) and cs the frame
                    // header size (x, y, two-byte width and height); e.g. flags 4 give r = 5 and
                    // cs = 7.
                    int r = 4 + (fn != 0 ? 1 : 0) + (ew != 0 ? 1 : 0);
                    int cs = 6 + (fn != 0 ? 1 : 0) + (ew != 0 ? 1 : 0);

                    // Animations
                    i = BinUtil.readVarInt( is);
                    // In the file an animation is a varint pair count, the (end time, frame)
                    // pairs, then seven header fields; in memory the header moves to the front and
                    // the pairs start at index 7.
                    animations[k] = new byte[i][];
                    for (int anim = 0; anim < i; anim++)
                    {
                        q = BinUtil.readVarInt( is);
                        animations[k][anim] = new byte[(q << 1) + 7];
                        for (int layer = 0; layer < q; layer++)
                        {
                            j = BinUtil.readVarInt( is);
                            animations[k][anim][(layer << 1) + 7] = (byte) j;
                            j = BinUtil.readVarInt( is);
                            animations[k][anim][(layer << 1) + 1 + 7] = (byte) j;
                            // Remember used frames, for matching with the frame table
                            if (frameMasks[k] == null)
                            {
                                frameMasks[k] = new BitSet(8);
                            }
                            // Every frame that a loaded animation names is marked, and only marked
                            // frames are kept below.
                            frameMasks[k].set(j);
                        }

                        // Header field 2 is read as a varint and the others as single bytes;
                        // fields 3 and 4 are the draw offset and 5 and 6 the offset paintFrameAt
                        // uses for a horizontal flip.
                        animations[k][anim][0] = BinUtil.readByte( is);
                        animations[k][anim][1] = BinUtil.readByte( is);
                        animations[k][anim][2] = (byte) BinUtil.readVarInt( is);
                        animations[k][anim][3] = BinUtil.readByte( is);
                        animations[k][anim][4] = BinUtil.readByte( is);
                        animations[k][anim][5] = BinUtil.readByte( is);
                        animations[k][anim][6] = BinUtil.readByte( is);
                    }

                    // Frames
                    i = BinUtil.readVarInt( is);
                    // Every frame slot is allocated, but frames that no animation references stay
                    // null and their bytes are only passed over.
                    frames[k] = new byte[i][];
                    for (int frame = 0; frame < i; frame++)
                    {
                        q = BinUtil.readVarInt( is);

                        // Only read if needed
                        if (frameMasks[k] != null && frameMasks[k].get( frame))
                        {
                            // Pieces are stored from index cs on, r bytes each: cell index, piece
                            // flags, then the x and y offsets in one or two bytes each.
                            frames[k][frame] = new byte[q * r + cs];
                            for (int piece = 0; piece < q; piece++)
                            {
                                j = BinUtil.readVarInt( is);
                                frames[k][frame][piece * r + cs] = (byte) j;
                                j = BinUtil.readVarInt( is);
                                frames[k][frame][piece * r + 1 + cs] = (byte) j;

                                if (fn != 0)
                                {
                                    short v = BinUtil.readShort( is);
                                    // Two-byte values are stored big-endian, the order drawFrame
                                    // reads them back in.
                                    frames[k][frame][piece * r + 2 + cs] = (byte) (v >> 8);
                                    frames[k][frame][piece * r + 3 + cs] = (byte) v;
                                } else
                                {
                                    frames[k][frame][piece * r + 2 + cs] = BinUtil.readByte( is);
                                }

                                if (ew != 0)
                                {
                                    short v = BinUtil.readShort( is);
                                    frames[k][frame][piece * r + 3 + (fn != 0 ? 1 : 0) + cs] = (byte) (v >> 8);
                                    frames[k][frame][piece * r + 4 + (fn != 0 ? 1 : 0) + cs] = (byte) v;
                                } else
                                {
                                    frames[k][frame][piece * r + 3 + (fn != 0 ? 1 : 0) + cs] = BinUtil.readByte( is);
                                }
                            }

                            // The frame's own x and y offsets follow its pieces in the file but
                            // are stored at the front of the record.
                            if (fn != 0)
                            {
                                short v = BinUtil.readShort( is);
                                frames[k][frame][0] = (byte) (v >> 8);
                                frames[k][frame][1] = (byte) v;
                            } else
                            {
                                frames[k][frame][0] = BinUtil.readByte( is);
                            }

                            if (ew != 0)
                            {
                                short v = BinUtil.readShort( is);
                                frames[k][frame][1 + (fn != 0 ? 1 : 0)] = (byte) (v >> 8);
                                frames[k][frame][2 + (fn != 0 ? 1 : 0)] = (byte) v;
                            } else
                            {
                                frames[k][frame][1 + (fn != 0 ? 1 : 0)] = BinUtil.readByte( is);
                            }

                            // Frame width and height
                            short v = BinUtil.readShort( is);
                            // Width and height always take the last four header bytes, cs - 4 to
                            // cs - 1, whatever the offset widths.
                            frames[k][frame][cs - 4] = (byte) (v >>
                                    8);

                            frames[k][frame][cs - 3] = (byte) v;
                            v = BinUtil.readShort( is);
                            frames[k][frame][cs - 2] = (byte) (v >>
                                    8);

                            frames[k][frame][cs - 1] = (byte) v;
                        } else
                        {
                            // Skip the unused frame
                            for (int piece = 0; piece < q; piece++)
                            {
                                // Passing over an unused frame has to consume the same fields as
                                // the read branch, or every later record in this pass is read from
                                // the wrong position.
                                is.skip( 2L);

                                if (fn != 0)
                                {
                                    BinUtil.readShort( is);
                                } else
                                {
                                    is.skip( 1L);
                                }
                                if (ew != 0)
                                {
                                    BinUtil.readShort( is);
                                } else
                                {
                                    is.skip( 1L);
                                }
                            }

                            if (fn != 0)
                            {
                                BinUtil.readShort( is);
                            } else
                            {
                                is.skip( 1L);
                            }
                            if (ew != 0)
                            {
                                BinUtil.readShort( is);
                            } else
                            {
                                is.skip( 1L);
                            }
                            BinUtil.readShort( is);
                            BinUtil.readShort( is);
                        }
                    }

                    // The frame mask of this sprite is no longer needed once its frames are read.
                    frameMasks[k] = null;

                    // Known variable cell count for sprite
                    i = BinUtil.readVarInt( is);
                    // q is reused as the cell stride: x and y of one or two bytes each, then
                    // one-byte width and height; e.g. flags 1 give 5 bytes per cell.
                    q = 4 + (t != 0 ? 1 : 0) + (s != 0 ? 1 : 0);
                    // drawFrame finds a piece's cell at cell index times this stride.
                    data[k] = new byte[q * i];
                    for (e = 0; e < i; e++)
                    {
                        if (t != 0)
                        {
                            short v = BinUtil.readShort( is);
                            data[k][e * q] = (byte) (v >> 8);
                            data[k][e * q + 1] = (byte) v;
                        } else
                        {
                            j = BinUtil.readVarInt( is);
                            data[k][e * q] = (byte) j;
                        }

                        if (s != 0)
                        {
                            short v = BinUtil.readShort( is);
                            data[k][e * q + 1 + (t != 0 ? 1 : 0)] = (byte) (v >> 8);
                            data[k][e * q + 2 + (t != 0 ? 1 : 0)] = (byte) v;
                        } else
                        {
                            j = BinUtil.readVarInt( is);
                            data[k][e * q + 1 + (t != 0 ? 1 : 0)] = (byte) j;
                        }

                        j = BinUtil.readVarInt( is);
                        data[k][e * q + q - 2] = (byte) j;
                        j = BinUtil.readVarInt( is);
                        data[k][e * q + q - 1] = (byte) j;
                    }
                    // e served as the cell counter above, so it is set back to the next unread
                    // sprite record before the next skip.
                    e = k + 1;
                }
            }

            is.close();

            Image[] f;
            // The image table only grows here; existing entries are copied so images of sprites
            // that are still loaded keep their slots.
            if (greatestImg + 1 > img.length)
            {
                f = img;
                img = new Image[greatestImg + 1];
                for (i = 0; i < f.length; i++)
                {
                    img[i] = f[i];
                }
            }

            // Load images
            usedImages.rewind();
            // Only images that are not present yet are decoded; a failed decode leaves the slot
            // null.
            while ((k = usedImages.nextSetBit()) >= 0)
            {
                if (img[k] == null)
                {
                    img[k] = loadImage( k);
                }
            }
        } catch (Exception ex)
        {
            // A failure stops loading part way, and sprites filled in before it stay loaded.
            ex.printStackTrace();
        }
    }

    /**
     * Reads /res.dat from the start and rebuilds the sprite tables and the image table for the
     * current map. It rewrites TileMapView.tileData, spriteIds and objectIds in place, so running
     * it again on already rewritten arrays would treat the rewritten values as raw ids. Only
     * sprites named by a group holding one of those ids are loaded, and of each only the
     * animations and frames that are needed.
     */
    public static void loadAll()
    {
        int k;
        int i;

        BitSet frameGroupMasks[];
        BitSet animGroupMasks[];

        int fn;
        int ew;
        int r;
        int h;
        int t;
        int e;
        int q;
        int j;
        int s;
        int tt;
        BitSet wantedIds;
        BitSet usedImages;

        // These are the TileMapView arrays themselves, so the rewrites below are seen by every
        // other holder of them.
        short sub[] = TileMapView.tileData;
        int sprite_t[] = TileMapView.spriteIds;
        int sub_t[] = TileMapView.objectIds;

        DataInputStream is;
        try
        {
            is = new DataInputStream( "/res.dat".getClass().getResourceAsStream( "/res.dat"));

            // varint: Number of tile sheet images
            tileSheetCount = BinUtil.readVarInt( is);
            // Columns and rows of each tile sheet, packed as nibbles
            tileSheetSizes = new byte[tileSheetCount * 2];

            // Each size byte packs columns in the high nibble and rows in the low one, e.g. 0x43
            // gives 4 columns and 3 rows.
            for (i = 0; i < tileSheetCount; i++)
            {
                k = BinUtil.readVarInt( is);
                tileSheetSizes[i * 2] = (byte) (k >> 4);
                tileSheetSizes[i * 2 + 1] = (byte) (k & 0xF);
            }

            // Images used by map tiles; tile ids get the image index added in bits 9 and up
            usedImages = new BitSet(8);
            // The low 7 bits of a tile value are an index across all sheets in order; the loop
            // finds the sheet k whose running tile count first exceeds it and rebases the tile
            // onto that sheet. With sheets of 12 and 16 tiles, tile 15 passes sheet 0 (q = 12),
            // stops at sheet 1 (q = 28), and gets 512 - 12 added, leaving local index 3 and sheet
            // 1 in bits 9 and up.
            for (i = 0; i < sub.length; i++)
            {
                j = sub[i] & 127;

                q = 0;
                k = 0;
                // A tile index past the last sheet matches no sheet and keeps its value.
                while (k < tileSheetCount)
                {
                    q += tileSheetSizes[k * 2] * tileSheetSizes[k * 2 + 1];
                    if (q <= j)
                    {
                        k++;
                        continue;
                    }

                    usedImages.set( k);
                    sub[i] += (k << 9) - q + tileSheetSizes[k * 2] * tileSheetSizes[k * 2 + 1];
                    if (k > greatestImg)
                    {
                        greatestImg = k;
                    }
                    break;
                }
            }

            // Collecting the wanted sprite ids as bits yields each distinct id once, in ascending
            // order.
            wantedIds = new BitSet(8);
            for (i = 0; i < sprite_t.length; i++)
            {
                wantedIds.set( sprite_t[i]);
            }

            // varint: Number of sprite id groups
            j = BinUtil.readVarInt( is);
            // Each group holds a sprite index, a varint entry count q and q varint entries; ids
            // run consecutively across groups, so once tt includes its count, group i covers ids
            // tt - q up to tt - 1.
            frameGroupMasks = new BitSet[j];
            tt = 0;

            wantedIds.rewind();
            int frameGroupSprites[] = new int[j];
            for (i = 0; i < j; i++)
            {
                frameGroupSprites[i] = -1;
            }
            // k is the smallest wanted id not yet found; it only moves forward, matching the order
            // in which groups are read.
            k = wantedIds.nextSetBit();

            for (i = 0; i < j; i++)
            {
                frameGroupSprites[i] = BinUtil.readVarInt( is);

                tt += q = BinUtil.readVarInt( is);

                // A group is read only if it contains k; otherwise its entry bytes are skipped and
                // its sprite is set to -1 so it is not loaded. Once all wanted ids are found, k is
                // negative and every later group is skipped.
                if (tt > k && k >= 0)
                {
                    frameGroupMasks[i] = new BitSet(8);
                    for (t = 0; t < q; t++)
                    {
                        e = BinUtil.readVarInt( is);
                        // Entry t of this group has the id t + tt - q.
                        if (t + tt - q == k)
                        {
                            for (s = 0; s < sprite_t.length; s++)
                            {
                                if (sprite_t[s] == k)
                                {
                                    // The id becomes sprite index times 256 plus the entry, with
                                    // the sign bit set so the negative value can never equal a
                                    // later id k. Only the first array slot holding this id is
                                    // rewritten. Example: sprite 3, entry 5 gives 0x80000305.
                                    sprite_t[s] = (frameGroupSprites[i] << 8) + e | 0x80000000;
                                    break;
                                }
                            }

                            frameGroupMasks[i].set( e);

                            // After the last wanted id, the rest of this group is skipped with q -
                            // t - 1 bytes and the loop ends.
                            if ((k = wantedIds.nextSetBit()) < 0)
                            {
                                is.skip( q - t - 1);
                                break;
                            }
                        }
                    }
                } else
                {
                    is.skip( q);
                    frameGroupSprites[i] = -1;
                }
            }

            for (i = 0; i < sprite_t.length; i++)
            {
                // Masking with 65535 clears the marker, so sprite 3, entry 5 ends as 773; ids that
                // were not found keep their low 16 bits.
                sprite_t[i] &= 65535;
            }

            wantedIds.clear();
            for (i = 0; i < sub_t.length; i++)
            {
                // An object value is twice its id plus a low bit; the id selects the group entry
                // and the bit is carried into the rewritten value.
                wantedIds.set( sub_t[i] / 2);
            }

            // varint: Number of object id groups
            j = BinUtil.readVarInt( is);
            animGroupMasks = new BitSet[j];
            tt = 0;

            wantedIds.rewind();
            int animGroupSprites[] = new int[j];
            for (i = 0; i < j; i++)
            {
                animGroupSprites[i] = -1;
            }
            k = wantedIds.nextSetBit();

            for (i = 0; i < j; i++)
            {
                animGroupSprites[i] = BinUtil.readVarInt( is);

                tt += q = BinUtil.readVarInt( is);

                // Same walk as for the sprite groups, except that every object slot holding the
                // matching id is rewritten, not just the first.
                if (tt > k && k >= 0)
                {
                    animGroupMasks[i] = new BitSet(8);
                    // e = index within the group
                    // q = number of entries in the group
                    for (e = 0; e < q; e++)
                    {
                        t = BinUtil.readVarInt( is);

                        if (e + tt - q == k)
                        {
                            for (int r2 = 0; r2 < sub_t.length; r2++)
                            {
                                if (sub_t[r2] / 2 == k)
                                {
                                    // The result puts the low bit at bit 16, the sprite in bits 8
                                    // to 15 and the entry in the low byte; e.g. value 7 (id 3, bit
                                    // 1) with sprite 2 and entry 4 gives 0x10204 plus the sign
                                    // marker.
                                    sub_t[r2] = ((sub_t[r2] % 2) << 16) + (animGroupSprites[i] << 8) + t | 0x80000000;
                                }
                            }

                            animGroupMasks[i].set( t);

                            if ((k = wantedIds.nextSetBit()) < 0)
                            {
                                is.skip( q - e - 1);
                                break;
                            }
                        }
                    }
                } else
                {
                    is.skip( q);
                    animGroupSprites[i] = -1;
                }
            }

            for (i = 0; i < sub_t.length; i++)
            {
                // Keeping the low 20 bits clears the marker and leaves bit 16, the sprite and the
                // entry, e.g. 0x10204 = 66052.
                sub_t[i] &= 1048575;
            }

            // varint: Number of sprites
            q = BinUtil.readVarInt( is);
            // Frames needed per sprite
            BitSet frameMasks[] = new BitSet[q];
            // Animations needed per sprite
            BitSet animMasks[] = new BitSet[q];

            // Sprites to load
            BitSet spritesToLoad = new BitSet(GameCanvas2.spriteFlags.words);
            int y;
            // A sprite that appears in several groups keeps the mask of the last such group.
            for (y = 0; y < frameGroupSprites.length; y++)
            {
                if ((k = frameGroupSprites[y]) >= 0)
                {
                    spritesToLoad.set( k);
                    frameMasks[k] = frameGroupMasks[y];
                }
            }

            for (y = 0; y < animGroupSprites.length; y++)
            {
                if ((k = animGroupSprites[y]) >= 0)
                {
                    spritesToLoad.set( k);
                    animMasks[k] = animGroupMasks[y];
                }
            }

            // All animations of these sprites are needed
            GameCanvas2.spriteFlags.rewind();
            // Sprites marked in spriteFlags get every animation, replacing any group mask; they
            // are still loaded only if a group put them in spritesToLoad.
            while ((k = GameCanvas2.spriteFlags.nextSetBit()) >= 0)
            {
                animMasks[k] = new BitSet(8);
                animMasks[k].setAll();
            }

            int spriteSizes[] = new int[q];
            // Same offset table as in refreshDirty: a base followed by one end offset per sprite,
            // turned into record sizes.
            i = BinUtil.readInt( is);
            for (y = 0; y < q; y++)
            {
                spriteSizes[y] = BinUtil.readInt( is) - i;
                i += spriteSizes[y];
            }

            // Slots of sprites that are not loaded stay null.
            animations = new byte[q][][];
            frames = new byte[q][][];
            data = new byte[q][];
            // Mapped images
            spriteHeaders = new byte[q * 2];

            spritesToLoad.rewind();
            // tt tracks the next unread sprite record, as e does in refreshDirty.
            tt = 0;
            while ((k = spritesToLoad.nextSetBit()) >= 0)
            {
                int off = 0;
                for (i = tt; i < k; i++)
                {
                    off += spriteSizes[i];
                }
                is.skip(off);
                tt = k + 1;

                // Image index, flags and the strides r and h are read as in refreshDirty, where h
                // is called cs.
                j = BinUtil.readVarInt( is);
                spriteHeaders[k * 2 + 1] = (byte) j;
                usedImages.set( j);
                if (j > greatestImg)
                {
                    greatestImg = j;
                }

                j = BinUtil.readVarInt( is);
                spriteHeaders[k * 2] = (byte) j;
                t = (j & 1) != 0 ? 1 : 0;
                s = (j & 2) != 0 ? 1 : 0;
                fn = (j & 4) != 0 ? 1 : 0;
                ew = (j & 8) != 0 ? 1 : 0;
                r = 4 + (fn != 0 ? 1 : 0) + (ew != 0 ? 1 : 0);
                h = 6 + (fn != 0 ? 1 : 0) + (ew != 0 ? 1 : 0);

                // Animations
                j = BinUtil.readVarInt( is);
                animations[k] = new byte[j][];
                for (int anim = 0; anim < j; anim++)
                {
                    // Animations outside the mask are passed over and stay null, so paintFrameAt
                    // must only be given animations that were needed.
                    int n = BinUtil.readVarInt( is);
                    // Only record if needed
                    if (animMasks[k] != null && animMasks[k].get( anim))
                    {
                        animations[k][anim] = new byte[n * 2 + 7];
                        for (i = 0; i < n; i++)
                        {
                            e = BinUtil.readVarInt( is);
                            animations[k][anim][i * 2 + 7] = (byte) e;
                            e = BinUtil.readVarInt( is);
                            animations[k][anim][i * 2 + 1 + 7] = (byte) e;
                            // Remember used frames, for matching with the frame table
                            if (frameMasks[k] == null)
                            {
                                frameMasks[k] = new BitSet(8);
                            }
                            frameMasks[k].set( e);
                        }

                        animations[k][anim][0] = BinUtil.readByte( is);
                        animations[k][anim][1] = BinUtil.readByte( is);
                        animations[k][anim][2] = (byte) BinUtil.readVarInt( is);
                        animations[k][anim][3] = BinUtil.readByte( is);
                        animations[k][anim][4] = BinUtil.readByte( is);
                        animations[k][anim][5] = BinUtil.readByte( is);
                        animations[k][anim][6] = BinUtil.readByte( is);
                    } else
                    {
                        is.skip(n * 2 + 7);
                    }
                }

                animMasks[k] = null;

                // Frames
                j = BinUtil.readVarInt( is);
                // Frames are marked only by the animations kept above, so this frame pass has to
                // come after the animation pass.
                frames[k] = new byte[j][];
                for (i = 0; i < j; i++)
                {
                    q = BinUtil.readVarInt( is);

                    // Only read if needed
                    if (frameMasks[k].get( i))
                    {
                        // The frame record layout is the same as in refreshDirty: h header bytes,
                        // then r bytes per piece.
                        frames[k][i] = new byte[q * r + h];
                        for (e = 0; e < q; e++)
                        {
                            int v = BinUtil.readVarInt( is);
                            frames[k][i][e * r + h] = (byte) v;
                            v = BinUtil.readVarInt( is);
                            frames[k][i][e * r + 1 + h] = (byte) v;

                            if (fn != 0)
                            {
                                short w = BinUtil.readShort( is);
                                frames[k][i][e * r + 2 + h] = (byte) (w >> 8);
                                frames[k][i][e * r + 3 + h] = (byte) w;
                            } else
                            {
                                frames[k][i][e * r + 2 + h] = BinUtil.readByte( is);
                            }

                            if (ew != 0)
                            {
                                short w = BinUtil.readShort( is);
                                frames[k][i][e * r + 3 + (fn != 0 ? 1 : 0) + h] = (byte) (w >> 8);
                                frames[k][i][e * r + 4 + (fn != 0 ? 1 : 0) + h] = (byte) w;
                            } else
                            {
                                frames[k][i][e * r + 3 + (fn != 0 ? 1 : 0) + h] = BinUtil.readByte( is);
                            }
                        }

                        if (fn != 0)
                        {
                            short w = BinUtil.readShort( is);
                            frames[k][i][0] = (byte) (w >> 8);
                            frames[k][i][1] = (byte) w;
                        } else
                        {
                            frames[k][i][0] = BinUtil.readByte( is);
                        }

                        if (ew != 0)
                        {
                            short w = BinUtil.readShort( is);
                            frames[k][i][1 + (fn != 0 ? 1 : 0)] = (byte) (w >> 8);
                            frames[k][i][2 + (fn != 0 ? 1 : 0)] = (byte) w;
                        } else
                        {
                            frames[k][i][1 + (fn != 0 ? 1 : 0)] = BinUtil.readByte( is);
                        }

                        // Frame width and height
                        short w = BinUtil.readShort( is);
                        // Width and height fill the last four header bytes.
                        frames[k][i][h - 4] = (byte) (w >>
                                8);

                        frames[k][i][h - 3] = (byte) w;
                        w = BinUtil.readShort( is);
                        frames[k][i][h - 2] = (byte) (w >>
                                8);

                        frames[k][i][h - 1] = (byte) w;
                    } else
                    {
                        // Skip the unused frame
                        for (e = 0; e < q; e++)
                        {
                            is.skip( 2L);

                            if (fn != 0)
                            {
                                BinUtil.readShort( is);
                            } else
                            {
                                is.skip( 1L);
                            }
                            if (ew != 0)
                            {
                                BinUtil.readShort( is);
                            } else
                            {
                                is.skip( 1L);
                            }
                        }

                        if (fn != 0)
                        {
                            BinUtil.readShort( is);
                        } else
                        {
                            is.skip( 1L);
                        }
                        if (ew != 0)
                        {
                            BinUtil.readShort( is);
                        } else
                        {
                            is.skip( 1L);
                        }
                        BinUtil.readShort( is);
                        BinUtil.readShort( is);
                    }
                }

                // Both masks of this sprite are done with once its frames are read.
                frameMasks[k] = null;

                j = BinUtil.readVarInt( is);
                // Cells use the same packed layout as in refreshDirty.
                q = 4 + (t != 0 ? 1 : 0) + (s != 0 ? 1 : 0);
                data[k] = new byte[q * j];
                for (i = 0; i < j; i++)
                {
                    if (t != 0)
                    {
                        short w = BinUtil.readShort( is);
                        data[k][i * q] = (byte) (w >> 8);
                        data[k][i * q + 1] = (byte) w;
                    } else
                    {
                        e = BinUtil.readVarInt( is);
                        data[k][i * q] = (byte) e;
                    }

                    if (s != 0)
                    {
                        short w = BinUtil.readShort( is);
                        data[k][i * q + 1 + (t != 0 ? 1 : 0)] = (byte) (w >> 8);
                        data[k][i * q + 2 + (t != 0 ? 1 : 0)] = (byte) w;
                    } else
                    {
                        e = BinUtil.readVarInt( is);
                        data[k][i * q + 1 + (t != 0 ? 1 : 0)] = (byte) e;
                    }

                    e = BinUtil.readVarInt( is);
                    data[k][i * q + q - 2] = (byte) e;
                    e = BinUtil.readVarInt( is);
                    data[k][i * q + q - 1] = (byte) e;
                }
            }

            is.close();

            // This replaces any previous table. Images from an earlier load are dropped unless
            // they are marked again in usedImages.
            img = new Image[greatestImg + 1];

            // Load images
            usedImages.rewind();
            // Tile sheets and sprite images share this table, since both marked usedImages with
            // their image index.
            while ((k = usedImages.nextSetBit()) >= 0)
            {
                if (img[k] == null)
                {
                    img[k] = loadImage( k);
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Draws the width by height region at (srcX, srcY) of image with its top-left at (x, y),
     * optionally flipped by transform bits 8192 and 16384. Without a transform the whole image is
     * drawn with anchor 20, the Graphics TOP | LEFT value, offset so the clip shows just the
     * region.
     */
    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y)
    {
        // The clip is set to the destination rectangle, so only the region (srcX, srcY, width,
        // height) of the image shows at (x, y).
        g.setClip(x, y, width, height);
        if (transform == 0)
        {
            g.drawImage( image, x - srcX, y - srcY, 20);
            return;
        }
        // With a flip the image is drawn mirrored, so the region's source position is mirrored
        // too; e.g. a 128-pixel-wide image with region x 32 and width 32 gives srcX 64.
        if ((transform & 8192) != 0)
        {
            srcX = image.getWidth() - srcX - width;
        }
        if ((transform & 16384) != 0)
        {
            srcY = image.getHeight() - srcY - height;
        }
        // Anchor 0 is top-left for the device graphics, and transform is passed as its flip or
        // rotation code, where 8192 is horizontal and 16384 vertical.
        DirectUtils.getDirectGraphics( g).drawImage( image, x - srcX, y - srcY, 0, transform);
    }

    /**
     * Draws frame j of sprite t with its origin at (_x, _y). The frame header gives the frame's
     * offset and size; each piece names a cell in data[t], which is the source rectangle in the
     * sprite's image, plus the piece's own offset and flip bits. A flip in trns mirrors the frame
     * box and every piece around the origin and is combined with each piece's own flip.
     */
    public static void drawFrame(Graphics g, int t, int j, int _x, int _y, int trns)
    {
        // The layout flags stored at load time decide which offsets are two bytes wide.
        int k = ((spriteHeaders[t << 1] & 1) != 0 ? 1 : 0);
        int e = ((spriteHeaders[t << 1] & 2) != 0 ? 1 : 0);
        int fn = ((spriteHeaders[t << 1] & 4) != 0 ? 1 : 0);
        int ew = ((spriteHeaders[t << 1] & 8) != 0 ? 1 : 0);
        int wc = 0;
        // cs starts as the piece stride without wide offsets and gains a byte for each wide
        // offset, while wc walks past the frame header.
        int cs = 4;
        int dx;
        int dy;
        int dw;
        int dh;
        if (fn != 0)
        {
            // Two-byte values are rebuilt big-endian and cast to short, so offsets can be
            // negative; one-byte offsets are signed bytes.
            dx = (short) (((frames[t][j][wc++] & 255) << 8) |
                    (frames[t][j][wc++] & 255));
            ++cs;
        } else
        {
            dx = frames[t][j][wc++];
        }
        if (ew != 0)
        {
            dy = (short) (((frames[t][j][wc++] & 255) << 8) |
                    (frames[t][j][wc++] & 255));
            ++cs;
        } else
        {
            dy = frames[t][j][wc++];
        }
        dw = (short) (((frames[t][j][wc++] & 255) << 8) |
                (frames[t][j][wc++] & 255));
        dh = (short) (((frames[t][j][wc++] & 255) << 8) |
                (frames[t][j][wc++] & 255));
        // A horizontal flip mirrors the frame box around the origin, e.g. dx -10 and width 30 give
        // -20.
        if ((trns & 8192) != 0)
        {
            dx = -dx - dw;
        }
        if ((trns & 16384) != 0)
        {
            dy = -dy - dh;
        }

        // Nothing is drawn unless the frame box has positive size and reaches into the range
        // isOnScreen checks.
        if (isOnScreen( dx + _x, dy + _y, dw, dh) && dw > 0 && dh > 0)
        {
            // The piece count comes from the record length, e.g. a 17-byte record with a 7-byte
            // header and 5-byte pieces holds two pieces.
            int count = (frames[t][j].length - wc) / cs;
            // o is the cell stride in data[t]: x and y of one or two bytes, then one-byte width
            // and height.
            int o = 4 + (k != 0 ? 1 : 0) + (e != 0 ? 1 : 0);
            for (int s = 0; s < count; ++s)
            {
                int base = wc + s * cs;
                // Cell index and flip flags of the piece
                int tt = frames[t][j][base] & 0xFF;
                int flags = frames[t][j][base + 1] & 0xFF;
                boolean trnsh = (flags & 1) != 0;
                boolean trnsv = (flags & 2) != 0;
                int r;
                int h;
                if (fn != 0)
                {
                    r = (short) (((frames[t][j][base + 2] & 255) << 8) |
                            (frames[t][j][base + 3] & 255));
                } else
                {
                    r = frames[t][j][base + 2];
                }
                if (ew != 0)
                {
                    h = (short) (((frames[t][j][base + 3 + (fn != 0 ? 1 : 0)] & 255) << 8) |
                            (frames[t][j][base + 4 + (fn != 0 ? 1 : 0)] & 255));
                } else
                {
                    h = frames[t][j][base + 3 + (fn != 0 ? 1 : 0)];
                }

                int m = 0;
                int cx;
                int cy;
                // Cell x and y are unsigned when one byte wide and signed shorts when two bytes
                // wide.
                if (k != 0)
                {
                    cx = (short) (((data[t][tt * o + m++] & 255) << 8) |
                            (data[t][tt * o + m++] & 255));
                } else
                {
                    cx = data[t][tt * o + m++] & 255;
                }
                if (e != 0)
                {
                    cy = (short) (((data[t][tt * o + m++] & 255) << 8) |
                            (data[t][tt * o + m++] & 255));
                } else
                {
                    cy = data[t][tt * o + m++] & 255;
                }
                int cw = data[t][tt * o + m++] & 255;
                int ch = data[t][tt * o + m] & 255;

                // A flipped piece is shifted left by its cell width, then a sprite flip mirrors it
                // around the origin; e.g. piece x 4 and cell width 8 with both flips give 4 - 8 =
                // -4, then 4 - 8 = -4.
                if (trnsh)
                {
                    r -= cw;
                }
                if (trnsv)
                {
                    h -= ch;
                }
                if ((trns & 8192) != 0)
                {
                    r = -r - cw;
                }
                if ((trns & 16384) != 0)
                {
                    h = -h - ch;
                }
                int wx = r + _x;
                int wy = h + _y;
                // Piece and sprite flips are combined by XOR, so a flipped piece inside a flipped
                // sprite is drawn unflipped.
                int tf = trns ^ flagsToTransform( trnsh, trnsv);

                g.setClip(wx, wy, cw, ch);
                // The image index byte is masked to 0 to 255 before indexing img.
                drawImageRegion(g, img[spriteHeaders[(t << 1) + 1] & 0xFF], cx, cy, cw, ch, tf, wx, wy);
            }
        }
    }

    /**
     * Draws the frame of animation anim of sprite t that is shown at tick fc, offset by the
     * animation header, and returns true when fc falls on the last tick of the cycle. The byte
     * before last is the end time of the last pair, which serves as the cycle length fs.
     */
    public static boolean paintFrameAt(Graphics g, int t, int anim, int fc, int x, int y, int trns)
    {
        int i;
        int dx;
        int dy;

        // Only a transform of exactly 8192 selects the flipped offsets in header bytes 5 and 6;
        // every other value, including 24576, uses bytes 3 and 4.
        if (trns == 8192)
        {
            // Horizontally flipped
            dx = x + animations[t][anim][5];
            dy = y + animations[t][anim][6];
        } else
        {
            dx = x + animations[t][anim][3];
            dy = y + animations[t][anim][4];
        }
        int fs = animations[t][anim][animations[t][anim].length - 2] & 255;

        // Example with pairs (3, 0) and (6, 1): fs = 6, tick 7 becomes 1 and shows frame 0, and
        // tick 5 shows frame 1 and returns true.
        fc %= fs;
        // Draw the first frame whose end time lies past fc
        for (i = 0; i < (animations[t][anim].length - 7) / 2; i++)
        {
            if ((animations[t][anim][i * 2 + 7] & 255) > fc)
            {
                drawFrame(g, t, (animations[t][anim][i * 2 + 8]) & 255, dx, dy, trns);
                break;
            }
        }

        return fc == fs - 1;
    }

    // Draws a 32x16 tile, clipped to the intersection with the rectangle dx, dy, dw, dh
    public static void drawTile(Graphics g, int imageIdx, int cellIdx, int x, int y, int t, int dx, int dy, int dw, int dh)
    {
        // A vertical flip, alone or with a horizontal one, draws the tile one pixel higher.
        if (t == 16384 || t == 24576)
        {
            y -= 1;
        }

        // Cells run left to right across the sheet's columns, each 32 pixels wide and 16 high;
        // e.g. 4 columns and cell 6 give source (64, 16).
        int u = cellIdx % tileSheetSizes[imageIdx * 2] << 5;
        int v = (cellIdx / tileSheetSizes[imageIdx * 2]) << 4;
        Image image = img[imageIdx];
        // The clip is the overlap of the tile with the given rectangle; when they do not overlap
        // its width or height is zero or negative.
        int right = Math.min(x + 32, dx + dw);
        int left = Math.max(x, dx);
        int bottom = Math.min(y + 16, dy + dh);
        int top = Math.max(y, dy);
        g.setClip(left, top, right - left, bottom - top);
        if (t == 0)
        {
            g.drawImage( image, x - u, y - v, 20);
            return;
        }
        // Flips mirror the tile's source position within the whole image, as in drawImageRegion.
        if ((t & 8192) != 0)
        {
            u = image.getWidth() - u - 32;
        }
        if ((t & 16384) != 0)
        {
            v = image.getHeight() - v - 16;
        }
        DirectUtils.getDirectGraphics( g).drawImage( image, x - u, y - v, 0, t);
    }

    /**
     * Draws cell j of tile sheet t at (x, y) through drawImageRegion, with the same one-pixel
     * shift for vertical flips as drawTile but without an extra clip rectangle.
     */
    public static void drawTileAt(Graphics g, int t, int j, int x, int y, int trns)
    {
        if (trns == 16384 || trns == 24576)
        {
            y -= 1;
        }

        drawImageRegion(g, img[t], j % tileSheetSizes[t * 2] << 5, (j / tileSheetSizes[t * 2]) << 4, 32, 16, trns, x, y);
    }

    /**
     * Maps piece flip flags to transform bits: horizontal 8192, vertical 16384, and both 24576,
     * which is their OR.
     */
    public static int flagsToTransform(boolean xbool, boolean ybool)
    {
        return xbool ? (ybool ? 24576 : 8192) : (ybool ? 16384 : 0);
    }

    /**
     * True when the rectangle at (i, j) of size k by l reaches into x 0 to 240 and y 0 to 274,
     * edges included.
     */
    public static boolean isOnScreen(int i, int j, int k, int l)
    {
        return i + k >= 0 && i <= 240 && j + l >= 0 && j <= 274;
    }
}
