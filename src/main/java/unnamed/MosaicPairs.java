package unnamed;

/**
 * Picks the frame pairs and point subsets of a mosaic's camera calibration.
 * The distortion and calibrated projective models are not written yet: this holds the
 * signature RegistrationWorker calls, and refuses the work.
 */
public class MosaicPairs {

	public static Object[][] select(final int[][] edges, final int count) {
		throw new UnsupportedOperationException("the mosaic camera calibration is not available yet");
	}
}
