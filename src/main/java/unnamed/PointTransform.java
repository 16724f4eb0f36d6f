package unnamed;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * The projective registration model: fits the 3×3 homography that maps one point set onto
 * another, and maps points with it.
 */
public class PointTransform {

	/**
	 * The least-squares homography that maps from[i] onto to[i] (normalised direct linear
	 * transform), scaled so that [2][2] is 1. Null with fewer than 4 pairs or a degenerate set.
	 */
	public static double[][] fitProjection(final double[][] from, final double[][] to) {
		int n = from.length;
		if (n < 4 || to.length != n) {
			return null;
		}
		double[][] normFrom = normalisation(from);
		double[][] normTo = normalisation(to);
		// AᵀA of the 2n×9 system, accumulated row pair by row pair
		double[][] ata = new double[9][9];
		for (int i = 0; i < n; i++) {
			double x = normFrom[0][0] * from[i][0] + normFrom[0][2];
			double y = normFrom[1][1] * from[i][1] + normFrom[1][2];
			double u = normTo[0][0] * to[i][0] + normTo[0][2];
			double v = normTo[1][1] * to[i][1] + normTo[1][2];
			double[] r1 = { 0, 0, 0, -x, -y, -1, v * x, v * y, v };
			double[] r2 = { x, y, 1, 0, 0, 0, -u * x, -u * y, -u };
			for (int j = 0; j < 9; j++) {
				for (int k = 0; k < 9; k++) {
					ata[j][k] += r1[j] * r1[k] + r2[j] * r2[k];
				}
			}
		}
		RealMatrix v = new SingularValueDecomposition(MatrixUtils.createRealMatrix(ata)).getV();
		double[][] h = new double[3][3];
		for (int j = 0; j < 9; j++) {
			h[j / 3][j % 3] = v.getEntry(j, 8);
		}
		double[][] inverseTo = ArrayUtils.invert(normTo);
		double[][] homography = ArrayUtils.multiply(inverseTo, ArrayUtils.multiply(h, normFrom, null, false, false, false), null, false, false, false);
		double scale = homography[2][2];
		if (Math.abs(scale) < 1e-12 || Double.isNaN(scale)) {
			return null;
		}
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				homography[r][c] /= scale;
			}
		}
		return homography;
	}

	/** The homography that maps from onto to: fitProjection under the name the multiple view uses. */
	public static double[][] transform(final double[][] from, final double[][] to) {
		return fitProjection(from, to);
	}

	/** Maps every point of in with the homography into out, with the perspective divide. */
	public static void transform(final double[][] homography, final double[][] in, final double[][] out) {
		for (int i = 0; i < in.length; i++) {
			double x = in[i][0];
			double y = in[i][1];
			double w = homography[2][0] * x + homography[2][1] * y + homography[2][2];
			out[i][0] = (homography[0][0] * x + homography[0][1] * y + homography[0][2]) / w;
			out[i][1] = (homography[1][0] * x + homography[1][1] * y + homography[1][2]) / w;
		}
	}

	/** Moves the centroid to 0 and scales the mean distance from it to √2. */
	static double[][] normalisation(final double[][] points) {
		double cx = 0.0;
		double cy = 0.0;
		for (double[] p : points) {
			cx += p[0];
			cy += p[1];
		}
		cx /= points.length;
		cy /= points.length;
		double mean = 0.0;
		for (double[] p : points) {
			mean += Math.hypot(p[0] - cx, p[1] - cy);
		}
		mean /= points.length;
		double s = mean > 0.0 ? Math.sqrt(2.0) / mean : 1.0;
		return new double[][] { { s, 0, -s * cx }, { 0, s, -s * cy }, { 0, 0, 1 } };
	}
}
