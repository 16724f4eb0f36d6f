package unnamed;

/**
 * Copies rows of a 32-bit float mono image from its raster
 * into the saver's FITS array.
 */
class ConvertMonoBufferedImageFloatWorker extends FitsRowWorker {

	ConvertMonoBufferedImageFloatWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.floatFrames2D[y][x] = raster.getSampleFloat(x, y, b);
	}
}
