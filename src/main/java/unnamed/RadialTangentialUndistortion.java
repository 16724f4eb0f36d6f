package unnamed;

/**
 * The radial-tangential lens undistortion model: the 10 radial coefficients (RadialUndistortion)
 * and 6 more, in units of the normalisation radius n on the normalised offsets x, y from the
 * centre (r² = x² + y²): [10] p1, [11] p2, the tangential terms, adding n·(2·p1·x·y + p2·(r² +
 * 2x²)) to x and n·(p1·(r² + 2y²) + 2·p2·x·y) to y, and [12] to [15] s1 to s4, the thin prism
 * terms, adding n·(s1·r² + s2·r⁴) to x and n·(s3·r² + s4·r⁴) to y. An array of 32 holds the
 * forward model and its inverse; only the forward half is used.
 */
public class RadialTangentialUndistortion {

	public static void undistort(final double[] coefficients, final double[][] in, final double[][] out) {
		RadialUndistortion.apply(coefficients, in, out, 16);
	}

	/** The terms of coefficients 10 to 15 in x (terms[k]) and y (terms[16 + k]). */
	static void terms(final double n, final double x, final double y, final double[] terms) {
		double r2 = x * x + y * y;
		terms[10] = n * 2 * x * y;
		terms[26] = n * (r2 + 2 * y * y);
		terms[11] = n * (r2 + 2 * x * x);
		terms[27] = n * 2 * x * y;
		terms[12] = n * r2;
		terms[28] = 0;
		terms[13] = n * r2 * r2;
		terms[29] = 0;
		terms[14] = 0;
		terms[30] = n * r2;
		terms[15] = 0;
		terms[31] = n * r2 * r2;
	}
}
