package unnamed;

/**
 * Copies rows of a 8-bit colour image from its raster
 * into the saver's FITS array.
 */
class ConvertColorBufferedImageByteWorker extends FitsRowWorker {

	ConvertColorBufferedImageByteWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.byteFrames3D[b][y][x] = (byte) raster.getSample(x, y, b);
	}
}
