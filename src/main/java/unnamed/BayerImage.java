package unnamed;

/** The clamps the X-Trans Ha workers call under this name, with their limits. */
class BayerImage {

	static final int mapping = 255, maxValue = 65535;
	static final long outputRange = DemosaicState.maxValue;

	static byte mapValue(int value, int max) {
		return ByteXTransDemosaic.clamp(value, max);
	}

	static short adjust(int value, int max) {
		return ShortXTransDemosaic.clamp(value, max);
	}

	static int toPixel(long value, long max) {
		return DemosaicState.clamp(value, max);
	}

	static float clipToZeroOne(float value, double max) {
		return DemosaicState.green(value, max);
	}

	static double clipToZeroOne(double value, double max) {
		return DemosaicState.clamp(value, max);
	}
}
