package unnamed;

import javax.swing.SwingWorker;

/**
 * Fits the inverse of a radial-tangential undistortion model: the 16 coefficients, with the same
 * centre and radius, whose model takes the undistorted grid back onto the grid it came from.
 */
public class RadialTangentialInverseTask extends SwingWorker<double[], Void> {

	private final double[][] distortedGrid, undistortedGrid;
	private final double[] coefficients;

	public RadialTangentialInverseTask(final double[][] distortedGrid, final double[][] undistortedGrid, final double[] coefficients) {
		this.distortedGrid = distortedGrid;
		this.undistortedGrid = undistortedGrid;
		this.coefficients = coefficients;
	}

	@Override
	protected double[] doInBackground() {
		return RadialUndistortion.fit(distortedGrid, undistortedGrid, coefficients, 16);
	}
}
