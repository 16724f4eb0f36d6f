package unnamed;

/**
 * Maps points through the calibrated projective model.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class CalibratedPointTransform {

	public static void transform(final double[][] sourceCameraInverse, final double[][] rotation, final double[][] targetCamera,
			final double focalLength, final double[][] in, final double[][] out, final Object settings, final double[] buffer1,
			final double[] buffer2) {
		throw new UnsupportedOperationException("the calibrated projective model is not available yet");
	}
}
