import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all callers share one set of archive, music, buffer and bit-cursor
 * state.
 */
final class GameEngine {
    // Resource archive state: the index table loaded from "/h", the currently
    // loaded data block and the image archive.
    private static FakeMidlet midlet;
    /**
     * Offset table of the "/h" index file; its length bounds the record walk in lookupEntry.
     */
    private static int[] activeOffsets;
    /**
     * Index records of 3 bytes each: a little-endian 16-bit first key, then a kind byte that names
     * the block file holding that key range.
     */
    private static byte[] activeData;
    /**
     * First key of the block currently held in the primary slot, or -1 when the slot holds no real
     * block.
     */
    private static int activeIndex;
    /**
     * Primary slot: loadResource always writes its result here, and it holds the current non-image
     * block.
     */
    private static int[] primaryOffsets;
    private static byte[] primaryData;
    /**
     * Secondary slot: the image archive (kind 'i'), kept until clearCache drops it.
     */
    private static int[] secondaryOffsets;
    private static byte[] secondaryData;
    /**
     * 256 precomputed entries built by initCrcTable; crc32 fails with a NullPointerException until
     * that has run.
     */
    private static int[] crcTable;

    /**
     * The only music player; playMusic replaces it and stopMusic releases it and sets it to null.
     */
    protected static Player musicPlayer = null;

    /**
     * In the code below, playback only happens while this flag is false; setting it true stops
     * music.
     */
    protected static boolean musicEnabled = true;

    // Whether the music loops indefinitely instead of playing once.
    protected static boolean musicLoop = false;

    // Optional listener registered on the music player.
    protected static PlayerListener playerListener = null;

    // Screen dimensions used to clamp the tile map view.
    protected static int screenWidth;
    protected static int screenHeight;

    // Shared DirectGraphics used for flipped drawing.
    protected static DirectGraphics directGraphics;

    // Off-screen tile buffers, one per slot.
    private static ImageCache[] imageStrips;

    // Off-screen Graphics contexts paired with image strips.
    private static Graphics[] bufferGraphics;

    // Per-buffer counters, reset when a buffer is created.
    protected static int[] bufferUsage;

    // Number of live tile maps; decremented on release.
    protected static int tileMapCount = 0;

    // Shared scratch image/graphics pair used by tile rendering code.
    private static ImageCache sharedStrip;
    /**
     * DirectGraphics over sharedStrip's image; drawCell renders each tile through it.
     */
    private static DirectGraphics sharedGraphics;

    // Quarter-wave sine table installed by setSinTable.
    private static int[] sinTable = null;

    // Engine-managed random source; created at startup.
    protected static Random random = null;

    // Bit cursor into bitBuffer.
    protected static int bitPosition;

    // Buffer read and written bit by bit.
    protected static byte[] bitBuffer;

    /**
     * Resetting activeIndex to -1 makes the next switchBlock for a non-image block reload it. Mode
     * 2 keeps the image archive; any other mode drops it too. activeOffsets and activeData are
     * left alone, so lookups keep working.
     */
    public static final void clearCache(int mode) {
        // Drop cached lookup tables so they can be reloaded on next access.
        primaryOffsets = null;
        primaryData = null;
        activeIndex = -1;

        if (mode != 2) {
            secondaryOffsets = null;
            secondaryData = null;
        }
    }

    /**
     * Must run before any lookup. The index table is read into the primary slot and then aliased
     * as the active table; activeIndex -1 marks the primary slot as holding no real block, so the
     * first switchBlock loads one even though primaryOffsets is set.
     */
    protected static final void initResources(FakeMidlet suiteMidlet) {
        midlet = suiteMidlet;
        loadResource("/h");
        activeOffsets = primaryOffsets;
        activeData = primaryData;
        activeIndex = -1;
    }

    protected static final void releaseActive() {
        activeOffsets = null;
        activeData = null;
        // The -1 takes the branch in clearCache that also drops the image archive.
        clearCache(-1);
    }

    private static void switchBlock(int index) {
        // Determine the resource block that holds this index and make sure it is loaded.
        int entry = lookupEntry(index);
        // Bits 16–23 of the entry hold the kind character, which names the file: kind 'a' maps to
        // "/a".
        char kind = (char) ((entry >> 16) & 0xff);
        String path = "/" + kind;
        // The image archive is loaded at most once; later requests return at once until clearCache
        // drops it.
        if (kind == 'i') {
            if (secondaryOffsets != null) {
                // already loaded
                return;
            }
            // loadResource always fills the primary slot, so the current primary block is saved
            // and restored around it after the archive's arrays move to the secondary slot.
            int[] savedOffsets = primaryOffsets;
            byte[] savedData = primaryData;
            loadResource(path);
            secondaryOffsets = primaryOffsets;
            secondaryData = primaryData;
            primaryOffsets = savedOffsets;
            primaryData = savedData;
            return;
        }
        // All other blocks share the single primary slot, keyed by their first key (low 16 bits).
        // A block is reloaded only when a different one is asked for, so alternating between two
        // blocks reloads each time.
        int slot = entry & 0xffff;
        if (activeIndex != slot) {
            primaryOffsets = null;
            primaryData = null;
            activeIndex = slot;
            loadResource(path);
        }
    }

