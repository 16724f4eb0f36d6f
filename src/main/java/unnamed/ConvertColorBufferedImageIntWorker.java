package unnamed;

/**
 * Copies rows of a 32-bit integer colour image from its raster
 * into the saver's FITS array.
 */
class ConvertColorBufferedImageIntWorker extends FitsRowWorker {

	ConvertColorBufferedImageIntWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, true);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.intFrames3D[b][y][x] = raster.getSample(x, y, b) ^ 0x80000000;
	}
}
