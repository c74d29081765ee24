/*
 * Walks game 2's main menu on one suite that starts at the menu (mode 19). Each test uses choose
 * to reach an item, checks the screen mode it opens, and comes back with the right soft key (-7).
 * The tests run in name order and share the menu state, which is why the z-prefixed test comes
 * last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game 2's main menu items, each from the menu and back (new game last: it leaves the menu). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game2MenuTest {
	static SuiteRun s;

	@BeforeClass
	public static void start() throws Exception {
		s = new SuiteRun();
		s.g2menu();
	}

	/**
	 * Waits for the menu, then taps key 54 up to nine times until the cursor rests on the item.
	 * The assert catches an item the cursor never reaches, and key 53 then selects it.
	 */
	static void choose(int item) throws Exception {
		s.mode(19);
		for (int i = 0; i < 9 && s.g2("cursor") != item; i++) {
			s.tap(54);
		}
		assertEquals(item, s.g2("cursor"));
		s.tap(53);
	}

	@Test
	public void aboutShowsTheSuiteVersionAndBackReturns() throws Exception {
		choose(7);
		s.mode(14);
		// The about screen's lines are in textSource, and one of them must be the version line.
		assertTrue(java.util.Arrays.asList((String[]) s.get("SNBMidlet_02.textSource")).contains("Version 1.0.0\n"));
		s.tap(-7);
		s.mode(19);
	}

	@Test
	public void helpTurnsItsThreePagesThenReturns() throws Exception {
		choose(6);
		s.mode(16);
		// Help starts on page 0, and two taps of 53 turn to pages 1 and 2; the third tap leaves
		// help for the menu.
		for (int page = 1; page <= 2; page++) {
			s.tap(53);
			final int p = page;
			SuiteRun.until("help page " + p, () -> s.g2("helpPageIndex") == p);
		}
		s.tap(53);
		s.mode(19);
	}

	@Test
	public void optionsToggleSoundAndChangeLanguage() throws Exception {
		choose(5);
		s.mode(12);
		// On the first options entry, key 54 toggles sound. Key 56 moves down to the language
		// entry (cursor 2), where 54 switches the pack to "fr". After that, string 62 must equal
		// the second language label.
		boolean sound = (Boolean) s.get("SNBMidlet_02.soundOn");
		s.tap(54);
		SuiteRun.until("sound toggled", () -> (Boolean) s.get("SNBMidlet_02.soundOn") != sound);
		s.tap(56);
		SuiteRun.until("on language", () -> s.g2("cursor") == 2);
		s.tap(54);
		SuiteRun.until("language changed", () -> "fr".equals(s.get("SNBMidlet_02.languagePack")));
		assertEquals(((String[]) s.get("SNBMidlet_02.languageLabels"))[1], s.call("SNBMidlet_02.getString", 62));
		s.tap(-7);
		s.mode(19);
		assertEquals("more games, French column", "PLUS DE JEUX", ((String[][]) s.get("SNBMidlet_02.itemLines"))[2][0]);
	}

	@Test
	public void exitAsksFirstAndCancelKeepsTheMenu() throws Exception {
		choose(8);
		s.mode(18);
		assertEquals(4, s.g2("messageType"));
		s.tap(-7);
		s.mode(19);
	}

	@Test
	public void zNewGameOverProgressAsksThenTellsTheStoryThenLoadsLevel1() throws Exception {
		s.set("SNBMidlet_02.hasProgress", true); // progress exists: continue shows, new game asks
		choose(7);
		s.mode(14);
		s.tap(-7);
		s.mode(19);
		// The trip through about and back comes before this check, whose entry 0 (continue) must
		// be in state 0 once progress exists.
		assertEquals("continue shown", 0, ((int[]) s.get("SNBMidlet_02.itemStates"))[0]);
		choose(1);
		// With progress saved, new game first asks (message type 0). Confirming with 53 clears
		// hasProgress and opens the story (mode 34), whose first line is string 30.
		s.mode(18);
		assertEquals(0, s.g2("messageType"));
		s.tap(53);
		s.mode(34);
		assertFalse((Boolean) s.get("SNBMidlet_02.hasProgress"));
		assertEquals(s.call("SNBMidlet_02.getString", 30), ((String[]) s.get("SNBMidlet_02.textSource"))[0]);
		// Up to six taps page through the story until the mode changes; g2enter then waits for
		// level 1's title and enters play.
		for (int i = 0; i < 6 && s.g2("currentMode") == 34; i++) {
			s.tap(53);
		}
		s.g2enter();
		assertEquals(0, s.g2("levelIndex"));
	}
}
