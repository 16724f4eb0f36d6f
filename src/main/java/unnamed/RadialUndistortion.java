package unnamed;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;

/**
 * The radial lens undistortion model. Its 10 coefficients are: [0], [1] the centre (px), [2] to
 * [8] the polynomial s(r) = c2 + c3·r + … + c8·r⁶ of the normalised radius r = |p − centre| / c9,
 * and [9] the normalisation radius (the centre's distance to a corner). A point p moves to
 * centre + (p − centre)·s(r). An array of 20 holds the forward model and its inverse; only the
 * forward half is used. Arrays of 16 or 32 are radial-tangential models.
 */
public class RadialUndistortion {

	/** The identity model. */
	public static final double[] defaultCoefficients = { 0, 0, 1, 0, 0, 0, 0, 0, 0, 1 };

	public static void undistort(final double[] coefficients, final double[][] in, final double[][] out) {
		if (coefficients.length % 16 == 0) {
			RadialTangentialUndistortion.undistort(coefficients, in, out);
		} else {
			apply(coefficients, in, out, 10);
		}
	}

	/** Maps in to out with the first length coefficients; in and out may be the same array. */
	static void apply(final double[] coefficients, final double[][] in, final double[][] out, final int length) {
		double[] terms = new double[2 * length];
		for (int i = 0; i < in.length; i++) {
			terms(coefficients, in[i][0], in[i][1], length, terms);
			double x = coefficients[0];
			double y = coefficients[1];
			for (int k = 2; k < length; k++) {
				if (k != 9) {
					x += terms[k] * coefficients[k];
					y += terms[length + k] * coefficients[k];
				}
			}
			out[i][0] = x;
			out[i][1] = y;
		}
	}

	/**
	 * What each coefficient k (other than the centre and the radius) multiplies in the model's x
	 * (terms[k]) and y (terms[length + k]) at the point (x, y).
	 */
	static void terms(final double[] c, final double x, final double y, final int length, final double[] terms) {
		double dx = x - c[0];
		double dy = y - c[1];
		double r = Math.hypot(dx, dy) / c[9];
		double power = 1.0;
		for (int k = 2; k <= 8; k++) {
			terms[k] = dx * power;
			terms[length + k] = dy * power;
			power *= r;
		}
		if (length == 16) {
			RadialTangentialUndistortion.terms(c[9], dx / c[9], dy / c[9], terms);
		}
	}

	/**
	 * The model of the given length that takes in closest to target in the least squares, with
	 * the centre and radius of coefficients. The model is linear in the others, so this is one
	 * linear least-squares solve.
	 */
	static double[] fit(final double[][] in, final double[][] target, final double[] coefficients, final int length) {
		int[] free = new int[length - 3];
		for (int k = 2, j = 0; k < length; k++) {
			if (k != 9) {
				free[j++] = k;
			}
		}
		double[][] a = new double[2 * in.length][free.length];
		double[] b = new double[2 * in.length];
		double[] terms = new double[2 * length];
		for (int i = 0; i < in.length; i++) {
			terms(coefficients, in[i][0], in[i][1], length, terms);
			for (int j = 0; j < free.length; j++) {
				a[2 * i][j] = terms[free[j]];
				a[2 * i + 1][j] = terms[length + free[j]];
			}
			b[2 * i] = target[i][0] - coefficients[0];
			b[2 * i + 1] = target[i][1] - coefficients[1];
		}
		double[] solution = new QRDecomposition(new Array2DRowRealMatrix(a, false)).getSolver().solve(new ArrayRealVector(b, false)).toArray();
		double[] fitted = new double[length];
		fitted[0] = coefficients[0];
		fitted[1] = coefficients[1];
		fitted[9] = coefficients[9];
		for (int j = 0; j < free.length; j++) {
			fitted[free[j]] = solution[j];
		}
		return fitted;
	}
}
