import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the moves rest on: TileMap.moveSprite's stops and result bits (1 down, 2 left, 4 right,
 * 64 up, 32 hazard) on stage 1's cells, findCollisions/hasCollision, Actor2's frame stepping and mirroring.
 * Stage 1: ground top y 208; raised ground x 128-191 (top 160); one-way ledge x 448-495 (top 144);
 * spikes x 544-591, y 200-207; ceiling over x 752-799 (bottom 160).
 */
public class CollisionRulesTest extends GameHarness {
	Actor2 a;

	/** Moves a copy of the hero's type once from (x, y) with velocity (vx, vy) in 8.8 fixed point. */
	int move(int x, int y, int vx, int vy, boolean z) {
		// A copy, so moving it never disturbs the real hero.
		a = world().sprites[0].copy();
		a.setFixedPosition(x << 8, y << 8);
		a.velX = vx;
		a.velY = vy;
		return world().moveSprite(a, null, z);
	}

	@Test
	public void solidCellsStopTheMoveFlushAndReportTheSide() throws Exception {
		savedGame(1);
		// 2048 is 8 px, so x would reach 126. The body reaches 6 px right of x, and the wall at
		// 128 stops it at 122 with velX zeroed.
		assertEquals(4, move(118, 208, 2048, 0, false));
		assertEquals(122, a.x);
		assertEquals(0, a.velX);
		// Moving left, the body also reaches 6 px left of x: the raised ground ends at 191, so
		// 198.
		assertEquals(2, move(200, 208, -2048, 0, false));
		assertEquals(198, a.x);
		// 4096 is 16 px: 196 would reach 212, and the ground stops the feet at 208.
		assertEquals(1, move(100, 196, 0, 4096, false));
		assertEquals(208, a.y);
		assertEquals(0, a.velY);
		assertEquals(1, move(100, 208, 1024, 448, false));	// standing and walking: still "down", still moving
		assertEquals(104, a.x);
		assertEquals(208, a.y);
		// The head is 28 px above the feet: 192 - 8 = 184 is stopped at 160 + 28 = 188.
		assertEquals(64, move(760, 192, 0, -2048, false));
		assertEquals(188, a.y);
		assertEquals(0, a.velY);
	}

	@Test
	public void oneWayCellsHoldOnlyWhileFalling() throws Exception {
		savedGame(1);
		// Rising, the feet pass the ledge top 144 unchecked: 156 - 8 = 148.
		assertEquals(0, move(454, 156, 0, -2048, false));	// the feet pass the ledge going up
		assertEquals(148, a.y);
		assertEquals(-2048, a.velY);
		// Falling 12 px from 136 would reach 148; the ledge holds the feet at 144.
		assertEquals(1, move(454, 136, 0, 3072, false));
		assertEquals(144, a.y);
	}

	@Test
	public void hazardCellsLiftTheHeroButBlockOthers() throws Exception {
		savedGame(1);
		// With z false the spikes lift the feet to their top (200) and let the move pass.
		assertEquals(32, move(530, 208, 4096, 0, false));
		assertEquals(200, a.y);
		assertTrue(a.x > 544);
		// With z true the spikes block like a wall, flush at 544 - 6.
		assertEquals(32 | 4, move(530, 208, 4096, 0, true));
		assertEquals(544 - 6, a.x);
		assertEquals(0, a.velX);
	}

	@Test
	public void findCollisionsListsOtherOverlapsAndExactTestsMatchMasks() throws Exception {
		savedGame(1);
		Actor2 hero = world().sprites[0].copy(), far = world().sprites[22].copy();
		Actor2 lift1 = world().sprites[22].copy(), lift2 = world().sprites[22].copy();
		hero.setFixedPosition(100 << 8, 100 << 8);
		lift1.setFixedPosition(90 << 8, 99 << 8);	// under the feet (platform origin: top-left)
		lift2.setFixedPosition(95 << 8, 98 << 8);
		far.setFixedPosition(300 << 8, 100 << 8);
		Actor2[] group = { hero, lift1, lift2, far };
		// Index 0 is the mover itself and is skipped; far does not overlap.
		assertArrayEquals(new byte[] { 1, 2 }, world().findCollisions(hero, 0, group, 0, false, false));
		// With the last flag true, only one hit is listed.
		assertEquals(1, world().findCollisions(hero, 0, group, 0, false, true).length);
		assertFalse(world().hasCollision(hero, 0, group, 0, true));	// body 1 vs platform 2
		assertTrue(world().hasCollision(hero, 1, group, 1, true));	// feet 2 on platform top 2
	}

	@Test
	public void heroFramesStepAndMirrorAsTheMovesUseThem() throws Exception {
		savedGame(1);
		Actor2 h = world().sprites[0].copy();
		h.setAnimation(1, 3);	// walk, 4 frames: wraps
		h.animate();
		assertEquals(0, h.frame);
		h.setAnimation(4, 1);	// land, 3 frames: stops at the last and says so
		assertFalse(h.playOnce());
		assertTrue(h.playOnce());
		assertEquals(2, h.frame);
		h.setAnimation(5, 1);	// dash, 4 frames: loops 2..last, the end clamped
		// The end frame 0x7FFFFFFF is clamped to the last frame, so the loop stays on frame 2.
		h.advanceAnimation(2, 0x7FFFFFFF);
		h.advanceAnimation(2, 0x7FFFFFFF);
		h.advanceAnimation(2, 0x7FFFFFFF);
		assertEquals(2, h.frame);
		h.setAnimation(6, 2);	// punch frame: hit box 3 in front
		int x3 = h.boxes.getOffsetX(3), w3 = h.boxes.getWidth(3), bx = h.boundsX, bw = h.getBoundsWidth();
		h.flip(2);
		assertEquals(6, h.facing);
		// Mirroring turns a box at offset x with width w into offset -(x + w).
		assertEquals(-(x3 + w3), h.boxes.getOffsetX(3));
		assertEquals(-(bx + bw), h.boundsX);
		h.setAnimation(1, 0);
		h.setAnimation(6, 2);	// stays mirrored across animations
		assertEquals(-(x3 + w3), h.boxes.getOffsetX(3));
		h.flip(2);
		assertEquals(2, h.facing);
		assertEquals(x3, h.boxes.getOffsetX(3));
	}
}
