/*
 * Starting in the language menu, up and down move between the two languages with wrap-around.
 * KVALID2 then starts the intro with the chosen language kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageMenuTest {
	@Test
	public void upAndDownWrapAndSelectStartsTheIntro() throws Exception {
		SuiteRun s = new SuiteRun();
		assertEquals(0, s.num("GameRun.LANG"));
		s.key("KUP");
		SuiteRun.until("up wraps to the last language", () -> s.num("GameRun.LANG") == 1);
		s.key("KDOWN");
		SuiteRun.until("down wraps to the first language", () -> s.num("GameRun.LANG") == 0);
		s.key("KDOWN");
		SuiteRun.until("down", () -> s.num("GameRun.LANG") == 1);
		s.key("KVALID2");
		SuiteRun.until("intro", () -> s.num("GameRun.state") == 2 && s.num("GameRun.STATE") == 1);
		assertEquals(1, s.num("GameRun.LANG"));
	}
}
