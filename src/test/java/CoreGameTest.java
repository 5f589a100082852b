/*
 * Checks the basic game loop on the emulator-hosted canvas. It covers the start state and the HUD,
 * walking into a wall with the camera following, the jump, double jump and glide chain, and
 * leaving rooms over their right, left and top edges. Each test starts from Emulator.newGame,
 * drives it with key presses and single tick calls, and reads positions in pixels at 44 per tile.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The core jobs through GameMIDlet and GameCanvas as the emulator hosts them. */
public class CoreGameTest {
	/**
	 * 748, the pixel y of the top of the floor row, where getPixelY sits for a standing player.
	 */
	private static final int FLOOR_Y = (Level.rows - 1) * 44;

	@Test
	public void startsStandingInRoomZeroWithTheHud() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		assertEquals(0, canvas.area);
		assertEquals(0, canvas.room);
		assertEquals(-1, canvas.player.jumpState);
		assertEquals(FLOOR_Y, canvas.player.getPixelY());
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas.paint(screen.getGraphics());
		// Reads back the strip above viewTop, the HUD, and counts pure white pixels; the mask
		// drops the alpha byte that getRGB includes.
		int[] hud = new int[GameCanvas.screenWidth * GameCanvas.viewTop];
		screen.getRGB(hud, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.viewTop);
		int text = 0;
		for (int i = 0; i < hud.length; i++) {
			text += (hud[i] & 0xffffff) == 0xffffff ? 1 : 0;
		}
		assertTrue("the HUD strip holds text", text > 20);
	}

	@Test
	public void walksUntilAWallAndTheCameraFollows() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas.paint(screen.getGraphics());
		assertEquals(0, GameCanvas.cameraX);
		// Past the hint of column 2, whose box would take the next key.
		canvas.player.posFixed = 3 * 44 << 8;
		canvas.keyPressed(-4);
		Emulator.ticks(canvas, 60);
		// The wall of room 0 stands in column 5.
		assertTrue(canvas.player.getPixelX() + Player2.hitMargin < 5 * 44);
		assertTrue(canvas.player.getPixelX() + Player2.hitMargin > 5 * 44 - 8);
		assertEquals(1, canvas.player.direction);
		canvas.paint(screen.getGraphics());
		// The camera centres the player: half the screen width minus his x.
		assertEquals(GameCanvas.screenWidth / 2 - canvas.player.getPixelX(), GameCanvas.cameraX);
		// The right key is released first so both directions are not held at once; five ticks to
		// the left take him more than 30 pixels back and turn him to face left.
		canvas.keyReleased(-4);
		canvas.keyPressed(-3);
		Emulator.ticks(canvas, 5);
		assertTrue(canvas.player.getPixelX() < 5 * 44 - 30);
		assertFalse(canvas.player.facingRight);
	}

	@Test
	public void jumpsDoubleJumpsGlidesAndLands() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		canvas.keyPressed(-1);
		canvas.tick();
		// The first press and tick give jumpState 0, direction 2 and a height above the floor; a
		// second press in the air gives jumpState 1 and direction 13.
		assertEquals(0, player.jumpState);
		assertEquals(2, player.direction);
		assertTrue(player.getPixelY() < FLOOR_Y);
		Emulator.ticks(canvas, 5);
		canvas.keyPressed(-1);
		canvas.tick();
		assertEquals(1, player.jumpState);
		assertEquals(13, player.direction);
		int glideAt = 0;
		// Ticks up to 40 times for the glide, jumpState 2 with direction 12, in which he sinks 3
		// pixels a tick.
		for (int i = 0; i < 40 && player.jumpState != 2; i++, glideAt++) {
			canvas.tick();
		}
		assertEquals("the glide follows the double jump", 2, player.jumpState);
		assertEquals(12, player.direction);
		int y = player.getPixelY();
		canvas.tick();
		assertEquals(3, player.getPixelY() - y);
		// Landing sets jumpState -1 at FLOOR_Y with direction 4, and 10 idle ticks later direction
		// 0.
		for (int i = 0; i < 80 && player.jumpState != -1; i++) {
			canvas.tick();
		}
		assertEquals(FLOOR_Y, player.getPixelY());
		assertEquals(4, player.direction);
		Emulator.ticks(canvas, 10);
		assertEquals(0, player.direction);
	}

	@Test
	public void leavesRoomsThroughEachEdge() throws Exception {
		GameCanvas canvas = Emulator.newGame();
		Player2 player = canvas.player;
		// From 30 pixels before the right end of room 0, five ticks of walking right put him in
		// room 1 of area 1 near its left side; walking left takes him back to room 0 near its
		// right side.
		player.posFixed = Level.columns * 44 - 30 << 8;
		canvas.keyPressed(-4);
		Emulator.ticks(canvas, 5);
		assertEquals(1, canvas.room);
		assertEquals(1, canvas.area);
		assertTrue(player.getPixelX() < 2 * 44);
		canvas.keyReleased(-4);
		canvas.keyPressed(-3);
		Emulator.ticks(canvas, 5);
		assertEquals(0, canvas.room);
		assertTrue(player.getPixelX() > (Level.columns - 2) * 44);
		canvas.keyReleased(-3);
		// Up from room 1 near its top into room 3, which drops him back down.
		canvas.changeRoom(5);
		player.posFixed = 14 * 44 << 8;
		player.tileRow = 1;
		player.offsetFixed = 0;
		player.jumpState = 0;
		player.speedX = 3584;
		Emulator.ticks(canvas, 5);
		assertEquals(3, canvas.room);
		assertTrue(player.tileRow >= Level.rows - 2);
		Emulator.ticks(canvas, 30);
		assertEquals(1, canvas.room);
		assertTrue(player.tileRow < Level.rows - 1);
	}
}
