/*
 * Plays game 1 from a new game by holding keys and reading the player and GameController fields
 * through SuiteRun. toLevel is the shared path to the level on cell 90, and Game1ChoiceTest uses
 * it too. play waits for a controller state once the canvas has reached stage 21 or later. px and
 * py turn the player's anchor into whole pixels. Cells are kept in varBytes[28] as the cell number
 * minus 80, and the tests compare against that form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 1 from a new game: map, level card, play, dialog, exit zone, pause menu, save and continue. */
public class Game1PlayTest {
	/**
	 * RIGHT_SOFT opens the pause menu (stage 22) during play.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void k(SuiteRun s, int code) throws InterruptedException {
		Game1MenuTest.k(s, code);
	}

	static int px(SuiteRun s) throws Exception {
		// The anchor keeps 8 fraction bits, so an anchorX of 19072 reads as pixel 74.
		return SuiteRun.field(s.get("GameController.player"), "anchorX") >> 8;
	}

	static int py(SuiteRun s) throws Exception {
		return SuiteRun.field(s.get("GameController.player"), "anchorY") >> 8;
	}

	static void play(SuiteRun s, int state) {
		// The canvas stage must be 21 or later and the controller must be in the wanted state. A
		// controller state alone is not enough.
		SuiteRun.until("play state " + state, () -> s.num("GameCanvas2.state") >= 21 && s.num("GameController.state") == state);
	}

	/** New game → overworld map → walk to the level node → its card → the level (cell 90). */
	static SuiteRun toLevel() throws Exception {
		SuiteRun s = Game1MenuTest.toMenu();
		k(s, FIRE);
		play(s, 23);
		// Until the canvas reaches play the guard yields -1, so the assert fails plainly rather
		// than reading varBytes early. Cell 117 is stored as 37.
		assertEquals("starts at cell 117", 117 - 80, s.num("GameCanvas2.state") >= 21 ? ((byte[]) s.get("GameController.varBytes"))[28] : -1);
		// Holding RIGHT for 1.2 s walks the map to the level node. FIRE then gives the level card
		// (state 12), and FIRE again starts play (state 10).
		s.press(RIGHT, 1200);
		Thread.sleep(500);
		k(s, FIRE);
		play(s, 12);
		k(s, FIRE);
		play(s, 10);
		assertEquals("cell 90", 90 - 80, ((byte[]) s.get("GameController.varBytes"))[28]);
		Thread.sleep(500);
		return s;
	}

