/*
 * Leaves game 2 by its exit item and by its more-games page, and checks that both end with the
 * launcher's GameRun in state 2 and the suite destroyed. Only the more-games path makes a link
 * request.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Both ways out of game 2 end in the launcher's outro. */
public class Game2ExitTest {
	static void outro(SuiteRun s, Object runner) {
		// Game 2 reads the launcher state as GameRun.STATE, while game 1's tests read
		// GameRun.state.
		SuiteRun.until("outro", () -> s.current() == runner && s.num("GameRun.STATE") == 2);
		SuiteRun.until("suite ended", () -> s.destroyed > 0);
	}

	@Test
	public void exitAsksThenSaysGoodbyeThenTheLauncherTakesOver() throws Exception {
		SuiteRun s = new SuiteRun();
		s.g2menu();
		Object runner = s.get("MainMidlet.game_run");
		// '4' from the first item wraps the cursor up to item 8, exit.
		s.tap(52);
		SuiteRun.until("exit item", () -> s.g2("cursor") == 8);
		s.tap(53);
		s.mode(18);
		s.tap(53);
		s.mode(32);
		// One second in, the goodbye screen (mode 32) still holds the display, because it lasts 2
		// s.
		Thread.sleep(1000);
		assertNotSame("goodbye shown for 2 s", runner, s.current());
		outro(s, runner);
		assertEquals("[]", s.requests.toString());
	}

	@Test
	public void moreGamesPageOkOpensTheLinkAndLeaves() throws Exception {
		SuiteRun s = new SuiteRun();
		s.g2menu();
		Object runner = s.get("MainMidlet.game_run");
		// '6' moves down to item 2, more games. Its page (mode 35) opens the link on '5'.
		s.tap(54);
		SuiteRun.until("more-games item", () -> s.g2("cursor") == 2);
		s.tap(53);
		s.mode(35);
		s.tap(53);
		SuiteRun.until("link opened", () -> s.requests.size() > 0);
		assertEquals("[http://localhost/]", s.requests.toString());
		outro(s, runner);
	}
}
