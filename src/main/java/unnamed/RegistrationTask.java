package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * The star pattern matcher of 4) REGISTER. In descriptor mode it builds the pattern recognition
 * descriptors of one frame: the triangles each of the brightest stars makes with its nearest
 * neighbours, described by their side ratios, which stay the same under shift, rotation, scale
 * and mirroring. In match mode it matches the frame's triangles against the descriptors of the
 * frame it is registered to, takes each pair of similar triangles as a similarity hypothesis,
 * keeps the one most stars agree with, refines it to a projective fit, and, when enough pairs of
 * similar triangles agree with that fit, returns every star pair within the threshold: [0] the
 * frame's points, [1] the matching points of the other frame, in pixels as the star analysis
 * measured them.
 *
 * With same camera and optics (normalRegistration) only unmirrored hypotheses of about the same
 * scale are tried. With a precomputed distortion model the stars are matched undistorted. The
 * dynamic distortion correction (distortionCorrection, multipleView) is fitted afterwards on the
 * pairs returned here.
 */
public class RegistrationTask extends SwingWorker<Object[], Void> implements PropertyChangeListener {

	/** Triangles are formed by each star with pairs of its nearest neighbours. */
	static final int NEIGHBOURS = 6;
	/** At most this many of the most similar triangle pairs are tried as hypotheses. */
	static final int HYPOTHESES = 3000;
	/** Triangles whose longest side is shorter than this (px) are too noisy to describe. */
	static final double MIN_SIDE = 10.0;
	/**
	 * A registration needs at least this many pairs of similar triangles that its model maps
	 * vertex onto vertex; a chance alignment of stars has one at most.
	 */
	static final int MIN_SUPPORT = 3;

	final Object[] starRow;
	final boolean descriptorMode;
	final Object[] referenceDescriptors;
	final boolean distortionCorrection, multipleView, precomputedDistortion;
	final double[] coefficients;
	final boolean normalRegistration;
	final String referenceChannel, channel;
	final double sensitivity;
	final float threshold;
	final int minStars, maxStars;
	final String name;

	public RegistrationTask(final Object[] starRow, final boolean descriptorMode, final Object[] referenceDescriptors,
			final boolean distortionCorrection, final boolean multipleView, final boolean precomputedDistortion,
			final double[] coefficients, final boolean normalRegistration, final String referenceChannel, final String channel,
			final double sensitivity, final float threshold, final int minStars, final int maxStars, final String name) {
		this.starRow = starRow;
		this.descriptorMode = descriptorMode;
		this.referenceDescriptors = referenceDescriptors;
		this.distortionCorrection = distortionCorrection;
		this.multipleView = multipleView;
		this.precomputedDistortion = precomputedDistortion;
		this.coefficients = coefficients;
		this.normalRegistration = normalRegistration;
		this.referenceChannel = referenceChannel;
		this.channel = channel;
		this.sensitivity = sensitivity;
		this.threshold = threshold;
		this.minStars = minStars;
		this.maxStars = maxStars;
		this.name = name;
	}

	@Override
	protected Object[] doInBackground() {
		Object[] own = describe((float[][]) starRow[3]);
		setProgress(30);
		if (descriptorMode) {
			setProgress(100);
			return own;
		}
		Object[] result = match(own, referenceDescriptors);
		setProgress(100);
		return result;
	}

