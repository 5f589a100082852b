/**
 * Base class for game actors.
 * <p>
 * Position values use 8-bit fixed-point arithmetic: the lower 8 bits hold the
 * sub-pixel fraction. To convert to pixels: {@code pixelCoord = fixedCoord >> 8}.
 */
public class Sprite {
	public boolean facingRight;

	public byte probeColumn;

	/** Position in 8-bit fixed-point pixels. */
	public int posFixed;

	public short speedX;

	public short speedY;

	public byte hurtTicks;

	public byte facing;

	public byte state;

	/** Reset to 0 whenever the direction is set. */
	public short moveCount;

	public byte animFrame;

	public byte animTimer;

	public int velocity;

	public byte health;

	/**
	 * Offset in 8-bit fixed-point units within the current tile step;
	 * wraps into {@code tileRow} in {@link #adjustTileOffset()}.
	 */
	public int offsetFixed;

	/** Whole tile steps counted by {@link #adjustTileOffset()}; never below 0. */
	public byte tileRow;

	/** Reset to 0 whenever the direction is set. */
	public short moveTimer;

	public byte direction;

	public byte animMode;

	public final byte getTileIndex() {
		// Shifting by 8 gives pixels before dividing; if tileWidth were 16, posFixed 5120 gives
		// 20 px and tile 1. The byte cast wraps results above 127.
		return (byte) ((posFixed >> 8) / GameCanvas.tileWidth);
	}

	public final void setDirection(byte dir) {
		// Counters reset even when dir equals the current direction.
		direction = dir;
		moveCount = 0;
		moveTimer = 0;
	}

	/**
	 * Carries the fixed-point offset over into whole tile steps, clamping
	 * at the first tile.
	 */
	public final void adjustTileOffset() {
		if (offsetFixed < 0) {
			// Borrows one full step: -256 becomes (tileHeight << 8) - 256 and tileRow drops by
			// one.
			offsetFixed += GameCanvas.tileHeight << 8;
			if (--tileRow < 0) {
				tileRow = 0;
				offsetFixed = 0;
			}
		} else if (offsetFixed > (GameCanvas.tileHeight << 8)) {
			// Carries only when strictly above one step, and at most one step per call.
			offsetFixed -= GameCanvas.tileHeight << 8;
			++tileRow;
		}
	}
}
