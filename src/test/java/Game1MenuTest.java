/*
 * Drives game 1 from the launcher through its language and sound prompts and its main menu by
 * pressing canvas keys and waiting for GameCanvas2 stages. Other test classes reuse toMenu, k and
 * item as the common way in and the common key press. Each test starts its own SuiteRun. Tests
 * that check a restart copy the "savCJ" record into a second run started without a fresh save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1's boot screens and main menu, walked from the launcher with keys through the canvas. */
public class Game1MenuTest {
	/**
	 * Negative codes are the canvas key codes. Digit keys are passed as their characters, as the
	 * cheat test does with '0'.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

	/** Boots a fresh game 1 (no save) past the language and sound prompts to the main menu. */
	static SuiteRun toMenu() throws Exception {
		SuiteRun s = new SuiteRun();
		s.toGame1(true);
		s.stage(3);
		// Stage 3 is the language prompt and stage 17 the sound prompt, as the restart test shows.
		// FIRE is repeated up to five times in case a press lands before the screen reads keys,
		// and the loop stops once the stage moves on.
		for (int i = 0; i < 5 && s.num("GameCanvas2.state") == 3; i++) {
			k(s, FIRE);
		}
		s.stage(17);
		for (int i = 0; i < 5 && s.num("GameCanvas2.state") == 17; i++) {
			k(s, FIRE);
		}
		s.stage(4);
		return s;
	}

	/** A key held over two frames: the screens read the held key bits on the next frame. */
	static void k(SuiteRun s, int code) throws InterruptedException {
		// Holding for 250 ms spans more than one frame. The 100 ms pause after it lets the release
		// be seen before any next press.
		s.press(code, 250);
		Thread.sleep(100);
	}

	/**
	 * Presses DOWN once per step from the top, so the cursor must be on item 0 when this is
	 * called. stateInts[20] is where the test reads the cursor back.
	 */
	static void item(SuiteRun s, int index) throws InterruptedException {
		for (int i = 0; i < index; i++) {
			k(s, DOWN);
		}
		SuiteRun.until("item " + index, () -> ((int[]) s.get("GameController.stateInts"))[20] == index);
	}

	@Test
	public void firstRunAsksLanguageAndSoundAndARestartSkipsTheLanguage() throws Exception {
		SuiteRun s = new SuiteRun();
		s.toGame1(true);
		s.stage(3);
		// Item 1 of the language list, confirmed, gives menuCursor 6 and font base 1, which the
		// test calls Deutsch.
		item(s, 1);
		k(s, FIRE);
		s.stage(17);
		assertEquals("Deutsch", 6, s.num("GameController.menuCursor"));
		assertEquals(1, s.num("GameScreen.fontBaseIndex"));
		// The left soft key answers the sound prompt, which leads straight to the main menu.
		k(s, LEFT_SOFT);
		s.stage(4);
		// GameEngine.musicEnabled holds "muted": the left soft key answers "no sound"
		assertEquals("muted", Boolean.TRUE, s.call("GameEngine.isMusicEnabled"));
		// Opening options (stage 6) and leaving it returns to the menu, after which the save
		// record is read.
		item(s, 2);
		k(s, FIRE);
		s.stage(6);
		k(s, LEFT_SOFT);
		s.stage(4);

		// The first run's save record is put into a fresh store before the second boot, so that
		// boot sees the stored language.
		byte[] saved = SuiteRun.record("savCJ");
		SuiteRun again = new SuiteRun();
		SuiteRun.putRecord("savCJ", saved);
		again.toGame1(false);
		// Waits for either prompt, so a wrongly shown language prompt fails the next assert
		// instead of timing out.
		SuiteRun.until("sound prompt, no language", () -> again.num("GameCanvas2.state") == 17 || again.num("GameCanvas2.state") == 3);
		assertEquals(17, again.num("GameCanvas2.state"));
		assertEquals("language kept", 6, again.num("GameController.menuCursor"));
	}

