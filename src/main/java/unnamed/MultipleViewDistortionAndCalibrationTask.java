package unnamed;

import javax.swing.SwingWorker;

/**
 * Fits the lens distortion and camera of every frame from all matched pairs.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class MultipleViewDistortionAndCalibrationTask extends SwingWorker<Object, Void> {

	public MultipleViewDistortionAndCalibrationTask(final boolean distortionCorrection, final int[][] links, final Object[][] table,
			final Object[][] starTable, final Object[][][][] pairResults, final int reference, final String alignmentMode,
			final String normalizationMode, final String registrationMode, final double[][][] homographies, final double referenceSize,
			final double[][][] cameras, final double[][][] rotations, final double[][] coefficients) {
	}

	@Override
	protected Object doInBackground() {
		throw new UnsupportedOperationException("the dynamic distortion correction is not available yet");
	}
}
