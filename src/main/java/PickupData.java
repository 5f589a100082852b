/**
 * Per enemy type: the hit box relative to the body position (x centre, y top of its tile), and
 * per kind the number of coins a kill drops.
 */
public final class PickupData {
	static final byte[] boxOffsetX = { 12, 16, 8, 12, 10 };

	static final byte[] boxOffsetY = { 6, 0, 12, 4, 10 };

	static final byte[] boxWidth = { 24, 32, 16, 24, 20 };

	static final byte[] boxHeight = { 38, 44, 32, 40, 34 };

	static final byte[] dropCounts = { 1, 3, 1, 2, 0 };
}
