package unnamed;

/**
 * The radial lens distortion model.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class RadialUndistortion {

	public static void undistort(final double[] coefficients, final double[][] in, final double[][] out) {
		throw new UnsupportedOperationException("radial undistortion is not available yet");
	}
}
