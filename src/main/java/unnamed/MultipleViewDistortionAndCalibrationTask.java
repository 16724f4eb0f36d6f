package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.SwingWorker;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.stat.descriptive.rank.Median;
import org.apache.commons.math3.util.Pair;

import talbeVik.MessageLog;
import talbeVik.TalbeVik;

/**
 * The multiple view dynamic distortion correction (DDC) and camera calibration: from the star
 * pairs of every link {x, y, count} (frame y's points, slot 0 of pairResults[x][y], matched to
 * frame x's, slot 1) it fits one radial undistortion that all frames share (they are taken with
 * the same camera and lens), such that the homography of each link maps its undistorted points
 * best, and each frame's camera matrix (see calibrate). Logs the error of the links without
 * correction (MultiViewRmsWorker) and with it. Gives {double[][][] camera per frame, double[][]
 * coefficients per frame (forward and inverse, UndistortionParamsWorker), null, -1.0 (the mosaic
 * is not solved as a whole: the worker chains its links), Integer pair count, null}.
 */
public class MultipleViewDistortionAndCalibrationTask extends SwingWorker<Object, Void> {

	private final boolean distortionCorrection;
	private final int[][] links;
	private final Object[][] starTable;
	private final Object[][][][] pairResults;
	private final int reference;
	private final double referenceSize;

	/** The table, modes and initial values are not needed: the fit starts from the plain projective fits. */
	public MultipleViewDistortionAndCalibrationTask(final boolean distortionCorrection, final int[][] links, final Object[][] table,
			final Object[][] starTable, final Object[][][][] pairResults, final int reference, final String alignmentMode,
			final String normalizationMode, final String registrationMode, final double[][][] homographies, final double referenceSize,
			final double[][][] cameras, final double[][][] rotations, final double[][] coefficients) {
		this.distortionCorrection = distortionCorrection;
		this.links = links;
		this.starTable = starTable;
		this.pairResults = pairResults;
		this.reference = reference;
		this.referenceSize = referenceSize;
	}

	@Override
	protected Object doInBackground() throws Exception {
		int count = 0;
		for (int[] link : links) {
			count += usable(link) ? 1 : 0;
		}
		int[] fromFrames = new int[count];
		int[] toFrames = new int[count];
		double[][][] from = new double[count][][];
		double[][][] to = new double[count][][];
		int pairs = 0;
		for (int l = 0, k = 0; l < links.length; l++) {
			if (usable(links[l])) {
				Object[] result = pairResults[links[l][0]][links[l][1]][0];
				fromFrames[k] = links[l][1];
				toFrames[k] = links[l][0];
				from[k] = (double[][]) result[0];
				to[k] = (double[][]) result[1];
				pairs += from[k].length;
				k++;
			}
		}
		MultiViewRmsWorker baseline = new MultiViewRmsWorker(from, to);
		baseline.run();
		baseline.get();
		int[][] sizes = new int[starTable.length][];
		for (int j = 0; j < starTable.length; j++) {
			if (starTable[j][4] != null) {
				sizes[j] = new int[] { (Integer) starTable[j][4], (Integer) starTable[j][5] };
			}
		}
		Object[] calibration = calibrate(fromFrames, toFrames, from, to, sizes, distortionCorrection,
				referenceSize > 0.0 ? referenceSize : sizes[reference][0]);
		double[][] forward = (double[][]) calibration[0];
		double[][][] cameras = (double[][][]) calibration[1];
		// a reference that no frame was matched to keeps the identity model and a camera of its width
		if (forward[reference] == null) {
			forward[reference] = forward(new double[3], sizes[reference]);
			cameras[reference] = camera(sizes[reference][0], sizes[reference]);
		}
		double[][] coefficients = new double[starTable.length][];
		for (int j = 0; j < forward.length; j++) {
			if (forward[j] != null) {
				UndistortionParamsWorker worker = new UndistortionParamsWorker(forward[j], sizes[j][0], sizes[j][1],
						distortionCorrection ? "radialUndistortion" : "noUndistortionModel");
				TalbeVik.executorService.submit(worker);
				coefficients[j] = worker.get();
			}
		}
		// with no fitted link there is no camera and lens model to keep
		if (distortionCorrection && count > 0) {
			Registration.calibratedCamera = cameras[reference];
			Registration.calibratedCoefficients = coefficients[reference];
		}
		return new Object[] { cameras, coefficients, null, -1.0, pairs, null };
	}

	boolean usable(final int[] link) {
		return link[2] > 0 && link[0] != link[1] && (Boolean) pairResults[link[0]][link[1]][0][4];
	}

