// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two calls the
// game makes, pixel arrays and filled polygons in ARGB. DirectUtils hands out the implementation.
package com.nokia.mid.ui;

/**
 * Declares only two of Nokia's DirectGraphics methods and none of its constants.
 */
public interface DirectGraphics {

	/**
	 * Draws width x height pixels of the given format from pixels[offset], scanlength apart per
	 * row, at (x, y). Format 4444 is 16-bit ARGB, four bits each; without transparency every pixel
	 * is opaque.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format);

	/** Fills the polygon with the ARGB colour, blended over what is there. */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor);
}
