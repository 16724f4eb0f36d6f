package unnamed;

/**
 * Copies rows of a 32-bit integer mono image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertMonoDataBufferIntWorker extends FitsRowWorker {

	ConvertMonoDataBufferIntWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.intFrames2D[y][x] = saver.intData[index(x, y, b)] ^ 0x80000000;
	}
}
