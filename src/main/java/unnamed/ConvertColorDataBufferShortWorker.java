package unnamed;

/**
 * Copies rows of a 16-bit colour image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertColorDataBufferShortWorker extends FitsRowWorker {

	ConvertColorDataBufferShortWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.shortFrames3D[b][y][x] = (short) (saver.shortData[index(x, y, b)] ^ 0x8000);
	}
}
