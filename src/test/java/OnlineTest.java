/*
 * Runs the online features of GameMIDlet, its menu screens and the game.network messages against
 * the local server that Emulator starts on the port taken from game.jad. The tests run in name
 * order because the server keeps what earlier tests sent: a posts a score of 70, b posts 90 with a
 * time, and c reads both back. Replies takes over the port for one test and answers from a script,
 * so error replies and reply parsing can be driven, and its close restarts M7Server. waitFor polls
 * the Display because the MIDlet changes screens from other threads.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online jobs through GameMIDlet and game.network against the server stand-in; in order, as the server keeps what it was sent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	/** In place of the stand-in: records the messages and answers with the replies queued. */
	static final class Replies implements HttpHandler {
		/**
		 * One entry per request, space separated: the last path segment, the x-up-subno header and
		 * the body.
		 */
		final Vector<String> messages = new Vector<String>();
		/**
		 * Answered first in, first out; once the queue is empty, each request gets an empty body.
		 */
		final Vector<String> replies = new Vector<String>();
		private final HttpServer server;

		Replies(String... queued) throws Exception {
			// Emulator.midlet runs first so that Emulator.server exists; it must be stopped before
			// the same port can be bound here.
			Emulator.midlet();
			Emulator.server.stop();
			for (String reply : queued) {
				replies.add(reply);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", M7Server.port("game.jad")), 0);
			server.createContext("/", this);
			server.start();
		}

		public void handle(HttpExchange exchange) {
			try {
				String path = exchange.getRequestURI().getPath();
				StringBuffer message = new StringBuffer(path.substring(path.lastIndexOf('/') + 1) + " " + exchange.getRequestHeaders().getFirst("x-up-subno") + " ");
				// Reads the body byte by byte, each byte taken as one char.
				for (int b = exchange.getRequestBody().read(); b != -1; b = exchange.getRequestBody().read()) {
					message.append((char) b);
				}
				messages.add(message.toString());
				// Once the queue is used up a zero length reply goes out; for HttpServer, 0 in
				// sendResponseHeaders means a body of unknown length, which the close then ends.
				byte[] reply = (replies.isEmpty() ? "" : replies.remove(0)).getBytes("ISO-8859-1");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			} catch (Exception e) {
				// Any failure drops the exchange, so the client sees the connection closed instead
				// of a reply.
				exchange.close();
			}
		}

		void close() throws Exception {
			// Stops at once and starts a new M7Server on the port, so later tests have a server
			// again.
			server.stop(0);
			Emulator.server = M7Server.start(M7Server.port("game.jad"));
		}
	}

	/** Waits until the screen shows something of the kind, other than what it showed before. */
	private static Displayable waitFor(Class<?> kind, Displayable before) throws Exception {
		Display display = Display.getDisplay(Emulator.midlet());
		// Polls every 50 ms, up to 100 times or about five seconds, for a current screen of that
		// kind other than before; if it never comes, the assert message names what is showing.
		for (int i = 0; i < 100 && (!kind.isInstance(display.getCurrent()) || display.getCurrent() == before); i++) {
			Thread.sleep(50);
		}
		assertTrue("showing " + display.getCurrent(), kind.isInstance(display.getCurrent()) && display.getCurrent() != before);
		return display.getCurrent();
	}

	private static Displayable waitFor(Class<?> kind) throws Exception {
		// A null before accepts any screen of the kind.
		return waitFor(kind, null);
	}

	/** Chooses a menu item and comes back from what it shows, which is returned. */
	private static Displayable choose(List menu, int item) throws Exception {
		// Selects the item and sends SELECT_COMMAND as the List would. A Form that appears is left
		// through commandAction with a null command, and the wait goes on until a List is back;
		// any other screen, such as the stars list, is left for the caller.
		menu.setSelectedIndex(item, true);
		Emulator.midlet().commandAction(List.SELECT_COMMAND, menu);
		Displayable shown = waitFor(Displayable.class, menu);
		if (shown instanceof Form) {
			Emulator.midlet().commandAction(null, shown);
			waitFor(List.class, shown);
		}
		return shown;
	}

	private static String text(Displayable form) {
		StringBuffer sb = new StringBuffer();
		// Every item of the form is taken to be a StringItem, and their texts are joined with no
		// separator.
		for (int i = 0; i < ((Form) form).size(); i++) {
			sb.append(((StringItem) ((Form) form).get(i)).getText());
		}
		return sb.toString();
	}

	private static String error(Runnable call) {
		// Runnable cannot throw checked exceptions, so only runtime ones reach the catch; their
		// message, in the form code;text, is returned, and a call that throws nothing fails the
		// test.
		try {
			call.run();
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no error");
		return null;
	}

	@Test
	public void a_aNewPlayerIsAskedHisNameAndHisScoreIsPosted() throws Exception {
		GameMIDlet midlet = Emulator.midlet();
		GameCanvas canvas = Emulator.newGame();
		assertFalse("session start answered 5012: a new player", midlet.isPlayerRegistered());
		// gameOver with score 70 asks the new player for a name in a TextBox, and a null command
		// submits it. Afterwards name and score top board null, while board 1 is still empty.
		canvas.score = 70;
		canvas.gameOver();
		TextBox name = (TextBox) waitFor(TextBox.class);
		name.setString("Ann");
		midlet.commandAction(null, name);
		waitFor(GameCanvas.class);
		assertEquals("Ann", midlet.getPlayerName(false));
		Hashtable leader = (Hashtable) midlet.getTopLeaders(true, null).elementAt(0);
		assertEquals("Ann", leader.get("name"));
		assertEquals(new Long(70), leader.get("score"));
		assertTrue(midlet.getTopLeaders(true, new Integer(1)).isEmpty());
	}

	@Test
	public void b_theExitAlsoPostsToTheBestTimes() throws Exception {
		GameMIDlet midlet = Emulator.midlet();
		GameCanvas canvas = Emulator.midlet().canvas;
		canvas.score = 90;
		// exitReached makes gameOver post to board 1 as well, with a time; it is reset at once so
		// later gameOver calls post only the score.
		canvas.exitReached = true;
		long started = System.currentTimeMillis();
		canvas.gameOver();
		canvas.exitReached = false;
		// Asked from here only once the posting thread is done: GLMIDlet takes one caller at a time.
		Thread.sleep(1500);
		Hashtable run = (Hashtable) midlet.getTopLeaders(true, new Integer(1)).elementAt(0);
		assertEquals(new Long(90), run.get("score"));
		long time = ((Long) run.get("time")).longValue();
		// The time must lie between 0 and the elapsed milliseconds plus a minute of slack; board
		// null now holds both runs.
		assertTrue(time >= 0 && time <= System.currentTimeMillis() - started + 60000);
		assertEquals(2, midlet.getTopLeaders(true, null).size());
	}

	@Test
	public void c_theMenuShowsWhatTheServerKeeps() throws Exception {
		GameMIDlet midlet = Emulator.midlet();
		GameCanvas canvas = midlet.canvas;
		// Key -6 opens the menu List, with one entry per UiStrings.menuItems.
		canvas.keyPressed(-6);
		List menu = (List) waitFor(List.class);
		assertEquals(UiStrings.menuItems.length, menu.size());
		assertEquals(UiStrings.menuItems[3], menu.getString(3));
		// Item 0 ranks the scores, 90 before 70, and item 1 starts with the exit run. Item 2 is a
		// List of 5, and choosing its fourth entry brings back the menu.
		assertEquals("1. Ann  90\n2. Ann  70\n", text(choose(menu, 0)));
		assertTrue(text(choose(menu, 1)).startsWith("1. Ann  "));
		List stars = (List) choose(menu, 2);
		assertEquals(5, stars.size());
		stars.setSelectedIndex(3, true);
		midlet.commandAction(List.SELECT_COMMAND, stars);
		assertSame(menu, waitFor(List.class, stars));
		// The stats and levels Forms are read as label-plus-value lines and matched against the
		// runs posted in a and b.
		String stats = text(choose(menu, 3));
		assertTrue(stats, stats.startsWith(UiStrings.statLabels[0] + "1\n" + UiStrings.statLabels[1] + "90\n" + UiStrings.statLabels[2] + "80\n" + UiStrings.statLabels[3] + "70\n"));
		assertTrue(stats, stats.indexOf(UiStrings.statLabels[4] + "1\n") > 0);
		String levels = text(choose(menu, 4));
		assertTrue(levels, levels.startsWith(UiStrings.levelLabels[0] + "1\n" + UiStrings.levelLabels[1] + "1\n" + UiStrings.levelLabels[2] + "90\n"));
		// A null command on the menu goes back to the game screen.
		midlet.commandAction(null, menu);
		waitFor(GameCanvas.class);
	}

	@Test
	public void d_errorsReachThePlayer() throws Exception {
		GameMIDlet midlet = Emulator.midlet();
		// The scripted error reply is shown as an Alert that reads code;description.
		Replies replies = new Replies("error\nmethodKey=vt10\ncode=5099\ndescription=Closed for the night\n");
		try {
			midlet.canvas.keyPressed(-6);
			List menu = (List) waitFor(List.class);
			menu.setSelectedIndex(0, true);
			midlet.commandAction(List.SELECT_COMMAND, menu);
			assertEquals("5099;Closed for the night", ((Alert) waitFor(Alert.class)).getString());
		} finally {
			// Stopping the script without restarting M7Server leaves nothing on the port, so the
			// next menu request gets an Alert whose text starts with code 2012.
			replies.server.stop(0);
		}
		Display.getDisplay(midlet).setCurrent(midlet.canvas);
		midlet.canvas.keyPressed(-6);
		List menu = (List) waitFor(List.class);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		assertTrue(((Alert) waitFor(Alert.class)).getString().startsWith("2012;"));
		// M7Server is restarted by hand, and the game screen put back for the next test.
		Emulator.server = M7Server.start(M7Server.port("game.jad"));
		Display.getDisplay(midlet).setCurrent(midlet.canvas);
	}

	@Test
	public void e_repliesAreReadAsTheServerWritesThem() throws Exception {
		final GameMIDlet midlet = Emulator.midlet();
		Replies replies = new Replies("message\nmethodKey=vus\nz:Z=true\ns:S=12\nj:J=1234567890123\nb:B=-5\ni:I=42\ntext=first\n second\n"
				+ "best{\nname=Ann\n}\nlist(\na=1\n,\na=2\n)\n", "message\nmethodKey=vus\n???\n", "hello\nmethodKey=vus\n",
				"error\nmethodKey=vus\ncode=5099\n", "nothing", "message\nname=x\n");
		try {
			Hashtable stats = midlet.getUserStats(true, null);
			assertEquals(Boolean.TRUE, stats.get("z"));
			assertEquals(new Short((short) 12), stats.get("s"));
			assertEquals(new Long(1234567890123L), stats.get("j"));
			assertEquals(new Byte((byte) -5), stats.get("b"));
			assertEquals(new Integer(42), stats.get("i"));
			assertEquals("first\nsecond", stats.get("text"));
			assertEquals("Ann", ((Hashtable) stats.get("best")).get("name"));
			Vector list = (Vector) stats.get("list");
			assertEquals(2, list.size());
			assertEquals("2", ((Hashtable) list.elementAt(1)).get("a"));
			Runnable ask = new Runnable() {
				public void run() {
					midlet.getUserStats(true, new Integer(1));
				}
			};
			// Each of the other five replies fails one call in turn, and error returns
			// code;description: a bad line, an unknown message kind, an error without a
			// description, text without a header, and a message lacking methodKey.
			assertEquals("malformed", "2002;Unrecognized error from server", error(ask));
			assertEquals("2003;Unknown server message.", error(ask));
			assertEquals("error without description", "2002;Unrecognized error from server.", error(ask));
			assertEquals("2002;Response not formatted properly.", error(ask));
			assertEquals("no methodKey", "2002;Unrecognized error from server", error(ask));
			// The second request, the one asking for board 1, carries the subscriber number, and
			// sgcode=1 in its body.
			assertEquals("vus 15550001234 code=1&sgcode=1&class=GameMIDlet&v=3.0", replies.messages.elementAt(1));
		} finally {
			replies.close();
		}
		// Takes M7-Game-Code out of MicroEmulator's JAD attributes so that registerToGame fails
		// with 2006, then puts it back in finally for the tests that follow.
		Attributes jad = ((org.microemu.util.JadProperties) jadField().get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
		Object code = jad.remove(new Attributes.Name("M7-Game-Code"));
		try {
			assertEquals("2006;Game code not specified in JAD file.", error(new Runnable() {
				public void run() {
					midlet.registerToGame(true);
				}
			}));
		} finally {
			jad.put(new Attributes.Name("M7-Game-Code"), code);
		}
	}

	private static java.lang.reflect.Field jadField() throws Exception {
		// Common keeps the JAD in a private field named jad, so reflection with setAccessible is
		// needed to reach it.
		java.lang.reflect.Field field = org.microemu.app.Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		return field;
	}

	@Test
	public void f_startAndExitSendTheSessionMessages() throws Exception {
		GameMIDlet midlet = Emulator.midlet();
		Replies replies = new Replies("message\nmethodKey=sta\nname=Ann\n", "message\nmethodKey=spa\n");
		try {
			// pauseApp followed by startApp sends sta, and destroyApp sends spa; canvas.stop
			// follows startApp, as in Emulator.midlet.
			midlet.pauseApp();
			midlet.startApp();
			midlet.canvas.stop();
			midlet.destroyApp(true);
			assertEquals("sta 15550001234 code=1&class=GameMIDlet&v=3.0", replies.messages.elementAt(0));
			assertEquals("spa 15550001234 code=1&class=GameMIDlet&v=3.0", replies.messages.elementAt(1));
			// A MessageThread given a message before it starts, made a daemon so it cannot keep
			// the JVM alive, must still send that message within about five seconds.
			game.network.MessageThread link = new game.network.MessageThread(midlet);
			link.enqueue("sta", "code=1", midlet.getAppProperty("M7-URI") + midlet.getAppProperty("M7-API") + "/sta", false);
			link.setDaemon(true);
			link.start();
			for (int i = 0; i < 100 && replies.messages.size() < 3; i++) {
				Thread.sleep(50);
			}
			assertEquals("a message queued before the link waits is sent", 3, replies.messages.size());
		} finally {
			replies.close();
		}
	}
}
