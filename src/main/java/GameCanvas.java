import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen and its loop: the room, the player, enemies, shots, pickups, ropes and floaters,
 * hints and checkpoints. World positions are pixels or 8.8 fixed point; cameraX/cameraY turn them
 * into screen positions.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static byte tileWidth = 44;
	static byte tileHeight = 44;
	static short screenWidth;
	static short screenHeight;
	/** Height of the HUD strip; the world is drawn below it. */
	static int viewTop = 16;
	static int viewBottom;
	static short cameraX;
	static short cameraY;
	static int spriteWidth = 44;
	static int spriteHeight = 44;
	static int spriteOffsetY;
	static Image playerImage;
	static Image chainImage;
	static Image weaponImage;
	static Image projectileImage;
	static Image explosionImage;
	static Image floaterImage;
	static Image orbImage;

	static boolean superJump;
	static boolean invincible;
	static boolean grappling;
	static boolean onMarkerTile;
	static boolean markerHandled;
	static int markerIndex;
	static boolean suppressBurst;
	static String[] hintTexts = new String[40];
	static int[] hintCodes = new int[40];
	static byte hintIndex;
	static int enemyCount = 10;
	static int killCount;
	static int totalScore;
	static int deathCount;

	/** Milliseconds a tick of play. */
	private static final int TICK_MS = 60;
	/** Keys by their bit in keyFlags: up, down, left, right, hook, skill, menu, fire. */
	private static final int[] KEYS = { -1, -2, -3, -4, 49, 51, -6, -5 };

	final GameMIDlet midlet;
	Player2 player;
	Level level;
	SoundPlayer sound;
	Enemy[] enemies = new Enemy[enemyCount];
	Sprite2[] sprites = new Sprite2[16];

	int keyCode;
	int heldKey;
	int keyFlags;
	private int inputState;
	boolean needsRepaint;
	boolean hudDirty;

	short area;
	short room;
	boolean exitOpen;
	boolean exitReached;
	/** The lines of /rooms.txt, the line where each room starts, and the room's neighbours up, left, right, down. */
	private static Vector roomLines;
	private static int[] roomStart;
	private int[] links = new int[4];

	byte[] pickupTypes = new byte[12];
	int[] pickupX = new int[12];
	int[] pickupY = new int[12];
	short[] pickupSpeed = new short[12];
	int score;
	int comboMultiplier = 1;
	boolean comboActive = true;

	int[] ropeStartX = new int[4];
	int[] ropeEndX = new int[4];
	int[] ropeDx = new int[4];
	int[] ropeDy = new int[4];
	int[] ropeBaseY = new int[4];
	int[] ropeEndY = new int[4];

	int[] enemyAliveBits;
	boolean sharedEnemyState;
	private int pushTimer;
	private int pushSide;

	boolean hintVisible;
	String hintText;
	int hintId;
	int messageTimer;
	private int hintCode;
	private long hintsShown;
	int progressFlags;
	int switchFlags;
	int[] blockColumns = new int[3];
	int[] blockRows = new int[3];

	short checkpointRoom;
	byte checkpointColumn;
	byte checkpointRow;
	short checkpointCameraX;
	short checkpointCameraY;

	private volatile boolean running;

	public GameCanvas(GameMIDlet gameMidlet) {
		midlet = gameMidlet;
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		viewBottom = screenHeight;
		playerImage = loadImage("/player.png");
		chainImage = loadImage("/chain.png");
		weaponImage = loadImage("/weapon.png");
		projectileImage = loadImage("/projectile.png");
		explosionImage = loadImage("/explosion.png");
		floaterImage = loadImage("/floater.png");
		orbImage = loadImage("/orb.png");
		sound = new SoundPlayer();
		player = new Player2(this);
		player.loadData();
		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = new Enemy(this);
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite2(this);
		}
		Vector hints = readLines("/hints.txt");
		for (int i = 0; i < 40; i++) {
			String line = (String) hints.elementAt(i);
			int space = line.indexOf(' ');
			hintCodes[i] = Integer.parseInt(line.substring(0, space));
			hintTexts[i] = line.substring(space + 1);
		}
		if (roomLines == null) {
			loadRooms();
		}
		newGame();
	}

	private static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return Image.createImage(1, 1);
		}
	}

	/** The lines of a text resource, blank lines and comments ("# " first) left out. */
	private static Vector readLines(String name) {
		Vector lines = new Vector();
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			StringBuffer line = new StringBuffer();
			for (;;) {
				int b = in.read();
				if (b == '\n' || b == -1) {
					String text = line.toString().trim();
					if (text.length() > 0 && !text.startsWith("# ")) {
						lines.addElement(text);
					}
					line.setLength(0);
					if (b == -1) {
						break;
					}
				} else if (b != '\r') {
					line.append((char) b);
				}
			}
			in.close();
		} catch (Exception e) {
		}
		return lines;
	}

	/** The whole numbers of a line after its first word. */
	private static int[] numbers(String line) {
		Vector words = new Vector();
		int start = line.indexOf(' ');
		while (start >= 0) {
			int end = line.indexOf(' ', start + 1);
			String word = line.substring(start + 1, end < 0 ? line.length() : end);
			if (word.length() > 0) {
				words.addElement(word);
			}
			start = end;
		}
		int[] result = new int[words.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt((String) words.elementAt(i));
		}
		return result;
	}

	/** Notes where each room starts in /rooms.txt. */
	private static void loadRooms() {
		roomLines = readLines("/rooms.txt");
		Vector starts = new Vector();
		for (int i = 0; i < roomLines.size(); i++) {
			if (((String) roomLines.elementAt(i)).startsWith("room ")) {
				starts.addElement(new Integer(i));
			}
		}
		roomStart = new int[starts.size()];
		for (int i = 0; i < roomStart.length; i++) {
			roomStart[i] = ((Integer) starts.elementAt(i)).intValue();
		}
	}

	/** The first room of an area, or -1 when there is no such area. */
	private static int firstRoom(int area) {
		for (int i = 0; i < roomStart.length; i++) {
			if (numbers((String) roomLines.elementAt(roomStart[i]))[1] == area) {
				return i;
			}
		}
		return -1;
	}

	/** Starts a new game in the first room of area 0. */
	final void newGame() {
		switchFlags = -1;
		hintsShown = 0;
		hintVisible = false;
		messageTimer = 0;
		progressFlags = 0;
		enemyAliveBits = new int[(roomStart.length * 10 + 31) >> 5];
		for (int i = 0; i < enemyAliveBits.length; i++) {
			enemyAliveBits[i] = -1;
		}
		score = 0;
		comboMultiplier = 1;
		player.abilityFlags = (byte) 0xFE;
		player.currentSkill = 0;
		for (int i = 0; i < 8; i++) {
			player.skillValues[i] = 0;
		}
		startArea(0);
	}

	/** Puts the player at the start of an area's first room, which is his checkpoint until he meets one. */
	private void startArea(int newArea) {
		checkpointRoom = (short) firstRoom(newArea);
		checkpointColumn = 1;
		checkpointRow = (byte) (Level.rows - 1);
		checkpointCameraX = 0;
		checkpointCameraY = 0;
		respawn();
	}

	/** Brings the player back at his checkpoint with full hit points. */
	private void respawn() {
		reloadRoom(0, checkpointRoom);
		player.posFixed = checkpointColumn * tileWidth + (tileWidth >> 1) << 8;
		player.tileRow = checkpointRow;
		player.offsetFixed = 0;
		player.reset();
		player.animMode = 0;
		player.animFrame = 0;
		player.speedX = 0;
		player.speedY = 0;
		player.actionState = -2;
		player.blinkTick = 0;
		player.state = 20;
		grappling = false;
		cameraX = checkpointCameraX;
		cameraY = checkpointCameraY;
		keyCode = heldKey = 0;
		hudDirty = true;
	}

	/**
	 * Reads a room from the data: its tiles (a switch whose bit is clear loads as 0), its
	 * neighbours, its enemies still alive, ropes, floaters and whether its exit is open. The area
	 * is the room's own.
	 */
	final void reloadRoom(int newArea, int newRoom) {
		int line = roomStart[newRoom];
		int[] head = numbers((String) roomLines.elementAt(line));
		area = (short) head[1];
		room = (short) newRoom;
		links = numbers((String) roomLines.elementAt(line + 1));
		exitOpen = numbers((String) roomLines.elementAt(line + 2))[0] != 0;
		line += 3;
		int columns = ((String) roomLines.elementAt(line)).length();
		byte[][] tiles = new byte[columns][Level.rows];
		for (int i = 0; i < 3; i++) {
			blockColumns[i] = blockRows[i] = -1;
		}
		int switches = 0;
		for (int r = 0; r < Level.rows; r++) {
			String row = (String) roomLines.elementAt(line + r);
			for (int c = 0; c < columns; c++) {
				int tile = tileOf(row.charAt(c));
				if (tile >= 36 && tile <= 67) {
					if ((switchFlags & 1 << tile - 36) == 0) {
						tile = 0;
					} else if (switches < 3) {
						blockColumns[switches] = c;
						blockRows[switches++] = r;
					}
				}
				tiles[c][r] = (byte) tile;
			}
		}
		level = new Level(tiles);
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].facing = -1;
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].reset();
		}
		for (int i = 0; i < 12; i++) {
			pickupTypes[i] = -1;
		}
		for (int i = 0; i < 4; i++) {
			ropeStartX[i] = -1;
		}
		int enemy = 0;
		int rope = 0;
		int bitRoom = sharedEnemyState ? 0 : room;
		for (line += Level.rows; !((String) roomLines.elementAt(line)).equals("end"); line++) {
			String text = (String) roomLines.elementAt(line);
			int[] v = numbers(text);
			if (text.startsWith("enemy ")) {
				int bit = enemy + bitRoom * 10;
				if ((enemyAliveBits[bit >> 5] & 1 << (bit & 31)) != 0) {
					enemies[enemy].place(v[0], v[1], v[2]);
				}
				enemy++;
			} else if (text.startsWith("rope ")) {
				// The higher end is the start: the player rides down to the other end.
				int top = v[1] <= v[3] ? 0 : 2;
				int x1 = v[top];
				int y1 = v[top + 1];
				int x2 = v[2 - top];
				int y2 = v[3 - top];
				ropeStartX[rope] = x1;
				ropeEndX[rope] = x2;
				ropeDx[rope] = x2 - x1;
				ropeDy[rope] = y2 - y1 << 8;
				ropeBaseY[rope] = (y1 << 8) - ropeDy[rope] * x1 / ropeDx[rope];
				ropeEndY[rope++] = y2;
			} else if (text.startsWith("floater ")) {
				int half = floaterImage.getHeight() / 6;
				Sprite2 floater = addSprite(v[0] * tileWidth + (tileWidth >> 1) << 8, v[1] * tileHeight + half << 8, 32, true, false, 0, 0);
				floater.olderY = floater.yFixed;
				floater.lastY = v[2] * tileHeight + half << 8;
				floater.ySpeed = Sprite2.moveSpeeds[32] << 7;
			}
		}
		hudDirty = true;
	}

	/** The tile number of a map character, from the legend lines "tile c n". */
	private static int tileOf(char c) {
		for (int i = 0; i < roomStart[0]; i++) {
			String text = (String) roomLines.elementAt(i);
			if (text.charAt(5) == c) {
				return Integer.parseInt(text.substring(7));
			}
		}
		return 0;
	}

	/**
	 * Moves to the neighbour in the given direction (1 up, 2 left, 5 right, 6 down), the player
	 * entering at its opposite edge. Without a neighbour nothing happens.
	 */
	final void changeRoom(int dir) {
		int next = links[dir == 1 ? 0 : dir == 2 ? 1 : dir == 5 ? 2 : 3];
		if (next < 0) {
			return;
		}
		reloadRoom(area, next);
		player.actionState = -2;
		grappling = false;
		if (dir == 5) {
			player.posFixed = tileWidth >> 1 << 8;
		} else if (dir == 2) {
			player.posFixed = Level.columns * tileWidth - (tileWidth >> 1) << 8;
		} else if (dir == 1) {
			player.tileRow = (byte) (Level.rows - 1);
		} else {
			player.tileRow = 0;
		}
		int maxX = Level.columns * tileWidth - (tileWidth >> 1) << 8;
		if (player.posFixed > maxX) {
			player.posFixed = maxX;
		}
	}

	final int getFloorLimit() {
		return (Level.rows - 1) * tileHeight;
	}

	static int groundLimit(int a, int b) {
		return a < b ? a : b;
	}

	/** Top of the first solid tile at or below py in px's column; below the room when none. */
	static int groundY(int px, int py) {
		int mask = Level.columnMasks[px / tileWidth];
		for (int r = py / tileHeight; r < Level.rows; r++) {
			if ((mask & 1 << r) != 0) {
				return r * tileHeight;
			}
		}
		return Level.rows * tileHeight;
	}

	static int abs(int value) {
		return value < 0 ? -value : value;
	}

	final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	final boolean isBlocked() {
		return player.facingRight ? player.isBlockedRight() : player.isBlockedLeft();
	}

	/** The player's top y when he stands on a floater under him, else below the room. */
	final short getPlatformTop() {
		int top = Level.rows * tileHeight;
		int x = player.getPixelX();
		int feet = player.getPixelY() + spriteHeight;
		int half = floaterImage.getWidth() >> 1;
		for (int i = 0; i < sprites.length; i++) {
			Sprite2 s = sprites[i];
			int floaterTop = (s.yFixed >> 8) - floaterImage.getHeight() / 6;
			if (s.state == 32 && abs(x - (s.xFixed >> 8)) <= half && feet <= floaterTop + 8 && floaterTop - spriteHeight < top) {
				top = floaterTop - spriteHeight;
			}
		}
		return (short) top;
	}

	/** The player's body box against enemy i's box. */
	final boolean touchesEnemy(int i) {
		Enemy e = enemies[i];
		int type = e.facing;
		return type != -1 && intersects(player.getPixelX() - Player2.bodyOffsetX, player.getPixelY() + Player2.bodyOffsetY, Player2.bodyWidth, Player2.bodyHeight,
				e.getBodyX() - PickupData.boxOffsetX[type], e.getBodyY() + PickupData.boxOffsetY[type], PickupData.boxWidth[type], PickupData.boxHeight[type]);
	}

	/** The side the player is pushed to while a hit pushes him (-3 left, -4 right), else -1. */
	final int getPushDirection() {
		return pushTimer > 0 ? pushSide : -1;
	}

	/** Hurts the player unless he is blinking: hit points, stun, blink, push away from fromX. */
	private void hurtPlayer(int fromX) {
		if (player.blinkTick != 0 || player.direction == 10) {
			return;
		}
		if (!invincible) {
			player.state -= 2;
		}
		player.setDirection((byte) 9);
		player.hurtTicks = 0;
		player.animMode = 0;
		player.animFrame = 0;
		player.blinkTick = 24;
		player.hitCooldown = 10;
		pushTimer = 10;
		pushSide = fromX > player.getPixelX() ? -3 : -4;
		hudDirty = true;
	}

	/** Gives a used press of key the state given. */
	final void setKeyState(int state, int key) {
		if (keyCode == key) {
			keyCode = state;
		}
	}

	/** -1 marks the attack press used until the key is released. */
	final void setInputState(int state) {
		inputState = state;
	}

	final boolean isHintPending(int i) {
		return (hintsShown & 1L << i) == 0;
	}

	final void markHintShown(int i) {
		hintsShown |= 1L << i;
	}

	/** The key that closes the hint box; 0 for any. */
	final void setHintCode(int code) {
		hintCode = code;
	}

	/**
	 * Takes a free sprite slot (null when none is free). A sprite at rest keeps still; else it
	 * flies at its speed from Sprite2.moveSpeeds, to the right when toRight, and margin keeps a
	 * beam ahead of the player.
	 */
	final Sprite2 addSprite(int x, int y, int state, boolean atRest, boolean toRight, int margin, int variant) {
		for (int i = 0; i < sprites.length; i++) {
			Sprite2 s = sprites[i];
			if (s.state == -1) {
				s.reset();
				s.state = (byte) state;
				s.xFixed = x;
				s.yFixed = y;
				s.variant = (byte) variant;
				s.margin = margin;
				if (!atRest) {
					s.xSpeed = toRight ? Sprite2.moveSpeeds[state] << 8 : -Sprite2.moveSpeeds[state] << 8;
					if (state >= 3 && state <= 5) {
						s.ySpeed = 6 << 8;
					}
					if (state >= 9 && state <= 11 || state >= 15 && state <= 17) {
						s.halfWidth = 9;
					}
				}
				return s;
			}
		}
		return null;
	}

	final void addExplosion(int x, int y, int state) {
		addSprite(x, y, state, true, false, 0, 0);
	}

	/** Launches the player's shot of the given state in his facing direction. */
	final void spawnProjectile(int x, int y, int state) {
		addSprite(x, y, state, state == 30, player.facingRight, abs(x - player.posFixed), 0);
	}

	/** The blast where an orb bursts. */
	final void spawnBurst(int x, int y) {
		addExplosion(x, y, 30);
		sound.playSound(1);
	}

	/** An orb from (x, y) in pixels towards the player. */
	final void shootOrb(int x, int y) {
		int dx = player.getPixelX() - x;
		int dy = player.getPixelY() + (spriteHeight >> 1) - y;
		int distance = abs(dx) > abs(dy) ? abs(dx) : abs(dy);
		if (distance == 0 || abs(dx) > screenWidth) {
			return;
		}
		Sprite2 orb = addSprite(x << 8, y << 8, 31, true, false, 0, 0);
		if (orb == null) {
			return;
		}
		orb.xSpeed = dx * (Sprite2.moveSpeeds[31] << 7) / distance;
		orb.ySpeed = dy * (Sprite2.moveSpeeds[31] << 7) / distance;
	}

	/** A pickup of the given type at (x, y) in pixels. */
	final void spawnPickup(int x, int y, int type) {
		for (int i = 0; i < 12; i++) {
			if (pickupTypes[i] == -1) {
				pickupTypes[i] = (byte) type;
				pickupX[i] = x << 8;
				pickupY[i] = y << 8;
				pickupSpeed[i] = 0;
				return;
			}
		}
	}

	/** Breaks a block: tile and mask cleared, a blast, the box sound, and its drop. */
	final void breakTile(int col, int row, int tile) {
		level.tiles[col][row] = 0;
		Level.columnMasks[col] &= ~(1 << row);
		int x = col * tileWidth + (tileWidth >> 1);
		int y = row * tileHeight + (tileHeight >> 1);
		addExplosion(x << 8, y << 8, 30);
		sound.playSound(4);
		spawnPickup(x, y, tile - 95);
	}

	/** Hurts enemy i; one brought to 0 goes through the kill steps of Player2.attack(). */
	private void damageEnemy(int i, int damage) {
		Enemy e = enemies[i];
		e.state -= damage;
		if (e.state <= 0) {
			int r = sharedEnemyState ? 0 : room;
			int word = i + r * 10 >> 5;
			enemyAliveBits[word] &= ~(1 << i + r * 10 - (word << 5));
			e.setDirection((byte) 5);
			e.animMode = 1;
			if (e.facing != 4) {
				killCount++;
				if (comboActive && ++comboMultiplier > 10) {
					comboMultiplier = 10;
				}
				if (area != 0) {
					for (int n = 0; n < PickupData.dropCounts[e.kind]; n++) {
						spawnPickup(e.getBodyX(), e.getBodyY(), 0);
					}
				}
			}
		} else if (e.direction != 2) {
			e.setDirection((byte) 4);
			e.hurtTicks = 0;
		}
		hudDirty = true;
	}

	/**
	 * Each live shot hurts each live enemy in its reach: the fan and the beam their 168-pixel
	 * band, the others reach[state] pixels round their point. Bullets and homing shots end on a
	 * hit; a flying explosive bursts on reaching an enemy and its explosion hurts.
	 */
	private void hitEnemies(Sprite2 s) {
		int kind = s.getKind();
		boolean explosive = s.state >= 3 && s.state <= 8 || s.state >= 18 && s.state <= 20;
		if (!s.isAlive() || kind == 0 && !explosive) {
			return;
		}
		int x = s.xFixed >> 8;
		int y = s.yFixed >> 8;
		int reach = Sprite2.reach[s.state];
		for (int i = 0; i < enemyCount; i++) {
			Enemy e = enemies[i];
			int type = e.facing;
			if (type == -1 || e.direction == 5) {
				continue;
			}
			int ex = e.getBodyX() - PickupData.boxOffsetX[type];
			int ey = e.getBodyY() + PickupData.boxOffsetY[type];
			boolean hit;
			if (kind == 4 || kind == 6) {
				int start = x - (s.xSpeed > 0 ? s.halfWidth : -s.halfWidth);
				hit = intersects(s.xSpeed > 0 ? start : start - 168, y - 11, 168, 22, ex, ey, PickupData.boxWidth[type], PickupData.boxHeight[type]);
			} else {
				hit = intersects(x - reach, y - reach, 2 * reach + 1, 2 * reach + 1, ex, ey, PickupData.boxWidth[type], PickupData.boxHeight[type]);
			}
			if (!hit) {
				continue;
			}
			if (explosive) {
				s.die(false);
				return;
			}
			damageEnemy(i, Sprite2.damage[s.state]);
			if (kind == 1 || kind == 5) {
				s.die(false);
				return;
			}
		}
	}

	/** The hook aims at the first solid tile up and ahead within four tiles. */
	private void throwHook() {
		int dir = player.facingRight ? 1 : -1;
		int col = player.getPixelX() / tileWidth;
		for (int k = 1; k <= 4; k++) {
			int c = col + dir * k;
			int r = player.tileRow - k;
			if (r < 0) {
				return;
			}
			if (!level.isPassable(c, r)) {
				player.targetX = c * tileWidth + (tileWidth >> 1) << 8;
				player.targetY = (r + 1) * tileHeight << 8;
				player.arcX = player.getPixelX() + dir * 9 * tileWidth / 44 << 8;
				player.arcY = player.getPixelY() + 6 * tileHeight / 44 << 8;
				player.velocityX = (player.targetX - player.arcX) / 10;
				player.velocityY = (player.targetY - player.arcY) / 10;
				player.pendingAction = level.getTile(c, r);
				player.actionState = 0;
				grappling = true;
				return;
			}
		}
	}

	/** The next owned skill after the current one, 0 after the last. */
	private void nextSkill() {
		byte skill = player.currentSkill;
		do {
			skill = (byte) ((skill + 1) % 8);
		} while (skill != 0 && (player.abilityFlags & 1 << skill) == 0);
		player.currentSkill = skill;
		hudDirty = true;
	}

	private void fire() {
		player.fireWeapon();
		if (player.skillValues[player.currentSkill] > 0) {
			player.skillValues[player.currentSkill]--;
		}
		player.skillCooldowns[player.currentSkill] = 5;
		hudDirty = true;
	}

	private static int translate(int key) {
		switch (key) {
		case 50:
			return -1;
		case 56:
			return -2;
		case 52:
			return -3;
		case 54:
			return -4;
		case 53:
			return -5;
		case -7:
			return -6;
		default:
			return key;
		}
	}

	private static int keyBit(int key) {
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == key) {
				return 1 << i;
			}
		}
		return 0;
	}

	protected final synchronized void keyPressed(int rawKey) {
		int key = translate(rawKey);
		if (hintVisible && (hintCode == 0 || hintCode == rawKey || hintCode == key)) {
			hintVisible = false;
			messageTimer = 0;
			needsRepaint = true;
			return;
		}
		keyFlags |= keyBit(key);
		if (key == -1) {
			keyCode = key;
		} else if (key == -3 || key == -4) {
			keyCode = heldKey = key;
		} else if (key == -5) {
			if (player.currentSkill != 0) {
				fire();
			} else if (inputState != -1) {
				player.attack();
				player.breakNearbyBlocks();
			}
		} else if (key == 51) {
			nextSkill();
		} else if (key == 49) {
			if (player.actionState == -2 && !grappling) {
				throwHook();
			}
		} else if (key == -2) {
			if (player.jumpState >= 0 && player.actionState < 0 && player.direction != 10 && player.direction != 6) {
				player.setDirection((byte) 14);
				player.animMode = 1;
				player.animFrame = 0;
				for (int i = 0; i < enemyCount; i++) {
					enemies[i].alreadyHit = false;
				}
			}
		} else if (key == -6) {
			keyFlags = 0;
			midlet.showMenu();
		}
	}

	protected final synchronized void keyReleased(int rawKey) {
		int key = translate(rawKey);
		keyFlags &= ~keyBit(key);
		if (key == heldKey) {
			heldKey = 0;
		}
		if (keyCode == key && key != -1) {
			keyCode = 0;
		}
		if (key == -5) {
			inputState = 0;
		}
	}

	final void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			long started = System.currentTimeMillis();
			if (isShown()) {
				tick();
				if (needsRepaint || hudDirty) {
					repaint();
					serviceRepaints();
				}
			}
			long rest = TICK_MS - (System.currentTimeMillis() - started);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One step of play. */
	final synchronized void tick() {
		if (hintVisible && messageTimer > 0 && --messageTimer == 0) {
			hintVisible = false;
		}
		if ((keyFlags & 0x80) != 0 && player.currentSkill != 0 && --player.skillCooldowns[player.currentSkill] <= 0) {
			fire();
		}
		player.update();
		player.advanceFrame();
		if (player.blinkTick > 0) {
			player.blinkTick--;
		}
		if (pushTimer > 0) {
			pushTimer--;
		}
		for (int i = 0; i < enemyCount; i++) {
			Enemy e = enemies[i];
			e.update();
			if (e.facing != -1 && e.direction != 5 && touchesEnemy(i) && e.getBodyY() <= player.getPixelY()) {
				hurtPlayer(e.getBodyX());
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			Sprite2 s = sprites[i];
			s.update(false);
			if (s.state == -1) {
				continue;
			}
			hitEnemies(s);
			if (s.state == 31 && (s.xFixed < 0 || s.yFixed < 0 || s.xFixed >> 8 > Level.columns * tileWidth || s.yFixed >> 8 > Level.rows * tileHeight)) {
				// An orb that leaves the room is gone.
				s.reset();
			} else if (s.state == 31 && s.isAlive() && player.blinkTick == 0
					&& intersects(s.xFixed >> 8, s.yFixed >> 8, 1, 1, player.getPixelX() - Player2.bodyOffsetX, player.getPixelY(), Player2.bodyWidth, spriteHeight)) {
				hurtPlayer(s.xFixed >> 8);
				suppressBurst = true;
				s.die(false);
			}
		}
		// A resting pickup drops to the ground.
		for (int i = 0; i < 12; i++) {
			if (pickupTypes[i] != -1 && pickupSpeed[i] == 0 && (pickupY[i] >> 8) + 4 < groundY(pickupX[i] >> 8, pickupY[i] >> 8)) {
				pickupY[i] += 2 << 8;
			}
		}
	}

	final void gameOver() {
		midlet.markEndTime();
		midlet.runOver(score, exitReached);
		if (exitReached) {
			startArea(firstRoom(area + 1) < 0 ? 0 : area + 1);
		} else {
			respawn();
			score = 0;
			comboMultiplier = 1;
		}
	}

	/** Draws the player's frame mirrored, as he faces left. */
	final void drawPlayer(Graphics g, int x, int y, int cut) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(playerImage, x, y - Player2.frameTable[player.facing][player.direction][player.animFrame] * spriteHeight - cut, 0, DirectGraphics.FLIP_HORIZONTAL);
	}

	/** Colour of a tile kind: ground, hazard, blocks, switches, hints, checkpoints, marker. */
	private static int colourOf(int tile) {
		if (tile == 26) {
			return 0xff2020;
		} else if (tile == 97 || tile == 98 || tile == 34) {
			return 0xa06030;
		} else if (tile >= 56 && tile <= 61) {
			return 0xc0c0c0;
		} else if (tile >= 36 && tile <= 67) {
			return 0xffe000;
		} else if (tile == 99 || tile == 100) {
			return 0x20c020;
		} else if (tile == -125) {
			return 0x00e0e0;
		} else if (!Level.isSolid(tile)) {
			return 0x4060ff;
		}
		return 0x505050;
	}

	protected final synchronized void paint(Graphics g) {
		int px = player.getPixelX();
		int py = player.getPixelY();
		int x = (screenWidth >> 1) - px;
		int y = (viewTop + screenHeight >> 1) - py - (spriteHeight >> 1);
		x = Math.max(Math.min(x, 0), screenWidth - Level.columns * tileWidth);
		y = Math.max(Math.min(y, 0), screenHeight - Level.rows * tileHeight);
		cameraX = (short) x;
		cameraY = (short) y;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x80c0ff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int c = -x / tileWidth; c < Level.columns && c * tileWidth + x < screenWidth; c++) {
			for (int r = -y / tileHeight; r < Level.rows && r * tileHeight + y < screenHeight; r++) {
				int tile = level.tiles[c][r];
				if (tile != 0) {
					g.setColor(colourOf(tile));
					if (Level.isSolid(tile) || tile >= 56 && tile <= 61) {
						g.fillRect(c * tileWidth + x, r * tileHeight + y, tileWidth, tileHeight);
					} else {
						g.fillRect(c * tileWidth + x + (tileWidth - 19 >> 1), r * tileHeight + y, 19, 19);
					}
				}
			}
		}
		g.setColor(0x804000);
		for (int i = 0; i < 4; i++) {
			if (ropeStartX[i] != -1) {
				int startY = ropeDy[i] * ropeStartX[i] / ropeDx[i] + ropeBaseY[i] >> 8;
				g.drawLine(ropeStartX[i] + x, startY + y, ropeEndX[i] + x, ropeEndY[i] + y);
			}
		}
		g.setColor(0xffd700);
		for (int i = 0; i < 12; i++) {
			if (pickupTypes[i] != -1) {
				g.setColor(pickupTypes[i] <= 1 ? 0xffd700 : pickupTypes[i] == 2 ? 0xff4080 : 0x40ff40);
				g.fillRect((pickupX[i] >> 8) + x - 4, (pickupY[i] >> 8) + y - 4, 8, 8);
			}
		}
		for (int i = 0; i < enemyCount; i++) {
			Enemy e = enemies[i];
			int type = e.facing;
			if (type != -1) {
				g.setColor(e.direction == 5 ? 0xffffff : e.direction == 4 ? 0xff8080 : 0x800080 + type * 0x3000);
				g.fillRect(e.getBodyX() - PickupData.boxOffsetX[type] + x, e.getBodyY() + PickupData.boxOffsetY[type] + y, PickupData.boxWidth[type], PickupData.boxHeight[type]);
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].draw(g);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		player.draw(g, x, y);
		g.setClip(0, 0, screenWidth, screenHeight);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, viewTop);
		g.setColor(0xffffff);
		int skill = player.currentSkill;
		g.drawString("HP " + player.state + "/20  " + score + "  W" + skill + (skill != 0 ? ":" + player.skillValues[skill] : "") + "  x" + comboMultiplier,
				2, 1, Graphics.TOP | Graphics.LEFT);
		if (hintVisible && hintText != null) {
			int top = screenHeight - font.getHeight() - 10;
			g.setColor(0xffffe0);
			g.fillRect(4, top, screenWidth - 8, font.getHeight() + 6);
			g.setColor(0);
			g.drawRect(4, top, screenWidth - 9, font.getHeight() + 5);
			g.drawString(hintText, 8, top + 3, Graphics.TOP | Graphics.LEFT);
		}
		needsRepaint = false;
		hudDirty = false;
	}
}
