/*
 * Stand-in for the device maker's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * wraps a MIDP 2.0 Graphics and draws flipped or rotated images through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int h = (manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0;
				int v = (manipulation & FLIP_VERTICAL) != 0 ? 1 : 0;
				// Counter-clockwise degrees, as the Nokia API counts them.
				int turns = ((manipulation & 0x1ff) / 90) % 4;
				if ((h ^ v) == 0 && h != 0) {
					turns = (turns + 2) % 4;
				}
				int[] plain = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
				int[] mirrored = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180,
						Sprite.TRANS_MIRROR_ROT90 };
				int transform;
				if ((h ^ v) == 0) {
					transform = plain[turns];
				} else if (h != 0) {
					transform = mirrored[turns];
				} else {
					transform = mirrored[(turns + 2) % 4];
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