	/**
	 * Calibrates the frames of the links, each link taking the points from[l] of frame
	 * fromFrames[l] onto the points to[l] of frame toFrames[l]: with distortion, the even radial
	 * terms [4], [6] and [8] that all frames share ([2] stays 1, the centre and radius follow each
	 * frame's size), fitted so that the homography of each link maps its undistorted points best;
	 * then the focal length that makes those homographies closest to rotations of pinhole cameras
	 * with their centre in the middle of the frame (the stars are at infinity, so the frames of one
	 * camera differ by its rotation only). Gives {double[][] forward coefficients per frame,
	 * double[][][] camera per frame}, null for frames in no link.
	 */
	static Object[] calibrate(final int[] fromFrames, final int[] toFrames, final double[][][] matchedFrom, final double[][][] matchedTo,
			final int[][] sizes, final boolean distortion, final double size) {
		double[][][] from = matchedFrom.clone();
		double[][][] to = matchedTo.clone();
		double[] terms = new double[3];
		// pairs the matcher took for another star, far off the last fit, are left out of the next
		for (int round = 0; round < 3; round++) {
			for (int l = 0; l < from.length; l++) {
				List<double[][]> pairs = new ArrayList<>();
				for (int k = 0; k < matchedFrom[l].length; k++) {
					pairs.add(new double[][] { matchedFrom[l][k], matchedTo[l][k] });
				}
				while (pairs.size() > 8) {
					double[][] f = pairs.stream().map(p -> p[0]).toArray(double[][]::new);
					double[][] t = pairs.stream().map(p -> p[1]).toArray(double[][]::new);
					double[] r = residuals(terms, new int[] { fromFrames[l] }, new int[] { toFrames[l] }, new double[][][] { f },
							new double[][][] { t }, sizes);
					double[] distances = new double[f.length];
					int worst = 0;
					for (int k = 0; k < f.length; k++) {
						distances[k] = Math.hypot(r[2 * k], r[2 * k + 1]);
						worst = distances[k] > distances[worst] ? k : worst;
					}
					if (distances[worst] <= 3 * new Median().evaluate(distances)) {
						break;
					}
					pairs.remove(worst);
				}
				from[l] = pairs.stream().map(p -> p[0]).toArray(double[][]::new);
				to[l] = pairs.stream().map(p -> p[1]).toArray(double[][]::new);
			}
			if (distortion && from.length > 0) {
				terms = leastSquares(t -> residuals(t, fromFrames, toFrames, from, to, sizes), terms);
			}
		}
		double[] residuals = residuals(terms, fromFrames, toFrames, from, to, sizes);
		double rms = 0.0;
		for (int l = 0, i = 0; l < from.length; i += 2 * from[l].length, l++) {
			double sum = 0.0;
			for (int k = 0; k < 2 * from[l].length; k += 2) {
				sum += Math.hypot(residuals[i + k], residuals[i + k + 1]);
			}
			rms += Math.pow(sum / from[l].length, 2) / from.length;
		}
		MessageLog.print("Multiple View " + (distortion ? "DDC" : "no DDC") + " all frames combined RMS (stars far off the fit left out): "
				+ TalbeVik.numberFormat.format(Math.sqrt(rms)));
		double[][][] h = homographies(terms, fromFrames, toFrames, from, to, sizes);
		double focal = focalLength(h, fromFrames, toFrames, sizes, size);
		double[][] coefficients = new double[sizes.length][];
		double[][][] cameras = new double[sizes.length][][];
		for (int l = 0; l < from.length; l++) {
			for (int frame : new int[] { fromFrames[l], toFrames[l] }) {
				coefficients[frame] = forward(terms, sizes[frame]);
				cameras[frame] = camera(focal, sizes[frame]);
			}
		}
		return new Object[] { coefficients, cameras };
	}

	/** The homography of each link on its points undistorted with the shared terms. */
	static double[][][] homographies(final double[] terms, final int[] fromFrames, final int[] toFrames, final double[][][] from,
			final double[][][] to, final int[][] sizes) {
		double[][][] h = new double[from.length][][];
		for (int l = 0; l < from.length; l++) {
			h[l] = PointTransform.fitProjection(undistorted(terms, sizes[fromFrames[l]], from[l]), undistorted(terms, sizes[toFrames[l]], to[l]));
		}
		return h;
	}

