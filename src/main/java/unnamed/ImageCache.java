package unnamed;

/**
 * The image data last loaded for display, kept so that it is not loaded twice; dropped before a
 * new load.
 */
public class ImageCache {

	public static volatile Object current;
}
