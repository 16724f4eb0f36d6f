package unnamed;

import javax.swing.SwingWorker;

/**
 * Calibrates the cameras and the shared radial lens distortion of a mosaic's frames from the
 * chosen pairs (MultipleViewDistortionAndCalibrationTask.calibrate). Input rows: {Integer frame
 * A, Integer frame B, A's width, height, B's width, height, double[][] A's points, double[][] the
 * matching points of B}. Gives {double[][] forward coefficients per frame, double[][][] camera per
 * frame}.
 */
public class MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete extends SwingWorker<Object, Void> {

	private final Object[][] pairs;
	private final int reference;
	private final double referenceSize;

	/** The size scales the range of focal lengths tried; every frame of the pairs is calibrated. */
	public MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete(final Object[][] pairs, final int reference,
			final double referenceSize, final boolean incomplete) {
		this.pairs = pairs;
		this.reference = reference;
		this.referenceSize = referenceSize;
	}

	@Override
	protected Object doInBackground() {
		int frames = reference + 1;
		for (Object[] pair : pairs) {
			frames = Math.max(frames, Math.max((Integer) pair[0], (Integer) pair[1]) + 1);
		}
		int[][] sizes = new int[frames][];
		int[] fromFrames = new int[pairs.length];
		int[] toFrames = new int[pairs.length];
		double[][][] from = new double[pairs.length][][];
		double[][][] to = new double[pairs.length][][];
		for (int p = 0; p < pairs.length; p++) {
			fromFrames[p] = (Integer) pairs[p][0];
			toFrames[p] = (Integer) pairs[p][1];
			sizes[fromFrames[p]] = new int[] { (Integer) pairs[p][2], (Integer) pairs[p][3] };
			sizes[toFrames[p]] = new int[] { (Integer) pairs[p][4], (Integer) pairs[p][5] };
			from[p] = (double[][]) pairs[p][6];
			to[p] = (double[][]) pairs[p][7];
		}
		return MultipleViewDistortionAndCalibrationTask.calibrate(fromFrames, toFrames, from, to, sizes, true, referenceSize);
	}
}
