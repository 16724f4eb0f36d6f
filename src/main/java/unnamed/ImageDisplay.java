package unnamed;

/**
 * Shows image data in the main window's viewer.
 */
public class ImageDisplay {

	public static void show(Object[] data) {
		ImageViewerLoader.load(data);
	}
}
