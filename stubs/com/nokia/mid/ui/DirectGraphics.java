/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls, drawing through MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** Mirrors the image left to right. */
	int FLIP_HORIZONTAL = 8192;

	/** Turns the image a quarter counter-clockwise. */
	int ROTATE_90 = 90;

	/** Turns the image three quarters counter-clockwise. */
	int ROTATE_270 = 270;

	/** Draws img at x, y; anchor 0 means top left. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
