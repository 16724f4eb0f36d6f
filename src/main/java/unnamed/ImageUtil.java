package unnamed;

import java.awt.image.BufferedImage;

/**
 * Copies of images.
 */
public class ImageUtil {

	/** A copy of the image with a raster of its own, of the same sample type. */
	public static BufferedImage copy(BufferedImage image, boolean deep) {
		return new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
	}
}
