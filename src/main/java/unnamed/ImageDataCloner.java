package unnamed;

/**
 * Copies of image data.
 */
public class ImageDataCloner {

	/** A copy of the image data whose image (slot 1) has samples of its own; the other slots are shared. */
	public static Object[] cloneData(Object[] data, boolean a1) {
		Object[] clone = data.clone();
		clone[1] = ImageUtil.copy((java.awt.image.BufferedImage) data[1], true);
		return clone;
	}
}
