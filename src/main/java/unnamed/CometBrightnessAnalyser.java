package unnamed;

import javax.swing.SwingWorker;

/**
 * Comet photometry on a patch of the search box (patch[0][0] is image pixel minX, minY). The peak
 * pass gives {brightness above background within the core radius of the peak, peak x, peak y
 * (image pixels), peak level above background}. The outlier pass gives {the number of pixels
 * outside the core brighter than half the core's mean level of the given brightness}, counted
 * inside a border of the core radius, the area the acceptance test of the comet search divides by.
 * Both passes take the peak within the box the user drew (image minX, maxX, minY, maxY) when given.
 */
public class CometBrightnessAnalyser extends SwingWorker<Object[], Void> {

	final double[][] patch;
	final double background, brightness;
	final int minX, maxX, minY, maxY, coreRadius;
	final boolean peakPass;
	final int[] drawnBox;

	public CometBrightnessAnalyser(final double[][] patch, final double background, final int minX, final int maxX, final int minY,
			final int maxY, final int coreRadius, final boolean peakPass, final double brightness, final int[] drawnBox) {
		this.patch = patch;
		this.background = background;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.coreRadius = coreRadius;
		this.peakPass = peakPass;
		this.brightness = brightness;
		this.drawnBox = drawnBox;
	}

	@Override
	protected Object[] doInBackground() {
		int peakX = -1;
		int peakY = -1;
		double peak = -Double.MAX_VALUE;
		for (int y = 0; y <= maxY - minY; y++) {
			for (int x = 0; x <= maxX - minX; x++) {
				if (patch[y][x] > peak && (drawnBox == null || x + minX >= drawnBox[0] && x + minX <= drawnBox[1] && y + minY >= drawnBox[2] && y + minY <= drawnBox[3])) {
					peak = patch[y][x];
					peakX = x;
					peakY = y;
				}
			}
		}
		double core = 0.0;
		int corePixels = 0;
		int outliers = 0;
		double coreMean = brightness / (Math.PI * coreRadius * coreRadius);
		for (int y = 0; y <= maxY - minY; y++) {
			for (int x = 0; x <= maxX - minX; x++) {
				double level = patch[y][x] - background;
				if (Math.hypot(x - peakX, y - peakY) <= coreRadius) {
					core += level;
					corePixels++;
				} else if (level > 0.5 * coreMean && x >= coreRadius && x <= maxX - minX - coreRadius && y >= coreRadius && y <= maxY - minY - coreRadius) {
					outliers++;
				}
			}
		}
		if (!peakPass) {
			return new Object[] { outliers };
		}
		if (corePixels == 0 || peak <= background) {
			return new Object[] { -1.0, -1, -1, -1.0 };
		}
		return new Object[] { core, peakX + minX, peakY + minY, peak - background };
	}
}
