package unnamed;

import javax.swing.SwingWorker;

/**
 * Estimates the rotation between two cameras from matched points.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class TwoViewNotSameCameraRotationAlignmentEstimateWorker extends SwingWorker<Object, Void> {

	public TwoViewNotSameCameraRotationAlignmentEstimateWorker(final double[][] from, final double[][] to, final double[][] fromCamera, final double[][] toCamera) {
	}

	@Override
	protected Object doInBackground() {
		throw new UnsupportedOperationException("the calibrated projective model is not available yet");
	}
}
