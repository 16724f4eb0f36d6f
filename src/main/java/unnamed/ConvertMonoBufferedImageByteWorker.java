package unnamed;

/**
 * Copies rows of a 8-bit mono image from its raster
 * into the saver's FITS array.
 */
class ConvertMonoBufferedImageByteWorker extends FitsRowWorker {

	ConvertMonoBufferedImageByteWorker(FitsImageSaver saver, int startRow, int endRow) {
		super(saver, startRow, endRow, false);
	}

	@Override
	void copy(int x, int y, int b) {
		saver.byteFrames2D[y][x] = (byte) raster.getSample(x, y, b);
	}
}
