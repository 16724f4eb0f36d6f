package unnamed;

/**
 * Copies rows of a 32-bit float colour image from its raster
 * into the saver's FITS array.
 */
class ConvertColorBufferedImageFloatWorker extends FitsRowWorker {

	ConvertColorBufferedImageFloatWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.floatFrames3D[b][y][x] = raster.getSampleFloat(x, y, b);
	}
}
