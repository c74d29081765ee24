/*
 * Checks single rules of game 1 by calling its fields and methods by name through SuiteRun. One
 * game is booted once for the whole class and held paused, so its own loop does not overwrite what
 * the tests set. All tests share that run, and tests that swap resource tables or caches restore
 * them in a finally block. Small helpers send key events by method handle, unwrap exceptions from
 * reflective calls, read a resource entry by id, and build signed save records.
 */
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules game 1's jobs rest on, on a game 1 started from the launcher and then held paused. */
public class Game1RulesTest {
	/**
	 * One run is shared by every test here, so fields set by one test stay set for the next unless
	 * restored.
	 */
	static SuiteRun s;

	@BeforeClass
	public static void start() throws Exception {
		s = new SuiteRun();
		s.toGame1(true);
		s.stage(3);
		// Pausing stops the game's own updates from changing fields between the test's sets and
		// calls.
		s.set("GameCanvas2.paused", true);
		Thread.sleep(300);
	}

	/** By method handle: a Method invoked often makes the JVM define an accessor in the MIDlet loader, which fails. */
	static void key(String event, int code) throws Throwable {
		Object canvas = s.get("GameCanvas2.canvas");
		// publicLookup only sees public methods. keyPressed and keyReleased take the int key code
		// and return void.
		MethodHandles.publicLookup().findVirtual(canvas.getClass(), event, MethodType.methodType(void.class, int.class))
				.invokeWithArguments(canvas, code);
	}

	/**
	 * Returns null when the call succeeds. Otherwise it returns the exception the target threw, so
	 * tests can assert its type.
	 */
	static Throwable thrown(String method, Object... args) throws Exception {
		try {
			s.call(method, args);
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause();
		}
	}

	/**
	 * openCursor positions a buffer on the entry, blockLength gives its size, and readBytes reads
	 * exactly that many bytes.
	 */
	static byte[] entry(int id) throws Exception {
		Object buffer = s.call("GameEngine.openCursor", id);
		return (byte[]) s.call("GameEngine.readBytes", buffer, s.call("GameEngine.blockLength", buffer));
	}

