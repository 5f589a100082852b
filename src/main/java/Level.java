/**
 * The tiles of the current room, tiles[column][row], with a bit mask per column of the solid ones.
 * Row 17 is the floor: the lowest row, walked on along the bottom of the room.
 */
public final class Level {
	public static int rows = 18;

	public static int columns;

	/** Bit r of columnMasks[c] is set when tile (c, r) is solid. */
	public static int[] columnMasks;

	public byte[][] tiles;

	public Level(byte[][] roomTiles) {
		tiles = roomTiles;
		columns = tiles.length;
		columnMasks = new int[columns];
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < rows; r++) {
				if (isSolid(tiles[c][r])) {
					columnMasks[c] |= 1 << r;
				}
			}
		}
	}

	/**
	 * Every non-zero tile is solid but checkpoints 99/100, hint tiles 77..96, -118..-99 and -94,
	 * and switches 36..67.
	 */
	static boolean isSolid(int tile) {
		return tile != 0 && tile != 99 && tile != 100 && (tile < 77 || tile > 96)
				&& (tile < -118 || tile > -99) && tile != -94 && (tile < 36 || tile > 67);
	}

	/** True outside the room, where getTile gives 0. */
	public final boolean isPassable(int col, int row) {
		return col < 0 || col >= columns || row < 0 || (columnMasks[col] & 1 << row) == 0;
	}

	/** 0 outside the room. */
	public final byte getTile(int col, int row) {
		if (col < 0 || col >= columns || row < 0 || row >= rows) {
			return 0;
		}
		return tiles[col][row];
	}
}
