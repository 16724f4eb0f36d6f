package unnamed;

/**
 * Copies rows of a 64-bit float mono image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertMonoDataBufferDoubleWorker extends FitsRowWorker {

	ConvertMonoDataBufferDoubleWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.doubleFrames2D[y][x] = saver.doubleData[index(x, y, b)];
	}
}
