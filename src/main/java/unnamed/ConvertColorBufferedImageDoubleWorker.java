package unnamed;

/**
 * Copies rows of a 64-bit float colour image from its raster
 * into the saver's FITS array.
 */
class ConvertColorBufferedImageDoubleWorker extends FitsRowWorker {

	ConvertColorBufferedImageDoubleWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.doubleFrames3D[b][y][x] = raster.getSampleDouble(x, y, b);
	}
}
