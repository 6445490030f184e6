/*
 * Loads and draws game graphics and runs a particle pool, with the one Sprite class serving
 * several roles that reuse the same fields for different data. A part set is read from a packed
 * resource whose indexed images are rebuilt in memory as PNG files (signature, IHDR, PLTE,
 * optional tRNS, IDAT, IEND) and decoded with Image.createImage. An animation set read by
 * loadFrames refers to those parts by index, so the parts must be loaded first. A particle pool
 * holds slot Sprites that play those animations through attach, update and render. Point-list
 * Sprites rotate, flip and draw outlines or filled triangle fans, and a font Sprite draws text
 * from a glyph atlas.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * In an animation set, the Sprite whose parts the keyframes index; in a particle slot, the
     * Sprite whose parts are drawn.
     */
    public Sprite parent;
    /**
     * Animations read by loadFrames, or the slot Sprites of a particle pool.
     */
    public Sprite[] frames;
    /**
     * Lookup table for the CRC-32 used in PNG chunk checksums, filled once by the static block.
     */
    public static int[] crcTable;
    /**
     * Part images in file order; findPartIndex binary-searches them by key, so that order must be
     * ascending by key.
     */
    public Sprite[] parts;
    /**
     * Write position in data while a PNG is built; current shown rotation for a point shape; X
     * position in 8.8 fixed point for a particle slot.
     */
    public int cursor;
    /**
     * PNG build buffer during parsing, five bytes per keyframe for an animation, or six bytes per
     * glyph for a font.
     */
    public byte[] data;
    /**
     * Pixel width for a part, lookup key for an animation (searched by findFrameIndex), or part
     * index for a particle slot.
     */
    public short width;
    /**
     * For an animation, the keyframe index to loop back to, or -1 for no loop; for a slot, 0 free,
     * 1 kept but not drawn, 2 active.
     */
    public byte state;
    /**
     * Target angle in degrees for a point shape, or Y position in 8.8 fixed point for a particle
     * slot.
     */
    public int angle;
    /**
     * Shape X in 8.8 fixed point, font line height (tallest glyph), slot count of a particle pool,
     * or X velocity of a slot.
     */
    public int posX;
    /**
     * Shape Y in 8.8 fixed point, or Y velocity of a particle slot.
     */
    public int posY;
    /**
     * Draw flags passed to drawPart: bit 0 mirrors horizontally, bit 1 reflects the vertical
     * pivot.
     */
    public byte flags;
    /**
     * Animation a particle slot is playing, or null if it only moves.
     */
    public Sprite source;
    // Particle: current keyframe; part: bit 0 marks a mirrored image
    public byte frame;
    /**
     * Keyframe offset from the particle position, already negated for each mirror bit.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Updates left before the next keyframe; a negative value stops the animation from advancing.
     */
    public byte timer;
    /**
     * Bits 0-1 mirror the animation; bits 4-7 choose what happens when a non-looping animation
     * ends.
     */
    public byte mirror;
    /**
     * Part key read from the file; parts and frame lookups match on it.
     */
    public short key;
    /**
     * Multiplier applied to each keyframe duration.
     */
    public byte speed;
    /**
     * Base outline as alternating x, y values.
     */
    private int[] points;
    /**
     * The points after flip, rotation and scaling, recomputed by rebuildPoints.
     */
    public int[] transformed;
    /**
     * For a point shape, mirror in x; for a part, the part shows a rectangle of another part's
     * image instead of its own.
     */
    public boolean flipped;
    public Image image;
    /**
     * Maps a character code 0-255 to its glyph record offset in data, or -1 if the font has no
     * glyph for it.
     */
    public short[] charIndex;
    public short height;
    /**
     * Pivot point inside the part, placed at the draw position.
     */
    public short pivotX;
    public short pivotY;
    /**
     * Horizontally mirrored copy of the image, present only when bit 0 of frame is set.
     */
    public Image mirroredImage;
    /**
     * Top-left of this part's rectangle inside the referenced part's image; zero for parts with
     * their own image.
     */
    public short trimX;
    public short trimY;
    /**
     * For each anchor group, four shorts per anchor; null if the part has no anchors, and a group
     * entry stays null when it is empty.
     */
    public short[][] anchors;

    /**
     * Builds the standard table-driven CRC-32 with the reflected polynomial 0xEDB88320: each entry
     * is its byte value after eight shift-and-xor steps.
     */
    static
    {
        crcTable = new int[256];
        for (int i = 0; i < 256; ++i)
        {
            int n = i;
            int k = 8;
            while (--k >= 0)
            {
                if ((n & 0x1) != 0x0)
                {
                    n = (int)(0xEDB88320L ^ n >>> 1);
                }
                else
                {
                    n >>>= 1;
                }
            }
            crcTable[i] = n;
        }
    }

    public Sprite()
    {
        super();
    }

    /**
     * Reads the animation file: a short count, then per animation its key, loop-back byte and
     * keyframes. Part keys are turned into part indices through parent, so parent's parts must
     * already be loaded. A missing resource leaves frames unchanged and still returns this.
     */
    public final Sprite loadFrames(final String path, final Sprite parent) throws IOException
    {
        this.parent = parent;
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
        if (resourceAsStream != null)
        {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final short count = dataInputStream.readShort();
            this.frames = new Sprite[count];
            for (int i = 0; i < count; ++i)
            {
                final Sprite frame = new Sprite(0, 0);
                frame.width = dataInputStream.readShort();
                // Loop-back keyframe index; update jumps here at the end, or applies the end mode
                // when it is -1.
                frame.state = dataInputStream.readByte();
                final short keyframeCount;
                if ((keyframeCount = dataInputStream.readShort()) > 0)
                {
                    // Five bytes per keyframe: part index, x offset, y offset, duration and draw
                    // flags, in the order updateFrame reads them.
                    frame.data = new byte[keyframeCount * 5];
                    int offset = 0;
                    for (short keyframe = 0; keyframe < keyframeCount; ++keyframe)
                    {
                        final short partKey = dataInputStream.readShort();
                        // The part index is stored as a byte, so an unknown key is kept as -1.
                        frame.data[offset] = (byte)parent.findPartIndex(partKey);
                        // Offsets are read as shorts but stored as bytes, keeping only the low
                        // eight bits.
                        frame.data[offset + 1] = (byte)dataInputStream.readShort();
                        frame.data[offset + 2] = (byte)dataInputStream.readShort();
                        frame.data[offset + 3] = dataInputStream.readByte();
                        frame.data[offset + 4] = dataInputStream.readByte();
                        offset += 5;
                    }
                }
                this.frames[i] = frame;
            }
            dataInputStream.close();
        }
        return this;
    }

    /**
     * Drops every animation and the parent link so their memory can be reclaimed.
     */
    public final void releaseFrames()
    {
        if (this.frames != null)
        {
            for (int i = this.frames.length - 1; i >= 0; --i)
            {
                this.frames[i].data = null;
                this.frames[i] = null;
            }
            this.frames = null;
        }
        this.parent = null;
    }

    /**
     * Binary search on the width field, which holds each animation's key; animations must be
     * stored in ascending key order. Returns -1 when the key is absent.
     */
    public final int findFrameIndex(final int key)
    {
        int low = 0;
        int high = this.frames.length - 1;
        while (low <= high)
        {
            // Sums first, then shifts, giving the midpoint; e.g. low 4, high 9 gives 6.
            final int mid = low + high >> 1;
            if (this.frames[mid].width == key)
            {
                return mid;
            }
            if (key > this.frames[mid].width)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Creates an empty Sprite; the argument is not stored.
     */
    public Sprite(final int n)
    {
        super();
    }

    /**
     * Standard CRC-32 over length bytes of data starting at offset: starts with all bits set,
     * folds in each byte through crcTable, and inverts the result. A length of 0 returns 0.
     */
    public int crc32(int offset, final int length)
    {
        int crc = -1;
        for (int i = length; --i >= 0; crc = Sprite.crcTable[(crc ^ this.data[offset++]) & 0xFF] ^ crc >>> 8)
        {
        }
        return ~crc;
    }

    /**
     * Stores value big-endian as PNG requires, e.g. 0x12345678 becomes 12 34 56 78.
     */
    public void writeInt(final int offset, final int value)
    {
        this.data[offset] = (byte)(value >>> 24);
        this.data[offset + 1] = (byte)(value >>> 16);
        this.data[offset + 2] = (byte)(value >>> 8);
        this.data[offset + 3] = (byte)value;
    }

    /**
     * Wraps chunk data that the caller has already placed at cursor + 8: writes the length at
     * cursor, the four type bytes after it, and a CRC over type plus data after the data. Moves
     * cursor past the 12 bytes of framing and the data, e.g. an IHDR of 13 bytes moves it by 25.
     */
    public void writeChunk(final String type, final int length)
    {
        this.writeInt(this.cursor, length);
        System.arraycopy(type.getBytes(), 0, this.data, this.cursor + 4, 4);
        // The CRC covers the type bytes and the data but not the length field, as PNG defines it.
        this.writeInt(this.cursor + length + 8, this.crc32(this.cursor + 4, length + 4));
        this.cursor += length + 12;
    }

    /**
     * Builds a complete indexed-colour PNG in data and decodes it. Only the IDAT payload (length
     * bytes) comes from the stream; the header, palette and transparency are built from the
     * arguments. Reuses an existing data buffer when the caller supplied one, otherwise allocates
     * and drops its own.
     */
    public Image createPngImage(final int width, final int height, final byte[] palette, final int transparentIndex, final DataInputStream dataInputStream, final int length)
    {
        // Non-zero when this call allocated data, so only that buffer is released at the end.
        int ownBuffer = 0;
        if (this.data == null)
        {
            this.data = new byte[0x2800];
            this.cursor = 0;
            ownBuffer = 1;
        }
        // These two words are the eight-byte PNG file signature.
        this.writeInt(0, 0x89504E47);
        this.writeInt(4, 0x0D0A1A0A);
        this.cursor = 8;
        this.writeInt(this.cursor + 8, width);
        this.writeInt(this.cursor + 12, height);
        // Bit depth 8 and colour type 3 (palette indexed), then compression, filter and interlace
        // methods all 0.
        this.data[this.cursor + 16] = 8;
        this.data[this.cursor + 17] = 3;
        this.data[this.cursor + 18] = 0;
        this.data[this.cursor + 19] = 0;
        this.data[this.cursor + 20] = 0;
        this.writeChunk("IHDR", 13);
        // palette holds RGB triples, so PLTE length is three bytes per colour.
        System.arraycopy(palette, 0, this.data, this.cursor + 8, palette.length);
        this.writeChunk("PLTE", palette.length);
        // tRNS marks every palette entry before transparentIndex opaque (0xFF) and that entry
        // fully transparent; e.g. index 2 writes FF FF 00 with length 3. Entries past it default
        // to opaque.
        if (transparentIndex != -1)
        {
            int i;
            for (i = 0; i < transparentIndex; ++i)
            {
                this.data[this.cursor + 8 + i] = -1;
            }
            this.data[this.cursor + 8 + i] = 0;
            this.writeChunk("tRNS", transparentIndex + 1);
        }
        // Room still needed: 8 bytes of IDAT header, length bytes of data, 4 of CRC and 12 for the
        // empty IEND chunk, 24 plus length in all. Only the bytes written so far are copied into
        // the larger buffer.
        if (this.cursor + length + 24 > this.data.length)
        {
            final byte[] data = this.data;
            System.arraycopy(data, 0, this.data = new byte[this.cursor + length + 24], 0, this.cursor);
            System.gc();
        }
        try
        {
            // Pixel data is read straight into the IDAT data area so no second copy is needed.
            GameCanvas.readFully(dataInputStream, this.data, this.cursor + 8, length);
        }
        catch (IOException ex) {}
        this.writeChunk("IDAT", length);
        this.writeChunk("IEND", 0);
        // The PNG ends at cursor, so only the written bytes are decoded, not the rest of the
        // buffer.
        final Image image = Image.createImage(this.data, 0, this.cursor);
        // A buffer supplied by the caller stays in place for the next image.
        if (ownBuffer != 0)
        {
            this.data = null;
            System.gc();
        }
        return image;
    }

    public Sprite load(final String path) throws IOException
    {
        return this.loadSprite(path, null, -1, -1);
    }

    /**
     * Loads a part set, optionally with one shared palette file in place of the palettes stored in
     * the sprite file. The palette file holds a short transparent index, a colour count byte (0
     * meaning 256) and that many RGB triples. firstKey and lastKey limit which parts get images;
     * -1 loads all.
     */
    public Sprite loadSprite(final String path, final String paletteName, final int firstKey, final int lastKey) throws IOException
    {
        byte[] palette = null;
        int transparentIndex = -1;
        if (paletteName != null)
        {
            // Make the palette name an absolute resource path
            final String palettePath = (paletteName.charAt(0) == '/') ? paletteName : new StringBuffer().append('/').append(paletteName).toString();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(palettePath);
            if (resourceAsStream != null)
            {
                final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                // -1 here means no tRNS chunk is written for images built with this palette.
                transparentIndex = dataInputStream.readShort();
                int colourCount;
                // A count byte of 0 stands for 256, since one byte cannot hold 256; e.g. 16 gives
                // a 48-byte palette.
                if ((colourCount = dataInputStream.read()) == 0)
                {
                    colourCount = 256;
                }
                palette = new byte[colourCount * 3];
                GameCanvas.readFully(dataInputStream, palette, 0, palette.length);
                dataInputStream.close();
            }
        }
        this.parseSprite(path, palette, transparentIndex, firstKey, lastKey);
        return this;
    }

    /**
     * Parses a part file into parts: header, palettes, then one record per part. Images of parts
     * outside the key range n2..n3 are skipped in the stream; parts that point at another part get
     * that part's images afterwards. The 0x2800-byte data buffer is shared by every createPngImage
     * call in this parse and dropped at the end.
     */
    public Sprite parseSprite(final String s, final byte[] array, final int n, final int n2, final int n3) throws IOException
    {
        // Allocating data here makes createPngImage reuse this buffer for every part instead of
        // allocating one per image.
        this.cursor = 0;
        this.data = new byte[0x2800];
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
        if (resourceAsStream != null)
        {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            int n4 = 0;
            // Header length counting the bytes after itself; 4 covers the palette count, part
            // count and anchor group count.
            byte b = dataInputStream.readByte();
            final int n5 = dataInputStream.readByte();
            final short short1 = dataInputStream.readShort();
            final int n6 = dataInputStream.readByte();
            int n7 = 4;
            // A header longer than 4 carries one more byte, read and ignored; anything beyond that
            // is skipped, e.g. b 7 reads one byte and skips 2.
            if (b > 4)
            {
                dataInputStream.readByte();
                ++n7;
            }
            if (b > n7) dataInputStream.skipBytes(b - n7);
            this.parts = new Sprite[short1];
            final short[] array3 = new short[short1];
            byte[][] array4;
            short[] array5;
            // Each stored palette is a count byte (colours minus one), RGB triples and a short
            // transparent index.
            if (array == null)
            {
                array4 = new byte[n5][];
                array5 = new short[n5];
                for (int i = 0; i < n5; ++i)
                {
                    array4[i] = new byte[((dataInputStream.readByte() & 0xFF) + 1) * 3];
                    GameCanvas.readFully(dataInputStream, array4[i], 0, array4[i].length);
                    array5[i] = dataInputStream.readShort();
                }
            }
            else
            {
                // With an external palette the stored ones are skipped: (count + 1) * 3 colour
                // bytes plus the 2-byte transparent index each, and all parts use palette 0.
                for (int j = 0; j < n5; ++j) dataInputStream.skipBytes(((dataInputStream.readByte() & 0xFF) + 1) * 3 + 2);
                array4 = new byte[1][];
                array5 = new short[1];
                array4[0] = array;
                array5[0] = (short)n;
            }
            for (short n8 = 0; n8 < short1; ++n8)
            {
                final Sprite sprite;
                (sprite = new Sprite(0, 0, 0, 0)).key = dataInputStream.readShort();
                sprite.pivotX = dataInputStream.readShort();
                sprite.pivotY = dataInputStream.readShort();
                int n9 = 0;
                // Key of the part whose image this one reuses, or -1. Indexed by n4, which only
                // advances for kept parts, so array3 stays aligned with the compacted parts array.
                array3[n4] = dataInputStream.readShort();
                byte b2 = dataInputStream.readByte();
                // The external palette is the only entry in array4, so every part must use index
                // 0.
                if (array != null) b2 = 0;
                // A part is kept when no range was given or its key lies within n2..n3 inclusive.
                if (n2 == -1 || sprite.key >= n2 && sprite.key <= n3)
                {
                    n9 = 1;
                }
                // Parts without a reference carry their own image; parts with one only carry the
                // rectangle inside the referenced image.
                if (!(sprite.flipped = array3[n4] != -1))
                {
                    sprite.trimY = 0;
                    sprite.trimX = 0;
                    // Image data follows as an int length and the raw IDAT payload, decoded or
                    // skipped as a whole.
                    sprite.width = dataInputStream.readShort();
                    sprite.height = dataInputStream.readShort();
                    if (n9 != 0)
                    {
                        sprite.image = this.createPngImage(sprite.width, sprite.height, array4[b2], array5[b2], dataInputStream, dataInputStream.readInt());
                    }
                    else
                    {
                        dataInputStream.skipBytes(dataInputStream.readInt());
                    }
                }
                else
                {
                    // Trim position and size locate this part's rectangle in the referenced part's
                    // image; drawPart clips to it.
                    sprite.trimX = dataInputStream.readShort();
                    sprite.trimY = dataInputStream.readShort();
                    sprite.width = dataInputStream.readShort();
                    sprite.height = dataInputStream.readShort();
                }
                if (n9 != 0)
                {
                    // Each of the n6 groups is a count byte then four shorts per anchor; the
                    // anchors array is only created once a non-empty group appears.
                    for (int k = 0; k < n6; ++k)
                    {
                        final int n10;
                        if ((n10 = dataInputStream.readByte()) > 0)
                        {
                            if (sprite.anchors == null)
                            {
                                sprite.anchors = new short[n6][];
                            }
                            // Four shorts per anchor, so n10 anchors take n10 << 2 slots; e.g. 3
                            // anchors need 12.
                            final short[] array6 = new short[n10 << 2];
                            int n11 = n10;
                            short n12 = 0;
                            while (n11 > 0)
                            {
                                array6[n12] = dataInputStream.readShort();
                                array6[n12 + 1] = dataInputStream.readShort();
                                array6[n12 + 2] = dataInputStream.readShort();
                                array6[n12 + 3] = dataInputStream.readShort();
                                --n11;
                                n12 += 4;
                            }
                            sprite.anchors[k] = array6;
                        }
                    }
                }
                else
                {
                    // Skipping takes count << 3 bytes, matching four two-byte shorts per anchor.
                    for (int l = 0; l < n6; ++l) dataInputStream.skipBytes(dataInputStream.readByte() << 3);
                }
                // Bit 0 set means a mirrored image follows in the stream.
                sprite.frame = dataInputStream.readByte();
                if ((sprite.frame & 0x1) != 0x0)
                {
                    if (n9 != 0)
                    {
                        sprite.mirroredImage = this.createPngImage(sprite.width, sprite.height, array4[b2], array5[b2], dataInputStream, dataInputStream.readInt());
                    }
                    else
                    {
                        dataInputStream.skipBytes(dataInputStream.readInt());
                    }
                }
                // A trailing block of its own length byte is skipped for every part.
                dataInputStream.skipBytes(dataInputStream.readByte());
                if (n9 != 0)
                {
                    this.parts[n4++] = sprite;
                }
            }
            // With a key range only n4 parts were kept, so the array is cut to that size; without
            // one every part was kept.
            if (n2 != -1)
            {
                final Sprite[] trimmed = new Sprite[n4];
                System.arraycopy(this.parts, 0, trimmed, 0, n4);
                this.parts = trimmed;
            }
            // Parts that reference another part share its images
            n4 = this.parts.length - 1;
            while (n4 >= 0)
            {
                // findPartIndex needs the referenced key to be among the loaded parts and parts in
                // ascending key order.
                if (this.parts[n4] != null && array3[n4] != -1)
                {
                    final Sprite sprite2 = this.parts[this.findPartIndex(array3[n4])];
                    this.parts[n4].image = sprite2.image;
                    this.parts[n4].frame = sprite2.frame;
                    this.parts[n4].mirroredImage = sprite2.mirroredImage;
                }
                --n4;
            }
            // Drops the palette references so they can be collected with data.
            for (int n14 = 0; n14 < array4.length; ++n14)
            {
                array4[n14] = null;
            }
            dataInputStream.close();
        }
        // Runs even when the resource is missing, so data never survives a parse.
        this.data = null;
        System.gc();
        return this;
    }

    /**
     * Drops each part's images and anchors so their memory can be reclaimed before the parts array
     * itself is released.
     */
    public void releaseParts()
    {
        if (this.parts != null)
        {
            for (int i = this.parts.length - 1; i >= 0; --i)
            {
                this.parts[i].image = null;
                this.parts[i].mirroredImage = null;
                if (this.parts[i].anchors != null)
                {
                    for (int j = this.parts[i].anchors.length - 1; j >= 0; --j)
                    {
                        this.parts[i].anchors[j] = null;
                    }
                    this.parts[i].anchors = null;
                }
            }
            this.parts = null;
        }
    }

    /**
     * Binary search on key; returns -1 when absent. parts must be non-null and in ascending key
     * order, which parseSprite keeps by storing parts in file order.
     */
    public int findPartIndex(final int key)
    {
        int low = 0;
        int high = this.parts.length - 1;
        while (low <= high)
        {
            final int mid = low + high >> 1;
            if (this.parts[mid].key == key)
            {
                return mid;
            }
            if (key > this.parts[mid].key)
            {
                low = mid + 1;
            }
            else
            {
                high = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Draws one part with its pivot at (x, y). Indexes out of range are ignored, which is how
     * particle slots with part index -1 draw nothing. flags bit 0 picks the mirrored image when
     * the part has one and mirrors the pivot; bit 1 reflects only the vertical pivot.
     */
    public void drawPart(final Graphics graphics, final int index, final int x, final int y, final int flags)
    {
        if (index < 0 || index >= this.parts.length) return;
        final Sprite sprite = this.parts[index];
        Image image;
        // Without a stored mirrored image, the plain image is drawn even when bit 0 asks for
        // mirroring.
        if ((flags & 0x1) != 0x0 && (sprite.frame & 0x1) != 0x0)
        {
            image = sprite.mirroredImage;
        }
        else
        {
            image = sprite.image;
        }
        // Mirroring measures the pivot from the other edge: width 10, pivotX 2 and x 50 give left
        // 43 instead of 48.
        final int left = ((flags & 0x1) == 0x0) ? (x - sprite.pivotX) : (x - (sprite.width - sprite.pivotX - 1));
        final int top = ((flags & 0x2) == 0x0) ? (y - sprite.pivotY) : (y - (sprite.height - sprite.pivotY - 1));
        // A part that shows part of another part's image draws that whole image clipped to its own
        // rectangle, then restores the caller's clip.
        if (sprite.flipped)
        {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // clipRect intersects with the current clip, so the caller's clip still limits the
            // drawing.
            graphics.clipRect(left, top, sprite.width, sprite.height);
            final int imageX;
            if ((flags & 0x1) != 0x0 && (sprite.frame & 0x1) != 0x0)
            {
                // In the mirrored image the rectangle starts image width minus (trimX + width)
                // from the left; e.g. width 64, trimX 10 and width 20 place it at 34, so the image
                // is drawn at left - 34.
                imageX = left - (image.getWidth() - (sprite.trimX + sprite.width));
            }
            else
            {
                imageX = left - sprite.trimX;
            }
            graphics.drawImage(image, imageX, top - sprite.trimY, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.drawImage(image, left, top, 0);
    }

    /**
     * Creates an empty Sprite for an animation entry; the arguments are not stored.
     */
    public Sprite(final int n, final int n2)
    {
        super();
    }

    /**
     * Creates an empty particle slot; the arguments are not stored.
     */
    public Sprite(final int n, final int n2, final int n3)
    {
        super();
    }

    // Points is vector of (x, y) coordinates
    public Sprite(final int[] points) { this.points = points; }

    /**
     * Must be called before any draw or rotation, since it creates transformed. Sets the shown
     * rotation equal to the target so the shape starts already turned.
     */
    public void setup(final int posX, final int posY, final int angle, final boolean flipped) {
        this.transformed = new int[this.points.length];
        this.posX = posX;
        this.posY = posY;
        // cursor is the rotation currently shown and angle the target; stepRotation moves cursor
        // toward angle.
        this.cursor = (this.angle = angle);
        this.flipped = flipped;
        this.rebuildPoints(angle);
    }

    /**
     * Recomputes transformed from points for the given rotation; flipping negates x before
     * rotating, so a flipped shape is mirrored about its own origin.
     */
    public void rebuildPoints(final int rotation) {
        // Copy base points
        System.arraycopy(this.points, 0, this.transformed, 0, this.points.length);
        // Handle flip and scale
        for (int i = 0; i < this.transformed.length; i += 2)
        {
            if (this.flipped)
            {
                this.transformed[i] = -this.transformed[i];
            }
            // Each point is rotated in place by App.rotatePoint, which receives the array and the
            // index of its x value.
            App.rotatePoint(this.transformed, i, rotation);
            // 2048 >> 8 scales by 8, e.g. x 3 becomes 24, in the units that draw adds to posX
            // before shifting right by 8.
            this.transformed[i] = this.transformed[i] * 2048 >> 8;
            this.transformed[i + 1] = this.transformed[i + 1] * 2048 >> 8;
        }
    }

    /**
     * Changes only the target angle; stepRotation turns the drawn shape toward it over later
     * calls.
     */
    public void rotateBy(final int degrees) {
        this.angle += degrees;
        // Normalises into 0..359 for negative results too, e.g. 10 rotated by -30 gives -20, then
        // 340.
        this.angle = (this.angle % 360 + 360) % 360;
    }

    /**
     * Mirrors the shape, mirrors the angle and shows the new angle at once without stepping.
     */
    public void flip()
    {
        this.flipped = !this.flipped;
        if (this.angle != 0)
        {
            // 0 stays 0, since 360 would never match the range that rotateBy and stepRotation
            // keep.
            this.angle = 360 - this.angle;
        }
        this.cursor = this.angle;
        this.rebuildPoints(this.cursor);
    }

    /**
     * Turns the shown rotation 15 degrees per call, always upward, wrapping 360 to 0, until it
     * equals the target; e.g. from 345 to 30 it goes 0, 15, 30.
     */
    public void stepRotation()
    {
        if (this.cursor != this.angle)
        {
            this.cursor += 15;
            if (this.cursor >= 360)
            {
                this.cursor = 0;
            }
            this.rebuildPoints(this.cursor);
        }
    }

    /**
     * Draws a line with one of eight colours from array picked by its direction, giving outlines a
     * lit look. The direction value n5 runs 0 for horizontal to 16 for vertical; lines going
     * leftward map to 31 - n5, so each array entry covers a quarter-turn sector.
     */
    public static void drawShadedLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int[] array)
    {
        final int n5;
        if (n == n3)
        {
            n5 = 16;
        }
        else
        {
            if (n2 == n4)
            {
                n5 = 0;
            }
            else
            {
                final int abs = Math.abs(n3 - n);
                final int abs2 = Math.abs(n4 - n2);
                if (abs > abs2)
                {
                    n5 = (abs2 << 3) / abs;
                }
                else
                {
                    n5 = 16 - (abs << 3) / abs2;
                }
            }
        }
        int n6;
        // Reversing the x direction moves the value into the upper half; e.g. 4 becomes 27.
        if (n3 < n)
        {
            n6 = 31 - n5;
        }
        else
        {
            n6 = n5;
        }
        if (n6 > 31)
        {
            n6 = 31;
        }
        // Dividing by 4 maps 0..31 to indexes 0..7, so array must hold at least eight colours.
        graphics.setColor(array[n6 >> 2]);
        graphics.drawLine(n, n2, n3, n4);
    }

    /**
     * Draws the outline in the current colour.
     */
    public void draw(final Graphics graphics)
    {
        this.drawOutline(graphics, null);
    }

    /**
     * Draws the closed polygon through transformed at posX, posY; with colors each edge is shaded
     * by direction. Flipped shapes pass each edge reversed, so shading stays matched to a mirrored
     * shape. Needs at least one point.
     */
    public void drawOutline(final Graphics graphics, final int[] colors)
    {
        final int length = this.transformed.length;
        // The sum is shifted, not the offset alone, so posX and the points share one 8.8 scale.
        final int firstX = this.posX + this.transformed[0] >> 8;
        final int firstY = this.posY + this.transformed[1] >> 8;
        int lastX = firstX;
        int lastY = firstY;
        for (int i = 2; i < length; i += 2)
        {
            final int x = this.posX + this.transformed[i] >> 8;
            final int y = this.posY + this.transformed[i + 1] >> 8;
            if (colors != null)
            {
                if (!this.flipped)
                {
                    drawShadedLine(graphics, lastX, lastY, x, y, colors);
                }
                else
                {
                    drawShadedLine(graphics, x, y, lastX, lastY, colors);
                }
            }
            else
            {
                // Without colors the caller's current colour is used for every edge.
                graphics.drawLine(lastX, lastY, x, y);
            }
            lastX = x;
            lastY = y;
        }
        // Close the outline back to the first point
        if (colors != null)
        {
            if (!this.flipped)
            {
                drawShadedLine(graphics, lastX, lastY, firstX, firstY, colors);
            }
            else
            {
                drawShadedLine(graphics, firstX, firstY, lastX, lastY, colors);
            }
        }
        else
        {
            graphics.drawLine(lastX, lastY, firstX, firstY);
        }
    }

    /**
     * Fill a solid triangle using scan-line fill with fixed-point (8.8) edge slopes.
     */
    public static void fillTriangle(final Graphics graphics,
                                    final int ax, final int ay,
                                    final int bx, final int by,
                                    final int cx, final int cy)
    {
        // 1) Convert all input coordinates to 8.8 fixed point
        int v0x = ax << 8,  v0y = ay << 8;   // vertex A (first vertex)
        // Shifting by 8 makes every coordinate 8.8 fixed point, so one pixel is 256 units.
        int v1x = bx << 8,  v1y = by << 8;   // vertex B (second vertex)
        int v2x = cx << 8,  v2y = cy << 8;   // vertex C (third vertex)

        // 2) Sort vertices by ascending Y: A=top, B=middle, C=bottom
        //    If C.y < B.y, swap B and C
        if (v2y < v1y) { int t = v1y; v1y = v2y; v2y = t; t = v1x; v1x = v2x; v2x = t; }
        //    If B.y < A.y, swap A and B
        if (v1y < v0y) { int t = v0y; v0y = v1y; v1y = t; t = v0x; v0x = v1x; v1x = t; }
        //    Re-sort B and C to guarantee A <= B <= C
        if (v2y < v1y) { int t = v1y; v1y = v2y; v2y = t; t = v1x; v1x = v2x; v2x = t; }

        // 3) Compute edge X-increments per scan-line:
        //    sABY: edge A-to-B slope   sACY: edge A-to-C slope   sBCY: edge B-to-C slope
        int sABY = 0, sACY = 0, sBCY = 0;
        // dx << 8 / dy gives the x step per pixel row in 8.8 units; e.g. A(0,0) to C(4,8) gives
        // 1024 * 256 / 2048 = 128, half a pixel per row. A zero-height edge keeps slope 0.
        if (v1y > v0y) sABY = ((v1x - v0x) << 8) / (v1y - v0y);
        if (v2y > v0y) sACY = ((v2x - v0x) << 8) / (v2y - v0y);
        if (v2y > v1y) sBCY = ((v2x - v1x) << 8) / (v2y - v1y);

        // Both edges start at the top vertex A.
        int right = v0x;
        int left = v0x;
        int y = v0y;

        // Cross-product test in long arithmetic: coordinates are already scaled by 256, so
        // 1000-pixel values give products near 6.5e10, past the int range. True means AB is not to
        // the right of AC.
        if ((long) (v1x - v0x) * (v2y - v0y) <= (long) (v2x - v0x) * (v1y - v0y))
        {
            // A-B is left edge, A-C is right edge
            while (y < v1y)  // phase 1: A to B
            {
                // Adding 256 before shifting counts both end pixels; left at 3 and right at 5
                // pixels gives width 3.
                graphics.fillRect(left >> 8, y >> 8, (right - left + 256) >> 8, 1);
                y += 256; left += sABY; right += sACY;
            }
            int lowerLeft = v1x;
            int lowerY = v1y;
            // The bottom vertex row is included, so a flat triangle with all three y equal still
            // draws one row.
            while (lowerY <= v2y) // phase 2: B to C (right edge continues, left edge switches)
            {
                graphics.fillRect(lowerLeft >> 8, lowerY >> 8, (right - lowerLeft + 256) >> 8, 1);
                lowerY += 256; lowerLeft += sBCY; right += sACY;
            }
        }
        else
        {
            // A-C is left edge, A-B is right edge
            while (y < v1y)  // phase 1: A to B
            {
                graphics.fillRect(left >> 8, y >> 8, (right - left + 256) >> 8, 1);
                y += 256; left += sACY; right += sABY;
            }
            int lowerRight = v1x;
            // The right edge restarts at B while the left edge keeps its phase-1 position.
            while (y <= v2y) // phase 2: B to C (left edge continues, right edge switches)
            {
                graphics.fillRect(left >> 8, y >> 8, (lowerRight - left + 256) >> 8, 1);
                y += 256; left += sACY; lowerRight += sBCY;
            }
        }
    }

    /**
     * Fills the shape as triangles sharing the first point, each joining it to two neighbouring
     * points; needs at least two points, and draws nothing with fewer than three.
     */
    public void drawStrip(final Graphics graphics)
    {
        // Fan of triangles around the first point
        final int length = this.transformed.length;
        final int firstX = this.posX + this.transformed[0] >> 8;
        final int firstY = this.posY + this.transformed[1] >> 8;
        // Position plus point, then shift, as in drawOutline.
        int lastX = this.posX + this.transformed[2] >> 8;
        int lastY = this.posY + this.transformed[3] >> 8;
        for (int i = 4; i < length; i += 2)
        {
            final int x = this.posX + this.transformed[i] >> 8;
            final int y = this.posY + this.transformed[i + 1] >> 8;
            fillTriangle(graphics, firstX, firstY, lastX, lastY, x, y);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Loads a bitmap font: one ignored byte, an int PNG length, the PNG atlas, a glyph count byte
     * (count minus one), then per glyph its character code and six bytes. Each record holds atlas
     * x, atlas y, width, height, vertical offset and advance, as drawText uses them. A failure
     * while reading is ignored and leaves the font partly built.
     */
    public Sprite(final String path)
    {
        super();
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            dataInputStream.readByte();
            final int length;
            final byte[] png = new byte[length = dataInputStream.readInt()];
            GameCanvas.readFully(dataInputStream, png, 0, length);
            this.image = Image.createImage(png, 0, length);
            // Stored as count minus one so one byte can describe 1..256 glyphs.
            final int glyphCount = (dataInputStream.readByte() & 0xFF) + 1;
            this.data = new byte[glyphCount * 6];
            this.charIndex = new short[256];
            for (int i = 0; i < 256; ++i)
            {
                this.charIndex[i] = -1;
            }
            // posX doubles as line height here: the tallest glyph, used by drawText for vertical
            // alignment.
            this.posX = 0;
            for (int j = 0; j < glyphCount; ++j)
            {
                final int offset = j * 6;
                final int code = dataInputStream.readByte() & 0xFF;
                this.data[offset + 0] = dataInputStream.readByte();
                this.data[offset + 1] = dataInputStream.readByte();
                this.data[offset + 2] = dataInputStream.readByte();
                this.data[offset + 3] = dataInputStream.readByte();
                if (this.data[offset + 3] > this.posX)
                {
                    this.posX = this.data[offset + 3];
                }
                this.data[offset + 4] = dataInputStream.readByte();
                this.data[offset + 5] = dataInputStream.readByte();
                // Later glyphs with the same code replace earlier ones in the lookup.
                this.charIndex[code] = (short)offset;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Advance of one character in pixels; codes are reduced to their low byte, so 0x141 looks up
     * 0x41. Missing glyphs give 0.
     */
    public int charAdvance(final char c)
    {
        // Accent marks take no space of their own
        if (c == '\u00b4' || c == '\u00a8' || c == '`' || c == '~' || c == '^')
        {
            return 0;
        }
        final int n;
        // Byte 5 of the record is the advance.
        if ((n = this.charIndex[c & '\u00ff']) != -1)
        {
            return this.data[n + 5];
        }
        return 0;
    }

    public int charHeight(final char c)
    {
        final int n;
        if ((n = this.charIndex[c & '\u00ff']) != -1)
        {
            return this.data[n + 3];
        }
        return 0;
    }

    /**
     * Sums advances of all glyphs but the last, which adds its drawn width instead, so trailing
     * spacing is left out; e.g. "AB" gives advance(A) + width(B). Accent codes and missing glyphs
     * add nothing.
     */
    public int measureText(final String s)
    {
        int total = 0;
        int index = 0;
        for (int remaining = s.length(); remaining != 0; --remaining)
        {
            // Accent marks add no width; the last glyph counts its own width,
            // the others their advance.
            final int ch;
            final short n;
            if ((ch = s.charAt(index) & 0xFF) != 180 && ch != 168 && ch != 96 && ch != 126 && ch != 94
                && (n = this.charIndex[ch]) != -1)
            {
                // Byte 2 is the glyph's drawn width, byte 5 its advance.
                total += (remaining > 1) ? this.data[n + 5] : this.data[n + 2];
            }
            ++index;
        }
        return total;
    }

    /**
     * Draws text with the pen at (x, y), each glyph clipped out of the atlas image. Accent
     * characters draw nothing alone; they are kept and drawn over the next glyph. The caller's
     * clip is restored at the end.
     */
    public void drawText(final Graphics graphics, final String text, int x, int y, final int anchor)
    {
        // Alignment: low 4 bits shift left by half text widths; bits 4..7 shift up
        // by half line heights, or with 0x40 set align to the top of 'H'.
        short accent = -1;
        if ((anchor & 0xF) != 0x0)
        {
            // Nibble 1 centres the text and 2 right-aligns it; e.g. width 40 with nibble 1 moves x
            // left by 20.
            x -= (this.measureText(text) >> 1) * (anchor & 0xF);
        }
        if ((anchor & 0xF0) != 0x0)
        {
            if ((anchor & 0x40) == 0x0)
            {
                // Shifts by half the line height per unit; e.g. line height 12 and high nibble 2
                // move y up by 12.
                y -= (this.posX >> 1) * ((anchor >> 4) & 0xF);
            }
            else
            {
                // Any anchor with bit 0x40 ignores the other high bits and moves up by the height
                // of 'H' minus one.
                y -= this.charHeight('H') - 1;
            }
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); ++i)
        {
            final char ch;
            if ((ch = text.charAt(i)) != '\u00b4' && ch != '\u00a8' && ch != '`' && ch != '~'
                && ch != '^')
            {
                final short glyph;
                if ((glyph = this.charIndex[ch & 0xFF]) != -1)
                {
                    // Reset to the caller's clip before intersecting, since clipRect only narrows
                    // and each glyph needs its own cell.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.clipRect(x, y + this.data[glyph + 4], this.data[glyph + 2], this.data[glyph + 3]);
                    // The whole atlas is drawn shifted so the glyph's atlas position lands in the
                    // clipped cell at the pen.
                    graphics.drawImage(this.image, x - (this.data[glyph + 0] & 0xFF), y + this.data[glyph + 4] - this.data[glyph + 1], 0);
                    if (accent != -1)
                    {
                        // Draw the pending accent over this glyph
                        final int accentX = x + this.data[glyph + 5] - this.data[accent + 5];
                        // The accent is right-aligned to the glyph's advance: x + advance(glyph) -
                        // advance(accent), lowered by its own vertical offset.
                        final int accentY = y + this.data[accent + 4];
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.clipRect(accentX, accentY, this.data[accent + 2], this.data[accent + 3]);
                        graphics.drawImage(this.image, accentX - (this.data[accent + 0] & 0xFF), accentY - this.data[accent + 1], 0);
                        accent = -1;
                    }
                    x += this.data[glyph + 5];
                }
            }
            else
            {
                // An accent with no glyph in the font stores -1, so nothing is drawn for it; one
                // not followed by a visible glyph is never drawn.
                accent = this.charIndex[ch];
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Creates an empty part record; the arguments are not stored.
     */
    public Sprite(final int n, final int n2, final int n3, final int n4)
    {
        super();
    }

    /**
     * Creates a particle pool of count free slots; only count is used. posX keeps the slot count
     * for update, render and releaseAll.
     */
    public Sprite(final int count, final int n2, final int n3, final int n4, final int n5)
    {
        super();
        this.posX = count;
        this.frames = new Sprite[count];
        for (int i = 0; i < count; ++i)
        {
            (this.frames[i] = new Sprite(0, 0, 0)).state = 0;
        }
    }

    /**
     * Drops the slots so the pool can be reclaimed; spawning afterwards is not possible.
     */
    public void releaseAll()
    {
        if (this.frames != null)
        {
            for (int i = 0; i < this.posX; ++i)
            {
                this.frames[i] = null;
            }
            this.frames = null;
        }
    }

    /**
     * Claim a particle slot and initialise it.
     *
     * If slot == -1 the first free slot (state == 0) is used.
     * The slot gets state 1 (no part) or 2 (drawn part) and its
     * position converted to 8.8 fixed-point.
     *
     * @param parent     Sprite whose parts are drawn for this particle
     * @param slot       explicit slot, or -1 for first-free
     * @param partKey    key of the part to draw, or -1 for none
     * @param x          initial X (pixels)
     * @param y          initial Y (pixels)
     * @param direction  draw flags
     * @param extra      not used
     * @return claimed slot index, or -1 if no free slot found
     */
    public int spawnParticle(Sprite parent, int slot, int partKey, int x, int y, int direction, int extra)
    {
        // --- find a free slot when the caller passed -1 --------------------------
        if (slot == -1)
        {
            // First-free search scans from slot 0; slots in state 1 count as taken.
            slot = 0;
            while (slot < this.posX && this.frames[slot].state != 0) ++slot;
            if (slot >= this.posX)
            {
                return -1;  // exhausted
            }
        }

        if (slot != -1)
        {
            // --- populate the slot -----------------------------------------------
            Sprite s = this.frames[slot];

            if (partKey == -1)
            {
                s.state = 1;
                s.width = -1;
            } else {
                s.state = 2;
                // The part index is looked up once here, so drawPart gets an index, not a key.
                s.width = (short) parent.findPartIndex(partKey);
            }

            // source is cleared so update only moves the particle until attach sets an animation.
            s.parent = parent;
            s.source = null;

            // Position in 8.8 fixed-point
            s.cursor = x << 8;
            // angle is reused as the Y position, cursor as X.
            s.angle = y << 8;

            // Reset velocity
            s.posY = 0;
            // posX and posY of a slot are its velocity per update, added in update.
            s.posX = 0;

            // mirror, speed, frame and timer are left from earlier use; attach sets them when an
            // animation is bound.
            s.flags = (byte) direction;
        }

        return slot;
    }

    /**
     * Spawn a particle that plays an animation of the given sprite.
     *
     * @return the particle slot index, or -1
     */
    public short emit(Sprite animations, int slot, int animKey, int x, int y, int mirror, int extra, int speed)
    {
        // The part key 0 passed here is only a placeholder; attach overwrites the part index and
        // flags from the first keyframe.
        int index = this.spawnParticle(animations.parent, slot, 0, x, y, 0, extra);

        if (index != -1)
        {
            // Only done on success, so a full pool returns -1 with nothing attached.
            this.attach(index, animations, animKey, mirror, extra, speed);
        }

        return (short) index;
    }

    /**
     * Free a particle slot.
     *
     * @param index  slot index
     */
    public void deactivate(int index)
    {
        // The slot becomes free for the next first-free spawn; no other fields are cleared.
        this.frames[index].state = 0;
    }

    /**
     * Bind a particle slot to an animation and start it from its first keyframe.
     *
     * @param animations  sprite holding the animations
     * @param animKey     key of the animation
     * @param mirror      mirror flags (bits 0-1) and end mode (bits 4-7)
     * @param unused      not used
     * @param speed       playback rate multiplier
     */
    public void attach(int index, Sprite animations, int animKey,
                        int mirror, int unused, int speed)
    {
        // Requires animations.frames loaded and animKey present among them, since the found index
        // is used directly.
        Sprite s = this.frames[index];
        s.state = 2;
        s.parent = animations.parent;
        // The slot holds the animation's keyframe data, not a copy.
        s.source = animations.frames[animations.findFrameIndex(animKey)];
        s.mirror = (byte) mirror;
        s.speed = (byte) speed;
        // Playback always restarts at keyframe 0, whatever the slot played before.
        s.frame = 0;

        // Loads keyframe 0 so the slot draws correctly before its first update.
        updateFrame(s);
    }

    /**
     * Load part index, draw flags, offset and duration of the current keyframe.
     */
    public static void updateFrame(Sprite s)
    {
        // Five bytes per keyframe, laid out as loadFrames stores them.
        int off = s.frame * 5;
        s.width   = (short) s.source.data[off + 0];
        // & binds before ^, so the low two mirror bits toggle the keyframe's own flags; e.g.
        // keyframe flags 1 with mirror 1 gives 0.
        s.flags  = (byte) (s.source.data[off + 4] ^ s.mirror & 3);
        s.offsetX      = s.source.data[off + 1];
        s.offsetY      = s.source.data[off + 2];
        // The offsets are negated to match the mirrored drawing.
        if ((s.mirror & 1) != 0) s.offsetX = (byte) -s.offsetX;
        if ((s.mirror & 2) != 0) s.offsetY = (byte) -s.offsetY;
        // timer = keyframe duration * speed
        s.timer   = (byte)  (s.source.data[off + 3] * s.speed);
    }

    /**
     * Update all active particles by one time step.
     *
     * For every slot with state == 2 (active):
     * 1. Position integration: position += velocity
     * 2. If an animation is attached: count down the timer and
     *    advance to the next keyframe when it reaches 0
     */
    public void update()
    {
        // Runs over every slot in the pool; only state-2 slots move or animate.
        for (int i = this.posX - 1; i >= 0; i--)
        {
            // --- gate: only process active slots (state == 2) ---
            if (this.frames[i].state != 2) continue;

            // A slot's fields are reused as listed on each field: cursor and angle are position,
            // posX and posY velocity.
            Sprite state = this.frames[i];

            // --- numeric integration: position += velocity
            state.cursor += state.posX;
            // Velocity is added once per call, in 8.8 units, so 256 moves one pixel.
            state.angle += state.posY;

            // --- animation block: if anim source is non-null ---
            if (state.source == null) continue;

            // A negative timer, as set by the hold end mode, is never decremented and so never
            // reaches 0.
            if (state.timer > 0)
            {
                state.timer--;
            }

            // Keyframe advance check
            if (state.timer == 0)
            {
                state.frame++;
                // Keyframe count comes from the data length, five bytes each.
                int frameCount = state.source.data.length / 5;
                if (state.frame >= frameCount)
                {
                    // Animation without loop: end mode from the mirror flags
                    if (state.source.state == -1)
                    {
                        // End modes: 0x20 holds the last keyframe, 0x10 keeps the slot but stops
                        // drawing, anything else frees it.
                        switch (state.mirror & 0xF0)
                        {
                        case 32:
                            // hold the last frame
                            state.frame--;
                            // Stepping back and setting -1 keeps the last keyframe on screen
                            // without advancing again.
                            state.timer = -1;
                            break;
                        case 16:
                            // keep the slot, stop drawing
                            state.state = 1;
                            break;
                        default:
                            // free the slot
                            state.state = 0;
                            break;
                        }
                        continue;
                    }
                    // Looping jumps back to the stored keyframe; e.g. four keyframes with
                    // loop-back 1 play 0, 1, 2, 3, 1, 2, 3.
                    state.frame = state.source.state;
                }
                // Loads part, flags, offset and duration of the new keyframe.
                updateFrame(state);
            }
        }
    }

    /**
     * Draw every active particle with the part of its owning sprite.
     */
    public void render(Graphics g)
    {
        // Slots draw in index order, so higher slots appear over lower ones.
        for (int i = 0; i < this.posX; i++)
        {
            Sprite state;
            if ((state = this.frames[i]).state != 2) continue;
            // Position is converted from 8.8 to pixels before adding the keyframe offset; a part
            // index of -1 is skipped by drawPart.
            state.parent.drawPart(g, state.width,
                (state.cursor >> 8) + state.offsetX,
                (state.angle >> 8) + state.offsetY,
                state.flags);
        }
    }
}
