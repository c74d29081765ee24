import javax.microedition.lcdui.Image;

/**
 * Holds a fixed number of images and an index that starts at -1.
 */
final class ImageCache {
	protected int lastIndex;
	protected Image[] images;

	protected ImageCache(int size) {
		images = new Image[size];
		lastIndex = -1;
	}
}
