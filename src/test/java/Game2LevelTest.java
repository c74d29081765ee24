import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from left to right: pickups, checkpoint, gate, the enemy, game over, the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game2LevelTest {
	static SuiteRun s;

	@BeforeClass
	public static void start() throws Exception {
		s = new SuiteRun();
		s.g2play();
	}

	/** Puts the player at x (16.16 in playerFixedX), standing, and holds RIGHT until x passes to or time ends. */
	static void walk(int x, int to, int ms) throws Exception {
		// An x of 0 keeps the current position, so the walk goes on from wherever the last step
		// stopped.
		if (x > 0) {
			s.set("SNBMidlet_02.playerFixedX", x << 16);
		}
		s.down(54);
		long end = System.currentTimeMillis() + ms;
		// Stops as soon as playerPixelX reaches the target. A time of 0 only places the player.
		while (s.g2("playerPixelX") < to && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		s.up(54);
		Thread.sleep(100); // a release and a new press within one frame would cancel the hold
	}

	@Test
	public void aMagicPickupCheckpointAndPowerUp() throws Exception {
		// Slot 0's level sits in bits 10-11 of magicLevels.
		int magic = s.g2("magicLevels") >>> 10 & 3;
		walk(0, 192, 6000);
		assertEquals("magic slot 0 one level up", magic + 1, s.g2("magicLevels") >>> 10 & 3);
		assertTrue("checkpoint", (Boolean) s.get("SNBMidlet_02.checkpointSet"));
		assertTrue("power-up timer", s.g2("powerUpTimer") > 0);
	}

	@Test
	public void cLightningOpensTheGate() throws Exception {
		walk(300, 300, 0);
		// The lightning needs a running power-up timer and magic slot 0 selected.
		s.set("SNBMidlet_02.powerUpTimer", 15000);
		s.set("SNBMidlet_02.selectedMagicSlot", 0);
		walk(330, 400, 1500);
		assertTrue("closed gate stops the walk", s.g2("playerPixelX") < 344);
		SuiteRun.until("standing", () -> s.g2("playerState") == 0);
		// '5' casts while standing. gateRecords[3] becomes 1 once the gate is open.
		s.tap(53);
		SuiteRun.until("gate opened", () -> ((int[]) s.get("SNBMidlet_02.gateRecords"))[3] == 1);
		SuiteRun.until("landed", () -> s.g2("playerState") == 0);
		walk(0, 360, 3000);
		assertTrue("walked through", s.g2("playerPixelX") >= 360);
	}

	@Test
	public void bEnemyHitsThenKillsThenGameOverContinuesFromCheckpoint() throws Exception {
		int health = s.g2("health");
		walk(200, 400, 3000);
		SuiteRun.until("hit", () -> s.g2("health") < health);
		// Health 1 makes the next hit fatal, leading to game over in mode 1, where cursor 0
		// continues from the checkpoint.
		s.set("SNBMidlet_02.health", 1);
		walk(200, 400, 3000);
		s.mode(1);
		assertEquals("continue from checkpoint", 0, s.g2("cursor"));
		s.tap(53);
		s.g2enter();
		assertEquals(s.g2("checkpointX"), s.g2("playerPixelX"));
		assertEquals(s.g2("maxHealth"), s.g2("health"));
	}

	@Test
	public void cPowerUpLastsAsLongAsItsTimer() throws Exception {
		s.set("SNBMidlet_02.powerUpTimer", 3000);
		Thread.sleep(2000);
		assertTrue("3 s of power-up, 2 s on", s.g2("powerUpTimer") > 0);
	}

	@Test
	public void cResetClosesTheWholeGate() throws Exception {
		int[] gate = (int[]) s.get("SNBMidlet_02.gateRecords");
		// gate[0] is the gate's x in pixels, so dividing by 16 gives its tile column.
		int w = s.g2("mapWidthCells"), col = gate[0] / 16;
		s.call("SNBMidlet_02.resetGates");
		byte[] cells = (byte[]) s.get("SNBMidlet_02.tileData");
		// If gate[1] were 160, the rows would run from (160 - 58) / 16 + 1 = 7 to 10. After the
		// reset, each of these tiles must be 1.
		for (int row = (gate[1] - 58) / 16 + 1; row <= gate[1] / 16; row++) { // the rows that opening cleared
			assertEquals("row " + row, 1, cells[row * w + col]);
		}
	}

	@Test
	public void dExitCompletesTheLevelUnlocksLevel2AndLevelSelectSkipsLockedOnes() throws Exception {
		walk(400, 420, 2000);
		s.mode(23);
		assertEquals(2, s.g2("unlockMask"));
		assertTrue((Boolean) s.get("SNBMidlet_02.hasProgress"));
		byte[] g = (byte[]) s.call("MainCanvas.loadRecord", "g");
		// Record "g" holds the unlock mask as an int at byte 10, and 2 here means level 2 is open.
		assertEquals("saved", 2, new java.io.DataInputStream(new java.io.ByteArrayInputStream(g, 10, 4)).readInt());
		assertEquals("the next level preselected", 1, s.g2("cursor"));
		// '8' from level 2 skips the locked levels and wraps to level 1. '2' then moves back to
		// level 2.
		s.tap(56);
		SuiteRun.until("levels 3-5 locked: back to 1", () -> s.g2("cursor") == 0);
		s.tap(50);
		SuiteRun.until("level 2", () -> s.g2("cursor") == 1);
		s.tap(53);
		s.g2enter();
		assertEquals(1, s.g2("levelIndex"));
	}

	@Test
	public void ePauseMenuAsksBeforeExitAndBeforeLevelSelect() throws Exception {
		// The left soft key pauses (mode 2). Cursor 5 asks before exiting with message type 3, and
		// the right soft key answers no.
		s.tap(-6);
		s.mode(2);
		for (int i = 0; i < 6 && s.g2("cursor") != 5; i++) {
			s.tap(56);
		}
		s.tap(53);
		s.mode(5);
		assertEquals(3, s.g2("messageType"));
		s.tap(-7);
		s.mode(2);
		for (int i = 0; i < 6 && s.g2("cursor") != 1; i++) {
			// Cursor 1 asks with message type 1, and confirming it goes to level select, mode 23.
			s.tap(50);
		}
		s.tap(53);
		s.mode(5);
		assertEquals(1, s.g2("messageType"));
		s.tap(53);
		s.mode(23);
	}
}
