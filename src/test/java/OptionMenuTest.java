/*
 * Checks the launcher's option menu: up and down wrap between its two options, and a select key
 * starts game 1. With MULTI_LANGUAGE off and the launcher restarted at state 0, it goes straight
 * to the intro and on to a menu whose cursor still moves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionMenuTest {
	@Test
	public void upAndDownWrapBetweenTheTwoOptionsAndSelectStartsGame1() throws Exception {
		SuiteRun s = new SuiteRun();
		s.toOptionMenu();
		assertEquals(1, s.num("GameRun.OPTION"));
		s.key("KUP");
		SuiteRun.until("up wraps to option 2, not the title", () -> s.num("GameRun.OPTION") == 2);
		s.key("KDOWN");
		SuiteRun.until("down wraps to option 1", () -> s.num("GameRun.OPTION") == 1);
		s.key("KVALID3");
		SuiteRun.until("game 1", () -> s.get("GameRun.object") != null);
		assertEquals("MainApp_01", s.get("GameRun.object").getClass().getName());
		assertEquals(Boolean.TRUE, s.get("GameRun.bEnteredGame"));
	}

	@Test
	public void withOneLanguageTheIntroLeadsToAWorkingOptionMenu() throws Exception {
		SuiteRun s = new SuiteRun();
		s.set("GameRun.MULTI_LANGUAGE", false);
		s.set("GameRun.state", 0); // started again on one-language data: no language menu
		SuiteRun.until("intro", () -> s.num("GameRun.state") == 2);
		s.key("KCANCEL");
		SuiteRun.until("option menu", () -> s.num("GameRun.state") == 3);
		s.key("KDOWN");
		SuiteRun.until("option 2", () -> s.num("GameRun.OPTION") == 2);
	}
}
