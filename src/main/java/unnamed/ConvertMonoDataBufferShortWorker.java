package unnamed;

/**
 * Copies rows of a 16-bit mono image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertMonoDataBufferShortWorker extends FitsRowWorker {

	ConvertMonoDataBufferShortWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.shortFrames2D[y][x] = (short) (saver.shortData[index(x, y, b)] ^ 0x8000);
	}
}
