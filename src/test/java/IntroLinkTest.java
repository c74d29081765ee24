/*
 * Selects the language, then presses OK on the first intro slide, which carries a link. The suite
 * must request that URL and end once, marked to exit, without ever entering a game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class IntroLinkTest {
	@Test
	public void okOnTheLinkedSlideOpensTheLinkAndEndsTheLauncher() throws Exception {
		SuiteRun s = new SuiteRun();
		s.key("KVALID");
		SuiteRun.until("intro", () -> s.num("GameRun.state") == 2);
		s.key("KVALID");
		SuiteRun.until("suite ended", () -> s.destroyed == 1);
		assertEquals("[http://localhost/]", s.requests.toString());
		assertEquals(Boolean.TRUE, s.get("GameRun.EXIT"));
		assertFalse((Boolean) s.get("GameRun.bEnteredGame"));
	}
}
