package unnamed;

/**
 * Copies rows of a 32-bit integer colour image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertColorDataBufferIntWorker extends FitsRowWorker {

	ConvertColorDataBufferIntWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.intFrames3D[b][y][x] = saver.intData[index(x, y, b)] ^ 0x80000000;
	}
}
