import game.network.GLMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The start: shows the game screen and runs its loop. Scores go to the game server when a run
 * ends, and the menu of UiStrings.menuItems shows what the server keeps. Network calls run on
 * threads of their own, off the game loop.
 */
public final class GameMIDlet extends GLMIDlet implements CommandListener {
	private static final String[] statKeys = { "level", "high", "avg", "low", "starts", "first", "last" };

	private static final String[] levelKeys = { "level", "highLevel", "high", "avgLevel", "avg", "lowLevel", "low", "starts", "first", "last" };

	GameCanvas canvas;

	private final Command back = new Command(UiStrings.back, Command.BACK, 1);

	private final Command ok = new Command(UiStrings.ok, Command.OK, 1);

	private List menu;

	private List rating;

	private TextBox nameBox;

	/** The run waiting for the player's name: its score and whether it reached the exit. */
	private int pendingScore;

	private boolean pendingExit;

	public GameMIDlet() {
		canvas = new GameCanvas(this);
	}

	protected void startApp() {
		super.startApp();
		markStartTime();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
		canvas.stop();
		canvas.sound.stopAll();
		stopLink();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
		canvas.sound.stopAll();
		super.destroyApp(unconditional);
	}

	private void show(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	/** Shows a server or connection error, its "code;description" message, then next. */
	private void showError(Exception e, Displayable next) {
		Alert alert = new Alert(null, e.getMessage(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert, next);
	}

	final void showMenu() {
		if (menu == null) {
			menu = new List(null, List.IMPLICIT, UiStrings.menuItems, null);
			menu.addCommand(back);
			menu.setCommandListener(this);
		}
		canvas.sound.playMusic(false);
		show(menu);
	}

	/**
	 * A run is over: its score is posted, after asking the name of a player not registered yet;
	 * then the next run's time starts.
	 */
	final void runOver(final int score, final boolean exit) {
		new Thread() {
			public void run() {
				try {
					if (!isPlayerRegistered()) {
						pendingScore = score;
						pendingExit = exit;
						if (nameBox == null) {
							nameBox = new TextBox(UiStrings.namePrompt, "", 16, TextField.ANY);
							nameBox.addCommand(ok);
							nameBox.setCommandListener(GameMIDlet.this);
						}
						show(nameBox);
						return;
					}
					postScores(getPlayerName(false), score, exit);
				} catch (Exception e) {
					showError(e, canvas);
				}
				markStartTime();
			}
		}.start();
	}

	/** Posts the score, and after the exit also to subgame 1, the best-time board. */
	private void postScores(String name, int score, boolean exit) {
		postScore(name, score, true, null, null);
		if (exit) {
			postScore(name, score, true, null, new Integer(1));
		}
	}

	private void register(final String name) {
		new Thread() {
			public void run() {
				try {
					String phone = getAppProperty("CarrierDeviceId");
					createUser(name, Long.parseLong(phone != null ? phone : getAppProperty("x-up-subno")), true);
					registerToGame(true);
					postScores(name, pendingScore, pendingExit);
					show(canvas);
				} catch (Exception e) {
					showError(e, canvas);
				}
				markStartTime();
			}
		}.start();
	}

	/** Runs menu choice i: the boards, rating, and the statistics. */
	private void choose(final int i) {
		if (i == 2) {
			if (rating == null) {
				rating = new List(UiStrings.menuItems[2], List.IMPLICIT, new String[] { "1", "2", "3", "4", "5" }, null);
				rating.addCommand(back);
				rating.setCommandListener(this);
			}
			show(rating);
			return;
		}
		new Thread() {
			public void run() {
				try {
					Form form = new Form(UiStrings.menuItems[i]);
					if (i <= 1) {
						Vector leaders = getTopLeaders(true, i == 0 ? null : new Integer(1));
						for (int n = 0; leaders != null && n < leaders.size(); n++) {
							Hashtable leader = (Hashtable) leaders.elementAt(n);
							Object figure = i == 0 ? leader.get("score") : leader.get("time");
							form.append((n + 1) + ". " + leader.get("name") + "  " + figure + "\n");
						}
					} else {
						Hashtable stats = getUserStats(true, i == 3 ? null : new Integer(1));
						String[] labels = i == 3 ? UiStrings.statLabels : UiStrings.levelLabels;
						String[] keys = i == 3 ? statKeys : levelKeys;
						for (int n = 0; n < labels.length; n++) {
							Object figure = stats.get(keys[n]);
							form.append(labels[n] + (figure != null ? figure : "-") + "\n");
						}
					}
					form.addCommand(back);
					form.setCommandListener(GameMIDlet.this);
					show(form);
				} catch (Exception e) {
					showError(e, menu);
				}
			}
		}.start();
	}

	public void commandAction(Command c, Displayable d) {
		if (d == nameBox) {
			register(nameBox.getString());
		} else if (d == menu && c == List.SELECT_COMMAND) {
			canvas.sound.playSound(3);
			choose(menu.getSelectedIndex());
		} else if (d == rating && c == List.SELECT_COMMAND) {
			final short stars = (short) (rating.getSelectedIndex() + 1);
			new Thread() {
				public void run() {
					try {
						rateGame(stars, true);
						show(menu);
					} catch (Exception e) {
						showError(e, menu);
					}
				}
			}.start();
		} else if (d == menu) {
			canvas.sound.stopMusic();
			show(canvas);
		} else {
			show(menu);
		}
	}
}
