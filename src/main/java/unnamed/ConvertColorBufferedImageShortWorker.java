package unnamed;

/**
 * Copies rows of a 16-bit colour image from its raster
 * into the saver's FITS array.
 */
class ConvertColorBufferedImageShortWorker extends FitsRowWorker {

	ConvertColorBufferedImageShortWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.shortFrames3D[b][y][x] = (short) (raster.getSample(x, y, b) ^ 0x8000);
	}
}
