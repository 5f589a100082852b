/*
 * Scenario tests that start a game through the Emulator helpers, place the player, step ticks and
 * send key codes, then check player, canvas and static GameCanvas fields. Positions use 44-pixel
 * tiles, and fields such as targetX, offsetFixed and ropeDy are 8.8 fixed point, so n << 8 is n
 * pixels. Fields such as grappling and deathCount are static, so their values carry from one test
 * to the next; the death and exit tests therefore compare deathCount with the value read at their
 * start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The hook, ropes, floaters, tile effects, hints, checkpoints, death and the exit. */
public class TraversalTest {
	private static final byte FLOOR = (byte) (Level.rows - 1);

	@Test
	public void theHookPullsToTile97() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		// At column 11's centre (506), key 49, the 1 key, finds nothing to hook, so actionState
		// stays -2.
		Emulator.stand(canvas, 11 * 44 + 22);
		canvas.keyPressed(49);
		assertEquals("no tile in reach", -2, player.actionState);
		Emulator.stand(canvas, 6 * 44 + 22);
		canvas.keyPressed(49);
		assertEquals(0, player.actionState);
		assertTrue(GameCanvas.grappling);
		assertEquals(97, player.pendingAction);
		// The target is column 10's centre and row 14's top. + binds tighter than <<, so this is
		// 462 << 8.
		assertEquals(10 * 44 + 22 << 8, player.targetX);
		assertEquals(14 * 44 << 8, player.targetY);
		Emulator.ticks(canvas, 1);
		canvas.keyPressed(49);
		// One tick after the first press, a second press must not restart the hook: arcX is
		// already more than 9 pixels past the start x of 286.
		assertTrue("no second hook", player.arcX > (6 * 44 + 22 + 9 << 8));
		boolean pulled = false;
		// The loop allows up to 40 ticks for state -2. State 1 must occur on the way, and he must
		// end above row 14's top at 616.
		for (int i = 0; i < 40 && player.actionState != -2; i++) {
			Emulator.ticks(canvas, 1);
			pulled |= player.actionState == 1;
		}
		assertTrue(pulled);
		assertTrue(player.getPixelY() < 14 * 44);
		assertFalse(GameCanvas.grappling);
	}

	@Test
	public void theHookSwingsFromOtherTiles() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		Emulator.onlyEnemy(canvas, 1, 0, 3).facing = -1;
		Emulator.stand(canvas, 44 + 22);
		// From column 1 the pending action is 1, not 97. Within 80 ticks actionState must pass 5
		// before reaching -1, leaving direction 2 and x past 132.
		canvas.keyPressed(49);
		assertEquals(1, player.pendingAction);
		boolean swung = false;
		for (int i = 0; i < 80 && player.actionState != -1; i++) {
			Emulator.ticks(canvas, 1);
			swung |= player.actionState == 5;
		}
		assertTrue(swung);
		assertEquals(2, player.direction);
		assertTrue(player.getPixelX() > 3 * 44);
		Emulator.ticks(canvas, 20);
		assertEquals(-2, player.actionState);
	}

	@Test
	public void ropesCatchAFallAndCarryHimDown() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		canvas.reloadRoom(0, 1);
		// Room (0, 1) has one rope, since slot 1 holds -1. Rope 0 runs from x 600 to 150, so
		// ropeDx = 150 - 600 = -450, and it falls 460 pixels to y 700.
		assertEquals(600, canvas.ropeStartX[0]);
		assertEquals(150, canvas.ropeEndX[0]);
		assertEquals(-450, canvas.ropeDx[0]);
		assertEquals(460 << 8, canvas.ropeDy[0]);
		assertEquals(700, canvas.ropeEndY[0]);
		// At x 600 the slope times x plus ropeBaseY gives 240 << 8, which is 700 - 460, the rope's
		// upper end.
		assertEquals(240 << 8, canvas.ropeDy[0] * 600 / canvas.ropeDx[0] + canvas.ropeBaseY[0]);
		assertEquals(-1, canvas.ropeStartX[1]);
		Player2 player = canvas.player;
		Emulator.stand(canvas, 400);
		player.tileRow = 9;
		player.offsetFixed = 0;
		player.jumpState = 0;
		// -768 is -3 pixels per tick. Within 4 ticks direction must be 6, and the next 3 ticks
		// must move him left and down.
		player.speedX = -768;
		Emulator.ticks(canvas, 4);
		assertEquals(6, player.direction);
		int x = player.getPixelX();
		int y = player.getPixelY();
		Emulator.ticks(canvas, 3);
		assertTrue(player.getPixelX() < x);
		assertTrue(player.getPixelY() > y);
		canvas.keyPressed(-1);
		Emulator.ticks(canvas, 1);
		assertEquals(2, player.direction);
		assertTrue(player.getPixelY() < y + 30);
	}

	@Test
	public void floatersBobAndCarryThePlayer() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		canvas.reloadRoom(0, 1);
		Sprite2 floater = canvas.sprites[0];
		assertEquals(32, floater.state);
		Emulator.ticks(canvas, 100);
		int top = (floater.yFixed >> 8) - 8;
		Emulator.stand(canvas, 14 * 44 + 22);
		// Places him 54 pixels above the floater's top, split into a row and a remainder. For
		// example, top 300 gives 246: row 5 (220) with offset 26 << 8.
		canvas.player.tileRow = (byte) ((top - 54) / 44);
		canvas.player.offsetFixed = (top - 54) % 44 << 8;
		canvas.player.jumpState = 0;
		// After 10 ticks jumpState must be -1, with his y within 5 pixels of top - 44. This still
		// holds after the floater sinks over 30 pixels.
		Emulator.ticks(canvas, 10);
		assertEquals(-1, canvas.player.jumpState);
		assertTrue(GameCanvas.abs((floater.yFixed >> 8) - 8 - 44 - canvas.player.getPixelY()) <= 5);
		Emulator.ticks(canvas, 30);
		assertTrue(floater.yFixed >> 8 > top + 8 + 30);
		assertTrue("he rides it", GameCanvas.abs((floater.yFixed >> 8) - 8 - 44 - canvas.player.getPixelY()) <= 5);
		Emulator.stand(canvas, 10 * 44);
		// At x 440 nothing is beneath him, so getPlatformTop gives the level's bottom.
		assertEquals("no floater under him", Level.rows * 44, canvas.getPlatformTop());
	}

	@Test
	public void tilesUnderfootTakeEffect() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		Emulator.stand(canvas, 10 * 44 + 22);
		player.tileRow = (byte) (FLOOR - 1);
		Emulator.ticks(canvas, 1);
		assertTrue(GameCanvas.onMarkerTile);
		assertEquals(-1, GameCanvas.markerIndex);
		Emulator.stand(canvas, 11 * 44 + 22);
		player.tileRow = (byte) (FLOOR - 1);
		// Over column 11, 20 pixels into row FLOOR - 1, one tick sets actionState to -1. Key 49
		// leaves it there, and it returns to -2 after 16 ticks.
		player.offsetFixed = 20 << 8;
		player.jumpState = 0;
		Emulator.ticks(canvas, 1);
		assertEquals(-1, player.actionState);
		canvas.keyPressed(49);
		assertEquals("the hook is off", -1, player.actionState);
		Emulator.ticks(canvas, 16);
		assertEquals(-2, player.actionState);
		canvas.reloadRoom(0, 1);
		// A combo of 3 is set so its reset can be seen. Column 4's tile sets state 16, resets the
		// combo to 1, sends him right and sets sprites[1] to state 30.
		canvas.comboMultiplier = 3;
		Emulator.stand(canvas, 4 * 44 + 22);
		player.tileRow = (byte) (FLOOR - 1);
		Emulator.ticks(canvas, 1);
		assertEquals(16, player.state);
		assertEquals(1, canvas.comboMultiplier);
		assertTrue("bounced", player.speedX > 0);
		assertEquals(30, canvas.sprites[1].state);
	}

	@Test
	public void hintsShowOnceAndClose() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		canvas.keyPressed(-4);
		Emulator.ticks(canvas, 6);
		assertTrue(canvas.hintVisible);
		assertSame(GameCanvas.hintTexts[0], canvas.hintText);
		canvas.keyPressed(-3);
		assertFalse("any key closes hint 0", canvas.hintVisible);
		Emulator.ticks(canvas, 3);
		assertFalse("once", canvas.hintVisible);
		canvas.keyReleased(-4);
		Emulator.stand(canvas, 9 * 44 + 22);
		Emulator.ticks(canvas, 1);
		assertSame(GameCanvas.hintTexts[1], canvas.hintText);
		canvas.keyPressed(-3);
		assertTrue("hint 1 waits for its key", canvas.hintVisible);
		canvas.keyPressed(GameCanvas.hintCodes[1]);
		assertFalse(canvas.hintVisible);
		// Hint 30 at column 13 waits until hint 11 at column 12 has shown. hintVisible is then
		// cleared directly, not by a key.
		Emulator.stand(canvas, 13 * 44 + 22);
		Emulator.ticks(canvas, 1);
		assertFalse("hint 30 waits for hint 11", canvas.hintVisible);
		Emulator.stand(canvas, 12 * 44 + 22);
		Emulator.ticks(canvas, 1);
		assertSame(GameCanvas.hintTexts[11], canvas.hintText);
		canvas.hintVisible = false;
		Emulator.stand(canvas, 13 * 44 + 22);
		Emulator.ticks(canvas, 1);
		assertSame(GameCanvas.hintTexts[30], canvas.hintText);
	}

	@Test
	public void chainedHintsWaitForTheirRules() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Emulator.stand(canvas, 6 * 44 + 22);
		// With tile -100 under him, hint 38 appears only once abilityFlags has 0x20 set.
		canvas.level.tiles[6][FLOOR] = -100;
		canvas.player.abilityFlags = 0;
		Emulator.ticks(canvas, 1);
		assertFalse("hint 38 needs ability bit 5", canvas.hintVisible);
		canvas.player.abilityFlags = 0x20;
		Emulator.ticks(canvas, 1);
		assertSame(GameCanvas.hintTexts[38], canvas.hintText);
		canvas.hintVisible = false;
		canvas.level.tiles[6][FLOOR] = -99;
		// Hint 39 stays hidden on each tick until all six of these hints are marked shown.
		int[] before = { 4, 5, 6, 7, 9, 10 };
		for (int i = 0; i < before.length; i++) {
			Emulator.ticks(canvas, 1);
			assertFalse(canvas.hintVisible);
			canvas.markHintShown(before[i]);
		}
		Emulator.ticks(canvas, 1);
		assertSame(GameCanvas.hintTexts[39], canvas.hintText);
		assertFalse(canvas.isHintPending(39));
		assertTrue(canvas.isHintPending(38 - 1));
	}

	@Test
	public void deathResumesAtTheCheckpoint() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Emulator.stand(canvas, 3 * 44 + 22);
		Emulator.ticks(canvas, 1);
		assertEquals(3, canvas.checkpointColumn);
		assertEquals(FLOOR, canvas.checkpointRow);
		// The camera x saved with a column-3 checkpoint is two columns left of 0.
		assertEquals(-2 * 44, canvas.checkpointCameraX);
		canvas.changeRoom(5);
		Emulator.stand(canvas, 6 * 44);
		canvas.score = 120;
		canvas.comboMultiplier = 4;
		int deaths = GameCanvas.deathCount;
		// State 0 turns direction to 10 on the next tick. The loop then waits up to 40 ticks for
		// it to change, after which he is back at the checkpoint.
		canvas.player.state = 0;
		Emulator.ticks(canvas, 1);
		assertEquals(10, canvas.player.direction);
		for (int i = 0; i < 40 && canvas.player.direction == 10; i++) {
			Emulator.ticks(canvas, 1);
		}
		assertEquals(0, canvas.room);
		assertEquals(3 * 44 + 22, canvas.player.getPixelX());
		assertEquals("counted once", deaths + 1, GameCanvas.deathCount);
		assertEquals(20, canvas.player.state);
		assertEquals(0, canvas.score);
		assertEquals(1, canvas.comboMultiplier);
	}

	@Test
	public void theExitLeadsToTheNextArea() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		canvas.reloadRoom(0, 1);
		Emulator.stand(canvas, 15 * 44 + 30);
		// Standing at 690, changeRoom(5) leads to room 2 with the exit open. One tick then sets
		// direction 10, the value dying uses.
		canvas.changeRoom(5);
		assertEquals(2, canvas.room);
		assertTrue(canvas.exitOpen);
		int deaths = GameCanvas.deathCount;
		Emulator.ticks(canvas, 1);
		assertTrue(canvas.exitReached);
		assertEquals(10, canvas.player.direction);
		for (int i = 0; i < 40 && canvas.room == 2; i++) {
			Emulator.ticks(canvas, 1);
		}
		assertFalse(canvas.exitReached);
		assertEquals("area 0 after the last", 0, canvas.area);
		assertEquals("the exit is no death", deaths, GameCanvas.deathCount);
		assertEquals(0, canvas.room);
		assertEquals(44 + 22, canvas.player.getPixelX());
	}
}
