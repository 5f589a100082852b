import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Hosts the game once per test run: the server stand-in, then GameMIDlet in MicroEmulator's Headless, its loop stopped so tests tick it. */
final class Emulator {
	static M7Server server;

	private static GameMIDlet midlet;

	static synchronized GameMIDlet midlet() throws Exception {
		if (midlet == null) {
			server = M7Server.start(M7Server.port("game.jad"));
			Headless.main(new String[] { "--propertiesjad", "game.jad", "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			midlet.canvas.stop();
			Thread.sleep(200);
		}
		return midlet;
	}

	private static Image screen;

	/** A new game, no key held, ticked until the player stands still. */
	static GameCanvas newGame() throws Exception {
		GameCanvas canvas = midlet().canvas;
		int[] keys = { -1, -3, -4, -5 };
		for (int i = 0; i < keys.length; i++) {
			canvas.keyReleased(keys[i]);
		}
		canvas.newGame();
		ticks(canvas, 15);
		return canvas;
	}

	/** Ticks and paints as the game loop does. */
	static void ticks(GameCanvas canvas, int n) {
		if (screen == null) {
			screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		canvas.paint(screen.getGraphics());
		for (int i = 0; i < n; i++) {
			canvas.tick();
			canvas.paint(screen.getGraphics());
		}
	}

	/** Room r with no enemy but one of the given type standing in column col, returned. */
	static Enemy onlyEnemy(GameCanvas canvas, int r, int type, int col) {
		canvas.reloadRoom(0, r);
		for (int i = 0; i < GameCanvas.enemyCount; i++) {
			canvas.enemies[i].facing = -1;
		}
		canvas.enemies[0].place(type, col, Level.rows - 1);
		return canvas.enemies[0];
	}

	/** Puts the player standing at x on the floor, facing right, and shows him there. */
	static void stand(GameCanvas canvas, int x) {
		canvas.player.posFixed = x << 8;
		canvas.player.tileRow = (byte) (Level.rows - 1);
		canvas.player.offsetFixed = 0;
		canvas.player.facingRight = true;
		ticks(canvas, 0);
	}
}
