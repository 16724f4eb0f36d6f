package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Estimates the Gaussian noise sigma of each band of an image (slot 1 of the image data) from the
 * differences of neighbouring pixels: 1.4826 times their median absolute deviation, over the
 * square root of 2. Stars and gradients hardly move that median. get() gives {double[] sigma per
 * band}.
 */
public class NoiseEstimateWorker extends SwingWorker<Object[], Void> {

	private final Object[] images;

	public NoiseEstimateWorker(Object[] images, Object a1, int a2, int a3, int a4, boolean a5) {
		this.images = images;
	}

	@Override
	protected Object[] doInBackground() {
		Raster raster = ((BufferedImage) images[1]).getRaster();
		int width = raster.getWidth(), height = raster.getHeight(), bands = raster.getNumBands();
		double[] sigma = new double[bands];
		float[] row = new float[width];
		float[] differences = new float[(width - 1) * height];
		for (int b = 0; b < bands && !isCancelled(); b++) {
			int n = 0;
			for (int y = 0; y < height; y++) {
				raster.getSamples(raster.getMinX(), raster.getMinY() + y, width, 1, b, row);
				for (int x = 1; x < width; x++) {
					differences[n++] = row[x] - row[x - 1];
				}
			}
			sigma[b] = StarAnalysisWorker.medianAndSigma(differences, n)[1] / Math.sqrt(2);
			setProgress(100 * (b + 1) / bands);
		}
		return new Object[] { sigma };
	}
}
