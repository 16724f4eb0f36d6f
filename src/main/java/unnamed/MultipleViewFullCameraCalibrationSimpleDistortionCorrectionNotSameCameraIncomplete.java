package unnamed;

import javax.swing.SwingWorker;

/**
 * Calibrates the cameras and lens distortion of a mosaic's frames.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete extends SwingWorker<Object, Void> {

	public MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete(final Object[][] pairs, final int reference,
			final double referenceSize, final boolean incomplete) {
	}

	@Override
	protected Object doInBackground() {
		throw new UnsupportedOperationException("the mosaic camera calibration is not available yet");
	}
}
