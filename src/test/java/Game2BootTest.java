/*
 * Boots game 2 with no save and steps through the splash, the language choice, the sound prompt
 * and the menu by tapping keys and waiting for each mode. It also checks that the language is
 * written to record "p".
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Game2BootTest {
	@Test
	public void firstRunShowsSplashThenLanguageChoiceThenSoundPromptThenMenu() throws Exception {
		SuiteRun s = new SuiteRun();
		s.game2(true);
		s.mode(29);
		long start = System.currentTimeMillis();
		s.mode(24);
		// The splash takes over 4 s before the language choice, mode 24.
		assertTrue("splash shown for its 3 pictures", System.currentTimeMillis() - start > 4000);
		assertEquals("", s.get("SNBMidlet_02.languagePack"));
		// '8' moves to the second language and '5' confirms it.
		s.tap(56);
		s.tap(53);
		s.mode(13);
		assertEquals("fr", s.get("SNBMidlet_02.languagePack"));
		assertEquals(((String[]) s.get("SNBMidlet_02.languageLabels"))[1], s.call("SNBMidlet_02.getString", 62));
		byte[] p = (byte[]) s.call("MainCanvas.loadRecord", "p");
		// Record "p" holds the language code as a UTF string at byte 4.
		assertEquals("language saved", "fr", new java.io.DataInputStream(new java.io.ByteArrayInputStream(p, 4, 4)).readUTF());
		assertFalse((Boolean) s.get("SNBMidlet_02.soundOn"));
		s.tap(54);
		SuiteRun.until("sound on", () -> (Boolean) s.get("SNBMidlet_02.soundOn"));
		s.tap(53);
		s.mode(19);
		assertEquals("new game preselected, continue hidden without progress", 1, s.g2("cursor"));
	}
}
