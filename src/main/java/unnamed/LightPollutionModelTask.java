package unnamed;

import javax.swing.SwingWorker;

/**
 * Subtracts the light pollution model of ProcessingSession.processModel from the image data in
 * place: per band its polynomial surface less the surface's mean level, so that the background
 * lies flat at that level. Slot 1 gets the corrected image.
 */
class LightPollutionModelTask extends SwingWorker<Void, Void> {

	final Object[] model, data;

	LightPollutionModelTask(Object[] model, Object[] data) {
		this.model = model;
		this.data = data;
	}

	@Override
	protected Void doInBackground() {
		int[] size = (int[]) model[3];
		int width = size[0], height = size[1];
		int[][] terms = ProcessingSession.terms((Integer) model[1]);
		double[][] coefficients = (double[][]) model[2];
		double[] level = (double[]) model[5];
		int bands = coefficients.length;
		float[] pixels = ProcessingSession.pixels(data);
		for (int y = 0; y < height && !isCancelled(); y++) {
			for (int x = 0; x < width; x++) {
				double[] row = ProcessingSession.terms(terms, 2 * (x + 0.5) / width - 1, 2 * (y + 0.5) / height - 1);
				for (int b = 0; b < bands; b++) {
					double surface = 0;
					for (int t = 0; t < row.length; t++) {
						surface += row[t] * coefficients[b][t];
					}
					int i = (y * width + x) * bands + b;
					pixels[i] = ProcessingSession.clamp(pixels[i] - surface + level[b]);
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
