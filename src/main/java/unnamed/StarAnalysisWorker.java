package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * 3) ANALYSE STARS: detects the stars of the enabled light frames of the frame list and fills
 * their MainFrame.checkboxTable rows: [0] Integer star count, [1] Float quality weight (1 for the
 * best frame), [2] float[] {mean FWHM x, mean FWHM y, mean roundness}, [3] the star list, [4] and
 * [5] Integer width and height, [6] Boolean selected, [8] Boolean star analysis skipped.
 * <p>
 * A star row is COLUMNS floats: [1] x and [2] y (pixel centres at whole numbers), [5] flux, [6]
 * local background, [7] peak above the background, [8] local noise, [18] and [19] the FWHM along
 * x and y; [6], [7] and [8] are summed over the bands. The other columns are left 0 for the star
 * reduction tool. Lists are sorted by flux, brightest first.
 */
public class StarAnalysisWorker extends SwingWorker<Object[][], Object[]> implements PropertyChangeListener {

	public static final int COLUMNS = 33;
	/** Detection threshold of the frame analysis, in noise sigmas of the smoothed frame. */
	static final float THRESHOLD = 5f;
	/** Size of the cells of the background and noise grid. */
	static final int CELL = 64;

	/** False from analyse() until done() has written the results. */
	public static volatile boolean done = true;
	/** The analysis the "3) ANALYSE STARS" button cancels while it runs. */
	public static StarAnalysisWorker current;
	static final AtomicInteger pending = new AtomicInteger();

	boolean skipAnalysis, lightsOnly, showStars;
	File[] files;

	/** Frames handed to the pool and not yet collected. */
	public static int pendingCount() {
		return pending.get();
	}

	/**
	 * Starts the analysis of the enabled frames of the frame list: the light frames only, or all
	 * kinds; only those in files unless it is null. With skipAnalysis the frames are marked as
	 * selected with their star analysis skipped. With showStars each analysed frame is shown in
	 * the viewer; with wait this returns when the frames are analysed.
	 */
	public void analyse(boolean skipAnalysis, boolean lightsOnly, File[] files, boolean showStars, boolean wait) {
		this.skipAnalysis = skipAnalysis;
		this.lightsOnly = lightsOnly;
		this.files = files;
		this.showStars = showStars;
		done = false;
		StarAnalysisState.analysisDone = false;
		StarAnalysisState.analysisCancelled = false;
		current = this;
		TalbeVik.workerPool.execute(this);
		if (wait) {
			try {
				get();
			} catch (InterruptedException | ExecutionException | CancellationException e) {
				// done() reports it
			}
		}
	}

	@Override
	protected Object[][] doInBackground() throws Exception {
		Object[][] table = MainFrame.fileTable;
		Object[][] rows = new Object[table == null ? 0 : table.length][];
		List<Future<Object[]>> futures = new ArrayList<Future<Object[]>>();
		List<Integer> analysed = new ArrayList<Integer>();
		AppLog.write("3) ANALYSE STARS: starting...");
		for (int i = 0; i < rows.length; i++) {
			if (!(Boolean) table[i][0] || (lightsOnly && !((String) table[i][1]).contains(TalbeVik.frameTypes[0]))
					|| (files != null && !Arrays.asList(files).contains(table[i][2]))) {
				continue;
			}
			if (skipAnalysis) {
				int[] size = table[i][14] instanceof int[] ? (int[]) table[i][14] : new int[2];
				rows[i] = new Object[] { 0, 1f, new float[3], new float[0][], size[0], size[1], true, null, true };
				continue;
			}
			File file = (File) table[i][2];
			pending.incrementAndGet();
			futures.add(TalbeVik.workerPool.submit(() -> analyseFrame(file, showStars)));
			analysed.add(i);
		}
		double[] scores = new double[rows.length];
		double best = 0;
		int collected = 0;
		try {
			for (; collected < futures.size(); collected++) {
				// a frame not collected (cancelled, failed) leaves the count in the finally below
				Object[] result = futures.get(collected).get();
				pending.decrementAndGet();
				int row = analysed.get(collected);
				rows[row] = (Object[]) result[0];
				if (result[1] != null) {
					publish(new Object[] { table[row][2], result[1] });
				}
				scores[row] = score((float[][]) rows[row][3]);
				best = Math.max(best, scores[row]);
				AppLog.write("3) ANALYSE STARS: " + ((File) table[row][2]).getName() + " : " + rows[row][0] + " stars, FWHM "
						+ TalbeVik.percentFormat.format(((float[]) rows[row][2])[0]) + " x " + TalbeVik.percentFormat.format(((float[]) rows[row][2])[1]));
				setProgress(100 * (collected + 1) / futures.size());
			}
		} finally {
			for (int i = collected; i < futures.size(); i++) {
				futures.get(i).cancel(true);
				pending.decrementAndGet();
			}
		}
		for (int row : analysed) {
			rows[row][1] = best > 0 ? (float) (scores[row] / best) : 0f;
		}
		return rows;
	}

