package unnamed;

/**
 * The mono/colour mix of the tone engines, which SAT sets.
 */
class ChannelMixer {

	/**
	 * Moves each channel of a pixel away from the pixel's mean by the weight (towards it for a
	 * negative weight, to grey at -1), within 0 to maxValue. Weight 0 leaves the pixel as it is.
	 * The array is changed in place and returned.
	 */
	static double[] mix(double[] values, double weight, double maxValue) {
		double mean = 0;
		for (double value : values) {
			mean += value;
		}
		mean /= values.length;
		for (int c = 0; c < values.length; c++) {
			values[c] = DensityCurve.clamp(mean + (1 + weight) * (values[c] - mean), maxValue);
		}
		return values;
	}

	/** The share of the mix a tone gets: rising from 0 at black to 1 at the threshold. */
	static double weight(double tone, double threshold) {
		return tone >= threshold ? 1 : tone / threshold;
	}
}
