/*
 * Puts game 2's player in play 40 px left of the first enemy, with magic slot 0 at level 1. It
 * casts with key 53, then checks that the one live effect moves and then vanishes, having lowered
 * the enemy's health entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Game2MagicTest {
	@Test
	public void castMagicFliesAndHurtsTheEnemyItMeets() throws Exception {
		SuiteRun s = new SuiteRun();
		s.g2play();
		s.set("SNBMidlet_02.magicLevels", 1 << 10); // slot 0 at level 1
		s.set("SNBMidlet_02.selectedMagicSlot", 0);
		int[] enemy = (int[]) s.get("SNBMidlet_02.entityTable");
		// Positions are 16.16 fixed point, so 40 << 16 is 40 pixels; entry 5 of the entity table
		// is used as the enemy's x.
		s.set("SNBMidlet_02.playerFixedX", enemy[5] - (40 << 16)); // 40 px left of the enemy, facing it
		SuiteRun.until("standing", () -> s.g2("playerState") == 0);
		int health = enemy[10];
		s.tap(53);
		SuiteRun.until("cast", () -> s.g2("liveEffectCount") == 1);
		// Entry 2 of effectData is read as the effect's position; once it differs from the cast
		// position, the effect is known to be flying.
		int x = ((int[]) s.get("SNBMidlet_02.effectData"))[2];
		SuiteRun.until("flies", () -> ((int[]) s.get("SNBMidlet_02.effectData"))[2] != x);
		SuiteRun.until("hits", () -> s.g2("liveEffectCount") == 0);
		assertTrue("enemy hurt", ((int[]) s.get("SNBMidlet_02.entityTable"))[10] < health);
	}
}
