package unnamed;

/**
 * Maps points through the calibrated projective model: each pixel is turned into the ray of the
 * source camera (K_s⁻¹), rotated (R) and projected by the target camera (K_t), a pinhole
 * projection, which needs neither the focal length in pixels per degree nor further settings.
 */
public class CalibratedPointTransform {

	public static void transform(final double[][] sourceCameraInverse, final double[][] rotation, final double[][] targetCamera,
			final double focalLength, final double[][] in, final double[][] out, final Object settings, final double[] buffer1,
			final double[] buffer2) {
		for (int i = 0; i < in.length; i++) {
			double x = in[i][0];
			double y = in[i][1];
			for (int r = 0; r < 3; r++) {
				buffer1[r] = sourceCameraInverse[r][0] * x + sourceCameraInverse[r][1] * y + sourceCameraInverse[r][2];
			}
			for (int r = 0; r < 3; r++) {
				buffer2[r] = rotation[r][0] * buffer1[0] + rotation[r][1] * buffer1[1] + rotation[r][2] * buffer1[2];
			}
			for (int r = 0; r < 3; r++) {
				buffer1[r] = targetCamera[r][0] * buffer2[0] + targetCamera[r][1] * buffer2[1] + targetCamera[r][2] * buffer2[2];
			}
			out[i][0] = buffer1[0] / buffer1[2];
			out[i][1] = buffer1[1] / buffer1[2];
		}
	}
}
