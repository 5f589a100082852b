/**
 * An enemy. facing is its type (-1 for an empty slot), state its hit points, posFixed its x centre
 * and tileRow/offsetFixed its top like the player's. facingRight means walking right.
 * Directions: 1 walking, 2 falling, 4 hurt (ticks counted in hurtTicks), 5 dying.
 */
public final class Enemy extends Sprite {
	static final byte[] hitPoints = { 6, 12, 3, 6, 3 };

	/** The type that shoots orbs at the player. */
	static final byte SHOOTER = 3;

	public byte kind;

	/** Pushes the enemy along x, running out by one each tick. */
	public int knockback;

	public boolean alreadyHit;

	private final GameCanvas game;

	public Enemy(GameCanvas gameCanvas) {
		game = gameCanvas;
		facing = -1;
	}

	public final short getBodyX() {
		return (short) (posFixed >> 8);
	}

	public final short getBodyY() {
		return (short) (tileRow * GameCanvas.tileHeight + (offsetFixed >> 8));
	}

	/** Fills the slot with an enemy of the given type standing in tile (col, row). */
	public final void place(int type, int col, int row) {
		facing = (byte) type;
		kind = (byte) type;
		state = hitPoints[type];
		posFixed = col * GameCanvas.tileWidth + (GameCanvas.tileWidth >> 1) << 8;
		tileRow = (byte) row;
		offsetFixed = 0;
		knockback = 0;
		alreadyHit = false;
		facingRight = false;
		animTimer = 0;
		setDirection((byte) 1);
	}

	/** Whether column col has ground under the enemy: a solid tile, or the bottom of the room. */
	private boolean standsOn(int col) {
		return tileRow >= Level.rows - 1 || !game.level.isPassable(col, tileRow + 1);
	}

	public final void update() {
		if (facing == -1) {
			return;
		}
		moveCount++;
		if (direction == 5) {
			// The dying enemy frees its slot once its short animation is over.
			if (moveCount > 6) {
				facing = -1;
			}
			return;
		}
		Level level = game.level;
		int tileWidth = GameCanvas.tileWidth;
		if (knockback != 0) {
			int x = (posFixed >> 8) + (knockback >> 2);
			if (x >= 0 && level.isPassable(x / tileWidth, tileRow)) {
				posFixed += knockback << 6;
			}
			knockback -= knockback > 0 ? 1 : -1;
		}
		int col = (posFixed >> 8) / tileWidth;
		if (direction == 2 || !standsOn(col)) {
			if (direction != 2) {
				setDirection((byte) 2);
			}
			offsetFixed += 1024;
			if (offsetFixed >= GameCanvas.tileHeight << 8) {
				offsetFixed = 0;
				tileRow++;
			}
			if (offsetFixed == 0 && standsOn(col)) {
				setDirection((byte) 1);
			}
			return;
		}
		if (direction == 4) {
			if (++hurtTicks > 5) {
				setDirection((byte) 1);
			}
			return;
		}
		// Walks a pixel a tick and turns in front of a wall or an edge.
		int ahead = (posFixed >> 8) + (facingRight ? PickupData.boxOffsetX[facing] + 1 : -PickupData.boxOffsetX[facing] - 1);
		int aheadCol = ahead / tileWidth;
		if (ahead < 0 || aheadCol >= Level.columns || !level.isPassable(aheadCol, tileRow) || !standsOn(aheadCol)) {
			facingRight = !facingRight;
		} else {
			posFixed += facingRight ? 256 : -256;
		}
		if (facing == SHOOTER && ++animTimer > 60) {
			animTimer = 0;
			game.shootOrb(getBodyX(), getBodyY() + (GameCanvas.tileHeight >> 1));
		}
	}
}
