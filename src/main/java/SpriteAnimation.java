/*
 * Draws frames as regions of one image, each frame picking a packed rectangle from a shared table
 * along with a drawRegion transform. load maps raw codes 1..7 to the transform values and keeps
 * the given arrays as they are.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
	private Image image;
	private int[] frameOps;
	private byte[] frameIds;
	public int frameCount;
	private int[] frameTable;

	public static SpriteAnimation load(String path, int[] frameTable, byte[] frameIds, byte[] rawOps)
			throws IOException {
		Image image = MainCanvas.loadImage(path);
		int[] ops = new int[rawOps.length];
		int i = 0;
		while (i < rawOps.length) {
			int op = 0;
			// Codes outside 1..7 become 0, the untransformed value.
			switch (rawOps[i]) {
			case 0: // '\0'
			default:
				break;

			case 1: // '\001'
				op = 6;
				break;

			case 2: // '\002'
				op = 3;
				break;

			case 3: // '\003'
				op = 5;
				break;

			case 4: // '\004'
				op = 2;
				break;

			case 5: // '\005'
				op = 4;
				break;

			case 6: // '\006'
				op = 1;
				break;

			case 7: // '\007'
				op = 7;
				break;
			}
			ops[i] = op;
			i++;
		}

		SpriteAnimation result = new SpriteAnimation();
		result.image = image;
		result.frameIds = frameIds;
		result.frameCount = frameIds.length;
		result.frameTable = frameTable;
		result.frameOps = ops;
		return result;
	}

	public final int getWidth(int index) {
		int packed = frameTable[frameIds[index] & 0xff];
		// Transforms with bit 4 set are the 90 and 270 degree ones, so width and height swap; the
		// table packs x, y, width and height from the high byte down.
		if ((frameOps[index] & 4) != 0) {
			return packed & 0xff;
		}
		return packed >>> 8 & 0xff;
	}

	public final int getHeight(int index) {
		int packed = frameTable[frameIds[index] & 0xff];
		if ((frameOps[index] & 4) != 0) {
			return packed >>> 8 & 0xff;
		}
		return packed & 0xff;
	}

	public final void drawFrame(int index, int x, int y) {
		int packed = frameTable[frameIds[index] & 0xff];
		int srcHeight = packed & 0xff;
		packed >>>= 8;
		int srcWidth = packed & 0xff;
		packed >>>= 8;
		int srcY = packed & 0xff;
		packed >>>= 8;
		int srcX = packed & 0xff;
		// Anchor 20 is TOP|LEFT, so x and y give the top-left corner of the drawn region.
		MainCanvas.g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, frameOps[index], x, y, 20);
	}
}
