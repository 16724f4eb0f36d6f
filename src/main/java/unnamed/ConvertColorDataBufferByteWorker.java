package unnamed;

/**
 * Copies rows of a 8-bit colour image from its pixel-interleaved data buffer
 * into the saver's FITS array.
 */
class ConvertColorDataBufferByteWorker extends FitsRowWorker {

	ConvertColorDataBufferByteWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.byteFrames3D[b][y][x] = saver.byteData[index(x, y, b)];
	}
}
