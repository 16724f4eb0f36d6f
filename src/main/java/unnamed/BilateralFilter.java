package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

/**
 * The tone engine of 16-bit data. The global curve is the density curve in three tables
 * (ChannelBalanceWorker): levelIndex cuts the black, densityAt holds the tone of each level and
 * valueAt the output level of each tone. The local filter divides each density by its
 * kernel-weighted neighbourhood and passes the result through the contrast table lut
 * (LutColorFilterWorker). Both mix the colours by SAT.
 */
class BilateralFilter {

	Object[] images = new Object[2];
	int width, height, channels;
	short[][][] planes;
	double[][] kernel;
	int kernelSize, kernelRadius;
	boolean adaptive;
	double adaptiveRange, edgeCutOff, edgeSlope, lambda, offset, maxValue = 65535, mixWeight, threshold;
	double[] lut, levelIndex, densityAt, valueAt;
	final DensityCurve curve;

	BilateralFilter(SliderPanel panel) {
		curve = new DensityCurve(panel, maxValue);
		kernelRadius = curve.radius;
		kernelSize = curve.kernelSize;
		kernel = curve.kernel;
		adaptive = curve.clamp;
		adaptiveRange = curve.clampPercent;
		edgeCutOff = curve.halfPoint * maxValue;
		edgeSlope = curve.strength;
		offset = curve.offset * maxValue;
		lambda = (maxValue - offset) * (maxValue + edgeCutOff) / maxValue;
		mixWeight = curve.mixWeight;
		threshold = curve.threshold;
	}

	/** Renders the image: the global curve, or with local the local filter. */
	BufferedImage process(BufferedImage input, boolean local) {
		images[1] = SliderPanel.workImage(input, DataBuffer.TYPE_USHORT);
		width = input.getWidth();
		height = input.getHeight();
		channels = 3;
		// the density of every 16-bit level
		final double[] density = new double[(int) maxValue + 1];
		for (int level = 0; level < density.length; level++) {
			density[level] = curve.density(level);
		}
		if (local) {
			Raster raster = ((BufferedImage) images[1]).getRaster();
			planes = new short[channels][height][width];
			for (int c = 0; c < channels; c++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						planes[c][y][x] = (short) Math.round(density[raster.getSample(x, y, c)] * maxValue);
					}
				}
			}
			lut = new double[density.length];
			for (int i = 0; i < lut.length; i++) {
				lut[i] = curve.contrast(i / maxValue) * maxValue;
			}
			SliderPanel.runBands(height, (start, end) -> new LutColorFilterWorker(this, start, end));
		} else {
			levelIndex = new double[density.length];
			densityAt = new double[density.length];
			for (int level = 0; level < density.length; level++) {
				levelIndex[level] = density[level] == 0 ? 0 : level;
				densityAt[level] = density[level] / (density[level] + curve.halfPoint);
			}
			valueAt = new double[100_001];
			for (int k = 0; k < valueAt.length; k++) {
				valueAt[k] = curve.level(k / 100_000.0) * maxValue;
			}
			SliderPanel.runBands(height, (start, end) -> new ChannelBalanceWorker(this, start, end));
		}
		return (BufferedImage) images[1];
	}

	/** The share of the saturation a pixel of this tone gets. */
	double ratioWeight(double tone) {
		return ChannelMixer.weight(tone, threshold);
	}

	static double clamp(double value, double max) {
		return DensityCurve.clamp(value, max);
	}
}
