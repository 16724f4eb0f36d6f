package unnamed;

/**
 * Copies rows of a 64-bit float mono image from its raster
 * into the saver's FITS array.
 */
class ConvertMonoBufferedImageDoubleWorker extends FitsRowWorker {

	ConvertMonoBufferedImageDoubleWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.doubleFrames2D[y][x] = raster.getSampleDouble(x, y, b);
	}
}
