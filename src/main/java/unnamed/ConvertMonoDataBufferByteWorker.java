package unnamed;

/**
 * Copies rows of a 8-bit mono image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertMonoDataBufferByteWorker extends FitsRowWorker {

	ConvertMonoDataBufferByteWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.byteFrames2D[y][x] = saver.byteData[index(x, y, b)];
	}
}
