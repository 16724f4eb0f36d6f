package unnamed;

/**
 * Copies rows of a 64-bit float colour image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertColorDataBufferDoubleWorker extends FitsRowWorker {

	ConvertColorDataBufferDoubleWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.doubleFrames3D[b][y][x] = saver.doubleData[index(x, y, b)];
	}
}
