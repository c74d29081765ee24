/*
 * A full-screen game canvas that keeps its shared state in static fields: graphics, screen size, a
 * 20-slot MIDI player cache, soft-key command bindings, per-frame key bitmasks, one-record save
 * stores and a reader for a packed resource file. Key callbacks gather bits in private fields, and
 * latchKeys copies them into the public fields once per frame. Soft-key presses become a pending
 * event that advanceEvent moves into lastEvent. openResource must run before seekResource or
 * getResource, which all share one stream. The constructor must run first, since the static
 * helpers use instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends GameCanvas {
    public static MainCanvas instance;
    public static Graphics g;
    public static int screenWidth;
    public static int screenHeight;

    private static boolean soundEnabled = true;
    /**
     * Parallel arrays indexed by slot; a slot is free when its name is null.
     */
    private static Player[] players = new Player[20];
    private static String[] playerNames = new String[20];
    /**
     * The player most recently started by playSound; starting another stops this one first, so at
     * most one is tracked.
     */
    private static Player currentPlayer;
    private static WorkerThread worker;

    /**
     * One type byte per command index; the soft-key fields hold such an index, or -1 for unbound.
     */
    private static byte[] commandData;
    private static int leftSoftCommand = -1;
    private static int rightSoftCommand = -1;
    public static int lastEvent = -1;
    /**
     * Set by a soft-key press and moved to lastEvent by advanceEvent, so lastEvent shows one press
     * for one call.
     */
    private static int pendingEvent = -1;

    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
    public static boolean anyKeyRepeat;

    /**
     * Accumulated by key callbacks between calls to latchKeys; the public counterparts above are
     * the frozen per-frame copy.
     */
    private static int pressedBits;
    private static int releasedBits;
    private static int heldBits;
    public static boolean anyKeyDown;

    /**
     * Filled by seekEntry; an offset of -1 means the last looked-up id is not in the table.
     */
    private static int resourceOffset;
    private static int resourceSize;
    private static DataInputStream resourceStream;

    static {
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] trnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    }

    public MainCanvas() {
        // Passing false keeps the key callbacks below active.
        super(false);
        setFullScreenMode(true);

        // Static helpers depend on these being set before any of them is called.
        instance = this;
        g = getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Dimensions are stored before the game loop is notified, so its handler sees the new
        // size.
        GameLoop.handleEvent(4);
    }

    public final void showNotify() {
        GameLoop.handleEvent(3);
    }

    public final void hideNotify() {
        GameLoop.handleEvent(1);
    }

    private static void stopCurrentPlayer() {
        if (currentPlayer != null) {
            // Stop and deallocate are tried separately so a failed stop still attempts
            // deallocation; the reference is cleared only if deallocation succeeds.
            try {
                currentPlayer.stop();
            } catch (Exception e) {}
            try {
                currentPlayer.deallocate();
                currentPlayer = null;
            } catch (Exception e) {}
        }
    }

    public static boolean isMidiSupported() {
        try {
            // A null protocol asks for types across all protocols; any exception counts as
            // unsupported.
            String[] types = Manager.getSupportedContentTypes(null);
            for (int index = 0; index < types.length; ++index) {
                if (types[index].equals("audio/midi")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopCurrentPlayer();
        }
    }

    public static int loadSound(String name, boolean flag) {
        // The worker starts on the first load; queuePlayback needs a loaded slot, so the worker
        // exists by then.
        if (worker == null) {
            worker = new WorkerThread();
            worker.start();
        }
        int found = -1;
        int freeSlot = -1;

        // A match stops the scan; otherwise freeSlot ends as the highest-index free slot, e.g.
        // with only slots 2 and 7 empty it is 7.
        for (int index = 0; index < 20; ++index) {
            if (playerNames[index] == null) {
                freeSlot = index;
            } else if (playerNames[index].equals(name)) {
                found = index;
                break;
            }
        }

        if (found >= 0) {
            return found;
        } else if (freeSlot < 0) {
            return -1;
        } else {
            Player player = null;
            try {
                (player = Manager.createPlayer(instance.getClass().getResourceAsStream(FakeMidlet.getString(new StringBuffer().append(name).append(".mid").toString(), "_02", false)), "audio/midi")).realize();
            } catch (Exception e) {}

            // If creation failed, player is null and the resulting exception is swallowed here;
            // the null check below then rejects the slot. Level 25 is on the 0 to 100 volume
            // scale.
            try {
                VolumeControl volume;
                (volume = (VolumeControl)player.getControl("VolumeControl")).setLevel(25);
            } catch (Exception e) {}

            if (player != null) {
                players[freeSlot] = player;
                playerNames[freeSlot] = name;
                return freeSlot;
            } else {
                return -1;
            }
        }
    }

    public static void queuePlayback(int slot, int loopCount) {
        if (slot >= 0 && slot < 20 && soundEnabled && players[slot] != null) {
            // The worker receives only the slot and loop count and does the playing itself.
            worker.submit(slot, loopCount);
        }
    }

    public static void playSound(int slot, int loopCount) {
        if (slot >= 0 && slot < 20 && soundEnabled && players[slot] != null) {
            // Each step has its own try, so a failing prefetch or rewind still lets the later
            // steps run; currentPlayer is set even if start fails.
            stopCurrentPlayer();
            Player player = players[slot];
            try {
                player.prefetch();
            } catch (Exception e) {}
            try {
                player.setMediaTime(0L);
            } catch (Exception e) {
            }

            try {
                player.setLoopCount(loopCount);
            } catch (Exception e) {}
            try {
                player.start();
            } catch (Exception e) {}
            currentPlayer = player;
        }
    }

    public static void stopSound(int slot) {
        // Only acts when this slot's player is the one currently tracked; other slots are left
        // alone.
        if (slot >= 0 && slot < 20 && players[slot] == currentPlayer) {
            stopCurrentPlayer();
        }

    }

    public static void releaseSound(int slot) {
        if (slot >= 0 && slot < 20 && players[slot] != null) {
            // Stopped and deallocated before closing, and the name is cleared so loadSound can
            // reuse the slot.
            stopSound(slot);
            players[slot].close();
            players[slot] = null;
            playerNames[slot] = null;
        }
    }

    public static boolean isSoundPlaying() {
        return false;
    }

    public static void loadCommands(byte[] data) {
        // Bindings and events are cleared before the table is replaced, so no index from the old
        // data survives.
        resetCommandState();
        commandData = data;
    }

    public static void runCommand(int index) {
        // commandData must have been loaded and index must be in range, or this throws. Types 0
        // and 2 both bind the left soft key, type 1 the right.
        switch (commandData[index]) {
            case 0:
                leftSoftCommand = index;
                break;
            case 1:
                rightSoftCommand = index;
                break;
            case 2:
                leftSoftCommand = index;
        }
    }

    public static void resetCommandState() {
        leftSoftCommand = -1;
        rightSoftCommand = -1;
        lastEvent = -1;
        pendingEvent = -1;
    }

    public static void advanceEvent() {
        // A pending event is visible in lastEvent for one call only; the next call yields -1
        // unless another soft key was pressed.
        lastEvent = pendingEvent;
        pendingEvent = -1;
    }

    public static int getSoftKeyCommand(int which) {
        return which == 0 ? leftSoftCommand : rightSoftCommand;
    }

    private static void latchSoftKey(int which) {
        // An unbound soft key leaves any earlier pending event in place.
        if (which == 0 && leftSoftCommand >= 0) {
            pendingEvent = leftSoftCommand;
        } else if (which == 1 && rightSoftCommand >= 0) {
            pendingEvent = rightSoftCommand;
        }

    }

    public static void clearInputState() {
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        anyKeyRepeat = false;
        pressedBits = 0;
        releasedBits = 0;
        heldBits = 0;
        anyKeyDown = false;
    }

    public final void keyPressed(int keyCode) {
        int mask;
        if (keyCode != 0) {
            anyKeyDown = true;
        }

        // Bit 262144 is the left soft key and 524288 the right, as set by keyCodeToMask.
        if (((mask = keyCodeToMask(keyCode)) & 262144) != 0) {
            latchSoftKey(0);
        } else if ((mask & 524288) != 0) {
            latchSoftKey(1);
        }

        pressedBits |= mask;
        heldBits |= mask;
    }

    public final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        // Held bits are not cleared here; latchKeys removes released keys from heldBits after
        // copying them, so a key pressed and released within one frame still shows as held for
        // that frame.
        releasedBits |= mask;
    }

    public final void keyRepeated(int keyCode) {
        int mask;
        if (keyCode != 0) {
            anyKeyDown = true;
        }

        mask = keyCodeToMask(keyCode);
        heldBits |= mask;
        // A repeat arriving before the next latchKeys removes the key from pressedBits, so only
        // held reports it for that frame.
        pressedBits &= ~mask;
    }

    public static void latchKeys() {
        // Example: key 5 pressed and released in the same frame gives keysPressed, keysReleased
        // and keysHeld all containing 64, and heldBits then drops 64.
        keysPressed = pressedBits;
        keysReleased = releasedBits;
        keysHeld = heldBits;
        anyKeyRepeat = anyKeyDown;
        pressedBits = 0;
        releasedBits = 0;
        heldBits &= ~keysReleased;
        anyKeyDown = false;
    }

    // Soft keys map to fixed bits, digit/star/pound keys to their own bits,
    // anything else falls back to the canvas game action.
    private static int keyCodeToMask(int keyCode) {
        // Digits map to bits 2 to 1024, pound 2048, star 4096, left 8192, right 16384, up 32768,
        // down 65536, fire 131072.
        if (keyCode == 0) {
            return 0;
        }
        if (keyCode == -6 || keyCode == 6) {
            return 262144;
        }
        if (keyCode == -7 || keyCode == 7) {
            return 524288;
        }
        int mask = 0;
        switch (keyCode) {
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 4096;
                break;
            case Canvas.KEY_NUM0:
                mask = 2;
                break;
            case Canvas.KEY_NUM1:
                mask = 4;
                break;
            case Canvas.KEY_NUM2:
                mask = 8;
                break;
            case Canvas.KEY_NUM3:
                mask = 16;
                break;
            case Canvas.KEY_NUM4:
                mask = 32;
                break;
            case Canvas.KEY_NUM5:
                mask = 64;
                break;
            case Canvas.KEY_NUM6:
                mask = 128;
                break;
            case Canvas.KEY_NUM7:
                mask = 256;
                break;
            case Canvas.KEY_NUM8:
                mask = 512;
                break;
            case Canvas.KEY_NUM9:
                mask = 1024;
                break;
            default:
                break;
        }
        if (mask == 0) {
            try {
                // getGameAction throws IllegalArgumentException for an invalid key code, which
                // maps to no bits.
                switch (instance.getGameAction(keyCode)) {
                    case Canvas.UP:
                        mask = 32768;
                        break;
                    case Canvas.LEFT:
                        mask = 8192;
                        break;
                    case Canvas.RIGHT:
                        mask = 16384;
                        break;
                    case Canvas.DOWN:
                        mask = 65536;
                        break;
                    case Canvas.FIRE:
                        mask = 131072;
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                mask = 0;
            }
        }
        return mask;
    }

    public static void setViewport(int x, int y, int width, int height) {
        if (g != null) {
            // The shift cancels the current translation, so the origin becomes exactly (x, y):
            // with a translation of (10, 5) and x of 3 it moves by -7, giving 3. The clip is then
            // set in the new coordinates.
            g.translate(-g.getTranslateX() + x, -g.getTranslateY() + y);
            g.setClip(0, 0, width, height);
        }
    }

    public static void saveRecord(String name, byte[] data) {
        RecordStore store;
        try {
            // Deleting first leaves the store with at most one record, which gets id 1 in the new
            // store and is what loadRecord reads. A missing store is fine; any other delete
            // failure abandons the save.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            return;
        }

        // Null data just leaves the store deleted.
        if (data != null) {
            store = null;
            try {
                (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    if (store != null) store.closeRecordStore();
                } catch (Exception e2) {
                }
            }

        }
    }

    public static byte[] loadRecord(String name) {
        Object record = null;
        RecordStore store = null;

        try {
            // Returns null for a missing store or any read failure, after trying to close the
            // store.
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
            return (byte[])record;
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {
            }
            return null;
        }
    }

    public static void openResource(String path) throws IOException {
        // A leading slash makes Class.getResourceAsStream look the name up from the root rather
        // than relative to the class's package.
        if (path.indexOf('/') != 0) {
            path = new StringBuffer().append('/').append(path).toString();
        }

        DataInputStream stream;
        // The first int of the pack is its length.
        int length = (stream = new DataInputStream(instance.getClass().getResourceAsStream(FakeMidlet.getString(path, "_02", false)))).readInt();
        // The mark is just past the length int, and seekEntry resets to it, so the 32767 read
        // limit bounds how far a seek can reach. A ByteArrayInputStream supports reset to its
        // start, which here is the same point.
        if (stream.markSupported()) {
            stream.mark(32767);
            resourceStream = stream;
        } else {
            byte[] buffer = new byte[length];
            stream.readFully(buffer);
            stream.close();
            resourceStream = new DataInputStream(new ByteArrayInputStream(buffer));
        }
    }

    public static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                // The field is cleared only if close succeeds.
                resourceStream = null;
            } catch (Exception e) {
            }

        }
    }

    public static DataInputStream openStream(String path) throws IOException {
        if (path.indexOf('/') != 0) {
            path = new StringBuffer().append('/').append(path).toString();
        }

        // The caller owns and must close this stream.
        return new DataInputStream(instance.getClass().getResourceAsStream(FakeMidlet.getString(path, "_02", false)));
    }

    public static DataInputStream seekResource(int id) throws IOException {
        // The returned stream is the shared resourceStream positioned at the entry, so the next
        // seek moves it; null means the id is not in the table.
        DataInputStream stream = null;
        seekEntry(id);
        if (resourceOffset >= 0) {
            resourceStream.reset();
            resourceStream.skipBytes(resourceOffset);
            stream = resourceStream;
        }

        return stream;
    }

    public static byte[] getResource(int id) throws IOException {
        byte[] data = null;
        DataInputStream stream = seekResource(id);
        if (stream != null) {
            // Reads exactly the size recorded in the entry.
            data = new byte[resourceSize];
            stream.readFully(data);
        }

        return data;
    }

    public static Image loadImage(String path) throws IOException {
        Object unused = null;

        path = toAbsolutePath(path);

        // Image.createImage loads the named resource.
        return Image.createImage(FakeMidlet.getString(path, "_02", false));
    }

    private static String toAbsolutePath( String path )
    {
        return ( path.indexOf( '/' ) != 0 ) ? ( '/' + path ) : path;
    }

    // Looks up an entry in the pack's table (8 bytes per entry) and stores its data offset.
    private static void seekEntry(int id) throws IOException {
        resourceOffset = -1;
        // Only the low 12 bits select the entry, so index is 0 to 4095; e.g. id 0x1003 gives index
        // 3, which skips 24 bytes of table.
        int index = id & 4095;
        resourceStream.reset();
        // After reset the layout is a header size int, an entry count int, then the 8-byte
        // entries.
        int headerSize = resourceStream.readInt();
        if (index < resourceStream.readInt()) {
            resourceStream.skipBytes(index * 8);
            // The first int of each entry is its size, the second its offset.
            resourceSize = resourceStream.readInt();
            // The extra 8 skips the two ints before the table, so the offset is counted from the
            // mark; e.g. a header size of 100 and an entry offset of 20 give 128.
            resourceOffset = resourceStream.readInt() + headerSize + 8;
        }
    }
}
