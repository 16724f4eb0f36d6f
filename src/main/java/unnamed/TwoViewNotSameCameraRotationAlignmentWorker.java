package unnamed;

import javax.swing.SwingWorker;

/**
 * Refines the rotation between two cameras from matched points.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class TwoViewNotSameCameraRotationAlignmentWorker extends SwingWorker<Object, Void> {

	public TwoViewNotSameCameraRotationAlignmentWorker(final double[][] from, final double[][] to, final int width, final int height,
			final double[][] fromCamera, final double[][] toCamera, final double[] estimate) {
	}

	@Override
	protected Object doInBackground() {
		throw new UnsupportedOperationException("the calibrated projective model is not available yet");
	}
}
