package unnamed;

/**
 * Distances and scales of point sets under a registration model. The distances of a point set to
 * the image centre are in Distances.
 */
public class GridUtils {

	/** The mean distance between the points of a and the points of b with the same index. */
	public static double meanDistance(final double[][] a, final double[][] b) {
		double sum = 0.0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.hypot(a[i][0] - b[i][0], a[i][1] - b[i][1]);
		}
		return sum / a.length;
	}

	/**
	 * The linear scale of a 3×3 model over a frame of the given size: the square root of the area
	 * the frame's corners span once mapped, divided by the frame's area.
	 */
	public static double scaleFactor(final double[][] transform, final int width, final int height) {
		double[][] corners = { { 0, 0 }, { width, 0 }, { width, height }, { 0, height } };
		double[][] mapped = new double[4][2];
		PointTransform.transform(transform, corners, mapped);
		double area = 0.0;
		for (int i = 0; i < 4; i++) {
			double[] p = mapped[i];
			double[] q = mapped[(i + 1) % 4];
			area += p[0] * q[1] - q[0] * p[1];
		}
		return Math.sqrt(Math.abs(area / 2.0) / ((double) width * height));
	}

	/** About n points on a regular grid over a frame of the given size, corners included. */
	public static double[][] createGrid(final int n, final int width, final int height) {
		int columns = Math.max(2, (int) Math.round(Math.sqrt(n * (double) width / height)));
		int rows = Math.max(2, (int) Math.round(n / (double) columns));
		double[][] grid = new double[columns * rows][];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				grid[r * columns + c] = new double[] { c * (double) width / (columns - 1), r * (double) height / (rows - 1) };
			}
		}
		return grid;
	}
}
