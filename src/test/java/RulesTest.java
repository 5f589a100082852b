/*
 * Unit checks of three rules: how a sprite's 8.8 fixed-point offset borrows and carries whole
 * 44-pixel tile rows, which tile kinds a Level marks solid in its static column masks, and how
 * groundY finds ground.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
	@Test
	public void adjustTileOffsetBorrowsCarriesAndClamps() {
		Sprite s = new Sprite();
		s.tileRow = 3;
		// -256 is minus one pixel, so the row drops to 2 and the offset becomes (44 << 8) - 256 =
		// 11008.
		s.offsetFixed = -256;
		s.adjustTileOffset();
		assertEquals(2, s.tileRow);
		assertEquals((44 << 8) - 256, s.offsetFixed);
		s.offsetFixed = 44 << 8;
		s.adjustTileOffset();
		assertEquals("a whole step is not carried", 2, s.tileRow);
		s.offsetFixed = (44 << 8) + 300;
		s.adjustTileOffset();
		assertEquals(3, s.tileRow);
		assertEquals(300, s.offsetFixed);
		s.tileRow = 0;
		// At row 0 there is no row to borrow from, so both values are clamped to 0.
		s.offsetFixed = -1;
		s.adjustTileOffset();
		assertEquals(0, s.tileRow);
		assertEquals(0, s.offsetFixed);
	}

	private static Level level(int[] columnTiles) {
		byte[][] tiles = new byte[columnTiles.length][Level.rows];
		for (int c = 0; c < columnTiles.length; c++) {
			tiles[c][10] = (byte) columnTiles[c];
		}
		return new Level(tiles);
	}

	@Test
	public void levelMasksHoldOnlySolidTiles() {
		int[] kinds = { 1, 99, 100, 77, 96, -118, -99, -94, 36, 67, 97, 26, -125, 0 };
		Level level = level(kinds);
		boolean[] solid = { true, false, false, false, false, false, false, false, false, false, true, true, true, false };
		for (int c = 0; c < kinds.length; c++) {
			assertEquals("tile " + kinds[c], solid[c], (Level.columnMasks[c] & 1 << 10) != 0);
			assertEquals(!solid[c], level.isPassable(c, 10));
			assertEquals(kinds[c], level.getTile(c, 10));
		}
		assertTrue(level.isPassable(-1, 10));
		assertTrue(level.isPassable(kinds.length, 10));
		assertTrue(level.isPassable(0, Level.rows));
		assertEquals(0, level.getTile(0, -1));
	}

	@Test
	public void groundYFindsTheFirstSolidTileAtOrBelow() {
		// The Level is discarded, since groundY reads what its construction leaves. x 20 is in
		// column 0, solid at row 10 with its top at 440. x 50 is in empty column 1, which gives
		// rows * 44.
		level(new int[] { 1, 0 });
		assertEquals(440, GameCanvas.groundY(20, 0));
		assertEquals(440, GameCanvas.groundY(20, 440));
		assertEquals(Level.rows * 44, GameCanvas.groundY(20, 441 + 44));
		assertEquals(Level.rows * 44, GameCanvas.groundY(50, 0));
	}
}
