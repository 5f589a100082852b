/*
 * Stand-in for the M7 game server that game.network talks to, which these machines lack: a small
 * HTTP server on this machine (the port of game.jad's M7-URI). It answers every message GLMIDlet
 * sends, in the reply format MessageThread reads, from what it was sent: users by the x-up-subno
 * header, sessions, scores and ratings, kept in memory. Run with emulator arguments, it then
 * starts the emulator with them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class M7Server implements HttpHandler {
	/** Names by subscriber, and "subscriber;code" of those registered to a game. */
	private final Map<String, String> users = new HashMap<String, String>();
	private final List<String> registered = new ArrayList<String>();
	/** Per subscriber: the session starts, the first and the last start. */
	private final Map<String, Integer> starts = new HashMap<String, Integer>();
	private final Map<String, Date> firstStart = new HashMap<String, Date>();
	private final Map<String, Date> lastStart = new HashMap<String, Date>();
	private final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();
	private HttpServer server;

	/** Serves on the given port of this machine until stop(). */
	public static M7Server start(int port) throws Exception {
		M7Server m7 = new M7Server();
		m7.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m7.server.createContext("/", m7);
		m7.server.start();
		return m7;
	}

	public void stop() {
		server.stop(0);
	}

	/** The port of M7-URI in the JAD file. */
	static int port(String jad) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(jad));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.startsWith("M7-URI:")) {
					return URI.create(line.substring(7).trim()).getPort();
				}
			}
		} finally {
			in.close();
		}
		throw new IllegalArgumentException("no M7-URI in " + jad);
	}

	public static void main(String[] args) throws Exception {
		String jad = "game.jad";
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--propertiesjad")) {
				jad = args[i + 1];
			}
		}
		start(port(jad));
		if (args.length > 0) {
			Class.forName("org.microemu.app.Main").getMethod("main", String[].class).invoke(null, (Object) args);
		}
	}

	public void handle(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				body.write(b);
			}
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : body.toString("ISO-8859-1").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String path = exchange.getRequestURI().getPath();
			String type = path.substring(path.lastIndexOf('/') + 1);
			String subscriber = exchange.getRequestHeaders().getFirst("x-up-subno");
			byte[] reply;
			synchronized (this) {
				reply = answer(type, subscriber, params).getBytes("ISO-8859-1");
			}
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static String error(String type, int code, String description) {
		return "error\nmethodKey=" + type + "\ncode=" + code + "\ndescription=" + description + "\n";
	}

	private static String message(String type, String fields) {
		return "message\nmethodKey=" + type + "\n" + fields;
	}

	/** The reply to one message from a subscriber. */
	String answer(String type, String subscriber, Map<String, String> params) {
		String name = subscriber == null ? null : users.get(subscriber);
		String unknown = error(type, 5012, "Unknown subscriber");
		if (type.equals("sta")) {
			Date now = new Date();
			Integer count = starts.get(subscriber);
			starts.put(subscriber, count == null ? 1 : count + 1);
			if (count == null) {
				firstStart.put(subscriber, now);
			}
			lastStart.put(subscriber, now);
			return name == null ? unknown : message(type, "name=" + name + "\n");
		} else if (type.equals("spa")) {
			return message(type, "");
		} else if (type.equals("getPN")) {
			for (String entry : registered) {
				if (entry.startsWith(subscriber + ";")) {
					return message(type, "name=" + name + "\n");
				}
			}
			return unknown;
		} else if (type.equals("cnu")) {
			String newName = params.get("name");
			if (subscriber == null || newName == null || newName.length() == 0) {
				return error(type, 5001, "A name and a subscriber are needed");
			}
			users.put(subscriber, newName);
			return message(type, "name=" + newName + "\n");
		} else if (type.equals("rtg")) {
			if (name == null) {
				return unknown;
			}
			registered.add(subscriber + ";" + params.get("code"));
			return message(type, "");
		} else if (type.equals("ptsc")) {
			Map<String, String> score = new HashMap<String, String>(params);
			score.put("subscriber", subscriber);
			score.put("name", name != null ? name : params.get("altName"));
			Long.parseLong(score.get("score"));
			scores.add(score);
			return message(type, "name=" + score.get("name") + "\n");
		} else if (type.equals("vt10")) {
			return message(type, leaders(params));
		} else if (type.equals("vus")) {
			return message(type, stats(subscriber, params));
		} else if (type.equals("rg")) {
			int rating = Integer.parseInt(params.get("rating"));
			if (rating < 1 || rating > 5) {
				return error(type, 5002, "A rating is 1 to 5");
			}
			ratings.put(subscriber, rating);
			int sum = 0;
			for (int each : ratings.values()) {
				sum += each;
			}
			return message(type, "rating:I=" + sum / ratings.size() + "\n");
		}
		return error(type, 5003, "Unknown message " + type);
	}

	/** The posts of a game and subgame (none: the game itself). */
	private List<Map<String, String>> posts(Map<String, String> params, String subscriber) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> score : scores) {
			if (String.valueOf(score.get("code")).equals(params.get("code"))
					&& String.valueOf(score.get("sgcode")).equals(String.valueOf(params.get("sgcode")))
					&& (subscriber == null || subscriber.equals(score.get("subscriber")))) {
				result.add(score);
			}
		}
		return result;
	}

	private static long time(Map<String, String> score) {
		return Long.parseLong(score.get("e")) - Long.parseLong(score.get("b"));
	}

	/** The top ten: by score, highest first; in subgame 1 by time (e - b), shortest first. */
	private String leaders(Map<String, String> params) {
		final boolean byTime = "1".equals(params.get("sgcode"));
		List<Map<String, String>> ranked = posts(params, null);
		java.util.Collections.sort(ranked, new java.util.Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return byTime ? Long.compare(time(a), time(b)) : Long.compare(Long.parseLong(b.get("score")), Long.parseLong(a.get("score")));
			}
		});
		StringBuilder sb = new StringBuilder("leaders(\n");
		for (int i = 0; i < ranked.size() && i < 10; i++) {
			Map<String, String> score = ranked.get(i);
			if (i > 0) {
				sb.append(",\n");
			}
			sb.append("name=").append(score.get("name")).append("\nscore:J=").append(score.get("score")).append("\ntime:J=").append(time(score)).append("\n");
		}
		return sb.append(")\n").toString();
	}

	/** The place a score holds on a board: 1 + the number of its posts with a higher score. */
	private static int place(List<Map<String, String>> board, long value) {
		int place = 1;
		for (Map<String, String> score : board) {
			if (Long.parseLong(score.get("score")) > value) {
				place++;
			}
		}
		return place;
	}

	/** A player's figures: highest, average and lowest score and the places they hold, sessions, first and last start. */
	private String stats(String subscriber, Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		List<Map<String, String>> own = posts(params, subscriber);
		if (!own.isEmpty()) {
			long high = Long.MIN_VALUE;
			long low = Long.MAX_VALUE;
			long sum = 0;
			for (Map<String, String> score : own) {
				long value = Long.parseLong(score.get("score"));
				high = Math.max(high, value);
				low = Math.min(low, value);
				sum += value;
			}
			sb.append("high:J=").append(high).append("\navg:J=").append(sum / own.size()).append("\nlow:J=").append(low).append("\n");
			List<Map<String, String>> board = posts(params, null);
			sb.append("level:I=").append(place(board, high)).append("\nhighLevel:I=").append(place(board, high)).append("\navgLevel:I=")
					.append(place(board, sum / own.size())).append("\nlowLevel:I=").append(place(board, low)).append("\n");
		}
		if (starts.containsKey(subscriber)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sb.append("starts:I=").append(starts.get(subscriber)).append("\nfirst=").append(format.format(firstStart.get(subscriber)))
					.append("\nlast=").append(format.format(lastStart.get(subscriber))).append("\n");
		}
		return sb.toString();
	}
}