	/** The quality score of a frame: each star adds minor/major axis times 3 / its mean FWHM. */
	static double score(float[][] stars) {
		double score = 0;
		for (float[] star : stars) {
			score += Math.min(star[18], star[19]) / Math.max(star[18], star[19]) * 3.0 / ((star[18] + star[19]) / 2.0);
		}
		return score;
	}

	/** Reads one frame and detects its stars: {its checkboxTable row, the image to show or null}. */
	static Object[] analyseFrame(File file, boolean show) throws IOException {
		Object[] data = readFrame(file);
		BufferedImage image = (BufferedImage) data[1];
		Raster raster = image.getRaster();
		int width = raster.getWidth(), height = raster.getHeight();
		float[][] stars = detectStars(raster.getPixels(0, 0, width, height, (float[]) null), width, height, raster.getNumBands(), THRESHOLD);
		float[] mean = new float[3];
		for (float[] star : stars) {
			mean[0] += star[18] / stars.length;
			mean[1] += star[19] / stars.length;
			mean[2] += Math.min(star[18], star[19]) / Math.max(star[18], star[19]) / stars.length;
		}
		Object[] row = { stars.length, 0f, mean, stars, width, height, stars.length > 0, null, false };
		return new Object[] { row, show ? data : null };
	}

	/** Reads a frame into image data through the program's loader. */
	static Object[] readFrame(File file) throws IOException {
		GeneralImageLoader loader = GeneralImageLoader.linear(file);
		loader.run();
		try {
			return loader.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException(file + " : " + (e.getCause() == null ? e : e.getCause()), e);
		}
	}

