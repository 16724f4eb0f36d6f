package unnamed;

/**
 * Rotation parameters to 3×3 rotation matrices.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class RotationMatrices {

	public static double[][] toMatrix(final double[] parameters) {
		throw new UnsupportedOperationException("the calibrated projective model is not available yet");
	}
}
