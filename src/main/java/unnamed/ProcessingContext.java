package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

/**
 * The tone engine of 8-bit data. The global curve is the density curve in three tables
 * (ChannelBalanceWorker2): inputLut cuts the black, luminanceLut holds the tone of each level and
 * outputLut the output level of each tone. The local filter divides each density by its
 * kernel-weighted neighbourhood and passes the result through the contrast table lut
 * (RowFilterWorkerLut). Both mix the colours by SAT.
 */
class ProcessingContext {

	Object[] images = new Object[2];
	int width, height, channelCount;
	byte[][][] samples;
	double[][] kernel;
	int kernelSize, kernelRadius;
	boolean clampToRange;
	double rangePercent, epsilon, strength, scale, minValue, maxValue = 255, gain, threshold;
	double[] lut, inputLut, luminanceLut, outputLut;
	final DensityCurve curve;

	ProcessingContext(SliderPanel panel) {
		curve = new DensityCurve(panel, maxValue);
		kernelRadius = curve.radius;
		kernelSize = curve.kernelSize;
		kernel = curve.kernel;
		clampToRange = curve.clamp;
		rangePercent = curve.clampPercent;
		epsilon = curve.halfPoint * maxValue;
		strength = curve.strength;
		minValue = curve.offset * maxValue;
		scale = (maxValue - minValue) * (maxValue + epsilon) / maxValue;
		gain = curve.mixWeight;
		threshold = curve.threshold;
	}

	/** Renders the image: the global curve, or with local the local filter. */
	BufferedImage process(BufferedImage input, boolean local) {
		images[1] = SliderPanel.workImage(input, DataBuffer.TYPE_BYTE);
		width = input.getWidth();
		height = input.getHeight();
		channelCount = 3;
		// the density of every 8-bit level
		final double[] density = new double[(int) maxValue + 1];
		for (int level = 0; level < density.length; level++) {
			density[level] = curve.density(level);
		}
		if (local) {
			Raster raster = ((BufferedImage) images[1]).getRaster();
			samples = new byte[channelCount][height][width];
			for (int c = 0; c < channelCount; c++) {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						samples[c][y][x] = (byte) Math.round(density[raster.getSample(x, y, c)] * maxValue);
					}
				}
			}
			lut = new double[density.length];
			for (int i = 0; i < lut.length; i++) {
				lut[i] = curve.contrast(i / maxValue) * maxValue;
			}
			SliderPanel.runBands(height, (start, end) -> new RowFilterWorkerLut(this, start, end));
		} else {
			inputLut = new double[density.length];
			luminanceLut = new double[density.length];
			for (int level = 0; level < density.length; level++) {
				inputLut[level] = density[level] == 0 ? 0 : level;
				luminanceLut[level] = density[level] / (density[level] + curve.halfPoint);
			}
			outputLut = new double[100_001];
			for (int k = 0; k < outputLut.length; k++) {
				outputLut[k] = curve.level(k / 100_000.0) * maxValue;
			}
			SliderPanel.runBands(height, (start, end) -> new ChannelBalanceWorker2(this, start, end));
		}
		return (BufferedImage) images[1];
	}

	/** The share of the saturation a pixel of this tone gets. */
	double weight(double tone) {
		return ChannelMixer.weight(tone, threshold);
	}

	static double clamp(double value, double max) {
		return DensityCurve.clamp(value, max);
	}
}
