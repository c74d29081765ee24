/*
 * Sets sound, language and progress in one game 2 run, saves, and ends the suite. It then starts
 * the suite again on the same record stores and checks that each value was read back and that the
 * menu offers continue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Game2SaveTest {
	@Test
	public void settingsAndProgressAreReadBackAfterTheSuiteRestarts() throws Exception {
		SuiteRun s = new SuiteRun();
		s.g2menu();
		// Key 52 moves the menu cursor to options (5). In options, 54 turns sound on, and later,
		// on the language entry, switches to "fr".
		for (int i = 0; i < 9 && s.g2("cursor") != 5; i++) {
			s.tap(52);
		}
		s.tap(53);
		s.mode(12);
		s.tap(54);
		SuiteRun.until("sound on", () -> (Boolean) s.get("SNBMidlet_02.soundOn"));
		s.tap(56);
		SuiteRun.until("on language", () -> s.g2("cursor") == 2);
		s.tap(54);
		SuiteRun.until("language changed", () -> "fr".equals(s.get("SNBMidlet_02.languagePack")));
		s.set("SNBMidlet_02.unlockMask", 6);
		s.set("SNBMidlet_02.magicLevels", 2 << 10);
		s.set("SNBMidlet_02.hasProgress", true);
		s.call("SNBMidlet_02.saveProgress");
		s.call("GameLoop.requestExit");
		SuiteRun.until("suite ended", () -> s.destroyed > 0);

		// restart keeps the ended run's record stores, and game2(false) enters without deleting
		// them.
		SuiteRun t = s.restart();
		t.game2(false);
		t.mode(13); // no language choice: it was saved
		assertTrue("sound read back", (Boolean) t.get("SNBMidlet_02.soundOn"));
		t.tap(53);
		t.mode(19);
		assertEquals("fr", t.get("SNBMidlet_02.languagePack"));
		assertEquals(((String[]) t.get("SNBMidlet_02.languageLabels"))[1], t.call("SNBMidlet_02.getString", 62));
		assertEquals(6, t.g2("unlockMask"));
		assertEquals(2 << 10, t.g2("magicLevels"));
		assertEquals("continue offered", 0, t.g2("cursor"));
	}
}
