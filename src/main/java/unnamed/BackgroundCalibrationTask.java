package unnamed;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Makes the background neutral after the light pollution model: each band is shifted from the
 * model's level to the mean level of the bands. Returns the image data with the new image in
 * slot 1 and the calibrated background per band in slot 28.
 */
class BackgroundCalibrationTask extends SwingWorker<Object[], Void> {

	final Object[] data;
	final double[] levels;

	BackgroundCalibrationTask(Object[] data, double[] levels) {
		this.data = data;
		this.levels = levels;
	}

	@Override
	protected Object[] doInBackground() {
		BufferedImage image = (BufferedImage) data[1];
		int bands = levels.length;
		double target = Arrays.stream(levels).average().getAsDouble();
		float[] pixels = ProcessingSession.pixels(data);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = ProcessingSession.clamp(pixels[i] - levels[i % bands] + target);
		}
		data[1] = GeneralImageLoader.floatImage(pixels, image.getWidth(), image.getHeight(), bands);
		double[] calibrated = new double[bands];
		Arrays.fill(calibrated, target);
		data[28] = calibrated;
		return data;
	}
}
