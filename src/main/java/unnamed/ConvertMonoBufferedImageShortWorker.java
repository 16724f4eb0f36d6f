package unnamed;

/**
 * Copies rows of a 16-bit mono image from its raster
 * into the saver's FITS array.
 */
class ConvertMonoBufferedImageShortWorker extends FitsRowWorker {

	ConvertMonoBufferedImageShortWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.shortFrames2D[y][x] = (short) (raster.getSample(x, y, b) ^ 0x8000);
	}
}
