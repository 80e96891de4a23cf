// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
// returns draws on the given MIDP 2.0 Graphics, in format 4444, the one the game uses, and with
// no manipulation, as the game asks for none. The pixels go through Image.createRGBImage and
// drawImage: MicroEmulator's drawRGB writes them straight into its RGB buffer, dropping alpha
// and ignoring the clip, so it neither blends nor takes a sprite that starts left of x 0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

	private DirectUtils() {
	}

	/**
	 * Only getDirectGraphics is provided; Nokia's DirectUtils also creates images.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {

			public void drawPixels(short[] pixels, boolean transparency, int offset,
					int scanlength, int x, int y, int width, int height, int manipulation,
					int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12) & 0xf : 0xf;
						argb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x110000
								| ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
					}
				}
				draw(argb, x, y, width, height);
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
					int nPoints, int argbColor) {
				int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
				int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++) {
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				int width = right - left, height = bottom - top;
				if (width <= 0 || height <= 0) {
					return;
				}
				// Even-odd rule, sampled at pixel centres.
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					double py = top + row + 0.5;
					for (int col = 0; col < width; col++) {
						double px = left + col + 0.5;
						boolean inside = false;
						for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
							int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
							int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
							if ((yi > py) != (yj > py)
									&& px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
								inside = !inside;
							}
						}
						if (inside) {
							argb[row * width + col] = argbColor;
						}
					}
				}
				draw(argb, left, top, width, height);
			}

			private void draw(int[] argb, int x, int y, int width, int height) {
				graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
