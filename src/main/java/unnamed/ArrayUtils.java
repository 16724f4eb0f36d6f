package unnamed;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Copies of tables and the small matrix operations of the registration models.
 */
public class ArrayUtils {

	/** A copy of a table, row by row; null stays null. */
	public static Object[][] copy(final Object[][] table) {
		if (table == null) {
			return null;
		}
		Object[][] copy = new Object[table.length][];
		for (int i = 0; i < table.length; i++) {
			copy[i] = table[i] == null ? null : table[i].clone();
		}
		return copy;
	}

	/** A copy of a result table down to its per-frame rows; null stays null. */
	public static Object[][][] copy(final Object[][][] results) {
		if (results == null) {
			return null;
		}
		Object[][][] copy = new Object[results.length][][];
		for (int i = 0; i < results.length; i++) {
			copy[i] = copy(results[i]);
		}
		return copy;
	}

	public static double[][] copyMatrix(final double[][] matrix) {
		double[][] copy = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			copy[i] = matrix[i].clone();
		}
		return copy;
	}

	public static void copyMatrixInto(final double[][] source, final double[][] target) {
		for (int i = 0; i < source.length; i++) {
			System.arraycopy(source[i], 0, target[i], 0, source[i].length);
		}
	}

	public static double[][] identity(final int size) {
		double[][] identity = new double[size][size];
		for (int i = 0; i < size; i++) {
			identity[i][i] = 1.0;
		}
		return identity;
	}

	/** The inverse of a square matrix, or null when it is singular. */
	public static double[][] invert(final double[][] matrix) {
		LUDecomposition lu = new LUDecomposition(MatrixUtils.createRealMatrix(matrix));
		if (!lu.getSolver().isNonSingular()) {
			return null;
		}
		return lu.getSolver().getInverse().getData();
	}

	/**
	 * The product a·b, with either factor transposed first when its flag is set. The result goes
	 * into product when one is given. The matrices here are 3×3, so the product is computed in
	 * this thread whether or not parallel is set.
	 */
	public static double[][] multiply(final double[][] a, final double[][] b, final double[][] product,
			final boolean transposeA, final boolean transposeB, final boolean parallel) {
		RealMatrix left = MatrixUtils.createRealMatrix(a);
		RealMatrix right = MatrixUtils.createRealMatrix(b);
		double[][] result = (transposeA ? left.transpose() : left).multiply(transposeB ? right.transpose() : right).getData();
		if (product == null) {
			return result;
		}
		copyMatrixInto(result, product);
		return product;
	}

	// star reduction: the star rows and the star masks
	/** Copies of the star rows, each at least 33 columns long: the star removal writes [30] to [32]. */
	public static float[][] toArray(final java.util.List<float[]> rows) {
		float[][] copy = new float[rows.size()][];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = java.util.Arrays.copyOf(rows.get(i), Math.max(33, rows.get(i).length));
		}
		return copy;
	}

	public static byte[][] copy(final byte[][] mask) {
		byte[][] copy = new byte[mask.length][];
		for (int i = 0; i < mask.length; i++) {
			copy[i] = mask[i].clone();
		}
		return copy;
	}

	// post-processing tools: the median filter's passes
	public static double[] copy(final double[] values) {
		return values.clone();
	}
}
