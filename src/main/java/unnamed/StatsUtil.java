package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Arrays;

/**
 * Statistics of the star removal's value lists. The lists are not reordered: callers match the
 * values to their stars by position.
 */
public class StatsUtil {

	/** The median of a copy of the values; 0 for none. */
	public static float median(float[] values, boolean copy) {
		if (values.length == 0) {
			return 0;
		}
		float[] sorted = values.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
	}

	/** The root mean square distance of the values from the median; 0 for none. */
	public static float deviation(float[] values, float median, boolean copy) {
		return spread(values, median, 0);
	}

	/** As deviation, over the values above the median. */
	public static float upperDeviation(float[] values, float median, boolean copy) {
		return spread(values, median, 1);
	}

	/** As deviation, over the values below the median. */
	public static float lowerDeviation(float[] values, float median, boolean copy) {
		return spread(values, median, -1);
	}

	private static float spread(float[] values, float median, int side) {
		double sum = 0;
		int n = 0;
		for (float v : values) {
			if (side == 0 || Math.signum(v - median) == side) {
				sum += (v - median) * (v - median);
				n++;
			}
		}
		return n == 0 ? 0 : (float) Math.sqrt(sum / n);
	}

	/** The largest sample of the image in slot 1 of the image data. */
	public static double getMaxValue(Object[] imageData) {
		Raster raster = ((BufferedImage) imageData[1]).getRaster();
		double max = Double.NEGATIVE_INFINITY;
		double[] row = null;
		for (int y = 0; y < raster.getHeight(); y++) {
			row = raster.getPixels(raster.getMinX(), raster.getMinY() + y, raster.getWidth(), 1, row);
			for (double v : row) {
				max = Math.max(max, v);
			}
		}
		return max;
	}
}
