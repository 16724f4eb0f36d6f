package unnamed;

import javax.swing.SwingWorker;

/**
 * Refines the rotation between two cameras from matched points: from the estimate, the rotation
 * vector whose calibrated projection (CalibratedPointTransform) puts the from points closest to
 * the to points, in pixels (Levenberg-Marquardt).
 */
public class TwoViewNotSameCameraRotationAlignmentWorker extends SwingWorker<double[], Void> {

	private final double[][] from, to, fromCamera, toCamera;
	private final double[] estimate;

	/** The frame size is not needed by the pinhole projection. */
	public TwoViewNotSameCameraRotationAlignmentWorker(final double[][] from, final double[][] to, final int width, final int height,
			final double[][] fromCamera, final double[][] toCamera, final double[] estimate) {
		this.from = from;
		this.to = to;
		this.fromCamera = fromCamera;
		this.toCamera = toCamera;
		this.estimate = estimate;
	}

	@Override
	protected double[] doInBackground() {
		double[][] fromInverse = ArrayUtils.invert(fromCamera);
		double[][] projected = new double[from.length][2];
		double[] buffer1 = new double[3];
		double[] buffer2 = new double[3];
		return MultipleViewDistortionAndCalibrationTask.leastSquares(parameters -> {
			CalibratedPointTransform.transform(fromInverse, RotationMatrices.toMatrix(parameters), toCamera, 0.0, from, projected, null,
					buffer1, buffer2);
			double[] residuals = new double[2 * from.length];
			for (int i = 0; i < from.length; i++) {
				residuals[2 * i] = projected[i][0] - to[i][0];
				residuals[2 * i + 1] = projected[i][1] - to[i][1];
			}
			return residuals;
		}, estimate);
	}
}
