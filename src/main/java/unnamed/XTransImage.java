package unnamed;

/**
 * The helpers and limits the adaptive X-Trans workers call under this name, for each sample
 * type. Integer means are clamped to the type's range; double estimates are rounded first.
 */
class XTransImage {

	static final int byteConversion = 255, instance = 255, maxValue = 65535, pixelLimit = 65535;
	static final long maxSample = DemosaicState.maxValue, SCALE = DemosaicState.maxValue;
	/**
	 * Keeps the ratio estimate of the 32-bit red/blue worker finite where both neighbours are 0:
	 * the same share of the range as 16 is of 16-bit samples and 0.00025 of float ones.
	 */
	static final double BIAS = 1 << 20;

	static byte intToByte(int value, int max) {
		return ByteXTransDemosaic.clamp(value, max);
	}

	static byte averageByte(int value, int max) {
		return ByteXTransDemosaic.clamp(value, max);
	}

	static byte doubleToByte(double value) {
		return ByteXTransDemosaic.toByte(value);
	}

	static byte toByte(double value) {
		return ByteXTransDemosaic.toByte(value);
	}

	static short clamp(int value, int max) {
		return ShortXTransDemosaic.clamp(value, max);
	}

	static short clampToShort(int value, int max) {
		return ShortXTransDemosaic.clamp(value, max);
	}

	static short getPixel(double value) {
		return ShortXTransDemosaic.toPixel(value);
	}

	static short toPixelValue(double value) {
		return ShortXTransDemosaic.toPixel(value);
	}

	static int clamp(long value, long max) {
		return DemosaicState.clamp(value, max);
	}

	static int averageToPixel(long value, long max) {
		return DemosaicState.clamp(value, max);
	}

	static int toSample(double value) {
		return DemosaicState.roundToPixel(value);
	}

	static int toPixel(double value) {
		return DemosaicState.roundToPixel(value);
	}

	static float clamp(float value) {
		return DemosaicState.clip(value);
	}

	static float clampTo(float value, double max) {
		return DemosaicState.green(value, max);
	}

	static double clamp(double value) {
		return DemosaicState.limit(value);
	}

	static double limit(double value, double max) {
		return DemosaicState.clamp(value, max);
	}
}
