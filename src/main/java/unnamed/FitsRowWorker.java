package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Copies the rows [startRow, endRow) of a FitsImageSaver's image into its FITS array, one sample
 * at a time; the Convert...Worker subclasses say where a sample comes from and goes to. Integer
 * samples are stored as FITS keeps unsigned data: 16-bit and 32-bit values with their top bit
 * flipped (the saver's BZERO adds it back), bytes as they are.
 */
abstract class FitsRowWorker extends SwingWorker<Void, Void> {

	final FitsImageSaver saver;
	final WritableRaster raster;
	private final int startRow, endRow, bands;

	FitsRowWorker(FitsImageSaver saver, int startRow, int endRow, boolean color) {
		this.saver = saver;
		this.raster = ((BufferedImage) saver.frameData[1]).getRaster();
		this.startRow = startRow;
		this.endRow = endRow;
		this.bands = color ? saver.numBands : 1;
	}

	/** Copies sample b of pixel (x, y). */
	abstract void copy(int x, int y, int b);

	/**
	 * Index of sample b of pixel (x, y) in the data buffer's array, through the sample model's
	 * strides and band offsets and past the crop offsets.
	 */
	int index(int x, int y, int b) {
		return ((ComponentSampleModel) raster.getSampleModel()).getOffset(x + saver.offsetX, y + saver.offsetY, b) + raster.getDataBuffer().getOffset();
	}

	@Override
	protected Void doInBackground() {
		for (int y = startRow; y < endRow && !isCancelled(); y++) {
			for (int x = 0; x < saver.width; x++) {
				for (int b = 0; b < bands; b++) {
					copy(x, y, b);
				}
			}
			setProgress(100 * (y + 1 - startRow) / (endRow - startRow));
		}
		return null;
	}
}