    private static boolean loadResource(String path) {
        // Open the requested resource and decode its block offset table.
        DataInputStream stream = new DataInputStream(midlet.getClass()
                .getResourceAsStream(FakeMidlet.getString(path, "_01", true)));
        primaryOffsets = null;
        primaryData = null;
        try {
            // File layout as read: a little-endian 32-bit count, count+1 little-endian 32-bit
            // offsets, then the payload. Example: count 2 with offsets 16, 40, 90 gives a 74-byte
            // payload, since its length is the last offset minus the first.
            int count = (stream.readByte() & 255) + ((stream.readByte() & 255) << 8)
                    + ((stream.readByte() & 255) << 16) + ((stream.readByte() & 255) << 24);
            int i;
            primaryOffsets = new int[count + 1];

            // Read the start offsets for each block entry.
            for (i = 0; i < primaryOffsets.length; i++) {
                primaryOffsets[i] = (stream.readByte() & 255) + ((stream.readByte() & 255) << 8)
                        + ((stream.readByte() & 255) << 16) + ((stream.readByte() & 255) << 24);
            }

            // Load the complete data payload so individual entries can be sliced out later.
            primaryData = new byte[primaryOffsets[i - 1] - primaryOffsets[0]];
            // read may return fewer bytes than asked for, so the loop repeats until the buffer is
            // full or the stream ends.
            int len = 0;
            i = 0;
            do {
                int read = stream.read(primaryData, len, primaryData.length - len);
                i = read;
                len += read;
            } while (i != -1 && len < primaryData.length);
        } catch (IOException e) {
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        // Requests a collection so the arrays dropped above can be reclaimed before the next
        // allocation.
        System.gc();
        // The result is true in every case; after an I/O error the arrays are left null or only
        // partly filled.
        return true;
    }

    private static int lookupEntry(int key) {
        // Walk the block table to find the best match for the requested index, returning entry metadata.
        int outType = 0;
        int lastOffset = 0;
        int i = 0;
        for (int count = activeOffsets.length; i < count; i++) {
            // The loop keeps the last record whose first key is at or below key.
            int offset = (activeData[i * 3 + 0] & 255) + ((activeData[i * 3 + 0 + 1] & 255) << 8);
            if (key > offset) {
                lastOffset = offset;
                continue;
            }
            // Overshooting means the previous record owns the key, so i steps back to read its
            // kind while lastOffset still holds its start. Example: records (0,'a'), (50,'b'),
            // (120,'i') and key 70: the record at 120 overshoots, so the result is kind 'b' with
            // start 50.
            if (key < offset) {
                i--;
            } else {
                lastOffset = offset;
            }
            outType = activeData[i * 3 + 2];
            break;
        }
        // Packs the kind into bits 16–23 and the block's first key into the low 16 bits. If key is
        // past every record, the loop ends without a break and the kind is 0.
        return ((outType & 255) << 16) | (lastOffset & 65535);
    }

    public static final ImageCache loadImages(int first, int count) {
        // Load a sequence of embedded sprite images and bundle them into an ImageCache.
        switchBlock(first);
        // Loads count+1 images, keys first through first+count. Only first is passed to
        // switchBlock, so all of them must lie in the image archive.
        int total = count + 1;
        ImageCache strip = new ImageCache(total);
        for (int i = 0; i < total; i++) {
            byte[] imageBytes = readBlock(first + i, secondaryOffsets, secondaryData);
            setImage(strip, i, Image.createImage(imageBytes, 0, imageBytes.length));
        }
        // Recording the first key lets recolorStrip reload the same PNG entries as lastIndex + i.
        strip.lastIndex = first;
        return strip;
    }

    public static final ByteBuffer openCursor(int index) {
        // Load the underlying resource entry for the given index.
        switchBlock(index);
        // The entry is copied out of the primary slot, so the buffer stays valid after the slot is
        // reloaded.
        return new ByteBuffer(readBlock(index, primaryOffsets, primaryData), index);
    }

    public static final int blockLength(ByteBuffer buffer) {
        // Passes the buffer's limit field to computeLength as a resource key, so the result is
        // that entry's length from the offset table.
        return computeLength(buffer.limit);
    }

    public static final void skipHeader(ByteBuffer buffer) {
        // Array and palette entries open with the same 7-byte header that readRawBytes skips.
        buffer.position += 7;
    }

    public static final int readInt(ByteBuffer buffer) {
        // Extract a 32-bit integer from the block using little-endian ordering.
        return (buffer.data[buffer.position++] & 255) + ((buffer.data[buffer.position++] & 255) << 8)
                + ((buffer.data[buffer.position++] & 255) << 16)
                + ((buffer.data[buffer.position++] & 255) << 24);
    }

    /**
     * Copies count bytes from the current position and then advances. A count of 0 gives an empty
     * array; a count past the end throws before position moves.
     */
    public static final byte[] readBytes(ByteBuffer buffer, int count) {
        byte[] bytes = null;
        bytes = new byte[count];
        System.arraycopy(buffer.data, buffer.position, bytes, 0, bytes.length);
        buffer.position += count;
        return bytes;
    }

    public static final byte[] loadBlockBytes(int index) {
        // Load the raw bytes of an entry from the image archive.
        switchBlock(index);
        return readBlock(index, secondaryOffsets, secondaryData);
    }

    private static int computeLength(int key) {
        // Compute the byte length of a resource entry from the offset table, skipping a zero next offset.
        int entry = lookupEntry(key);
        // rel is the entry's position within its block's offset table. Example: offsets 16, 40, 0,
        // 90 and rel 1: offsets[2] is 0, so the length is 90 - 40 = 50.
        int rel = key - (entry & 65535);
        char kind = (char) ((entry >> 16) & 255);
        // Kind 'i' reads the image archive's table; every other kind reads the primary slot, which
        // must already hold that key's block.
        int[] offsets = kind == 'i' ? secondaryOffsets : primaryOffsets;
        return (offsets[rel + 1] == 0 ? offsets[rel + 2] : offsets[rel + 1]) - offsets[rel];
    }

    private static byte[] readBlock(int key, int[] offsets, byte[] data) {
        // Slice out the raw payload for the given resource entry.
        byte[] block = new byte[computeLength(key)];
        // The start is taken relative to offsets[0] because loadResource put the byte at that
        // offset into data[0]. Each call runs lookupEntry twice, once here and once in
        // computeLength.
        System.arraycopy(data, offsets[key - (lookupEntry(key) & 65535)] - offsets[0], block, 0, block.length);
        return block;
    }

    /**
     * Reads a whole resource one byte at a time, outside the block archive. Mode 2 decodes it into
     * a one-image strip, any other mode returns the raw bytes, and an IOException returns null.
     */
    public static final Object readResource(FakeMidlet midlet, String path, int mode) {
        try {
            InputStream resourceAsStream = midlet.getClass()
                    .getResourceAsStream(FakeMidlet.getString(path, "_01", true));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Copy the entire resource stream into memory.
            int i;
            do {
                if ((i = resourceAsStream.read()) == -1) {
                    break;
                }
                stream.write(i);
            } while (true);
            resourceAsStream.close();
            stream.close();
            byte[] bytes = stream.toByteArray();
            if (mode == 2) {
                return createStripFromBytes(bytes, 0, bytes.length);
            }
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    protected static final byte[] extractEntry(int key) {
        // Extract the payload bytes for an entry stored in the secondary image archive.
        int rel = key - (lookupEntry(key) & 65535);
        // Each entry is a PNG. After the 8-byte signature and the 25-byte IHDR chunk, offset 33
        // holds the next chunk's big-endian length and offset 41 its data, the bytes patchPalette
        // replaces; those data bytes are returned.
        int start = secondaryOffsets[rel] - secondaryOffsets[0] + 33;
        int length;
        byte[] block = new byte[length = ((secondaryData[start] & 255) << 24)
                + ((secondaryData[start + 1] & 255) << 16) + ((secondaryData[start + 2] & 255) << 8)
                + (secondaryData[start + 3] & 255)];
        System.arraycopy(secondaryData, (secondaryOffsets[rel] - secondaryOffsets[0]) + 41, block, 0, block.length);
        return block;
    }

    public static final void initCrcTable() {
        // Precompute a table of CRC32 values for later lookups during checksum calculations.
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int n = i;
            // Each entry is the CRC state after shifting one byte through eight rounds, lowest bit
            // first, so crc32 can handle a whole byte with one lookup.
            for (int k = 8; k > 0; k--) {
                if ((n & 1) == 1) {
                    n = (n >>> 1) ^ -306674912;
                } else {
                    n >>>= 1;
                }
            }
            crcTable[i] = n;
        }
    }

    public static final int crc32(byte[] data, int offset, int length) {
        // Standard CRC32 implementation processing bytes[offset, offset+length).
        int crc = -1;
        do {
            // length is tested before it is decremented, so exactly length bytes are processed.
            int l = length;
            length = l - 1;
            if (l == 0) {
                return ~crc;
            }
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ (crc >>> 8);
        } while (true);
    }

    public static final boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * Returns the new flag value.
     */
    public static final boolean toggleMusic() {
        return setMusicEnabled(!musicEnabled);
    }

    /**
     * Going by the code, setting the flag true stops playback, and playMusic plays only while it
     * is false.
     */
    public static final synchronized boolean setMusicEnabled(boolean enabled) {
        try {
            if (enabled) {
                musicEnabled = true;
                // Without looping, the player is fully released. With looping it is only stopped,
                // so the false branch below can restart that same player.
                if (!musicLoop) {
                    stopMusic();
                } else {
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                    }
                }
            } else {
                musicEnabled = false;
                // Only a looping player is restarted, with an endless loop count. If no player
                // exists, the NullPointerException is caught below and nothing plays.
                if (musicLoop) {
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
            }
        } catch (Exception e) {
        }
        return musicEnabled;
    }

    public static final synchronized void playMusic(FakeMidlet midlet, String path) {
        try {
            if (!musicEnabled) {
                // States 0 and 300 are Player.CLOSED and PREFETCHED. Any other state, such as a
                // started player, makes the call return, so a playing track is not replaced.
                if (musicPlayer != null && musicPlayer.getState() != 0 && musicPlayer.getState() != 300) {
                    return;
                }
                // The old player is released before the new one is created.
                stopMusic();
                musicPlayer = Manager.createPlayer(
                        midlet.getClass().getResourceAsStream(FakeMidlet.getString(path, "_01", true)), "audio/midi");
                // The listener is attached before prefetch and start, so it receives their events.
                if (playerListener != null) {
                    musicPlayer.addPlayerListener(playerListener);
                }
                musicPlayer.prefetch();
                // A loop count of -1 repeats forever; 1 plays once.
                if (musicLoop) {
                    musicPlayer.setLoopCount(-1);
                } else {
                    musicPlayer.setLoopCount(1);
                }
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public static final synchronized void stopMusic() {
        if (musicPlayer != null) {
            try {
                // Each release step has its own try, so one failure does not skip the rest.
                // Clearing the field afterwards lets playMusic and setMusicEnabled see that no
                // player exists.
                musicPlayer.stop();
            } catch (Exception e) {
            }

            try {
                musicPlayer.deallocate();
            } catch (Exception e) {
            }

            try {
                musicPlayer.close();
            } catch (Exception e) {
            }

            try {
                if (playerListener != null) {
                    musicPlayer.removePlayerListener(playerListener);
                }
            } catch (Exception e) {
            }

            musicPlayer = null;
        }

    }

    public static final void initEngine(FakeMidlet midlet, int width, int height, int sharedWidth, int sharedHeight,
            int bufferCount) {
        // Initialise shared engine state (resources, RNG, CRC table, buffers).
        initResources(midlet);
        random = new Random();
        initCrcTable();
        screenWidth = width;
        screenHeight = height;
        initBuffers(bufferCount, sharedWidth, sharedHeight);
    }

    public static final void shutdown() {
        // Release all cached data so that game memory can be reclaimed.
        stopMusic();
        random = null;
        sinTable = null;
        bitBuffer = null;
        crcTable = null;
        releaseBuffers();
        // releaseActive ends with clearCache(-1), which also drops the image archive.
        releaseActive();
    }

    public static final void readSave(byte[] data) {
        // Retrieve persisted save data from the platform record store.
        RecordStore store = null;
        try {
            // On first run the store is empty, so the caller's array is written as record 1 and
            // read straight back; in effect its contents become the defaults.
            if ((store = RecordStore.openRecordStore("savCJ", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            // RMS numbers the first record 1. data.length bytes are copied back, so a shorter
            // stored record throws in arraycopy and leaves the caller's array unchanged.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            System.arraycopy(record, 0, data, 0, data.length);
            System.gc();
        } catch (Exception e) {
            try {
                // A failed add or get leaves the store open.
                if (store != null) store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    public static final void writeSave(byte[] data) {
        // Persist save data into the platform record store.
        RecordStore store = null;
        try {
            // Creates record 1 on the first save and overwrites it afterwards, so the store holds
            // a single record.
            if ((store = RecordStore.openRecordStore("savCJ", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            try {
                // A failed add or set leaves the store open.
                if (store != null) store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    public static final void drawStripRegion(Graphics graphics, ImageCache strip, int x, int y, int anchor, int srcX,
            int srcY, int width, int height, int flip) {
        // Draw a rectangular region from an image strip, optionally flipping and clipping.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Clipping to the destination rectangle and drawing the whole image shifted by (srcX,
        // srcY) shows only the source region; the saved clip is restored at the end.
        graphics.clipRect(x, y, width, height);
        if (flip == 0) {
            // Anchor 20 is TOP|LEFT; the anchor argument is used only on the flipped path.
            graphics.drawImage(strip.images[0], x - srcX, y - srcY, 20);
        } else {
            int drawX = srcX;
            int drawY = srcY;
            int flipFlags = 0;
            // Flip value 2 maps to DirectGraphics FLIP_HORIZONTAL (8192) and value 1 to
            // FLIP_VERTICAL (16384). Mirroring moves the region, so its left edge is measured from
            // the image's right side: image width 64, srcX 16 and width 16 give drawX 32.
            if ((flip & 2) != 0) {
                flipFlags = 8192;
                drawX = strip.images[0].getWidth() - (srcX + width);
            }
            if ((flip & 1) != 0) {
                flipFlags |= 16384;
                drawY = strip.images[0].getHeight() - (srcY + height);
            }
            // Draws through the static directGraphics instead of graphics, so the clip set above
            // takes effect only if that DirectGraphics wraps the same Graphics.
            directGraphics.drawImage(strip.images[0], x - drawX, y - drawY, anchor, flipFlags);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawStripFlipped(DirectGraphics graphics, ImageCache strip, int x, int y, int w, int h,
            int flip) {
        // Draw a strip image offset to the given region using DirectGraphics with optional flip flags.
        int drawX = x;
        int drawY = y;
        int flipFlags = 0;
        if ((flip & 2) != 0) {
            flipFlags = 8192;
            drawX = strip.images[0].getWidth() - (x + w);
        }
        if ((flip & 1) != 0) {
            flipFlags |= 16384;
            drawY = strip.images[0].getHeight() - (y + h);
        }
        // Negative offsets put the chosen tile at the target's origin; drawCell relies on this to
        // render one tile into the top-left corner of the scratch image.
        graphics.drawImage(strip.images[0], -drawX, -drawY, 20, flipFlags);
    }

    public static final void releaseTileMap(TileLayer layer) {
        // Release the tile data for a tilemap instance.
        layer.tiles = null;
        layer.params = null;
        layer.cache = null;
        // Drops the layer's arrays and lowers the live count; the layer's buffer slot stays
        // allocated.
        tileMapCount--;
    }

    protected static final void initBuffers(int count, int sharedW, int sharedH) {
        imageStrips = new ImageCache[count];
        bufferGraphics = new Graphics[count];
        bufferUsage = new int[count];
        // The shared strip is copied whole for every tile, so its size sets how much of the buffer
        // each drawCell call covers.
        sharedStrip = createStrip(sharedW, sharedH);
        Graphics g;
        sharedGraphics = DirectUtils.getDirectGraphics(
                g = sharedStrip.images[0].getGraphics());
    }

    public static final void releaseBuffers() {
        if (imageStrips != null) {
            // releaseStrip does nothing for a slot that createBuffer never filled.
            for (int i = 0; i < imageStrips.length; i++) {
                releaseStrip(imageStrips[i]);
                bufferGraphics[i] = null;
                imageStrips[i] = null;
                bufferGraphics[i] = null;
            }
        }
        imageStrips = null;
        bufferGraphics = null;
        bufferUsage = null;
        releaseStrip(sharedStrip);
        sharedStrip = null;
        sharedGraphics = null;
    }

    public static final void createBuffer(int index, int w, int h,
            int tileW, int tileH) {
        // Rounds the view up to whole tiles and adds two spare tiles per axis, which gives room
        // for the column or row that redrawEdges draws beyond the view. Example: w 176 and tileW
        // 16 give (11 + 2) × 16 = 208 pixels.
        int cols = ((w + tileW - 1) / tileW + 2) * tileW;
        int rows = ((h + tileH - 1) / tileH + 2) * tileH;
        imageStrips[index] = createStrip(cols, rows);
        bufferGraphics[index] = imageStrips[index].images[0].getGraphics();
        bufferUsage[index] = 0;
    }

    /**
     * Cells are stored row by row with params[0] cells per row; only the low byte, the tile
     * number, is returned, not the attribute byte.
     */
    public static final int getTile(TileLayer layer, int x, int y) {
        return layer.tiles[y * layer.params[0] + x] & 255;
    }

    public static final void setTile(TileLayer layer, int x, int y,
            int tile, int attr, boolean redraw) {
        // The attribute goes in the high byte; drawCell later uses it as flip bits.
        layer.tiles[y * layer.params[0] + x] = (short) (((attr & 255) << 8)
                | (tile & 255));
        // Tile 0 means empty: drawCell draws nothing for it, so it is only stored.
        if (redraw && tile != 0) {
            int bufIdx = layer.params[12];
            int width = imageStrips[bufIdx].images[0].getWidth();
            int height = imageStrips[bufIdx].images[0].getHeight();
            int tileW = layer.params[2];
            int tileH = layer.params[3];
            int px = x * tileW;
            int py = y * tileH;
            // The position is measured from the view's tile-aligned corner, offset by the buffer
            // origin (params 16/17) and wrapped by the buffer size. Example: tileW 16 and view x
            // 40 give viewX 32, so cell x 5 lands 80 - 32 = 48 pixels right of the origin.
            int viewX = (layer.params[4] / tileW) * tileW;
            int viewY = (layer.params[5] / tileH) * tileH;
            drawCell(layer,
                    (layer.params[16] + (px - viewX) + width) % width,
                    (layer.params[17] + (py - viewY) + height) % height,
                    tile & 255, attr & 255);
        }
    }

    public static final void scrollTo(TileLayer layer, int x, int y, int w,
            int h) {
        // A view wider than the screen keeps its right edge: w 200 with screenWidth 176 moves x
        // right by 24 and sets w to 176. The vertical case works the same way.
        if (w > screenWidth) {
            x += w - screenWidth;
            w = screenWidth;
        }
        if (h > screenHeight) {
            y += h - screenHeight;
            h = screenHeight;
        }
        // params 10/11 become the previous view position for updateTileMap's delta; an
        // Integer.MAX_VALUE marker in params[10] is kept in place instead of being overwritten.
        if (layer.params[10] != Integer.MAX_VALUE) {
            layer.params[10] = layer.params[4];
            layer.params[11] = layer.params[5];
        }
        layer.params[4] = x;
        layer.params[5] = y;
        layer.params[6] = w;
        layer.params[7] = h;
        updateTileMap(layer);
    }

    public static final void drawTileMap(TileLayer layer, Graphics graphics, int x, int y) {
        // Bit 2 of params[15] marks a pinned layer. An unpinned layer is skipped when its view
        // lies outside the map (params 8/9 give its extent), and a negative view origin shifts the
        // screen position by the same amount.
        if ((layer.params[15] & 2) == 0) {
            if (layer.params[4] + layer.params[6] <= 0
                    || layer.params[5] + layer.params[7] <= 0
                    || layer.params[4] >= layer.params[8]
                    || layer.params[5] >= layer.params[9]) {
                return;
            }
            if (layer.params[4] < 0) {
                x -= layer.params[4];
            }
            if (layer.params[5] < 0) {
                y -= layer.params[5];
            }
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // The buffer wraps in both axes, so the view is drawn in up to four pieces. params 18/19
        // give the size from the origin (16, 17) to the buffer's right and bottom edges, and 20/21
        // the wrapped rest drawn from 0. Example: buffer 208 wide, origin 160 and view 176 give
        // 48, then 128.
        int bufIdx = layer.params[12];
        if (layer.params[18] > 0 && layer.params[19] > 0) {
            drawStripRegion(graphics, imageStrips[bufIdx],
                    x, y, 20,
                    layer.params[16], layer.params[17], layer.params[18], layer.params[19], 0);
        }
        if (layer.params[18] > 0 && layer.params[21] > 0) {
            drawStripRegion(graphics, imageStrips[bufIdx],
                    x, y + layer.params[19], 20,
                    layer.params[16], 0, layer.params[18], layer.params[21], 0);
        }
        if (layer.params[20] > 0 && layer.params[21] > 0) {
            drawStripRegion(graphics, imageStrips[bufIdx],
                    x + layer.params[18], y + layer.params[19], 20,
                    0, 0, layer.params[20], layer.params[21], 0);
        }
        if (layer.params[20] > 0 && layer.params[19] > 0) {
            drawStripRegion(graphics, imageStrips[bufIdx],
                    x + layer.params[18], y, 20,
                    0, layer.params[17], layer.params[20], layer.params[19], 0);
        }
        // The pinned bit lasts only until the next draw.
        layer.params[15] &= ~2;
    }

    /**
     * Pins the layer until the next drawTileMap and stores a scroll direction; updateTileMap then
     * uses x and y as the delta instead of the measured move, and does not clip the view to the
     * map.
     */
    public static final void setPinned(TileLayer layer, int x, int y) {
        layer.params[15] |= 2;
        layer.params[28] = x;
        layer.params[29] = y;
    }

    private static void updateTileMap(TileLayer layer) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int x = layer.params[4];
        int y = layer.params[5];
        int w = layer.params[6];
        int h = layer.params[7];
        int flags = 0;
        // Nothing is drawn when the view lies wholly outside the map or has not moved since the
        // last update.
        if (x >= layer.params[8] || y >= layer.params[9]
                || x + w <= 0 || y + h <= 0) {
            return;
        }
        int dx = x - layer.params[10];
        int dy = y - layer.params[11];
        if (dx == 0 && dy == 0) {
            return;
        }
        // An unpinned view is clipped to the map. flags record which edges were cut (1 left, 8
        // top, 2 right, 4 bottom), so redrawEdges draws no row or column outside the map.
        if ((layer.params[15] & 2) == 0) {
            if (x < 0) {
                w += x;
                x = 0;
                flags = 1;
            }
            if (y < 0) {
                h += y;
                y = 0;
                flags |= 8;
            }
            if (x + w >= layer.params[8]) {
                w = layer.params[8] - x;
                flags |= 2;
            }
            if (y + h >= layer.params[9]) {
                h = layer.params[9] - y;
                flags |= 4;
            }
        }
        boolean redraw;
        // A jump of more than one tile on either axis cannot be patched with a single new column
        // or row, so the whole view is redrawn.
        if ((layer.params[15] & 2) == 0
                && (Math.abs(dx) > tileW || Math.abs(dy) > tileH)) {
            redrawRegion(layer, x, y, w, h);
            redraw = true;
        } else {
            if ((layer.params[15] & 2) != 0) {
                // When pinned, the stored direction replaces the delta, and the rendered bound on
                // that side is moved to the tile-aligned view edge before redrawEdges tests it.
                if ((dx = layer.params[28]) > 0) {
                    layer.params[24] = ((x + w) / tileW) * tileW;
                } else {
                    if (dx < 0) {
                        layer.params[22] = (x / tileW) * tileW;
                    }
                }
                if ((dy = layer.params[29]) > 0) {
                    layer.params[25] = ((y + h) / tileH) * tileH;
                } else {
                    if (dy < 0) {
                        layer.params[23] = (y / tileH) * tileH;
                    }
                }
            }
            redraw = redrawEdges(layer, dx, dy, x, y, w, h, flags);
        }
        // After any drawing, the rendered bounds in params 22–25 are reset to the view rounded out
        // to whole tiles: x 37, w 100 and tileW 16 give 32 to 144.
        if (redraw) {
            layer.params[22] = (x / tileW) * tileW;
            layer.params[23] = (y / tileH) * tileH;
            layer.params[24] = ((x + w + tileW - 1) / tileW) * tileW;
            layer.params[25] = ((y + h + tileH - 1) / tileH) * tileH;
        }
        // The clipped position becomes the previous position for the next delta.
        layer.params[10] = x;
        layer.params[11] = y;
    }

    private static void redrawRegion(TileLayer layer, int x, int y, int w,
            int h) {
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int colStart = x / tileW;
        int colEnd = (x + w - 1) / tileW;
        int rowStart = y / tileH;
        int rowEnd = (y + h - 1) / tileH;
        // The buffer origin restarts at params 26/27 rounded up to whole tiles, and every tile of
        // the view is drawn from there, row by row.
        layer.params[16] = ((layer.params[26] + tileW - 1) / tileW) * tileW;
        layer.params[17] = ((layer.params[27] + tileH - 1) / tileH) * tileH;
        int pixelY = layer.params[17];
        for (int row = rowStart; row <= rowEnd; row++) {
            int pixelX = layer.params[16];
            // Map indices wrap by the map size, so rows and columns just outside the map repeat
            // the opposite side.
            int rowBase = ((row + layer.params[1]) % layer.params[1])
                    * layer.params[0];
            for (int col = colStart; col <= colEnd; col++) {
                int colIndex = (col + layer.params[0]) % layer.params[0];
                short tileEntry = layer.tiles[rowBase + colIndex];
                drawCell(layer, pixelX, pixelY, tileEntry & 255,
                        (tileEntry & 65280) >> 8);
                pixelX += tileW;
            }
            pixelY += tileH;
        }
        // A pinned view is not clipped, so x or y may be negative. Adding the map width or height
        // when the position is not past it keeps the remainder below from going negative.
        if ((layer.params[15] & 2) != 0) {
            if (x - layer.params[8] <= 0) {
                x += layer.params[8];
            }
            if (y - layer.params[9] <= 0) {
                y += layer.params[9];
            }
        }
        // The origin then moves by the sub-tile offset so the view can start mid-tile: x 37 with
        // tileW 16 adds 5. The view fits in one piece, so the wrap sizes 20/21 are zero.
        layer.params[16] += x % tileW;
        layer.params[17] += y % tileH;
        layer.params[18] = w;
        layer.params[19] = h;
        layer.params[21] = 0;
        layer.params[20] = 0;
    }

    private static boolean redrawEdges(TileLayer layer, int dx, int dy, int x,
            int y, int w, int h, int flags) {
        int bufIdx = layer.params[12];
        int destX = 0;
        int destY = 0;
        int srcRow = 0;
        int srcCol = 0;
        boolean redraw = false;
        int horizontal = 0;
        int vertical = 0;
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int width = imageStrips[bufIdx].images[0].getWidth();
        int height = imageStrips[bufIdx].images[0].getHeight();
        // The origin moves with the view and wraps by the buffer size. Adding the size first
        // handles negative deltas: origin 8, dx -16 and width 208 give 200.
        layer.params[16] = (layer.params[16] + dx + width) % width;
        layer.params[17] = (layer.params[17] + dy + height) % height;
        if (dx > 0) {
            // Scrolling right draws the map column just past the view's right edge, w pixels after
            // the origin. This happens only once the view has reached the rendered right bound in
            // params[24] and that edge was not clipped.
            horizontal = x >= layer.params[24] - w && (flags & 2) == 0 ? 1 : 0;
            srcCol = ((x + w) / tileW + layer.params[0]) % layer.params[0];
            destX = (layer.params[16] + w + width) % width;
        } else if (dx < 0) {
            // Scrolling left draws the view's first column at the origin, once the view passes the
            // rendered left bound in params[22] and the left edge was not clipped.
            horizontal = (x < layer.params[22] && (flags & 1) == 0) ? 1 : 0;
            srcCol = ((x / tileW) + layer.params[0]) % layer.params[0];
            destX = layer.params[16];
        }
        if (dx != 0) {
            // Splits the view width at the buffer's right edge into the two pieces drawTileMap
            // draws.
            layer.params[18] = width - layer.params[16];
            if (layer.params[18] >= w) {
                layer.params[18] = w;
                layer.params[20] = 0;
            } else {
                layer.params[20] = w - layer.params[18];
            }
            if (horizontal != 0) {
                int rowStart = y / tileH;
                int rowEnd = (y + h - 1) / tileH;
                destY = layer.params[17];
                for (int row = rowStart; row <= rowEnd; row++) {
                    int rowBase = ((row + layer.params[1]) % layer.params[1])
                            * layer.params[0];
                    short tileEntry = layer.tiles[rowBase + srcCol];
                    drawCell(layer, destX, destY, tileEntry & 255,
                            (tileEntry & 65280) >> 8);
                    // Each cell moves one tile down and wraps at the bottom of the buffer.
                    destY = (destY + tileH + height) % height;
                }
                redraw = true;
            }
        }
        // Vertical handling mirrors the horizontal: the row below the view or the view's top row,
        // tested against bounds 25/23 and clip flags 4/8.
        if (dy > 0) {
            vertical = y >= layer.params[25] - h && (flags & 4) == 0 ? 1 : 0;
            srcRow = ((y + h) / tileH + layer.params[1]) % layer.params[1];
            destY = (layer.params[17] + h + height) % height;
        } else if (dy < 0) {
            vertical = y < layer.params[23] && (flags & 8) == 0 ? 1 : 0;
            srcRow = (y / tileH + layer.params[1]) % layer.params[1];
            destY = layer.params[17];
        }
        if (dy != 0) {
            layer.params[19] = height - layer.params[17];
            if (layer.params[19] >= h) {
                layer.params[19] = h;
                layer.params[21] = 0;
            } else {
                layer.params[21] = h - layer.params[19];
            }
            if (vertical != 0) {
                int colStart = x / tileW;
                int colEnd = (x + w - 1) / tileW;
                int drawX = layer.params[16];
                // srcRow is already wrapped, so it indexes directly; columns wrap by the map
                // width.
                int rowBase = srcRow * layer.params[0];
                for (int col = colStart; col <= colEnd; col++) {
                    int colIndex = (col + layer.params[0]) % layer.params[0];
                    short tileEntry = layer.tiles[rowBase + colIndex];
                    drawCell(layer, drawX, destY, tileEntry & 255,
                            (tileEntry & 65280) >> 8);
                    drawX = (drawX + tileW + width) % width;
                }
                // Returns true when any column or row was drawn, which makes updateTileMap reset
                // the rendered bounds.
                return true;
            }
        }
        return redraw;
    }

    private static void drawCell(TileLayer layer, int x, int y, int tile,
            int attr) {
        // Tile numbers start at 1; 0 is an empty cell and draws nothing.
        if (tile - 1 < 0) {
            return;
        }
        tile--;
        int tileW = layer.params[2];
        int tileH = layer.params[3];
        int bufIdx = layer.params[12];
        // The target is snapped down to the tile grid, so callers may pass unaligned positions: x
        // 37 with tileW 16 lands at 32.
        int cellX = (x / tileW) * tileW;
        int cellY = (y / tileH) * tileH;
        // The layer's cache image is a tileset read row by row. A 64-pixel width with tileW 16
        // gives 4 columns, so tile number 6 (index 5) comes from (16, 16).
        int stripCols = layer.cache.images[0].getWidth() / tileW;
        int stripRows = layer.cache.images[0].getHeight();
        int srcY = 0;
        srcY = (tile / stripCols) * tileH;
        int srcX = (tile % stripCols) * tileW;
        // The tile is drawn into the scratch image at its origin, flipped by the attribute bits,
        // and then the whole scratch image is copied into the layer's buffer.
        drawStripFlipped(sharedGraphics, layer.cache, srcX, srcY, tileW, tileH, attr);
        bufferGraphics[bufIdx].drawImage(sharedStrip.images[0], cellX, cellY, 20);
    }

    protected static final void setImage(ImageCache strip, int index, Image image) {
        strip.images[index] = image;
    }

    /**
     * Ignores null; clears each image reference and then the array, so a second call does nothing.
     */
    public static final void releaseStrip(ImageCache strip) {
        if (strip != null && strip.images != null) {
            for (int i = 0; i < strip.images.length; i++) {
                strip.images[i] = null;
            }
            strip.images = null;
        }
    }

    public static final ImageCache createStrip(int w, int h) {
        // Allocate a single off-screen image strip with the given dimensions.
        ImageCache strip;
        // Image.createImage(w, h) returns a mutable image, which is what lets buffers and the
        // scratch strip get a Graphics.
        setImage(strip = new ImageCache(1), 0, Image.createImage(w, h));
        return strip;
    }

    public static final ImageCache createStripFromBytes(byte[] bytes, int offset, int length) {
        // Construct an image strip from encoded image data.
        ImageCache strip;
        setImage(strip = new ImageCache(1), 0,
                Image.createImage(bytes, offset, length));
        return strip;
    }

    public static final ImageCache recolorStrip(ImageCache strip, byte[] palette, int mode) {
        // Rebuild each frame of a strip with a replacement palette; returns the original strip on failure.
        try {
            int count = strip.images.length;
            ImageCache result = new ImageCache(count);
            for (int i = 0; i < count; i++) {
                byte[] block;
                // Each frame is rebuilt from its PNG entry at lastIndex + i, so the strip must
                // come from loadImages. Any failure, such as a bad key or a decode error, returns
                // the original strip.
                byte[] patched = patchPalette(block = loadBlockBytes(strip.lastIndex + i),
                        palette, mode);
                setImage(result, i, Image.createImage(patched, 0, patched.length));
            }
            return result;
        } catch (Exception e) {
            return strip;
        }
    }

    public static final byte[] patchPalette(byte[] block, byte[] palette, int mode) {
        // Replace the PLTE data of a PNG and, unless mode is -1, insert a tRNS chunk.
        byte[] first;
        byte[] second = first = null;
        int chunkIndex = 0;
        // Offset 33 holds the big-endian length of the chunk after IHDR, taken as the palette
        // length; the new palette must supply at least that many bytes, and they are written from
        // offset 41.
        int paletteLength = ((block[33] & 255) << 24) + ((block[34] & 255) << 16) +
                ((block[35] & 255) << 8) + (block[36] & 255);
        // The tRNS chunk has 4 length bytes, the type, mode bytes of 255 and one 0, then a CRC:
        // mode + 1 data bytes and 13 + mode bytes in all. Example mode 3: length 4 and data FF FF
        // FF 00, so palette entries 0–2 are opaque and entry 3 is transparent.
        if (mode != -1) {
            int k;
            byte[] chunk = new byte[13 + mode];
            for (int i = 0; i < chunk.length; i++) {
                chunk[i] = 0;
            }
            chunk[3] = (byte) (mode + 1);
            chunk[4] = (byte) 't';
            chunk[5] = (byte) 'R';
            chunk[6] = (byte) 'N';
            chunk[7] = (byte) 'S';
            for (k = 8; k < (8 + mode); k++) {
                chunk[k] = -1;
            }
            chunk[k] = 0;
            second = new byte[block.length + chunk.length];
            // The chunk is inserted at the fixed offset 93, which directly follows PLTE when PLTE
            // holds 48 bytes (41 + 48 + 4 CRC bytes).
            System.arraycopy(block, 0, second, 0, 93);
            System.arraycopy(chunk, 0, second, 93, chunk.length);
            System.arraycopy(block, 93, second, 93 + chunk.length, block.length - 93);
            // The insert comes after offset 41, so the palette lands at the same place in both
            // branches.
            System.arraycopy(palette, 0, second, 41 + chunkIndex, paletteLength);
            // The CRC covers the type and data, from chunk byte 4, and is stored big-endian in the
            // chunk's last four bytes.
            int chunkCrc = crc32(chunk, 4, (chunk[3] & 255) + 4);
            second[(93 + chunk.length - 4)] = (byte) ((chunkCrc & -16777216)
                    >> 24);
            second[(93 + chunk.length - 3)] = (byte) ((chunkCrc & 16711680)
                    >> 16);
            second[(93 + chunk.length - 2)] = (byte) ((chunkCrc & 65280)
                    >> 8);
            second[(93 + chunk.length - 1)] = (byte) (255 & chunkCrc);
        } else {
            second = new byte[block.length];
            System.arraycopy(block, 0, second, 0, block.length);
            System.arraycopy(palette, 0, second, 41 + chunkIndex, paletteLength);
        }
        // PLTE's CRC is recomputed over its type and data from offset 37 and written directly
        // after the data.
        int paletteCrc = crc32(second, 37 + chunkIndex, paletteLength + 4);
        second[((41 + chunkIndex + paletteLength) + 0)] = (byte) ((paletteCrc & -16777216) >> 24);
        second[((41 + chunkIndex + paletteLength) + 1)] = (byte) ((paletteCrc & 16711680) >> 16);
        second[((41 + chunkIndex + paletteLength) + 2)] = (byte) ((paletteCrc & 65280) >> 8);
        second[((41 + chunkIndex + paletteLength) + 3)] = (byte) (255 & paletteCrc);
        first = second;
        return second;
    }

    /**
     * Writes the low 24 bits big-endian into the index-th 3-byte slot: value 0x012345 at index 2
     * fills bytes 6–8 with 01 23 45. Higher bits are dropped.
     */
    public static final void writeMedium(byte[] data, int index, int value) {
        int pos = index * 3;
        data[pos] = (byte) ((value & 0xff0000) >> 16);
        data[pos + 1] = (byte) ((value & 0xff00) >> 8);
        data[pos + 2] = (byte) (value & 0xff);
    }

    public static final int abs(int value) {
        return Math.abs(value);
    }

    /**
     * random is null before initEngine and after shutdown.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int sinFixed(int angle) {
        // Provide sine lookup using a table of precomputed values.
        int idx;
        // The table covers a quarter wave of a 256-step circle (64 steps = 90 degrees). The angle
        // is folded by symmetry: above 128 it is minus the sine of 256 - angle, above 64 a mirror.
        // Angles 0, 64 and 128 index entries 0, 64 and 0, so the table needs 65 entries.
        if ((idx = angle & 255) > 128) {
            // Example: angle 200 returns -sinFixed(56), that is -sinTable[56]; angle 100 returns
            // sinTable[28]. Negative angles wrap through the mask, so -56 is treated as 200.
            return -sinFixed(256 - idx);
        }
        if (idx > 64) {
            return sinTable[128 - idx];
        }
        return sinTable[idx];
    }

    /**
     * The angle is masked before the subtraction and sinFixed masks again: angle 192 gives -128,
     * which masks to 128 and reads sinTable[0].
     */
    public static final int cosFixed(int angle) {
        // Cosine derived from the sine table for faster computation.
        return sinFixed(64 - (angle & 255));
    }

    /**
     * The product is formed as a long, so a large value times a table entry cannot overflow before
     * the shift; the arithmetic shift rounds negative results toward minus infinity.
     */
    public static final int scaleSin(long value, int angle) {
        // Scale by sine using 16.16 fixed-point arithmetic.
        return (int) ((value * sinFixed(angle)) >> 16);
    }

    /**
     * Equals value times cosFixed(angle), shifted the same way as scaleSin.
     */
    public static final int scaleCos(long value, int angle) {
        // Scale by cosine using fixed-point maths.
        return (int) ((value * sinFixed(64 - (angle & 255))) >> 16);
    }

    protected static final void setSinTable(int[] first, int[] second, int[] third) {
        // Install the quarter-wave sine table; the other tables are ignored.
        sinTable = first;
    }

    /**
     * Rewinds to bit 0. readBits and writeBits share this one cursor, so mixing them advances a
     * single position.
     */
    public static final void setBitBuffer(byte[] buffer) {
        bitBuffer = buffer;
        bitPosition = 0;
    }

    public static final void setBitPosition(int position) {
        bitPosition = position;
    }

    /**
     * Bits are read most significant first, and the first bit read becomes the top bit of the
     * result. Example: byte 0xB0 at position 0 and readBits(3) give binary 101 = 5, leaving the
     * cursor at 3.
     */
    public static final int readBits(int count) {
        int value = 0;
        for (int bit = 1; bit <= count; bit++) {
            int byteIndex = bitPosition >> 3;
            value += ((bitBuffer[byteIndex] >> (7 - (bitPosition - (byteIndex << 3)))) & 1) << (count - bit);
            bitPosition++;
        }
        return value;
    }

    /**
     * Writes the low count bits of value, most significant first, one bit at a time, so other bits
     * in the same byte are kept; higher bits of value are ignored.
     */
    public static final void writeBits(int value, int count) {
        int byteIndex = 0;
        byte mask = 0;
        for (int bit = 1; bit <= count; bit++) {
            byteIndex = bitPosition >> 3;

            mask = (byte) (1 << (7 - (bitPosition - (byteIndex << 3))));
            if ((value & (1 << (count - bit))) != 0) {
                bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] | mask);
            } else {
                // 255 ^ mask is computed as an int and cast back, giving a byte in which only this
                // bit is clear.
                bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex]
                        & ((byte) (255 ^ mask)));
            }
            bitPosition++;
        }
    }

    public static final int mapKey(Canvas canvas, int key) {
        int action;
        // Listed codes pass through unchanged: the MIDP key codes for '#', '*' and the digits 0,
        // 1, 3, 7 and 9, plus 9–12 and the listed negative codes. Every other code, including
        // digits 2, 4, 5, 6 and 8, becomes a game action through getGameAction.
        switch (key) {
            case -10:
            case -7:
            case -6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 35:
            case 42:
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                action = key;
                break;
            default:
                action = canvas.getGameAction(key);
                break;
        }
        return action;
    }
}
