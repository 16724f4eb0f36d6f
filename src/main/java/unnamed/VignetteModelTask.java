package unnamed;

import javax.swing.SwingWorker;

/**
 * Divides the image data in place by the vignetting model of ProcessingSession.processModel, the
 * radial falloff that is 1 at the centre, taken as 0.1 where it is lower. Slot 1 gets the corrected
 * image.
 */
class VignetteModelTask extends SwingWorker<Void, Void> {

	final Object[] model, data;

	VignetteModelTask(Object[] model, Object[] data) {
		this.model = model;
		this.data = data;
	}

	@Override
	protected Void doInBackground() {
		int[] size = (int[]) model[3];
		int width = size[0], height = size[1], degree = (Integer) model[1];
		double[] coefficients = (double[]) model[2], centre = (double[]) model[4];
		float[] pixels = ProcessingSession.pixels(data);
		int bands = pixels.length / (width * height);
		for (int y = 0; y < height && !isCancelled(); y++) {
			for (int x = 0; x < width; x++) {
				double[] row = ProcessingSession.radial(degree, Math.hypot(x + 0.5 - centre[0], y + 0.5 - centre[1]) / centre[2]);
				double falloff = 0;
				for (int k = 0; k < row.length; k++) {
					falloff += row[k] * coefficients[k];
				}
				for (int b = 0; b < bands; b++) {
					int i = (y * width + x) * bands + b;
					pixels[i] = ProcessingSession.clamp(pixels[i] / Math.max(0.1, falloff));
				}
			}
		}
		if (isCancelled()) {
			return null;
		}
		data[1] = GeneralImageLoader.floatImage(pixels, width, height, bands);
		return null;
	}
}
