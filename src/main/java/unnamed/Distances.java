package unnamed;

/**
 * <p>
 * Class with methods for computing various distances.
 * </p><br>
 */
public class Distances {
    
    /**
     * <p>
     * Compute the distance from the top left corner of an image to the
     * image center.
     * </p><br>
     * 
     * @param width the image width.
     * 
     * @param height the image height.
     */
    public final static double centerDistance(final int width, final int height) {
        // Half the diagonal, using exact halves: a 4000 x 3000 image gives sqrt(2000² + 1500²) =
        // 2500.
        final double x = width/2.0;
        final double y = height/2.0;
        return Math.sqrt((x*x)+(y*y));
    }

    /**
     * <p>
     * Compute the mean euclidean distance between the points of a 2d data
     * array and a single reference point.
     * </p><br>
     * 
     * @param grid input points.
     * 
     * @param center the reference point.
     * 
     * @return the mean distance.
     */
    public static final double meanDistance(final double[][] grid, final double[] center) {
        // An empty grid divides zero by zero and returns NaN. Only the first two columns of each
        // row and of center are used.
        double dist = 0;
        for(int i = 0; i < grid.length; i++){
            final double xdiff = grid[i][0]-center[0];
            final double ydiff = grid[i][1]-center[1];
            dist += Math.sqrt((xdiff*xdiff)+(ydiff*ydiff));
        }
        dist /= grid.length;
        return dist;
    }

    /**
     * <p>
     * Compute the mean euclidean distance between all points of a 3d data
     * array and a single reference point.
     * </p><br>
     * 
     * @param grid input points, grouped in sets.
     * 
     * @param center the reference point.
     * 
     * @return the mean distance.
     */
    public static final double meanDistance(final double[][][] grid, final double[] center) {
        // Averages over every point of every set, not set by set: sets of 2 and 8 points weigh the
        // second four times as much. With no points at all the result is NaN.
        double dist = 0;
        int samples = 0;
        for(int i = 0; i < grid.length; i++) {
            for(int j = 0; j < grid[i].length; j++) {
                dist += Math.sqrt(((grid[i][j][0]-center[0])*(grid[i][j][0]-center[0]))+((grid[i][j][1]-center[1])*(grid[i][j][1]-center[1])));
            }
            samples+=grid[i].length;
        }
        dist /= samples;
        return dist;
    }

    /**
     * <p>
     * Compute the mean distance between the star positions stored in column 7
     * of each row and the position stored in columns 4 and 5 of that row.
     * </p><br>
     * 
     * @param smoothedAlignments the input rows.
     * 
     * @return the mean residual error.
     */
    public static final double meanResidual(final Object[][] smoothedAlignments) {
        // Column 7 must hold a double[][], and columns 4 and 5 must hold Integer objects, or the
        // casts throw. Rows weigh by their number of stars; zero stars overall gives NaN.
        double error = 0;
        int alignedStars = 0;
        for(int i = 0; i < smoothedAlignments.length; i++) {
            double[][] referenceStars = (double[][])smoothedAlignments[i][7];
            for(int j = 0; j < referenceStars.length; j++) {
                final double xdiff = referenceStars[j][0]-(Integer)smoothedAlignments[i][4];
                final double ydiff = referenceStars[j][1]-(Integer)smoothedAlignments[i][5];
                error += Math.sqrt((xdiff*xdiff)+(ydiff*ydiff));
            }
            alignedStars+=referenceStars.length;
            referenceStars = null;
        }
        return error/alignedStars;
    }

    /** Get the center image point. 
     * @param width the image width.
     * @param height the image height.
     * @return the center image point.
     */
    public static final double[] centerPoint(final int width, final int height) {
        final double[] center = new double[2];
        // Integer division happens before widening: a 5 x 3 image gives (2, 1), not the (2.5, 1.5)
        // that centerDistance's halves would use.
        center[0] = width/2;
        center[1] = height/2;
        return center;
    }

    /**
     * <p>
     * Calculate Euclidean norm of the first column in a 2d array.
     * </p><br>
     * 
     * @param inputGrid the 2d array with the input data.
     * 
     * @return the computed Euclidean norm.
     */
    public static final double firstColumnNorm(final double[][] inputGrid) {
        // Uses column 0 only; an empty array gives 0.
        double norm = 0;
        for(int i = 0; i < inputGrid.length; i++) {
            norm+=(inputGrid[i][0]*inputGrid[i][0]);
        }
        return Math.sqrt(norm);
    }

}
