/*
 * Drives the player on level 1 of one game 2 run through a fixed sequence. The letters in the test
 * names fix the order, because each test starts where the previous one left off, mostly with the
 * player standing (playerState 0) in play (mode 0). Keys are raw codes: 54 moves right, 51 jumps
 * up and right, 50 jumps or glides, 57 slide-kicks, 35 changes slot, 53 selects, 42 shows help,
 * and -6 and -7 are the soft keys.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's moves on level 1, the pause menu and a hide/show, on one suite. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game2PlayTest {
	static SuiteRun s;

	@BeforeClass
	public static void start() throws Exception {
		s = new SuiteRun();
		s.g2play();
	}

	static void standing() {
		SuiteRun.until("standing", () -> s.g2("playerState") == 0);
	}

	@Test
	public void aWalkJumpDiagonalJumpAndGlideDrainingPower() throws Exception {
		int x = s.g2("playerPixelX");
		// Holding 54 for 400 ms must carry the player more than 10 px to the right.
		s.press(54, 400);
		assertTrue("walked right", s.g2("playerPixelX") > x + 10);
		standing();
		x = s.g2("playerPixelX");
		s.tap(51);
		// State 3 is the diagonal jump, and it must rise above y 150 before the player lands.
		SuiteRun.until("diagonal jump", () -> s.g2("playerState") == 3 && s.g2("playerPixelY") < 150);
		standing();
		assertTrue("jumped right", s.g2("playerPixelX") > x + 10);
		// The first tap of 50 jumps. Once the player is falling (state 2), a second tap starts a
		// glide (state 4) that must lower power, and 56 then ends it.
		s.tap(50);
		SuiteRun.until("falling", () -> s.g2("playerState") == 2);
		int power = s.g2("power");
		s.tap(50);
		SuiteRun.until("gliding drains power", () -> s.g2("playerState") == 4 && s.g2("power") < power);
		s.tap(56);
		standing();
	}

	@Test
	public void bSlideKick() throws Exception {
		standing();
		s.tap(57);
		SuiteRun.until("slide kick", () -> s.g2("playerState") == 6);
		standing();
	}

	@Test
	public void cHashChangesSlotAndSelectCastsItAtItsCost() throws Exception {
		standing();
		s.set("SNBMidlet_02.magicLevels", 1 << 10 | 1 << 12); // slots 0 and 1 at level 1
		s.set("SNBMidlet_02.selectedMagicSlot", 0);
		s.tap(35);
		SuiteRun.until("slot 1", () -> s.g2("selectedMagicSlot") == 1);
		int power = s.g2("power");
		s.tap(53);
		SuiteRun.until("cast", () -> s.g2("playerState") == 7);
		// Power is 16.16 fixed point, and the subtraction binds before the shift, so this gives
		// whole units spent. Power regained between the cast and the read can make the figure a
		// little under 40, hence the 35 to 40 range.
		int cost = power - s.g2("power") >> 16; // less the power regained meanwhile
		assertTrue("level-1 cost is 40: " + cost, cost > 35 && cost <= 40);
		standing();
	}

	@Test
	public void dStarShowsHelpAndBackReturnsToPlay() throws Exception {
		s.tap(42);
		s.mode(11);
		s.tap(-7);
		s.mode(0);
	}

	@Test
	public void ePauseMenuHelpSoundAndResume() throws Exception {
		// -6 opens the pause menu (mode 2) and 56 moves to entry 2, where 54 toggles sound.
		// Another 56 and a 53 open help (mode 4), and -7 returns to the pause menu. Key 50 then
		// walks the cursor back to entry 0, resume.
		s.tap(-6);
		s.mode(2);
		s.tap(56);
		SuiteRun.until("sound entry", () -> s.g2("cursor") == 2);
		boolean sound = (Boolean) s.get("SNBMidlet_02.soundOn");
		s.tap(54);
		SuiteRun.until("sound toggled", () -> (Boolean) s.get("SNBMidlet_02.soundOn") != sound);
		s.tap(56);
		s.tap(53);
		s.mode(4);
		s.tap(-7);
		s.mode(2);
		for (int i = 0; i < 6 && s.g2("cursor") != 0; i++) {
			s.tap(50);
		}
		s.tap(53);
		s.mode(0);
	}

	@Test
	public void fHideFreezesPlayAndShowResumesIt() throws Exception {
		Object canvas = s.get("MainCanvas.instance");
		// hideNotify and showNotify are invoked as the platform would call them. modeTime standing
		// still across 300 ms shows that no frame ran while the canvas was hidden.
		canvas.getClass().getMethod("hideNotify").invoke(canvas);
		// the pause runs on the loop thread, between frames
		SuiteRun.until("paused", () -> (Boolean) s.get("SNBMidlet_02.interrupted"));
		int frame = s.g2("modeTime");
		Thread.sleep(300);
		assertEquals("no play while hidden", frame, s.g2("modeTime"));
		canvas.getClass().getMethod("showNotify").invoke(canvas);
		SuiteRun.until("resumed", () -> !(Boolean) s.get("SNBMidlet_02.interrupted") && s.g2("modeTime") > frame);
		assertEquals(0, s.g2("currentMode"));
	}

	@Test
	public void gPauseToMainMenuAsksFirst() throws Exception {
		s.tap(-6);
		s.mode(2);
		// Cursor 4 is the main-menu entry. Leaving asks first (message type 2), and 53 confirms,
		// ending in the main menu (mode 19).
		for (int i = 0; i < 6 && s.g2("cursor") != 4; i++) {
			s.tap(56);
		}
		s.tap(53);
		s.mode(5);
		assertEquals(2, s.g2("messageType"));
		s.tap(53);
		s.mode(19);
	}
}
