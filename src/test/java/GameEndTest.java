/*
 * Enters game 2 from the launcher's option menu and checks that its FakeMidlet calls reach the
 * suite's MIDlet and the platform. It then has game 2 end, and checks that the launcher takes the
 * display back for the outro before the suite ends, once only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameEndTest {
	@Test
	public void game2EndsThenTheLauncherPlaysTheOutroAndTheSuiteEnds() throws Exception {
		SuiteRun s = new SuiteRun();
		s.toOptionMenu();
		s.key("KDOWN");
		SuiteRun.until("option 2", () -> s.num("GameRun.OPTION") == 2);
		s.key("KVALID");
		SuiteRun.until("game 2", () -> s.get("GameRun.object") != null);
		Object game = s.get("GameRun.object");
		assertEquals("SNBMidlet_02", game.getClass().getName());
		Object runner = s.get("MainMidlet.game_run");

		// FakeMidlet's forwards reach the real MIDlet
		Class<?> fake = s.type("FakeMidlet");
		assertEquals("Suite", fake.getMethod("getAppProperty", String.class).invoke(game, "MIDlet-Name"));
		// SuiteRun's emulator proxy records the request and answers false instead of passing it
		// on.
		fake.getMethod("platformRequest", String.class).invoke(game, "http://localhost/game");
		assertEquals("[http://localhost/game]", s.requests.toString());
		assertEquals(Boolean.TRUE, s.get("GameRun.bCalledPlatformRequest"));

		fake.getMethod("notifyDestroyed").invoke(game);
		// Game 2's notifyDestroyed does not end the suite. The launcher's runner takes the screen
		// with STATE 2, and destroyed stays 0 until the outro is over; the 500 ms wait shows that
		// no second end follows.
		SuiteRun.until("outro", () -> s.current() == runner && s.num("GameRun.STATE") == 2);
		assertEquals(0, s.destroyed);
		SuiteRun.until("suite ended", () -> s.destroyed > 0);
		assertNull(s.get("MainMidlet.game_run"));
		Thread.sleep(500);
		assertEquals("ended once", 1, s.destroyed);
	}
}
