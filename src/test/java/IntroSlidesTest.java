/*
 * Cancel on the first intro slide skips to the second, timed one. The test measures how long that
 * slide stays before the option menu (state 3) appears, and checks that no URL was requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroSlidesTest {
	@Test
	public void cancelSkipsTheLinkedSlideAndTheTimedSlideMovesOnToTheOptionMenu() throws Exception {
		SuiteRun s = new SuiteRun();
		s.key("KVALID");
		SuiteRun.until("intro", () -> s.num("GameRun.state") == 2);
		assertEquals(0, s.num("GameRun.SUB_STATE"));
		s.key("KCANCEL");
		SuiteRun.until("skip to the timed slide", () -> s.num("GameRun.SUB_STATE") == 1);
		long shown = System.currentTimeMillis();
		SuiteRun.until("option menu", () -> s.num("GameRun.state") == 3);
		assertTrue("the timed slide stays until its 2 s run out", System.currentTimeMillis() - shown > 1500);
		assertEquals(0, s.requests.size());
	}
}
