package unnamed;

/**
 * Copies rows of a 32-bit float colour image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertColorDataBufferFloatWorker extends FitsRowWorker {

	ConvertColorDataBufferFloatWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.floatFrames3D[b][y][x] = saver.floatData[index(x, y, b)];
	}
}