	@Test
	public void optionsToggleSoundAndCycleTheLanguage() throws Exception {
		SuiteRun s = toMenu();
		item(s, 2);
		k(s, FIRE);
		s.stage(6);
		boolean muted = (Boolean) s.get("GameEngine.musicEnabled");
		k(s, RIGHT);
		// get returns a Boolean, so the toggle is detected by inequality with the value captured
		// before RIGHT.
		SuiteRun.until("sound toggled", () -> !s.get("GameEngine.musicEnabled").equals(muted));
		k(s, DOWN);
		// DOWN moves to the language row and RIGHT steps it once. From a fresh boot the next
		// language is cursor 6 with font base 1.
		k(s, RIGHT);
		SuiteRun.until("next language", () -> s.num("GameController.menuCursor") == 6 && s.num("GameScreen.fontBaseIndex") == 1);
		k(s, LEFT_SOFT);
		s.stage(4);
	}

	@Test
	public void recordsAndAboutReturnToTheMenu() throws Exception {
		SuiteRun s = toMenu();
		item(s, 3);
		k(s, FIRE);
		s.stage(7);
		k(s, LEFT_SOFT);
		s.stage(4);
		item(s, 4);
		k(s, FIRE);
		s.stage(8);
		String about = new String((char[]) s.get("GameScreen.text"));
		assertTrue(about, about.contains("Suite") && about.contains("1.0.0") && about.contains("Test"));
		// No key is pressed here: the about screen goes back to stage 4 by itself.
		s.stage(4);
	}

	@Test
	public void moreGamesOpensTheLinkAndReturnsToTheLauncher() throws Exception {
		SuiteRun s = toMenu();
		item(s, 1);
		k(s, FIRE);
		// On a menu without a save, item 1 is More games. It records one link request and then
		// hands over to the launcher.
		SuiteRun.until("link opened", () -> s.requests.size() == 1);
		assertEquals("http://localhost/", s.requests.get(0));
		SuiteRun.until("outro", () -> s.current() == s.get("MainMidlet.game_run") && s.num("GameRun.state") == 2);
	}

	@Test
	public void exitEndsGame1AndTheLauncherPlaysTheOutro() throws Exception {
		SuiteRun s = toMenu();
		item(s, 5);
		k(s, FIRE);
		s.stage(15);
		// The launcher's GameRun becomes the current display in state 2, and the exit path makes
		// no link request.
		SuiteRun.until("outro", () -> s.current() == s.get("MainMidlet.game_run") && s.num("GameRun.state") == 2);
		assertTrue(s.requests.isEmpty());
		SuiteRun.until("suite ended", () -> s.destroyed > 0);
	}

	@Test
	public void zeroFourTimesOpensTheCheatMenuWhoseChoicesTakeEffectOnBack() throws Exception {
		SuiteRun s = toMenu();
		for (int i = 0; i < 4; i++) {
			// Four presses of '0' on the main menu open the cheat menu, stage 16.
			k(s, '0');
		}
		s.stage(16);
		k(s, RIGHT);
		k(s, RIGHT);
		// Two RIGHT presses step the first row's value from 0 to 2, held in stateInts[11].
		SuiteRun.until("start 2", () -> ((int[]) s.get("GameController.stateInts"))[11] == 2);
		item(s, 1);
		k(s, RIGHT);
		k(s, LEFT_SOFT);
		s.stage(4);
		// After backing out, start choice 2 shows as menuSelection 11 (2 + 9), and toggling the
		// second row set hasItemBonus but not hasExtraLife.
		assertEquals("start choice 2 is shifted up by 9", 11, s.num("GameController.menuSelection"));
		assertEquals(Boolean.TRUE, s.get("GameController.hasItemBonus"));
		assertEquals(Boolean.FALSE, s.get("GameController.hasExtraLife"));
	}

	@Test
	public void newGameAsksFirstWhenASaveExists() throws Exception {
		SuiteRun s = toMenu();
		k(s, FIRE);
		// With no save, FIRE on item 0 starts a new game on the map (state 23).
		Game1PlayTest.play(s, 23);
		k(s, Game1PlayTest.RIGHT_SOFT);
		s.stage(22);
		// Leaving through the pause menu writes a save, so the main menu now starts with Continue.
		item(s, 2); // to the main menu
		k(s, FIRE);
		s.stage(26);
		k(s, FIRE);
		s.stage(4);
		item(s, 2); // Continue, More games, New game
		k(s, FIRE);
		s.stage(10);
		// In the stage 10 question, item 0 is No: it returns to the menu without starting a game.
		k(s, FIRE); // "No"
		s.stage(4);
		item(s, 2);
		k(s, FIRE);
		s.stage(10);
		item(s, 1);
		k(s, FIRE); // "Yes"
		Game1PlayTest.play(s, 23);
	}
}
