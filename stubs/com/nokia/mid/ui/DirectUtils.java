package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: DirectGraphics drawn on a MIDP
 * Graphics as RGB images.
 */
public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				// Only format 4444 is drawn in this stub, and any other format throws, whereas
				// Nokia's DirectGraphics defines others such as 565. A rotation combined with a
				// flip in one manipulation value is drawn here neither turned nor flipped.
				if (format != 4444) {
					throw new IllegalArgumentException("format " + format);
				}
				final boolean flipH = manipulation == 8192, flipV = manipulation == 16384;
				final boolean turned = manipulation == 90 || manipulation == 270;
				final int outW = turned ? height : width, outH = turned ? width : height;
				final int[] argb = new int[outW * outH];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						final int p = pixels[offset + row * scanlength + col];
						final int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
						final int rgb = (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
						final int c = flipH ? width - 1 - col : col, r = flipV ? height - 1 - row : row;
						final int u, v;
						if (manipulation == 90) {
							u = r;
							v = width - 1 - c;
						} else if (manipulation == 180) {
							u = width - 1 - c;
							v = height - 1 - r;
						} else if (manipulation == 270) {
							u = height - 1 - r;
							v = c;
						} else {
							u = c;
							v = r;
						}
						argb[v * outW + u] = a << 24 | rgb;
					}
				}
				// The host's drawRGB ignores translation, clip and alpha; an image drawn honours them.
				graphics.drawImage(Image.createRGBImage(argb, outW, outH, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
