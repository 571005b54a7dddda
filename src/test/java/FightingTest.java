import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightingTest extends GameHarness {
	/** A saved game at the stage (a new game's hero: HP 20, energy 10, no chips), the hero put at x on the ground. */
	void hero(int stage, int x) throws Exception {
		savedGame(stage);
		untilPlay();
		frames(6); // the last FIRE of untilPlay() punches
		if (x > 0) {
			player().setFixedPosition(x << 8, player().fixedY);
			frames(1);
		}
	}

	Actor2 enemy(int type) {
		Actor2[] l = world().spriteLayers[5];
		for (int k = 0; k < l.length; k++) {
			if (l[k].type == type) {
				return l[k];
			}
		}
		return null;
	}

	@Test
	public void punchComboHurtsAndKillsAnEnemy() throws Exception {
		hero(0, 215);
		Actor2 e = enemy(2);
		boolean second = false;
		for (int i = 0; i < 300 && enemy(2) != null; i++) {
			// The hero walks until within 18 px, then punches.
			if (e.x - player().x > 18) {
				hold(game(Canvas.RIGHT), 1);
			} else {
				press(game(Canvas.FIRE));
			}
			second |= player().action == 7;
		}
		assertTrue(second); // FIRE again during the punch (6): the second punch (7)
		assertNull(enemy(2)); // 9 HP down to 0: dies (state 27) and is removed
		assertEquals(27, e.state);
	}

	@Test
	public void aHitStepsTheEnemyStruckNotTheOneAtTheLoopIndex() throws Exception {
		hero(0, 215);
		Actor2 e = enemy(2);
		Actor2 far = e.copy(); // a second enemy, first in the layer, out of reach
		far.setFixedPosition(e.fixedX + (80 << 8), e.fixedY);
		far.vars[2] = 50; // its hit delay: each step counts it down by one
		Actor2[] both = Actor2.resizeArray(world().spriteLayers[5], 0, 1);
		both[0] = far;
		world().spriteLayers[5] = both;
		// Read before each step, so after the hit it holds the value from the frame before.
		int delay = far.vars[2];
		for (int i = 0; i < 60 && e.vars[0] == 9; i++) {
			delay = far.vars[2];
			if (e.x - player().x > 18) {
				hold(game(Canvas.RIGHT), 1);
			} else {
				press(game(Canvas.FIRE));
			}
		}
		assertTrue(e.vars[0] < 9);
		assertEquals(delay - 1, far.vars[2]); // stepped once in the frame of the hit, as in every other
	}

	@Test
	public void anEnemyWalksAndShootsOnItsOwn() throws Exception {
		hero(0, 170);
		for (int i = 0; i < 90 && player().vars[0] == 20; i++) {
			frames(1);
		}
		// 15 * 16 + 8 = 248 is the centre of spawn column 15.
		assertTrue(enemy(2).x < 15 * 16 + 8); // left its spawn cell
		assertEquals(19, player().vars[0]); // its bullet (kind 0) costs 1 HP
		assertEquals(10, player().action); // knocked back
	}

	@Test
	public void forwardFireThrowsTheOrb() throws Exception {
		hero(0, 212);
		set("flags", new Integer(4)); // orb chip
		Actor2 e = enemy(2);
		press(game(Canvas.RIGHT));
		press(game(Canvas.FIRE));
		assertEquals(9, player().action);
		frames(2);
		assertEquals(1, world().spriteLayers[4][0].type); // the orb flies
		for (int i = 0; i < 20 && e.vars[0] == 9; i++) {
			frames(1);
		}
		// 9 - 2 = 7.
		assertEquals(7, e.vars[0]); // orb hit: kind 3, 2 HP
	}

	@Test
	public void downForwardUppercuts() throws Exception {
		hero(0, 212);
		set("flags", new Integer(8)); // uppercut chip
		Actor2 e = enemy(2);
		press(game(Canvas.DOWN));
		press(game(Canvas.RIGHT));
		for (int i = 0; i < 5 && player().action != 19; i++) {
			frames(1);
		}
		assertEquals(19, player().action);
		frames(8);
		// 10 - 2 = 8.
		assertEquals(8, player().vars[18]); // costs 2 energy
		assertTrue(e.vars[0] < 9);
	}

	@Test
	public void key0SuperAttackNeedsItsChip() throws Exception {
		hero(0, 212);
		Actor2 e = enemy(2);
		press(Canvas.KEY_NUM0);
		assertFalse(player().action == 20);
		set("flags", new Integer(32)); // super chip
		press(Canvas.KEY_NUM0);
		assertEquals(20, player().action);
		for (int i = 0; i < 40 && e.vars[0] == 9; i++) {
			frames(1);
		}
		assertEquals(0, player().vars[18]); // costs all 10 energy
		// 9 - 3 = 6.
		assertEquals(6, e.vars[0]); // the orbs strike: kind 5, 3 HP
	}

	@Test
	public void damageUsesThePlayerAndEnemyTablesAndTheFragments() throws Exception {
		hero(0, 0);
		Actor2 e = enemy(2);
		damage(e, 1);
		// 9 - 2 = 7 for the enemy; 20 - 3 = 17 for the hero.
		assertEquals(7, e.vars[0]); // enemy table: kind 1 = 2
		damage(player(), 1);
		assertEquals(17, player().vars[0]); // player table: kind 1 = 3
		set("flags", new Integer(0x200 | 0x800 | 0x2000));
		damage(e, 1);
		// 7 - (2 + 2) = 3, so two of the three bits are damage fragments; the armour one gives 17
		// - (3 - 1) = 15.
		assertEquals(3, e.vars[0]); // +1 for each damage fragment
		damage(player(), 1);
		assertEquals(15, player().vars[0]); // -1 with the armour fragment
	}

	@Test
	public void enemiesDieAtZeroHpTheHeroBelowZero() throws Exception {
		hero(0, 0);
		Actor2 e = enemy(2);
		e.vars[0] = 2;
		assertTrue(damage(e, 1));
		assertEquals(27, e.state);
		player().vars[0] = 1;
		// HP 1 minus kind 0's 1 leaves 0, which the hero survives; the next hit takes him below
		// zero and kills him.
		assertFalse(damage(player(), 0));
		assertEquals(0, player().vars[0]);
		assertTrue(damage(player(), 0));
		assertEquals(28, player().action);
	}

	@Test
	public void chapterTwoEnemiesUseTheSecondHpRowAndSplit() throws Exception {
		hero(5, 0);
		Actor2 e = enemy(2);
		assertEquals(18, e.vars[0]); // 9 in chapter one
		damage(e, 6);
		// 18 HP, and the second kind-6 hit kills it.
		assertTrue(damage(e, 6));
		frames(1);
		assertEquals(15, enemy(18).vars[0]);
		assertEquals(15, enemy(19).vars[0]);
	}

	@Test
	public void guardedFromTheFrontHurtFromBehind() throws Exception {
		for (int side = -1; side <= 1; side += 2) {
			// Side -1 puts the hero at 490, in front of the left-facing thrower. Side +1 puts him
			// at 518, behind it, where he must turn left to face it.
			hero(1, 504 + side * 14); // beside the boomerang thrower (type 7) at x 504, facing left
			player().vars[4] = 999; // stray shots pass through the hero
			for (int i = 0; i < 9 && enemy(7) == null; i++) {
				frames(1); // the view catches up and spawns it
			}
			Actor2 e = enemy(7);
			if (side > 0) {
				press(game(Canvas.LEFT));
			}
			press(game(Canvas.FIRE));
			frames(2);
			// A guarded hit costs 1 HP; a hit from behind costs 2.
			assertEquals(side < 0 ? 8 : 7, e.vars[0]);
			assertEquals(side < 0 ? 17 : 3, e.state); // blocked / hurt
		}
	}
}
