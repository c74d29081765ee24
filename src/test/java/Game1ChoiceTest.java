import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 1, cell 90: the choice dialog of event zone 149 (top left) and the stat-point screen its "yes" opens. */
public class Game1ChoiceTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static void k(SuiteRun s, int code) throws InterruptedException {
		Game1MenuTest.k(s, code);
	}

	static boolean dialog(SuiteRun s) {
		return (s.num("GameController.stateFlags") & 0x80) != 0;
	}

	/** The question the dialog shows (0 while it pages the body). */
	static int question(SuiteRun s) {
		return s.num("GameScreen.choiceState") >> 8 & 0xff;
	}

	/** The chosen side: 0 the left option (yes), 1 the right (no). */
	static int side(SuiteRun s) {
		return s.num("GameScreen.choiceState") >> 16 & 0xff;
	}

	/** In the zone, FIRE opens dialog 149; FIRE pages its body until the question and its two options show. */
	static void toQuestion(SuiteRun s) throws InterruptedException {
		k(s, FIRE);
		SuiteRun.until("dialog", () -> dialog(s));
		assertEquals(149, s.num("GameScreen.textResourceId"));
		for (int i = 0; i < 4 && question(s) == 0; i++) {
			k(s, FIRE);
		}
		SuiteRun.until("the question", () -> question(s) == 1);
	}

	/** Pages the answer's line until the dialog closes. */
	static void close(SuiteRun s) throws InterruptedException {
		for (int i = 0; i < 4 && dialog(s); i++) {
			k(s, FIRE);
		}
		SuiteRun.until("dialog closed", () -> !dialog(s));
	}

	static SuiteRun toZone() throws Exception {
		SuiteRun s = Game1PlayTest.toLevel();
		s.press(UP, 600); // straight up from the start, into the zone at the top left
		Thread.sleep(500);
		return s;
	}

	/** Says yes (LEFT, FIRE): the success line, then the stat-point screen (state 13). */
	static void yes(SuiteRun s) throws InterruptedException {
		toQuestion(s);
		k(s, LEFT);
		SuiteRun.until("yes chosen", () -> side(s) == 0);
		k(s, FIRE);
		SuiteRun.until("success line", () -> s.num("GameScreen.textStartLine") == 3 && s.num("GameScreen.choiceState") == 0x1000000);
		close(s);
		Game1PlayTest.play(s, 13);
	}

	@Test
	public void eventZoneChoiceNoRefuses() throws Exception {
		SuiteRun s = toZone();
		toQuestion(s);
		assertEquals("'no' is preselected", 1, side(s));
		k(s, LEFT);
		SuiteRun.until("yes", () -> side(s) == 0);
		k(s, RIGHT);
		SuiteRun.until("no", () -> side(s) == 1);
		k(s, FIRE);
		SuiteRun.until("refusal line", () -> s.num("GameScreen.textStartLine") == 4 && s.num("GameScreen.choiceState") == 0x1000000);
		close(s);
		Thread.sleep(500);
		assertEquals("still playing", 10, s.num("GameController.state"));
		assertEquals("no stat screen pending", 0, s.num("GameController.stateFlags") & 0x8000);
	}

	@Test
	public void statScreenSpendsOnePointOnTheChosenStat() throws Exception {
		SuiteRun s = toZone();
		yes(s);
		k(s, DOWN);
		k(s, DOWN);
		k(s, UP);
		SuiteRun.until("second stat selected", () -> s.num("GameController.selectedStat") == 1);
		k(s, RIGHT);
		k(s, RIGHT); // one point only
		SuiteRun.until("one point on it", () -> ((int[]) s.get("GameController.statValues"))[1] == 1);
		k(s, FIRE);
		Game1PlayTest.play(s, 10);
		byte[] v = (byte[]) s.get("GameController.varBytes");
		assertEquals("stats after spending", "0,1,0", v[30] + "," + v[31] + "," + v[32]);
	}
}
