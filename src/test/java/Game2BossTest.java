/*
 * Boots game 2 with all five levels unlocked, jumps into level 5 with the boss placed in reach,
 * and defeats it. The test then follows the ending to level select and starts a new game to check
 * the difficulty choice. Fields set before each step stand in for the play that would reach it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Game2BossTest {
	@Test
	public void bossOnLevel5FallsThenTheEndingLeadsToLevelSelectAndNewGameOffersModes() throws Exception {
		SuiteRun s = new SuiteRun();
		s.game2(true);
		s.mode(29);
		// Progress is saved before leaving the splash, so the menu preselects Continue.
		s.set("SNBMidlet_02.unlockMask", 31); // progress with all five levels open
		s.set("SNBMidlet_02.hasProgress", true);
		s.call("SNBMidlet_02.saveProgress");
		s.mode(24);
		s.tap(53);
		s.mode(13);
		s.tap(53);
		s.mode(19);
		assertEquals("continue", 0, s.g2("cursor"));
		s.tap(53);
		s.mode(23);
		// '2' from level 1 wraps the cursor to the last level, index 4.
		s.tap(50);
		SuiteRun.until("level 5", () -> s.g2("cursor") == 4);
		s.tap(53);
		s.g2enter();
		assertEquals(4, s.g2("levelIndex"));
		// Bits 10-11 of magicLevels are magic slot 0's level, so this gives slot 0 level 1.
		s.set("SNBMidlet_02.magicLevels", 1 << 10); // magic slot 0
		s.set("SNBMidlet_02.selectedMagicSlot", 0);
		s.set("SNBMidlet_02.playerFixedX", 290 << 16);
		s.set("SNBMidlet_02.bossSpawnPoint", 2); // hovers at (226, 111), in reach of a jump's shot
		s.set("SNBMidlet_02.bossHealth", 20 << 16); // as before its last hit
		SuiteRun.until("boss at (226, 111)", () -> s.g2("bossX") == 226);
		s.tap(52);
		SuiteRun.until("boss attacks", () -> s.g2("bossState") == 1);
		s.tap(50);
		// The jump ('2') and the shot ('5') are timed so the shot leaves near the jump's top.
		Thread.sleep(250); // its shot leaves 200 ms later, near the jump's top (feet y 117)
		s.tap(53);
		SuiteRun.until("boss falls", () -> s.g2("bossState") == 5);
		s.mode(34);
		assertEquals(1, s.g2("gameFinishState"));
		assertEquals(s.call("SNBMidlet_02.getString", 25), ((String[]) s.get("SNBMidlet_02.textSource"))[0]);
		// Taps '5' at most twelve times to page the ending until level select, mode 23, shows.
		for (int i = 0; i < 12 && s.g2("currentMode") != 23; i++) {
			s.tap(53);
			Thread.sleep(100);
		}
		s.mode(23);
		// The right soft key leaves level select through a confirmation, mode 18, back to the
		// menu.
		s.tap(-7);
		s.mode(18);
		s.tap(53);
		s.mode(19);
		for (int i = 0; i < 9 && s.g2("cursor") != 1; i++) {
			s.tap(54);
		}
		s.tap(53);
		s.mode(18);
		s.tap(53);
		// A new game asks for a difficulty (mode 15). Cursor 1 is hard and is stored as difficulty
		// 2.
		s.mode(15);
		s.tap(56);
		SuiteRun.until("hard", () -> s.g2("cursor") == 1);
		s.tap(53);
		s.mode(34);
		assertEquals(2, s.g2("difficulty"));
	}
}