	/** How far (x, y) each undistorted point of every link is mapped by its homography from its match. */
	static double[] residuals(final double[] terms, final int[] fromFrames, final int[] toFrames, final double[][][] from,
			final double[][][] to, final int[][] sizes) {
		double[][][] h = homographies(terms, fromFrames, toFrames, from, to, sizes);
		int n = 0;
		for (double[][] points : from) {
			n += points.length;
		}
		double[] residuals = new double[2 * n];
		for (int l = 0, i = 0; l < from.length; l++) {
			double[][] mapped = undistorted(terms, sizes[fromFrames[l]], from[l]);
			double[][] target = undistorted(terms, sizes[toFrames[l]], to[l]);
			if (h[l] != null) {
				PointTransform.transform(h[l], mapped, mapped);
			}
			for (int k = 0; k < mapped.length; k++, i++) {
				residuals[2 * i] = mapped[k][0] - target[k][0];
				residuals[2 * i + 1] = mapped[k][1] - target[k][1];
			}
		}
		return residuals;
	}

	/**
	 * The 10 forward coefficients of the shared terms for a frame of size {width, height}: the
	 * terms are those of r², r⁴ and r⁶, the odd ones stay 0.
	 */
	static double[] forward(final double[] terms, final int[] size) {
		double[] centre = Distances.centerPoint(size[0], size[1]);
		return new double[] { centre[0], centre[1], 1, 0, terms[0], 0, terms[1], 0, terms[2], Distances.centerDistance(size[0], size[1]) };
	}

	static double[][] undistorted(final double[] terms, final int[] size, final double[][] points) {
		double[][] out = new double[points.length][2];
		RadialUndistortion.undistort(forward(terms, size), points, out);
		return out;
	}

	static double[][] camera(final double focal, final int[] size) {
		double[] centre = Distances.centerPoint(size[0], size[1]);
		return new double[][] { { focal, 0, centre[0] }, { 0, focal, centre[1] }, { 0, 0, 1 } };
	}

	/**
	 * The focal length (px) between size/10 and 100·size for which K_to⁻¹·H·K_from, scaled to a
	 * determinant of 1, is closest to a rotation over all homographies; size without any.
	 */
	static double focalLength(final double[][][] homographies, final int[] fromFrames, final int[] toFrames, final int[][] sizes,
			final double size) {
		if (homographies.length == 0) {
			return size;
		}
		UnivariateFunction error = logFocal -> {
			double focal = Math.exp(logFocal);
			double sum = 0.0;
			for (int l = 0; l < homographies.length; l++) {
				if (homographies[l] == null) {
					continue;
				}
				double[][] m = ArrayUtils.multiply(ArrayUtils.invert(camera(focal, sizes[toFrames[l]])),
						ArrayUtils.multiply(homographies[l], camera(focal, sizes[fromFrames[l]]), null, false, false, false), null, false, false,
						false);
				double[][] product = ArrayUtils.multiply(m, m, null, false, true, false);
				double scale = Math.cbrt(m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
						+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]));
				for (int r = 0; r < 3; r++) {
					for (int c = 0; c < 3; c++) {
						double d = product[r][c] / (scale * scale) - (r == c ? 1 : 0);
						sum += d * d;
					}
				}
			}
			return sum;
		};
		double low = Math.log(size / 10.0);
		double high = Math.log(size * 100.0);
		int steps = 300;
		int best = 0;
		double bestError = Double.MAX_VALUE;
		for (int i = 0; i <= steps; i++) {
			double e = error.value(low + (high - low) * i / steps);
			if (e < bestError) {
				bestError = e;
				best = i;
			}
		}
		double start = low + (high - low) * best / steps;
		double step = (high - low) / steps;
		return Math.exp(new BrentOptimizer(1e-12, 1e-14).optimize(new MaxEval(1000), new UnivariateObjectiveFunction(error), GoalType.MINIMIZE,
				new SearchInterval(Math.max(low, start - step), Math.min(high, start + step), start)).getPoint());
	}

	/**
	 * The parameters, from start, whose residuals have the least sum of squares
	 * (Levenberg-Marquardt with a forward-difference Jacobian).
	 */
	static double[] leastSquares(final Function<double[], double[]> residuals, final double[] start) {
		MultivariateJacobianFunction model = point -> {
			double[] p = point.toArray();
			double[] value = residuals.apply(p);
			double[][] jacobian = new double[value.length][p.length];
			for (int j = 0; j < p.length; j++) {
				double step = 1e-7 * Math.max(1.0, Math.abs(p[j]));
				double[] q = p.clone();
				q[j] += step;
				double[] moved = residuals.apply(q);
				for (int i = 0; i < value.length; i++) {
					jacobian[i][j] = (moved[i] - value[i]) / step;
				}
			}
			return new Pair<>(new ArrayRealVector(value, false), new Array2DRowRealMatrix(jacobian, false));
		};
		return new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder().start(start).model(model)
				.target(new double[residuals.apply(start).length]).maxEvaluations(10000).maxIterations(10000).build()).getPoint().toArray();
	}
}
