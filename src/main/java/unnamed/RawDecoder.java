package unnamed;

/** The helpers the 8-bit adaptive green worker calls under this name. */
class RawDecoder {

	static final int clampRange = 255;

	static byte clampToByte(int value, int max) {
		return ByteXTransDemosaic.clamp(value, max);
	}

	static byte roundToByte(double value) {
		return ByteXTransDemosaic.toByte(value);
	}
}
