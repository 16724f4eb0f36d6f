package unnamed;

import javax.swing.SwingWorker;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Estimates the rotation between two cameras from matched points: the rotation that turns the
 * rays of the from points (K_from⁻¹·p) closest onto the rays of the to points in the least
 * squares (the orthogonal Procrustes solution, by SVD). Gives its rotation vector.
 */
public class TwoViewNotSameCameraRotationAlignmentEstimateWorker extends SwingWorker<double[], Void> {

	private final double[][] from, to, fromCamera, toCamera;

	public TwoViewNotSameCameraRotationAlignmentEstimateWorker(final double[][] from, final double[][] to, final double[][] fromCamera, final double[][] toCamera) {
		this.from = from;
		this.to = to;
		this.fromCamera = fromCamera;
		this.toCamera = toCamera;
	}

	@Override
	protected double[] doInBackground() {
		double[][] fromInverse = ArrayUtils.invert(fromCamera);
		double[][] toInverse = ArrayUtils.invert(toCamera);
		double[][] covariance = new double[3][3];
		for (int i = 0; i < from.length; i++) {
			double[] a = ray(fromInverse, from[i]);
			double[] b = ray(toInverse, to[i]);
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					covariance[r][c] += b[r] * a[c];
				}
			}
		}
		SingularValueDecomposition svd = new SingularValueDecomposition(MatrixUtils.createRealMatrix(covariance));
		RealMatrix u = svd.getU();
		RealMatrix vt = svd.getVT();
		double[][] sign = ArrayUtils.identity(3);
		sign[2][2] = Math.signum(new LUDecomposition(u.multiply(vt)).getDeterminant());
		return RotationMatrices.toParameters(u.multiply(MatrixUtils.createRealMatrix(sign)).multiply(vt).getData());
	}

	/** The unit ray of pixel p of the camera with the inverse cameraInverse. */
	static double[] ray(final double[][] cameraInverse, final double[] p) {
		double[] ray = new double[3];
		for (int r = 0; r < 3; r++) {
			ray[r] = cameraInverse[r][0] * p[0] + cameraInverse[r][1] * p[1] + cameraInverse[r][2];
		}
		double norm = Math.sqrt(ray[0] * ray[0] + ray[1] * ray[1] + ray[2] * ray[2]);
		for (int r = 0; r < 3; r++) {
			ray[r] /= norm;
		}
		return ray;
	}
}