	@Test
	public void anIdReadsEntryIdMinusFirstIdOfTheLastRecordAtOrBelowIt() throws Exception {
		// index records (firstId, kind): (2,'q': no such file), (10,'b': held loaded), (20,'h': the sentinel)
		s.set("GameEngine.activeData", new byte[] { 2, 0, 'q', 10, 0, 'b', 20, 0, 'h' });
		s.set("GameEngine.activeOffsets", new int[3]);
		// Offsets are read relative to the first one. Id 11 falls under the record with firstId 10
		// as index 1, so it spans offsets 52 to 55, which becomes bytes 2..4 of primaryData, {3,
		// 4, 5}.
		s.set("GameEngine.primaryOffsets", new int[] { 50, 52, 55, 58 });
		s.set("GameEngine.primaryData", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		// activeIndex 10 marks the record whose firstId is 10 as the one already loaded in
		// primaryData.
		s.set("GameEngine.activeIndex", 10);
		try {
			assertArrayEquals(new byte[] { 1, 2 }, entry(10));
			assertArrayEquals(new byte[] { 3, 4, 5 }, entry(11));
			assertTrue("below the first record", thrown("GameEngine.openCursor", 1) instanceof ArrayIndexOutOfBoundsException);
			assertTrue("past the sentinel: kind 0, no file", thrown("GameEngine.openCursor", 21) instanceof NullPointerException);
			assertTrue("missing archive file", thrown("GameEngine.openCursor", 2) instanceof NullPointerException);
			assertNull("the sentinel's own file loads", thrown("GameEngine.openCursor", 20));
		} finally {
			// Reloads the real resource tables whatever happened, because the whole class shares
			// this run.
			s.call("GameEngine.initResources", s.get("GameCanvas2.app"));
		}
	}

	/**
	 * Deletes the store, ignoring a missing one, optionally stores the given record, loads it, and
	 * returns the resulting menuFlags and menuCursor.
	 */
	static int[] load(byte[] record) throws Exception {
		try {
			RecordStore.deleteRecordStore("savCJ");
		} catch (Exception e) {
		}
		if (record != null) {
			SuiteRun.putRecord("savCJ", record);
		}
		s.call("GameController.loadSaveData");
		return new int[] { s.num("GameController.menuFlags"), s.num("GameController.menuCursor") };
	}

	/**
	 * Sums bytes 9 to the end as signed bytes and writes the sum big-endian into bytes 5 to 8. For
	 * example, -7 + 20 - 50 = -37 is written as FF FF FF DB.
	 */
	static byte[] sign(byte[] r) {
		int sum = 0;
		for (int i = 9; i < r.length; i++) {
			sum += r[i];
		}
		for (int i = 0; i < 4; i++) {
			r[5 + i] = (byte) (sum >> 24 - 8 * i);
		}
		return r;
	}

	@Test
	public void aSaveWithTheMagicAndTheSignedByteSumIsKeptAnyOtherMeansFirstRun() throws Exception {
		// Both a missing save and a rejected save leave menuFlags and menuCursor at 5.
		int[] firstRun = { 5, 5 };
		assertArrayEquals("no record", firstRun, load(null));
		int length = ((byte[]) s.get("GameController.headerBytes")).length;
		assertArrayEquals("the defaults are stored", new byte[length], SuiteRun.record("savCJ"));
		byte[] r = new byte[length];
		// Bytes 3 and 4 come back as menuFlags 2 and menuCursor 6. r[2] belongs to the checked
		// magic, as the wrong-magic case shows.
		System.arraycopy(new byte[] { 6, 13, 1, 2, 6 }, 0, r, 0, 5);
		r[9] = -7;
		r[13] = 20;
		r[length - 1] = -50;
		assertArrayEquals("valid", new int[] { 2, 6 }, load(sign(r)));
		// The last byte is changed without re-signing, so only the checksum fails.
		r[length - 1]++;
		assertArrayEquals("wrong checksum", firstRun, load(r));
		r[2] = 2;
		assertArrayEquals("wrong magic", firstRun, load(sign(r)));

		r[2] = 1;
		load(sign(r));
		s.set("GameController.menuCursor", 8);
		// The cursor is changed after a valid load, so the reload of the written record proves
		// that writeHeader stores it.
		s.call("GameController.writeHeader");
		byte[] written = SuiteRun.record("savCJ");
		assertArrayEquals("writeHeader signs bytes 9.. big-endian at 5", sign(written.clone()), written);
		assertArrayEquals(new int[] { 2, 8 }, load(written));
	}

	@Test
	public void keysGiveFireUpDownLeftRightBitsDigitsDiagonalsAndSoftKeysPassThrough() throws Throwable {
		s.set("GameCanvas2.runFlags", 0);
		// Each pair maps a key to its keyState bits: FIRE 1, UP 2, DOWN 4, LEFT 8 and RIGHT 16.
		// Digits give diagonals, so '1' is 2|8 = 10 and '9' is 4|16 = 20. Soft keys set no bits
		// and are kept in lastKey instead.
		int[][] keys = { { -5, 1 }, { -1, 2 }, { -2, 4 }, { -3, 8 }, { -4, 16 }, { '1', 10 }, { '3', 18 },
				{ '7', 12 }, { '9', 20 }, { -6, 0 }, { -7, 0 } };
		for (int[] k : keys) {
			key("keyPressed", k[0]);
			assertEquals("key " + k[0], k[1], s.num("GameScreen.keyState"));
			if (k[1] == 0) {
				assertEquals("soft key passed through", k[0], s.num("GameScreen.lastKey"));
			}
			key("keyReleased", k[0]);
			assertEquals("released " + k[0], 0, s.num("GameScreen.keyState"));
		}
	}

	/** A one-screen table 303 (accept, back, key byte, list 0 holding one item) run for one key: the next stage. */
	static int screen(int accept, int back, int keys, int list, int key) throws Throwable {
		// Holds one 18-byte stage record at 0 and the item lists from 504 on, where the count is
		// at 504 and the first target at 506.
		byte[] table = new byte[504 + 15];
		byte[] record = { (byte) accept, (byte) back, (byte) keys, -1, 0, -1, 0, 0, -1, -1, 0, 0, 0, (byte) list, 0, 0, 0, 0 };
		System.arraycopy(record, 0, table, 0, 18);
		table[504] = 1;
		table[506] = 7; // item 0 leads to stage 7
		s.set("GameController.stageBytes", table);
		s.set("GameController.stageInts", new int[2]);
		s.set("GameCanvas2.state", 0);
		s.set("GameCanvas2.runFlags", 0);
		// 99 is no real stage, so it is returned unchanged when the key chose nothing.
		s.set("GameCanvas2.nextState", 99);
		s.call("GameController.clearScreen"); // as each transition does: no item list is left over
		s.call("GameController.resetStageState");
		key("keyPressed", key);
		s.set("GameCanvas2.runFlags", 0x40);
		s.call("GameController.updateStage");
		key("keyReleased", key);
		// The result is the stage the key chose, or 99 when the screen ignored the key.
		return s.num("GameCanvas2.nextState");
	}

	@Test
	public void screensAcceptAndGoBackByTheirKeyByteAndMinusOneExits() throws Throwable {
		assertEquals("bit 1: FIRE accepts", 4, screen(4, 9, 1, -1, -5));
		assertEquals("bit 1: left soft does nothing", 99, screen(4, 9, 1, -1, -6));
		assertEquals("bit 2: left soft goes back", 9, screen(4, 9, 2, -1, -6));
		assertEquals("bit 4: left soft goes back", 9, screen(4, 9, 4, -1, -6));
		assertEquals("bit 8: left soft accepts the item's target", 7, screen(4, 9, 8, 0, -6));
		assertEquals(0, s.num("GameCanvas2.runFlags") & 0x100);
		// With key byte 1, the right soft key takes the accept target. An accept of -1 exits and
		// sets runFlags bit 0x100, which the normal cases leave clear.
		assertEquals("-1 exits", -1, screen(-1, 9, 1, -1, -7));
		assertEquals(0x100, s.num("GameCanvas2.runFlags") & 0x100);
	}

	@Test
	public void aFourthTypeFiveProjectileReplacesALiveTypeFiveOneAndTheCountsHold() throws Exception {
		s.call("GameController.initProjectiles", 8);
		for (int i = 0; i < 3; i++) {
			// The last argument 5 marks a special projectile, and 0 a normal one.
			s.call("GameController.addProjectile", 0, 10, 10, 0, 0, 5, 5);
		}
		s.call("GameController.addProjectile", 0, 10, 10, 0, 0, 5, 0); // a normal one, in slot 3
		s.call("GameController.addProjectile", 0, 10, 10, 0, 0, 5, 5);
		int[] pos = (int[]) s.get("GameController.projPos");
		int[] meta = (int[]) s.get("GameController.projMeta");
		// The fourth special must reuse a live special's slot. Slot 3 keeps its normal entry,
		// whose type bits 13-15 in projMeta are 0.
		assertTrue("the normal entry stays", pos[3] != -1 && (meta[3] >> 13 & 7) == 0);
		assertEquals(3, s.num("GameController.specialCount"));
		assertEquals(1, s.num("GameController.normalCount"));
	}

	@Test
	public void sineAndCosineKeepTheirSignInEveryQuadrant() throws Exception {
		int sin32 = (Integer) s.call("GameEngine.sinFixed", 32);
		// The angle 64 gives the peak value, so 128 is half a turn. The quadrants then mirror 32:
		// 96 gives the same value, and 160, 224 and -32 give its negative.
		int one = (Integer) s.call("GameEngine.sinFixed", 64);
		assertTrue(sin32 > 0 && one > sin32);
		assertEquals("second quadrant", sin32, s.call("GameEngine.sinFixed", 96));
		assertEquals("third quadrant", -sin32, s.call("GameEngine.sinFixed", 160));
		assertEquals("fourth quadrant", -sin32, s.call("GameEngine.sinFixed", 224));
		assertEquals("negative angle", -sin32, s.call("GameEngine.sinFixed", -32));
		assertEquals(one, s.call("GameEngine.cosFixed", 0));
		assertEquals(-one, s.call("GameEngine.cosFixed", 128));
	}

	@Test
	public void aRecolorAddsATransparencyChunkWithItsCrcForLargePalettesToo() throws Exception {
		byte[] block = new byte[100];
		block[36] = 48; // PLTE of 48 bytes at 41, its CRC at 89
		int mode = 130;
		byte[] png = (byte[]) s.call("GameEngine.patchPalette", block, new byte[48], mode);
		assertEquals("tRNS", new String(png, 97, 4, "ISO-8859-1"));
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		// The CRC covers the chunk type and mode + 1 data bytes, 131 here. It is stored big-endian
		// right after them, at 97 + 4 + 131 = 232.
		crc.update(png, 97, 4 + mode + 1);
		int at = 97 + 4 + mode + 1;
		assertEquals((int) crc.getValue(), (png[at] & 255) << 24 | (png[at + 1] & 255) << 16 | (png[at + 2] & 255) << 8 | png[at + 3] & 255);
	}

	@Test
	public void aChoiceWhoseAnswerHasNoLinesClosesTheTextBox() throws Exception {
		s.set("GameScreen.savedText", "@zab|yes".toCharArray()); // no lines after "yes", one after "no"
		// savedLines gives the start offset of each line in savedText.
		s.set("GameScreen.savedLines", new int[] { 0, 4, 8 });
		s.set("GameScreen.choiceState", 0);
		s.set("GameScreen.pendingAction", 3); // "yes" chosen
		s.set("GameScreen.textBoxState", 33);
		s.call("GameScreen.updateTextBox");
		// One update moves state 33 to 35, because the chosen answer has no lines to show. The
		// next update returns true as the box closes.
		assertEquals(35, s.num("GameScreen.textBoxState"));
		assertEquals(Boolean.TRUE, s.call("GameScreen.updateTextBox"));
	}

	@Test
	public void aSpriteLoadedWithAPaletteKeepsItsPlainImagesUnderThePlainKey() throws Exception {
		// The real cache arrays are kept so the finally block can put them back after initCache
		// empties the cache.
		Object ids = s.get("GameScreen.cacheIds"), objects = s.get("GameScreen.cacheObjects");
		s.call("GameScreen.initCache", 45); // nothing loaded yet
		try {
			int res = ((short[]) s.get("GameController.spriteIds"))[0];
			byte[] sprite = entry(res);
			// Bit 0x80 of the entry's second byte is the recolor bit. This sprite has it clear, so
			// its images are plain.
			assertEquals("an image without the recolor bit", 0, sprite[1] & 0x80);
			s.call("GameScreen.loadResource", res, 1, 3);
			// Key 20 + sprite[1] with -1 is the plain lookup. A result other than -1 means the
			// palette load also filed the plain images there.
			assertNotEquals("a plain lookup finds it", -1, s.call("GameScreen.findCached", 20 + sprite[1], -1));
		} finally {
			s.set("GameScreen.cacheIds", ids);
			s.set("GameScreen.cacheObjects", objects);
		}
	}

	@Test
	public void aMirroredHitRectFollowsTheStepsTheWayTheSpriteFaces() throws Exception {
		// SpriteAnimator has no public constructor, so it is made by reflection to test
		// updateMatrix alone.
		java.lang.reflect.Constructor<?> make = s.type("SpriteAnimator").getDeclaredConstructor();
		make.setAccessible(true);
		Object sprite = make.newInstance();
		// frame 0 has no points; its hit rect (at 1) follows x movement: x 2, y 0, 8 by 2
		SuiteRun.put(sprite, "frameData", new byte[] { 0, 4, 2, 0, 4, 1 });
		SuiteRun.put(sprite, "frameOffset", 0);
		SuiteRun.put(sprite, "hitOffset", 1);
		SuiteRun.put(sprite, "flags", 2);
		SuiteRun.put(sprite, "mirror", 2);
		SuiteRun.put(sprite, "accumX", -5); // 5 pixels forward, facing left
		java.lang.reflect.Method update = sprite.getClass().getMethod("updateMatrix", boolean.class);
		update.setAccessible(true);
		int[] m = new int[14];
		SuiteRun.put(sprite, "matrix", m);
		update.invoke(sprite, true);
		// Mirrored, the rect 2..10 becomes -10..-2. The 5 steps to the left shift it to -15..-7,
		// stored with 8 fraction bits.
		assertEquals("x from", -15 << 8, m[0]);
		assertEquals("x to", -7 << 8, m[2]);
	}
}
