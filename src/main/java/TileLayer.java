/**
 * Holds a width by height grid of tile indices, an image cache, and a 30-slot parameter array
 * seeded with sizes, pixel extent and maximum limits, and takes the next GameEngine tile map
 * number.
 */
final class TileLayer {
	protected ImageCache cache;
	protected short[] tiles;
	protected int[] params;

	public TileLayer(int width, int height, ImageCache strip, int tileW,
			int tileH) {
		cache = strip;
		tiles = new short[width * height];
		params = new int[30];
		params[0] = width;
		params[1] = height;
		params[2] = tileW;
		params[3] = tileH;
		params[5] = params[4] = 0;
		params[7] = params[6] = 1;
		// Pixel extent, e.g. 20 tiles of width 16 give 320.
		params[8] = width * tileW;
		params[9] = height * tileH;
		params[10] = Integer.MAX_VALUE;
		params[11] = Integer.MAX_VALUE;
		params[12] = GameEngine.tileMapCount++;
		params[15] = 0;
	}
}
