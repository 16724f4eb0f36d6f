package unnamed;

/** The clamps the bilinear X-Trans workers call under this name. */
class XTransBuffer {

	static final int byteConversion = 255;

	static byte toByte(int value, int max) {
		return ByteXTransDemosaic.clamp(value, max);
	}

	static int limit(long value, long max) {
		return DemosaicState.clamp(value, max);
	}

	static double clamp(double value, double max) {
		return DemosaicState.clamp(value, max);
	}
}
