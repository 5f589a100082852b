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

	/** A new game, ticked until the player stands. */
	static GameCanvas newGame() throws Exception {
		GameCanvas canvas = midlet().canvas;
		canvas.newGame();
		ticks(canvas, 5);
		return canvas;
	}

	static void ticks(GameCanvas canvas, int n) {
		for (int i = 0; i < n; i++) {
			canvas.tick();
		}
	}
}