	@Test
	public void movesInEightDirectionsStopsOnReleaseAndAttacks() throws Exception {
		SuiteRun s = toLevel();
		int x = px(s), y = py(s);
		s.press('3', 300); // up-right
		Thread.sleep(800);
		assertTrue("up-right", px(s) > x && py(s) < y);
		x = px(s);
		y = py(s);
		// No key is held during this wait, so an unchanged x shows the player stopped on release.
		Thread.sleep(300);
		assertEquals("stopped after release", x, px(s));
		s.press(DOWN, 300);
		Thread.sleep(800);
		// An unchanged x confirms that a plain DOWN press adds no sideways drift.
		assertTrue("down", py(s) > y && px(s) == x);
		s.press(FIRE, 100);
		// Bit 0x800 of the player's stateFlags marks the attack. field throws checked exceptions,
		// so the lambda rethrows them as AssertionError.
		SuiteRun.until("attack", () -> {
			try {
				return (SuiteRun.field(s.get("GameController.player"), "stateFlags") & 0x800) != 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		SuiteRun.until("attack ends", () -> {
			try {
				return (SuiteRun.field(s.get("GameController.player"), "stateFlags") & 0x800) == 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** From the pause menu (stage 22): its "to main menu" item, confirmed, leads to the main menu (stage 4). */
	static void toMainMenu(SuiteRun s) throws Exception {
		s.stage(22);
		// Pause-menu item 2 leads to a confirmation screen, stage 26, and FIRE there goes to the
		// main menu.
		Game1MenuTest.item(s, 2);
		k(s, FIRE);
		s.stage(26);
		k(s, FIRE);
		s.stage(4);
	}

	@Test
	public void eventZoneDialogPagesAndSkipsThenTheExitLeadsToTheRatingAndTheMap() throws Exception {
		SuiteRun s = toLevel();
		s.press('3', 300);
		Thread.sleep(500);
		for (int i = 0; i < 20 && px(s) < 70; i++) {
			s.press(RIGHT, 50); // the player drifts on past x 70, into the dialog's zone (x 72-96)
		}
		Thread.sleep(800);
		// Bit 0x80 of GameController.stateFlags is set while a dialog is open.
		k(s, FIRE);
		SuiteRun.until("dialog", () -> (s.num("GameController.stateFlags") & 0x80) != 0);
		// The left soft key skips the whole dialog at once. FIRE then opens it again so it can be
		// paged to the end.
		k(s, LEFT_SOFT);
		SuiteRun.until("skipped", () -> (s.num("GameController.stateFlags") & 0x80) == 0);
		k(s, FIRE);
		SuiteRun.until("dialog again", () -> (s.num("GameController.stateFlags") & 0x80) != 0);
		for (int i = 0; i < 3 && (s.num("GameController.stateFlags") & 0x80) != 0; i++) {
			k(s, FIRE);
		}
		SuiteRun.until("paged to the end", () -> (s.num("GameController.stateFlags") & 0x80) == 0);
		// From the dialog's zone, a short DOWN and then 2.5 s of RIGHT reach the exit. The exit
		// shows the rating (state 11), and FIRE returns to the map (state 23).
		s.press(DOWN, 250);
		s.press(RIGHT, 2500);
		play(s, 11);
		k(s, FIRE);
		play(s, 23);
		byte[] v = (byte[]) s.get("GameController.varBytes");
		assertEquals("back on cell 117", 117 - 80, v[28]);
		// The rating total is a little-endian int in varBytes starting at index 5.
		assertEquals("the level's rating is the total", 4, s.call("GameScreen.readIntLE", v, 5));
		k(s, RIGHT_SOFT); // pause, to the main menu, Records: the best total
		toMainMenu(s);
		// With a save, Continue is added at the top, so Records moves from item 3 to item 4.
		Game1MenuTest.item(s, 4);
		k(s, FIRE);
		s.stage(7);
		String records = new String((char[]) s.get("GameScreen.text"));
		assertTrue(records, records.matches("Best\\W*4\\W*"));
	}

	@Test
	public void pauseMenuSoundAndToMainMenuThenContinueAfterARestart() throws Exception {
		SuiteRun s = toLevel();
		k(s, RIGHT_SOFT);
		s.stage(22);
		Game1MenuTest.item(s, 1);
		k(s, FIRE);
		// Pause-menu item 1 opens the sound screen, stage 24. Its left soft key returns to stage
		// 22, where toMainMenu starts.
		s.stage(24);
		boolean muted = (Boolean) s.get("GameEngine.musicEnabled");
		k(s, RIGHT);
		SuiteRun.until("sound toggled", () -> !s.get("GameEngine.musicEnabled").equals(muted));
		k(s, LEFT_SOFT);
		toMainMenu(s);
		// Bit 2 of menuFlags makes the main menu offer Continue.
		assertEquals("continue offered", 2, s.num("GameController.menuFlags") & 2);

		byte[] saved = SuiteRun.record("savCJ");
		SuiteRun again = new SuiteRun();
		SuiteRun.putRecord("savCJ", saved);
		again.toGame1(false);
		// A restart from a save skips the language prompt and starts at the sound prompt.
		again.stage(17);
		k(again, FIRE);
		again.stage(4);
		k(again, FIRE); // "Continue" is the first item
		play(again, 23);
		// Bit 0 of varBytes[0] marks a loaded saved game.
		assertEquals("saved game", 1, ((byte[]) again.get("GameController.varBytes"))[0] & 1);
	}

	@Test
	public void hideShowsThePauseScreenUntilAKeyThenThePauseMenu() throws Exception {
		SuiteRun s = toLevel();
		Object canvas = s.get("GameCanvas2.canvas");
		// hideNotify and showNotify are protected Canvas callbacks, so they are looked up as
		// declared methods and made accessible.
		java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
		java.lang.reflect.Method show = canvas.getClass().getDeclaredMethod("showNotify");
		hide.setAccessible(true);
		show.setAccessible(true);
		hide.invoke(canvas);
		assertEquals(Boolean.TRUE, s.get("GameCanvas2.paused"));
		show.invoke(canvas);
		Thread.sleep(500);
		// Bit 0x200000 of runFlags is set while the pause screen shows after showNotify. Any key
		// clears it and leads to the pause menu.
		assertTrue("pause screen shown", (s.num("GameCanvas2.runFlags") & 0x200000) != 0);
		k(s, FIRE);
		SuiteRun.until("pause cleared", () -> (s.num("GameCanvas2.runFlags") & 0x200000) == 0);
		s.stage(22);
	}

	@Test
	public void pauseMenuRestartsFromTheCheckpointAndQuits() throws Exception {
		SuiteRun s = toLevel();
		k(s, RIGHT_SOFT);
		s.stage(22);
		// Item 3 of the pause menu in a level is restart, which has its own confirmation, stage
		// 27.
		Game1MenuTest.item(s, 3);
		k(s, FIRE);
		s.stage(27);
		k(s, FIRE);
		// varBytes[26] holds the checkpoint's cell, in the same minus-80 form as varBytes[28].
		byte checkpoint = ((byte[]) s.get("GameController.varBytes"))[26];
		SuiteRun.until("restart", () -> s.num("GameController.state") != 10);
		// A restart can land either in play (state 10) or on the map (state 23), so both are
		// accepted.
		SuiteRun.until("play again", () -> s.num("GameController.state") == 10 || s.num("GameController.state") == 23);
		assertEquals("on the checkpoint's cell", checkpoint, ((byte[]) s.get("GameController.varBytes"))[28]);
		k(s, RIGHT_SOFT);
		s.stage(22);
		Game1MenuTest.item(s, s.num("GameController.state") == 23 ? 3 : 4); // the map's list has no restart
		k(s, FIRE);
		// Stage 25 confirms quitting. Confirming leads to stage 15 and the launcher's outro.
		s.stage(25);
		k(s, FIRE);
		s.stage(15);
		SuiteRun.until("outro", () -> s.current() == s.get("MainMidlet.game_run") && s.num("GameRun.state") == 2);
	}

	/** A text below the item range (a cell's entry text or a zone's is 128 + its number) opens as a dialog. */
	@Test
	public void aTextBelowTheItemRangeOpensAsADialog() throws Exception {
		SuiteRun s = toLevel();
		// Setting pendingAction directly triggers the text without walking into a zone.
		s.set("GameController.pendingAction", 146);
		SuiteRun.until("dialog", () -> (s.num("GameController.stateFlags") & 0x80) != 0);
		assertEquals(146, s.num("GameScreen.textResourceId"));
	}

	@Test
	public void theEnemyHitsUntilDeathThenTheLevelStartsAgainFromTheSave() throws Exception {
		SuiteRun s = toLevel();
		int x = px(s), y = py(s);
		// Holding '9' and then RIGHT brings the player against the enemy, which keeps hitting
		// until health is 0.
		s.press('9', 900); // down-right, next to the enemy standing at the bottom
		s.press(RIGHT, 250);
		SuiteRun.until("hit", () -> hp(s) < 9);
		SuiteRun.until("dead", () -> hp(s) == 0);
		// State 5 follows death. The level then reloads from the save at full health, 9, and at
		// the start position.
		play(s, 5);
		SuiteRun.until("reloaded", () -> s.num("GameController.state") == 10 && hp(s) == 9);
		assertEquals("back at the start", x, px(s));
		assertEquals(y, py(s));
	}

	static int hp(SuiteRun s) {
		byte[] v = (byte[]) s.get("GameController.varBytes");
		// Health is a 16-bit little-endian value in varBytes[2..3]. The low byte is masked
		// unsigned, so bytes 9 and 0 read as 9.
		return v[2] & 255 | v[3] << 8;
	}
}