	/** The task listens to itself only so that it can be handled like the program's other tasks. */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
	}

	/**
	 * Descriptors of a star list (x at [1], y at [2], brightest first): [0] the positions used for
	 * matching, [1] the measured positions, [2] the triangles as rows {ratio1, ratio2, a, b, c},
	 * sorted by ratio1, where a, b and c are the stars opposite the longest, middle and shortest
	 * side.
	 */
	Object[] describe(final float[][] stars) {
		double[][] measured = new double[stars.length][2];
		for (int i = 0; i < stars.length; i++) {
			measured[i][0] = stars[i][1];
			measured[i][1] = stars[i][2];
		}
		double[][] points = measured;
		if (precomputedDistortion && coefficients != null) {
			points = new double[measured.length][2];
			RadialUndistortion.undistort(coefficients, measured, points);
		}
		int n = Math.min(points.length, maxStars);
		List<double[]> triangles = new ArrayList<>();
		HashMap<Long, Boolean> seen = new HashMap<>();
		for (int i = 0; i < n && !isCancelled(); i++) {
			int[] near = nearest(points, n, i);
			for (int j = 0; j < near.length; j++) {
				for (int k = j + 1; k < near.length; k++) {
					int[] v = { i, near[j], near[k] };
					Arrays.sort(v);
					if (seen.put(((long) v[0] * n + v[1]) * n + v[2], Boolean.TRUE) == null) {
						double[] t = triangle(points, v[0], v[1], v[2]);
						if (t != null) {
							triangles.add(t);
						}
					}
				}
			}
		}
		double[][] sorted = triangles.toArray(new double[0][]);
		Arrays.sort(sorted, (p, q) -> Double.compare(p[0], q[0]));
		return new Object[] { points, measured, sorted };
	}

	/** The indexes of the NEIGHBOURS stars nearest to star i among the first n. */
	static int[] nearest(final double[][] points, final int n, final int i) {
		Integer[] order = new Integer[n - 1];
		for (int k = 0, m = 0; k < n; k++) {
			if (k != i) {
				order[m++] = k;
			}
		}
		Arrays.sort(order, (p, q) -> Double.compare(distance(points[i], points[p]), distance(points[i], points[q])));
		int[] near = new int[Math.min(NEIGHBOURS, order.length)];
		for (int k = 0; k < near.length; k++) {
			near[k] = order[k];
		}
		return near;
	}

	static double distance(final double[] p, final double[] q) {
		return Math.hypot(p[0] - q[0], p[1] - q[1]);
	}

	/** The descriptor row of the triangle of stars i, j, k, or null when it is too small. */
	static double[] triangle(final double[][] points, final int i, final int j, final int k) {
		// each side is stored with the star opposite it
		double[][] sides = { { distance(points[j], points[k]), i }, { distance(points[i], points[k]), j },
				{ distance(points[i], points[j]), k } };
		Arrays.sort(sides, (p, q) -> Double.compare(q[0], p[0]));
		if (sides[0][0] < MIN_SIDE) {
			return null;
		}
		return new double[] { sides[1][0] / sides[0][0], sides[2][0] / sides[0][0], sides[0][1], sides[1][1], sides[2][1] };
	}

	/** Matches the frame's descriptors against the other frame's and collects the star pairs. */
	Object[] match(final Object[] own, final Object[] other) {
		double[][] points = (double[][]) own[0];
		double[][] otherPoints = (double[][]) other[0];
		double[][] ownTriangles = (double[][]) own[2];
		double[][] otherTriangles = (double[][]) other[2];
		// (1) pairs of similar triangles, the most similar first
		List<double[]> candidates = new ArrayList<>();
		for (double[] t : ownTriangles) {
			int first = lowerBound(otherTriangles, t[0] - sensitivity);
			for (int m = first; m < otherTriangles.length && otherTriangles[m][0] <= t[0] + sensitivity; m++) {
				double[] u = otherTriangles[m];
				if (Math.abs(u[1] - t[1]) <= sensitivity) {
					candidates.add(new double[] { Math.hypot(u[0] - t[0], u[1] - t[1]), t[2], t[3], t[4], u[2], u[3], u[4] });
				}
			}
		}
		candidates.sort((p, q) -> Double.compare(p[0], q[0]));
		setProgress(50);
		// (2) the hypothesis most of the brightest stars agree with
		StarGrid grid = new StarGrid(otherPoints, threshold);
		int brightest = Math.min(points.length, maxStars);
		double[][] best = null;
		int bestCount = 0;
		for (int c = 0; c < Math.min(HYPOTHESES, candidates.size()) && !isCancelled(); c++) {
			double[] pair = candidates.get(c);
			double[][] from = { points[(int) pair[1]], points[(int) pair[2]], points[(int) pair[3]] };
			double[][] to = { otherPoints[(int) pair[4]], otherPoints[(int) pair[5]], otherPoints[(int) pair[6]] };
			double[][] model = similarity(from, to);
			if (model == null) {
				continue;
			}
			int count = pairs(points, brightest, model, grid).size();
			if (count > bestCount) {
				bestCount = count;
				best = model;
			}
		}
		setProgress(80);
		// (3) refine to a projective fit on all pairs, then take every pair within the threshold
		List<int[]> pairs = best == null ? new ArrayList<>() : pairs(points, points.length, best, grid);
		for (int pass = 0; pass < 3 && pairs.size() >= Math.max(minStars, 4); pass++) {
			double[][] refined = PointTransform.fitProjection(select(points, pairs, 0), select(otherPoints, pairs, 1));
			if (refined == null) {
				break;
			}
			best = refined;
			pairs = pairs(points, points.length, refined, grid);
		}
		Object[] result = new Object[16];
		if (pairs.size() < Math.max(minStars, 4) || support(candidates, points, otherPoints, best) < MIN_SUPPORT) {
			if (!isCancelled()) {
				talbeVik.Log.write("4) REGISTER: frame " + name + " (" + channel + ") has no star pattern in common with frame of channel "
						+ referenceChannel + ", best match " + pairs.size() + " stars");
			}
			result[0] = "-";
			result[1] = "-";
			result[2] = "notRegisteredString";
			result[4] = false;
			result[5] = "N/A";
			return result;
		}
		double[][] measured = (double[][]) own[1];
		double[][] otherMeasured = (double[][]) other[1];
		result[0] = select(measured, pairs, 0);
		result[1] = select(otherMeasured, pairs, 1);
		result[2] = "registerFrameString";
		result[4] = true;
		result[5] = pairs.size() + " stars matched";
		return result;
	}

	/** How many of the pairs of similar triangles the model maps vertex onto vertex. */
	int support(final List<double[]> candidates, final double[][] points, final double[][] otherPoints, final double[][] model) {
		int support = 0;
		double[] p = new double[2];
		for (double[] pair : candidates) {
			int vertices = 0;
			for (int v = 1; v <= 3; v++) {
				map(model, points[(int) pair[v]], p);
				if (distance(p, otherPoints[(int) pair[v + 3]]) <= threshold) {
					vertices++;
				}
			}
			if (vertices == 3) {
				support++;
			}
		}
		return support;
	}

	static int lowerBound(final double[][] sorted, final double value) {
		int low = 0;
		int high = sorted.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (sorted[mid][0] < value) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * The similarity (rotation, scale, shift, and a mirror unless same camera and optics) that
	 * maps the three points best, as a 3×3 matrix; null when its scale is not allowed.
	 */
	double[][] similarity(final double[][] from, final double[][] to) {
		double[][] best = null;
		double bestResidual = Double.MAX_VALUE;
		for (int mirror = 1; mirror >= (normalRegistration ? 1 : -1); mirror -= 2) {
			double fx = 0, fy = 0, tx = 0, ty = 0;
			for (int i = 0; i < 3; i++) {
				fx += from[i][0] / 3;
				fy += mirror * from[i][1] / 3;
				tx += to[i][0] / 3;
				ty += to[i][1] / 3;
			}
			double sxx = 0, sxy = 0, norm = 0;
			for (int i = 0; i < 3; i++) {
				double x = from[i][0] - fx;
				double y = mirror * from[i][1] - fy;
				double u = to[i][0] - tx;
				double v = to[i][1] - ty;
				sxx += x * u + y * v;
				sxy += x * v - y * u;
				norm += x * x + y * y;
			}
			double a = sxx / norm;
			double b = sxy / norm;
			double[][] model = { { a, -b * mirror, tx - a * fx + b * fy }, { b, a * mirror, ty - b * fx - a * fy }, { 0, 0, 1 } };
			double residual = 0;
			for (int i = 0; i < 3; i++) {
				double[] p = new double[2];
				map(model, from[i], p);
				residual += distance(p, to[i]);
			}
			if (residual < bestResidual) {
				bestResidual = residual;
				best = model;
			}
		}
		double scale = Math.hypot(best[0][0], best[1][0]);
		boolean allowed = normalRegistration ? scale > 0.8 && scale < 1.25 : scale > 0.1 && scale < 10.0;
		return allowed ? best : null;
	}

	static void map(final double[][] model, final double[] p, final double[] out) {
		double w = model[2][0] * p[0] + model[2][1] * p[1] + model[2][2];
		out[0] = (model[0][0] * p[0] + model[0][1] * p[1] + model[0][2]) / w;
		out[1] = (model[1][0] * p[0] + model[1][1] * p[1] + model[1][2]) / w;
	}

	/**
	 * Every one of the first count stars of the frame whose mapped position has a star of the other
	 * frame within the threshold, as {own index, other index}; each star of the other frame keeps
	 * only its nearest.
	 */
	List<int[]> pairs(final double[][] points, final int count, final double[][] model, final StarGrid grid) {
		int[] owner = new int[grid.points.length];
		double[] ownerDistance = new double[grid.points.length];
		Arrays.fill(owner, -1);
		double[] p = new double[2];
		for (int i = 0; i < count; i++) {
			map(model, points[i], p);
			int j = grid.nearest(p);
			if (j >= 0) {
				double d = distance(p, grid.points[j]);
				if (owner[j] == -1 || d < ownerDistance[j]) {
					owner[j] = i;
					ownerDistance[j] = d;
				}
			}
		}
		List<int[]> pairs = new ArrayList<>();
		for (int j = 0; j < owner.length; j++) {
			if (owner[j] != -1) {
				pairs.add(new int[] { owner[j], j });
			}
		}
		return pairs;
	}

	static double[][] select(final double[][] points, final List<int[]> pairs, final int side) {
		double[][] selected = new double[pairs.size()][];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = points[pairs.get(i)[side]].clone();
		}
		return selected;
	}

	/** The stars of a frame in cells of the threshold's size, for the nearest star within it. */
	static class StarGrid {
		final double[][] points;
		final double cell;
		final HashMap<Long, List<Integer>> cells = new HashMap<>();

		StarGrid(final double[][] points, final double cell) {
			this.points = points;
			this.cell = cell;
			for (int i = 0; i < points.length; i++) {
				cells.computeIfAbsent(key((long) Math.floor(points[i][0] / cell), (long) Math.floor(points[i][1] / cell)),
						k -> new ArrayList<>()).add(i);
			}
		}

		static long key(final long cx, final long cy) {
			return (cx << 32) ^ (cy & 0xffffffffL);
		}

		/** The nearest star within one cell's size of p, or -1. */
		int nearest(final double[] p) {
			long cx = (long) Math.floor(p[0] / cell);
			long cy = (long) Math.floor(p[1] / cell);
			int best = -1;
			double bestDistance = cell;
			for (long x = cx - 1; x <= cx + 1; x++) {
				for (long y = cy - 1; y <= cy + 1; y++) {
					List<Integer> stars = cells.get(key(x, y));
					if (stars != null) {
						for (int i : stars) {
							double d = distance(p, points[i]);
							if (d <= bestDistance) {
								bestDistance = d;
								best = i;
							}
						}
					}
				}
			}
			return best;
		}
	}
}
