package unnamed;

/** The clamps the bilinear X-Trans workers call under this name, with their limits. */
class XtransImage {

	static final int byteClip = 255, maxValue = 65535, lookup = 65535;

	static byte clampByte(int value, int max) {
		return ByteXTransDemosaic.clamp(value, max);
	}

	static short getData(int value, int max) {
		return ShortXTransDemosaic.clamp(value, max);
	}

	static short remap(int value, int max) {
		return ShortXTransDemosaic.clamp(value, max);
	}
}
