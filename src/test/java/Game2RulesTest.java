/*
 * Checks game 2's building blocks directly by reflection, with no game loop running. It covers
 * per-frame key latching on a MainCanvas the test makes, lookups in the resource pack's table,
 * ScanMap's three end modes, a downward cast over empty tiles, text wrapping at a hyphen, and
 * saving and loading progress and settings. All tests share one suite's static state.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules game 2's jobs rest on, on a MainCanvas of the suite's own with no game loop running. */
public class Game2RulesTest {
	static SuiteRun s;
	static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		s = new SuiteRun();
		canvas = s.type("MainCanvas").getDeclaredConstructor().newInstance();
	}

	/**
	 * Sends a key event to the canvas by naming the event method, as the platform would call it.
	 */
	static void key(String event, int code) throws Exception {
		canvas.getClass().getMethod(event, int.class).invoke(canvas, code);
	}

	/**
	 * Ends one frame: latchKeys turns the events since the last call into pressed, held and
	 * released masks, and advanceEvent moves a pending command into lastEvent, which is -1 when
	 * there is none.
	 */
	static int[] latch() throws Exception {
		s.call("MainCanvas.latchKeys");
		s.call("MainCanvas.advanceEvent");
		return new int[] { s.num("MainCanvas.keysPressed"), s.num("MainCanvas.keysHeld"), s.num("MainCanvas.keysReleased"),
				s.num("MainCanvas.lastEvent") };
	}

	@Test
	public void keysLatchPerFrameAndSoftKeysLatchTheirBoundCommands() throws Exception {
		s.call("MainCanvas.clearInputState");
		s.call("MainCanvas.loadCommands", new byte[] { 0, 1, 2, 0, 1, 1 });
		key("keyPressed", 54);
		// Key 54 is bit 128 and key 53 is bit 64. The first latch after a press shows the key
		// pressed and held, and later latches show it held only. A release shows once in the
		// released mask, while held keeps the bit for that frame.
		assertArrayEquals("pressed, held", new int[] { 128, 128, 0, -1 }, latch());
		assertArrayEquals("still held", new int[] { 0, 128, 0, -1 }, latch());
		key("keyReleased", 54);
		assertArrayEquals("release seen once", new int[] { 0, 128, 128, -1 }, latch());
		key("keyPressed", 53);
		key("keyReleased", 53);
		assertArrayEquals("tap within a frame", new int[] { 64, 64, 64, -1 }, latch());
		assertArrayEquals(new int[] { 0, 0, 0, -1 }, latch());
		key("keyPressed", -1);
		key("keyRepeated", -1);
		// A press followed by a repeat in the same frame latches as held only, with no press bit,
		// and code -1 arrives as its game action's bit 0x8000.
		assertArrayEquals("UP by game action; a repeat is no press", new int[] { 0, 0x8000, 0, -1 }, latch());
		key("keyReleased", -1);
		latch();
		key("keyPressed", -6);
		// Before any runCommand, the left soft key yields no command.
		assertEquals("left soft with nothing bound", -1, latch()[3]);
		s.call("MainCanvas.runCommand", 2);
		s.call("MainCanvas.runCommand", 4);
		key("keyPressed", -6);
		// After runCommand 2 and 4, the left soft key latches bit 0x40000 with command 2 and the
		// right soft key gives command 4, each sitting in lastEvent for a single frame.
		assertArrayEquals("left soft gives command 2", new int[] { 0x40000, 0x40000, 0, 2 }, latch());
		key("keyPressed", -7);
		assertEquals("right soft gives command 4", 4, latch()[3]);
		assertEquals("for one frame", -1, latch()[3]);
	}

	@Test
	public void packSeeksEntriesByTheLow12BitsAndAnswersNullPastTheTable() throws Exception {
		// The pack starts with an int, then the header length and the entry count, which makes 12
		// bytes. The table holds 8 bytes per entry, size then offset, so skipping 8 × 83 reaches
		// entry 83, whose data starts at 12 + header + offset.
		byte[] file = Files.readAllBytes(Paths.get("src/main/resources/b.mbf_02"));
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(file));
		table.readInt();
		int header = table.readInt(), count = table.readInt();
		table.skipBytes(8 * 83);
		int size = table.readInt(), offset = table.readInt();
		s.call("MainCanvas.openResource", "b.mbf");
		byte[] level1 = (byte[]) s.call("MainCanvas.getResource", 83);
		assertArrayEquals(java.util.Arrays.copyOfRange(file, 12 + header + offset, 12 + header + offset + size), level1);
		// Id 4096 + 100 keeps 100 in its low 12 bits, so it seeks entry 100, whose stream begins
		// with the name "s100.png". An index equal to the count lies past the table and gives null
		// from both lookups.
		assertEquals("s100.png", ((DataInputStream) s.call("MainCanvas.seekResource", 4096 + 100)).readUTF());
		assertNull(s.call("MainCanvas.seekResource", count));
		assertNull(s.call("MainCanvas.getResource", count));
		s.call("MainCanvas.closeResource");
	}

	@Test
	public void scanMapStopsLoopsOrReversesAtTheEnds() throws Exception {
		// spans 10 and 5: 15 in all; a step of 12 from the start lands in index 1
		int[] stop = run(0, 12, 6), loop = run(1, 12, 6), bounce = run(2, 12, 6, 10, 10);
		// Each triple is (offset, index, direction). The second step of 6 would reach 18, past the
		// total of 15. Mode 0 stays at 18 on index 1 with direction 0, while mode 1 wraps to 3 (18
		// − 15) in index 0.
		assertArrayEquals("mode 0 stops on the last index", new int[] { 12, 1, 1, 18, 1, 0 }, stop);
		assertArrayEquals("mode 1 wraps to the start", new int[] { 12, 1, 1, 3, 0, 1 }, loop);
		// Mode 2 reaches 18 and turns back (direction 2). Stepping back 10 gives 8 in index 0, and
		// another 10 gives -2, where the direction turns forward (1). A further forward step of 10
		// from -2 lands on 8 in index 0.
		assertArrayEquals("mode 2 turns back, then forward", new int[] { 12, 1, 1, 18, 1, 2, 8, 0, 2, -2, 0, 1 }, bounce);
		assertArrayEquals("mode 2 goes on forward from before the start", new int[] { -2, 0, 1, 8, 0, 1 },
				java.util.Arrays.copyOfRange(run(2, 12, 6, 10, 10, 10), 9, 15));
	}

	@Test
	public void castDownOverEmptyRowsFindsNothing() throws Exception {
		s.set("SNBMidlet_02.tileData", new byte[6]); // one column of six empty rows
		s.set("SNBMidlet_02.mapWidthCells", 1);
		s.set("SNBMidlet_02.mapHeightCells", 6);
		s.set("SNBMidlet_02.mapHeightPx", 96);
		// The map is 6 cells over 96 px, so each cell is 16 px. With every tile byte 0, the cast
		// finds nothing and returns 0.
		assertEquals(0, s.call("SNBMidlet_02.castVertical", 8, 8, 40, 3, 32, true));
		assertEquals("no hit keeps the lower y", 40, s.g2("hitDistance"));
	}

	@Test(timeout = 5000)
	public void aHyphenOverflowingTheLineAfterAWrapBreaksThere() throws Exception {
		s.call("SNBMidlet_02.setFontMode", 0x20); // monospace: every character is maxCharWidth wide
		// The width is 5 characters. "aaaaaaaa" overflows on its own and stays whole; "aaaa-aaaa"
		// is too wide, so it breaks after the hyphen. The timeout catches a wrap that never ends.
		assertArrayEquals(new String[] { "aaaaaaaa", "aaaa-", "aaaa" },
				(String[]) s.call("SNBMidlet_02.wrapText", "aaaaaaaa aaaa-aaaa", 5 * s.g2("maxCharWidth")));
	}

	/** ScanMap of the mode, advanced by each step from index 0: (offset, index, direction) after each. */
	static int[] run(int mode, int... steps) throws Exception {
		Class<?> c = s.type("ScanMap");
		Object map = c.getConstructor(int.class, int.class, int.class).newInstance(2, 2, mode);
		java.lang.reflect.Method add = c.getMethod("addSegment", int.class, int.class, int.class, int.class, int.class, int.class);
		add.invoke(map, 0, 0, 0, 10, 0, 0);
		add.invoke(map, 1, 1, 0, 5, 0, 0);
		// advance returns a packed position: the offset in the high 16 bits, the index in bits 2
		// to 15 and the direction in bits 0 and 1, which are unpacked below.
		int p = (Integer) c.getMethod("getThreshold", int.class).invoke(map, 0);
		int[] out = new int[steps.length * 3];
		for (int i = 0; i < steps.length; i++) {
			p = (Integer) c.getMethod("advance", int.class, int.class).invoke(map, p, steps[i]);
			out[3 * i] = p >> 16;
			out[3 * i + 1] = (p & 0xfffc) >>> 2;
			out[3 * i + 2] = p & 3;
		}
		return out;
	}

	@Test
	public void savesRoundTripAndARecordWithTheWrongMagicGivesTheDefaults() throws Exception {
		s.call("SNBMidlet_02.loadProgress"); // no record: the defaults
		// The values set from here on are saved, then cleared, and then must come back from the
		// stores.
		s.set("SNBMidlet_02.unlockMask", 0x15);
		s.set("SNBMidlet_02.maxPower", 400 << 16);
		s.set("SNBMidlet_02.selectedMagicSlot", 2);
		s.set("SNBMidlet_02.languagePack", "fr");
		s.set("SNBMidlet_02.keyLayout", 1);
		s.call("SNBMidlet_02.saveProgress");
		s.call("SNBMidlet_02.saveSettings");
		s.set("SNBMidlet_02.unlockMask", 0);
		s.set("SNBMidlet_02.maxPower", 0);
		s.set("SNBMidlet_02.languagePack", "");
		s.call("SNBMidlet_02.loadProgress");
		s.call("SNBMidlet_02.loadSettings");
		assertEquals(0x15, s.g2("unlockMask"));
		assertEquals(400 << 16, s.g2("maxPower"));
		assertEquals(2, s.g2("selectedMagicSlot"));
		assertEquals("fr", s.get("SNBMidlet_02.languagePack"));
		assertEquals(1, s.g2("keyLayout"));

		// Raising byte 1 of the records in stores "g" and "p" makes both loaders reject them and
		// fall back to the defaults: maxPower 300 << 16, slot and key layout -1, and an empty
		// language.
		for (String store : new String[] { "g", "p" }) {
			byte[] record = (byte[]) s.call("MainCanvas.loadRecord", store);
			record[1]++;
			s.call("MainCanvas.saveRecord", store, record);
		}
		s.call("SNBMidlet_02.loadProgress");
		s.call("SNBMidlet_02.loadSettings");
		assertEquals(0, s.g2("unlockMask"));
		assertEquals(300 << 16, s.g2("maxPower"));
		assertEquals(-1, s.g2("selectedMagicSlot"));
		assertEquals("", s.get("SNBMidlet_02.languagePack"));
		assertEquals(-1, s.g2("keyLayout"));
	}
}
