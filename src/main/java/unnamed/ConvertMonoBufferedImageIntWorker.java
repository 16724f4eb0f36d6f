package unnamed;

/**
 * Copies rows of a 32-bit integer mono image from its raster
 * into the saver's FITS array.
 */
class ConvertMonoBufferedImageIntWorker extends FitsRowWorker {

	ConvertMonoBufferedImageIntWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.intFrames2D[y][x] = raster.getSample(x, y, b) ^ 0x80000000;
	}
}
