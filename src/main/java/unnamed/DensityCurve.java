package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * The tone engine of floating-point data (0 to 1). The global density curve maps each sample
 * through the black and white points, gamma and divisor (the density), then the half-point curve,
 * the contrast step and the colour mix (DensityNormalizeWorker). The local filter encodes the
 * densities (DensityEncodeWorker) and divides each by its kernel-weighted neighbourhood instead of
 * by itself (ConvolutionTask). The integer engines take their tables from the same curve.
 */
class DensityCurve {

	Object[] images = new Object[2];
	int width, height, channels;
	/** The densities the local filter reads. */
	float[][][] encoded;
	double[][] kernel;
	int kernelSize, radius;
	/** Holds the neighbourhood mean within clampPercent of the pixel. */
	boolean clamp = true;
	int clampPercent = 50;
	double lowThreshold, highThreshold, range, gamma = 1, scale = 1;
	double halfPoint, strength, toneScale, offset, maxValue = 1, contrast, mixWeight, threshold;

	/**
	 * Takes the settings of the slider panel: the stretch slider is the black point in data units,
	 * HL the half point in ten-thousandths of the density range, SAT the saturation in percent
	 * (100 leaves the colours) and SAT.TH the tone in percent below which saturation fades out.
	 */
	DensityCurve(SliderPanel panel, double whitePoint) {
		lowThreshold = panel.stretchSlider.getValue() * panel.scale;
		highThreshold = whitePoint;
		range = highThreshold - lowThreshold;
		halfPoint = panel.hlSlider.getValue() / 10000.0;
		toneScale = (maxValue - offset) * (maxValue + halfPoint) / maxValue;
		mixWeight = panel.satSlider.getValue() / 100.0 - 1;
		threshold = panel.satThSlider.getValue() / 100.0;
		radius = SliderPanel.RADIUS;
		kernelSize = 2 * radius + 1;
		kernel = gaussian(radius);
	}

	/** Renders the image: the global curve, or with local the local filter. */
	BufferedImage process(BufferedImage input, boolean local) {
		images[1] = SliderPanel.workImage(input, DataBuffer.TYPE_FLOAT);
		width = input.getWidth();
		height = input.getHeight();
		channels = 3;
		if (local) {
			encoded = new float[channels][height][width];
			SliderPanel.runBands(height, (start, end) -> new DensityEncodeWorker(this, start, end));
			SliderPanel.runBands(height, (start, end) -> new ConvolutionTask(this, start, end));
		} else {
			SliderPanel.runBands(height, (start, end) -> new DensityNormalizeWorker(this, start, end));
		}
		return (BufferedImage) images[1];
	}

	/** The density of a sample, as the workers compute it: 0 up to the black point, maxValue from the white point. */
	double density(double value) {
		if (value <= lowThreshold) {
			return 0;
		}
		if (value >= highThreshold) {
			return maxValue;
		}
		return power((value - lowThreshold) / range, 1.0 / gamma) / scale;
	}

	/** The output level of a tone of the half-point curve: the multiplier, the black level and the contrast step. */
	double level(double tone) {
		return contrast(clamp(toneScale * tone + offset, maxValue));
	}

	/** The contrast step around mid-grey; contrast 0 leaves the tone. */
	double contrast(double tone) {
		final double limit = 100_004.00016;
		final double factor = limit * (contrast + 100_000.0) / (100_000.0 * (limit - contrast));
		final double bias = tone > 0.5 ? 2.0 * (1 - tone) : 2.0 * tone;
		return clamp(((factor - 1.0) * bias + 1.0) * (tone - 0.5) + 0.5, maxValue);
	}

	/** The share of the saturation a pixel of this tone gets. */
	double weightOf(double tone) {
		return ChannelMixer.weight(tone, threshold);
	}

	static double clamp(double value, double max) {
		return value < 0 ? 0 : value > max ? max : value;
	}

	static double power(double base, double exponent) {
		return Math.exp(Math.log(base) * exponent);
	}

	/** A square Gaussian kernel of 2*radius+1 taps a side, its weights adding to 1. */
	static double[][] gaussian(int radius) {
		final double sigma = Math.max(0.5, radius / 2.0);
		double[][] kernel = new double[2 * radius + 1][2 * radius + 1];
		double sum = 0;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				kernel[dy + radius][dx + radius] = Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
				sum += kernel[dy + radius][dx + radius];
			}
		}
		for (double[] row : kernel) {
			for (int i = 0; i < row.length; i++) {
				row[i] /= sum;
			}
		}
		return kernel;
	}
}