	/**
	 * The star detector of the program, for 3) ANALYSE STARS and the star reduction tool. It
	 * estimates background and noise of the 3x3-smoothed band sum on a grid of cells (median and
	 * MAD), takes the local maxima that stand more than k noise sigmas above it, and measures each
	 * with Gaussian-weighted moments. Returns the star rows, brightest first.
	 */
	public static float[][] detectStars(float[] pixels, int width, int height, int bands, float k) {
		float[] lum = new float[width * height];
		for (int i = 0; i < lum.length; i++) {
			for (int b = 0; b < bands; b++) {
				lum[i] += pixels[i * bands + b];
			}
		}
		float[] smooth = new float[lum.length];
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				float sum = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						sum += lum[(y + dy) * width + x + dx];
					}
				}
				smooth[y * width + x] = sum / 9;
			}
		}
		int cellsX = (width + CELL - 1) / CELL, cellsY = (height + CELL - 1) / CELL;
		float[] level = new float[cellsX * cellsY], noise = new float[cellsX * cellsY];
		for (int cy = 0; cy < cellsY; cy++) {
			for (int cx = 0; cx < cellsX; cx++) {
				float[] values = new float[CELL * CELL];
				int n = 0;
				for (int y = Math.max(1, cy * CELL); y < Math.min(height - 1, cy * CELL + CELL); y++) {
					for (int x = Math.max(1, cx * CELL); x < Math.min(width - 1, cx * CELL + CELL); x++) {
						values[n++] = smooth[y * width + x];
					}
				}
				float[] spread = medianAndSigma(values, n);
				level[cy * cellsX + cx] = spread[0];
				noise[cy * cellsX + cx] = spread[1];
			}
		}
		List<float[]> stars = new ArrayList<float[]>();
		for (int y = 2; y < height - 2; y++) {
			for (int x = 2; x < width - 2; x++) {
				int i = y * width + x, cell = y / CELL * cellsX + x / CELL;
				if (smooth[i] <= level[cell] + k * noise[cell] || !localMaximum(smooth, width, x, y)) {
					continue;
				}
				float[] star = measure(lum, width, height, x, y, level[cell]);
				if (star != null && !listed(stars, star)) {
					stars.add(star);
				}
			}
		}
		stars.sort((a, b) -> Float.compare(b[5], a[5]));
		return stars.toArray(new float[0][]);
	}

	/** True where no pixel of the 5x5 around is higher, and no earlier one as high. */
	static boolean localMaximum(float[] smooth, int width, int x, int y) {
		int i = y * width + x;
		for (int dy = -2; dy <= 2; dy++) {
			for (int dx = -2; dx <= 2; dx++) {
				int j = (y + dy) * width + x + dx;
				if (smooth[j] > smooth[i] || (smooth[j] == smooth[i] && j < i)) {
					return false;
				}
			}
		}
		return true;
	}

	/** True when a star already listed has its centre within 1.5 px of this one. */
	static boolean listed(List<float[]> stars, float[] star) {
		for (int j = stars.size() - 1; j >= 0 && stars.get(j)[2] > star[2] - 20; j--) {
			if (Math.hypot(stars.get(j)[1] - star[1], stars.get(j)[2] - star[2]) < 1.5) {
				return true;
			}
		}
		return false;
	}

	/** Median and MAD sigma of the first n values (reordered). */
	static float[] medianAndSigma(float[] values, int n) {
		if (n == 0) {
			return new float[2];
		}
		Arrays.sort(values, 0, n);
		float median = values[n / 2];
		for (int i = 0; i < n; i++) {
			values[i] = Math.abs(values[i] - median);
		}
		Arrays.sort(values, 0, n);
		return new float[] { median, 1.4826f * values[n / 2] };
	}

	/**
	 * Measures the star whose peak is at (px, py): Gaussian-weighted moments, corrected for the
	 * weight, give centre and sigma along x and y; the background and noise come from an annulus
	 * outside the star. Null for what is no star (a hot pixel, a flat patch, an edge).
	 */
	static float[] measure(float[] lum, int width, int height, int px, int py, float background) {
		double cx = px, cy = py, sx = 1.5, sy = 1.5, bg = background, sigma = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int iteration = 0; iteration < 30; iteration++) {
				double w2 = (sx * sx + sy * sy) / 2;
				int r = (int) Math.ceil(4 * Math.sqrt(w2));
				double sum = 0, mx = 0, my = 0, mxx = 0, myy = 0;
				for (int y = Math.max(0, (int) cy - r); y <= Math.min(height - 1, (int) cy + r + 1); y++) {
					for (int x = Math.max(0, (int) cx - r); x <= Math.min(width - 1, (int) cx + r + 1); x++) {
						double dx = x - cx, dy = y - cy;
						double v = Math.exp(-(dx * dx + dy * dy) / (2 * w2)) * (lum[y * width + x] - bg);
						sum += v;
						mx += v * dx;
						my += v * dy;
						mxx += v * dx * dx;
						myy += v * dy * dy;
					}
				}
				if (sum <= 0) {
					return null;
				}
				mx /= sum;
				my /= sum;
				double vx = mxx / sum - mx * mx, vy = myy / sum - my * my;
				if (vx <= 0 || vy <= 0) {
					return null;
				}
				if (vx >= 0.9 * w2 || vy >= 0.9 * w2) {
					sx *= 2;
					sy *= 2;
					if (sx > 50) {
						return null;
					}
					continue;
				}
				// the weighted moments are those of star times weight: undo the weight
				double nx = vx * w2 / (w2 - vx), ny = vy * w2 / (w2 - vy);
				cx += mx * (nx + w2) / w2;
				cy += my * (ny + w2) / w2;
				boolean converged = Math.abs(mx) + Math.abs(my) < 1e-3 && Math.abs(Math.sqrt(nx) - sx) + Math.abs(Math.sqrt(ny) - sy) < 1e-3;
				sx = Math.sqrt(nx);
				sy = Math.sqrt(ny);
				if (converged) {
					break;
				}
			}
			if (Math.abs(cx - px) > 3 || Math.abs(cy - py) > 3 || sx < 0.35 || sy < 0.35 || sx > 25 || sy > 25) {
				return null;
			}
			double aperture = Math.max(3, 4 * Math.max(sx, sy));
			float[] ring = new float[(int) (4 * (aperture + 7) * (aperture + 7))];
			int n = 0;
			for (int y = (int) (cy - aperture - 6); y <= cy + aperture + 6; y++) {
				for (int x = (int) (cx - aperture - 6); x <= cx + aperture + 6; x++) {
					double d = Math.hypot(x - cx, y - cy);
					if (x >= 0 && y >= 0 && x < width && y < height && d > aperture + 2 && d <= aperture + 6) {
						ring[n++] = lum[y * width + x];
					}
				}
			}
			float[] spread = medianAndSigma(ring, n);
			bg = spread[0];
			sigma = spread[1];
		}
		double aperture = Math.max(3, 4 * Math.max(sx, sy)), flux = 0, peak = 0;
		for (int y = Math.max(0, (int) (cy - aperture)); y <= Math.min(height - 1, cy + aperture); y++) {
			for (int x = Math.max(0, (int) (cx - aperture)); x <= Math.min(width - 1, cx + aperture); x++) {
				double v = lum[y * width + x] - bg;
				if (Math.hypot(x - cx, y - cy) <= aperture) {
					flux += v;
				}
				if (Math.abs(x - cx) <= 1 && Math.abs(y - cy) <= 1) {
					peak = Math.max(peak, v);
				}
			}
		}
		if (flux <= 0) {
			return null;
		}
		float[] star = new float[COLUMNS];
		star[1] = (float) cx;
		star[2] = (float) cy;
		star[5] = (float) flux;
		star[6] = (float) bg;
		star[7] = (float) peak;
		star[8] = (float) sigma;
		star[18] = (float) (2.3548 * sx);
		star[19] = (float) (2.3548 * sy);
		return star;
	}

	/** Shows the frame just analysed in the viewer, where its stars are marked. */
	@Override
	protected void process(List<Object[]> chunks) {
		ImageDisplay.show((Object[]) chunks.get(chunks.size() - 1)[1]);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("progress".equals(event.getPropertyName()) && !done) {
			TalbeVik.analyseStarsButton.setText("cancel 3) ANALYSE STARS " + event.getNewValue() + "%");
		}
	}

	/** Writes the results into the frame list, then applies the lights-to-stack selection. */
	@Override
	protected void done() {
		try {
			Object[][] rows = get();
			Object[][] boxes = MainFrame.checkboxTable == null ? new Object[0][] : MainFrame.checkboxTable;
			boxes = Arrays.copyOf(boxes, rows.length);
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != null) {
					boxes[i] = rows[i];
				} else {
					if (boxes[i] == null) {
						boxes[i] = new Object[9];
					}
					boxes[i][6] = false;
					boxes[i][8] = false;
				}
			}
			MainFrame.checkboxTable = boxes;
			MainWindow.refreshLights();
			LightsStackTask.select(MainWindow.lights, TalbeVik.lightsStackSlider.getValue());
			MainWindow.refreshLights();
			AppLog.write("3) ANALYSE STARS: finished");
		} catch (CancellationException e) {
			StarAnalysisState.analysisCancelled = true;
			AppLog.write("3) ANALYSE STARS: cancelled!");
		} catch (InterruptedException | ExecutionException e) {
			StarAnalysisState.analysisCancelled = true;
			ErrorReporter.report(e.getCause() == null ? e : e.getCause(), "StarAnalysisWorker");
		}
		TalbeVik.analyseStarsButton.setText("3) ANALYSE STARS");
		current = null;
		StarAnalysisState.analysisDone = true;
		done = true;
		MainWindow.updateControls();
	}
}
