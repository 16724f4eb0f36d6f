package unnamed;

/**
 * Copies rows of a 32-bit float mono image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertMonoDataBufferFloatWorker extends FitsRowWorker {

	ConvertMonoDataBufferFloatWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.floatFrames2D[y][x] = saver.floatData[index(x, y, b)];
	}
}
