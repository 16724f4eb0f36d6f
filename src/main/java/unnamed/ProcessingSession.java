package unnamed;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * One run of a post-processing tool on image data, with the settings of the tool panel: the
 * background sample boxes per side (first spinner), the stars of the star colour calibration
 * (second spinner), the model degree (model combo), the ratio sliders, the artificial flat and
 * saturated stars checkboxes. processModel() fits the light pollution or vignetting model,
 * process() calibrates the background or the star colours; both show their chart in the result
 * panel and their values in the values panels.
 */
public class ProcessingSession {

	/** The vignetting tool makes an artificial flat from its model instead of correcting the light. */
	public boolean artificialFlat;

	private final String title, taskLabel;
	private Object[] data;
	private float[] pixels;
	private final int width, height, bands, boxes, stars, degree;
	private final double lower, middle, upper;
	private final boolean includeSaturated;
	/** Per sample box: its centre in pixels, and per band its level and noise. */
	private double[] sampleX, sampleY;
	private double[][] levels, noise;

	/*
	 * Arguments 3 to 5 and 7 are fixed by the calls and change nothing here; the boxes are measured
	 * for every tool, the star colour calibration (backgroundSamples false) takes its background
	 * from the calibrated one when the data have it.
	 */
	public ProcessingSession(String imageTitle, Object[] imageData, String taskLabel, int stackingType, boolean a4, boolean a5, boolean backgroundSamples, Object a7) {
		title = imageTitle;
		this.taskLabel = taskLabel;
		data = imageData;
		BufferedImage image = (BufferedImage) imageData[1];
		width = image.getWidth();
		height = image.getHeight();
		bands = image.getRaster().getNumBands();
		boxes = Math.min(((Number) TalbeVik.firstValue).intValue(), Math.min(width, height) / 4);
		stars = ((Number) TalbeVik.secondValue).intValue();
		degree = TalbeVik.modelCombo.getSelectedIndex() + 1;
		lower = MainWindow.ratioPanel.lowerSlider.getValue() / 1000.0;
		middle = MainWindow.ratioPanel.middleSlider.getValue() / 1000.0;
		upper = MainWindow.ratioPanel.upperSlider.getValue() / 1000.0;
		artificialFlat = taskLabel.equals("Remove Vignetting Task") && TalbeVik.includeFirstCheck.isSelected();
		includeSaturated = TalbeVik.includeSecondCheck.isSelected();
		pixels = pixels(imageData);
		sample();
	}

	/** The samples of the image in slot 1, pixel-interleaved. */
	static float[] pixels(Object[] data) {
		BufferedImage image = (BufferedImage) data[1];
		return image.getRaster().getPixels(0, 0, image.getWidth(), image.getHeight(), (float[]) null);
	}

	static float clamp(double value) {
		return (float) Math.min(1, Math.max(0, value));
	}

	/**
	 * Measures the boxes of a grid of boxes by boxes: the quantile middle of each band's pixels is
	 * the box's level, their MAD sigma its noise. Each band's map of levels is median-filtered
	 * (3x3), which takes out boxes that a star or a nebula fills.
	 */
	private void sample() {
		int n = boxes, boxWidth = width / n, boxHeight = height / n;
		sampleX = new double[n * n];
		sampleY = new double[n * n];
		levels = new double[bands][n * n];
		noise = new double[bands][n * n];
		float[] values = new float[boxWidth * boxHeight];
		for (int i = 0; i < n * n; i++) {
			int left = i % n * boxWidth, top = i / n * boxHeight;
			sampleX[i] = left + boxWidth / 2.0;
			sampleY[i] = top + boxHeight / 2.0;
			for (int b = 0; b < bands; b++) {
				int m = 0;
				for (int y = top; y < top + boxHeight; y++) {
					for (int x = left; x < left + boxWidth; x++) {
						values[m++] = pixels[(y * width + x) * bands + b];
					}
				}
				Arrays.sort(values, 0, m);
				levels[b][i] = values[(int) Math.round(middle * (m - 1))];
				noise[b][i] = StarAnalysisWorker.medianAndSigma(values, m)[1];
			}
		}
		for (int b = 0; b < bands; b++) {
			MedianFilterWorker filter = new MedianFilterWorker(levels[b], n, n, 3, 1, false);
			filter.run();
			levels[b] = filter.getResult();
			filter.clear();
		}
	}

	/** The mean level of the bands per box. */
	private double[] luminance() {
		double[] lum = new double[sampleX.length];
		for (int b = 0; b < bands; b++) {
			for (int i = 0; i < lum.length; i++) {
				lum[i] += levels[b][i] / bands;
			}
		}
		return lum;
	}

	/** The value at the quantile q of the values. */
	private static double quantile(double[] values, double q) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		return sorted[(int) Math.round(q * (sorted.length - 1))];
	}

	/** The boxes whose value lies between the quantiles lower and upper of all boxes. */
	private boolean[] between(double[] values) {
		double low = quantile(values, lower), high = quantile(values, upper);
		boolean[] kept = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			kept[i] = values[i] >= low && values[i] <= high;
		}
		return kept;
	}

	/** Least squares coefficients of the design's terms for the kept values. */
	private static double[] fit(double[][] design, double[] values, boolean[] kept) {
		ArrayList<double[]> rows = new ArrayList<double[]>();
		ArrayList<Double> targets = new ArrayList<Double>();
		for (int i = 0; i < values.length; i++) {
			if (kept[i]) {
				rows.add(design[i]);
				targets.add(values[i]);
			}
		}
		double[] b = targets.stream().mapToDouble(Double::doubleValue).toArray();
		return new QRDecomposition(MatrixUtils.createRealMatrix(rows.toArray(new double[0][]))).getSolver().solve(MatrixUtils.createRealVector(b)).toArray();
	}

	private static double dot(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += a[i] * b[i];
		}
		return sum;
	}

	/** The boxes of a model: a first fit of all boxes, then those between lower and upper of their residuals. */
	private boolean[] kept(double[][] design, double[] values) {
		boolean[] all = new boolean[values.length];
		Arrays.fill(all, true);
		double[] first = fit(design, values, all), residuals = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			residuals[i] = values[i] - dot(design[i], first);
		}
		return between(residuals);
	}

	/** The exponents {i, j} of the terms u^i v^j of a polynomial surface of the degree. */
	static int[][] terms(int degree) {
		ArrayList<int[]> terms = new ArrayList<int[]>();
		for (int d = 0; d <= degree; d++) {
			for (int j = 0; j <= d; j++) {
				terms.add(new int[] { d - j, j });
			}
		}
		return terms.toArray(new int[0][]);
	}

	/** The values of the terms at (u, v), the image's coordinates scaled to -1..1. */
	static double[] terms(int[][] terms, double u, double v) {
		double[] row = new double[terms.length];
		for (int t = 0; t < terms.length; t++) {
			row[t] = Math.pow(u, terms[t][0]) * Math.pow(v, terms[t][1]);
		}
		return row;
	}

	/** The terms 1, rho^2, rho^4 ... of the radial model at rho, the distance from the centre over half the diagonal. */
	static double[] radial(int degree, double rho) {
		double[] row = new double[degree + 1];
		for (int k = 0; k <= degree; k++) {
			row[k] = Math.pow(rho, 2 * k);
		}
		return row;
	}

	/**
	 * Light pollution: per band a polynomial surface fitted to the kept boxes, {label, degree,
	 * coefficients per band, {width, height}, null, the surface's mean level per band}.
	 * Vignetting: a radial falloff of the bands' mean, fitted with a plane for a sky gradient and the
	 * plane times rho^2 (the gradient under the falloff to first order), 1 at the centre, {label, degree, coefficients, {width, height}, {centre x, centre y, half diagonal},
	 * coefficients}.
	 */
	public Object[] processModel() {
		if (taskLabel.equals("Remove Vignetting Task")) {
			return vignetteModel();
		}
		int[][] terms = terms(degree);
		double[][] design = new double[sampleX.length][];
		for (int i = 0; i < design.length; i++) {
			design[i] = terms(terms, 2 * sampleX[i] / width - 1, 2 * sampleY[i] / height - 1);
		}
		boolean[] kept = kept(design, luminance());
		double[][] coefficients = new double[bands][];
		double[] level = new double[bands];
		XYSeriesCollection profiles = new XYSeriesCollection();
		for (int b = 0; b < bands; b++) {
			coefficients[b] = fit(design, levels[b], kept);
			for (double[] row : design) {
				level[b] += dot(row, coefficients[b]) / design.length;
			}
			XYSeries profile = new XYSeries(channel(b));
			for (int k = 0; k <= 50; k++) {
				profile.add(k / 50.0, dot(terms(terms, 2 * k / 50.0 - 1, 2 * k / 50.0 - 1), coefficients[b]));
			}
			profiles.addSeries(profile);
		}
		chart("light pollution model", "along the diagonal", "level", profiles);
		MainWindow.backgroundPanel.show("model degree " + degree + "<br>" + count(kept) + " of " + kept.length + " boxes<br>background<br>" + values(level));
		AppLog.write("REMOVE LIGHT POLLUTION: " + title + " : model degree " + degree + " from " + count(kept) + " of " + kept.length + " boxes");
		return new Object[] { taskLabel, degree, coefficients, new int[] { width, height }, null, level };
	}

	private Object[] vignetteModel() {
		double radius = Math.hypot(width, height) / 2;
		double[][] design = new double[sampleX.length][];
		double[] rho = new double[design.length], lum = luminance();
		for (int i = 0; i < design.length; i++) {
			rho[i] = Math.hypot(sampleX[i] - width / 2.0, sampleY[i] - height / 2.0) / radius;
			design[i] = Arrays.copyOf(radial(degree, rho[i]), degree + 5);
			design[i][degree + 1] = 2 * sampleX[i] / width - 1;
			design[i][degree + 2] = 2 * sampleY[i] / height - 1;
			design[i][degree + 3] = design[i][degree + 1] * rho[i] * rho[i];
			design[i][degree + 4] = design[i][degree + 2] * rho[i] * rho[i];
		}
		boolean[] kept = kept(design, lum);
		double[] coefficients = Arrays.copyOf(fit(design, lum, kept), degree + 1);
		double centre = coefficients[0];
		XYSeries samples = new XYSeries("boxes"), model = new XYSeries("model");
		for (int k = 0; k < coefficients.length; k++) {
			coefficients[k] /= centre;
		}
		for (int i = 0; i < rho.length; i++) {
			if (kept[i]) {
				samples.add(rho[i], lum[i] / centre);
			}
		}
		for (int k = 0; k <= 50; k++) {
			model.add(k / 50.0, dot(radial(degree, k / 50.0), coefficients));
		}
		XYSeriesCollection series = new XYSeriesCollection(samples);
		series.addSeries(model);
		chart("vignetting", "distance from the centre / half diagonal", "relative level", series);
		double corner = dot(radial(degree, 1), coefficients);
		MainWindow.backgroundPanel.show("model degree " + degree + "<br>" + count(kept) + " of " + kept.length + " boxes<br>corners " + TalbeVik.percentFormat.format(100 * corner) + "%");
		AppLog.write("REMOVE VIGNETTING: " + title + " : corners at " + TalbeVik.percentFormat.format(100 * corner) + "% of the centre");
		return new Object[] { taskLabel, degree, coefficients, new int[] { width, height }, new double[] { width / 2.0, height / 2.0, radius }, coefficients };
	}

	/**
	 * Background calibration: per band the median level of the boxes between lower and upper
	 * of the boxes' levels is shifted to the bands' mean. Star colour calibration: the stars are
	 * measured against the calibrated background, and each band scaled around the background so
	 * that the stars' median colour is white, green kept. The result is a new image-data array with
	 * the background (6), noise (7), SNR (8), dispersion (9) and calibrated background (30) per band;
	 * null when no star was found.
	 */
	public Object[] process() {
		boolean[] kept = between(luminance());
		double[] background = new double[bands], level = new double[bands], boxNoise = new double[bands];
		for (int b = 0; b < bands; b++) {
			ArrayList<Double> keptLevels = new ArrayList<Double>(), keptNoise = new ArrayList<Double>();
			for (int i = 0; i < kept.length; i++) {
				if (kept[i]) {
					keptLevels.add(levels[b][i]);
					keptNoise.add(noise[b][i]);
				}
			}
			background[b] = quantile(keptLevels.stream().mapToDouble(Double::doubleValue).toArray(), 0.5);
			boxNoise[b] = quantile(keptNoise.stream().mapToDouble(Double::doubleValue).toArray(), 0.5);
		}
		float[] result = new float[pixels.length];
		DefaultCategoryDataset bars = new DefaultCategoryDataset();
		if (taskLabel.equals("Star Color Calibration Task")) {
			if (data[30] != null) {
				background = (double[]) data[30];
			}
			double[] gains = starGains(background, bars);
			if (gains == null) {
				return null;
			}
			for (int b = 0; b < bands; b++) {
				boxNoise[b] *= gains[b];
			}
			for (int i = 0; i < pixels.length; i++) {
				int b = i % bands;
				result[i] = clamp(background[b] + (pixels[i] - background[b]) * gains[b]);
			}
			level = background;
		} else {
			double target = Arrays.stream(background).average().getAsDouble();
			for (int i = 0; i < pixels.length; i++) {
				result[i] = clamp(pixels[i] - background[i % bands] + target);
			}
			for (int b = 0; b < bands; b++) {
				level[b] = target;
				bars.addValue(background[b], "before", channel(b));
				bars.addValue(target, "after", channel(b));
			}
			chart("background calibration", "channel", "background", bars);
			MainWindow.backgroundPanel.show(count(kept) + " of " + kept.length + " boxes<br>" + values(background) + "<br>to " + values(level));
			AppLog.write("CALIBRATE BACKGROUND: " + title + " : background " + values(background) + " calibrated to " + values(level));
		}
		Object[] calibrated = data.clone();
		calibrated[1] = GeneralImageLoader.floatImage(result, width, height, bands);
		calibrated[30] = level.clone();
		calibrated[6] = level.clone();
		calibrated[7] = boxNoise;
		double[] mean = new double[bands], dispersion = new double[bands], snr = new double[bands];
		for (int i = 0; i < result.length; i++) {
			mean[i % bands] += result[i] / (result.length / bands);
		}
		for (int i = 0; i < result.length; i++) {
			dispersion[i % bands] += Math.abs(result[i] - mean[i % bands]) / (result.length / bands);
		}
		for (int b = 0; b < bands; b++) {
			snr[b] = boxNoise[b] > 0 ? mean[b] / boxNoise[b] : 0;
		}
		calibrated[8] = snr;
		calibrated[9] = dispersion;
		return calibrated;
	}

	/**
	 * The gains per band that make the brightest stars' median colour white, the green band's (the
	 * only one of mono data) kept at 1: each star's flux per band above the background within
	 * twice its FWHM, over its mean flux. Stars with a pixel at 0.98 or more count only when
	 * saturated stars are included. Null when no star was found.
	 */
	private double[] starGains(double[] background, DefaultCategoryDataset bars) {
		float[][] found = StarAnalysisWorker.detectStars(pixels, width, height, bands, StarAnalysisWorker.THRESHOLD);
		ArrayList<double[]> colours = new ArrayList<double[]>();
		for (int s = 0; s < found.length && colours.size() < stars; s++) {
			double r = Math.max(3, 2 * Math.max(found[s][18], found[s][19]));
			double[] flux = new double[bands];
			boolean saturated = false;
			for (int y = (int) Math.max(0, found[s][2] - r); y <= Math.min(height - 1, found[s][2] + r); y++) {
				for (int x = (int) Math.max(0, found[s][1] - r); x <= Math.min(width - 1, found[s][1] + r); x++) {
					if (Math.hypot(x - found[s][1], y - found[s][2]) <= r) {
						for (int b = 0; b < bands; b++) {
							float v = pixels[(y * width + x) * bands + b];
							flux[b] += v - background[b];
							saturated |= v >= 0.98f;
						}
					}
				}
			}
			double mean = Arrays.stream(flux).average().getAsDouble();
			if ((includeSaturated || !saturated) && Arrays.stream(flux).min().getAsDouble() > 0) {
				for (int b = 0; b < bands; b++) {
					flux[b] /= mean;
				}
				colours.add(flux);
			}
		}
		if (colours.isEmpty()) {
			AppLog.write("STAR COLOR CALIBRATION: " + title + " : no stars found");
			return null;
		}
		double[] colour = new double[bands], gains = new double[bands];
		for (int b = 0; b < bands; b++) {
			double[] values = new double[colours.size()];
			for (int s = 0; s < values.length; s++) {
				values[s] = colours.get(s)[b];
			}
			colour[b] = quantile(values, 0.5);
		}
		int green = bands == 3 ? 1 : 0;
		for (int b = 0; b < bands; b++) {
			gains[b] = colour[green] / colour[b];
			bars.addValue(colour[b], "stars before", channel(b));
			bars.addValue(colour[green], "stars after", channel(b));
		}
		chart("star color calibration", "channel", "star colour", bars);
		MainWindow.starCalibrationPanel.show(colours.size() + " stars, gains<br>" + values(gains));
		AppLog.write("STAR COLOR CALIBRATION: " + title + " : " + colours.size() + " stars, gains " + values(gains));
		return gains;
	}

	private String channel(int band) {
		return bands == 1 ? "mono" : new String[] { "red", "green", "blue" }[band];
	}

	private static int count(boolean[] kept) {
		int n = 0;
		for (boolean k : kept) {
			n += k ? 1 : 0;
		}
		return n;
	}

	private static String values(double[] values) {
		StringBuilder text = new StringBuilder();
		for (double v : values) {
			text.append(text.length() == 0 ? "" : " ").append(String.format(java.util.Locale.ROOT, "%.4f", v));
		}
		return text.toString();
	}

	/**
	 * Puts the tool's chart into the result panel: the full one with its title, and a small one
	 * without, for a small panel.
	 */
	private static void chart(String title, String x, String y, Dataset dataset) {
		JFreeChart[] charts = new JFreeChart[2];
		for (int i = 0; i < 2; i++) {
			if (dataset instanceof DefaultCategoryDataset bars) {
				charts[i] = ChartFactory.createBarChart(i == 0 ? title : null, x, y, bars, PlotOrientation.VERTICAL, true, true, false);
			} else {
				charts[i] = ChartFactory.createXYLineChart(i == 0 ? title : null, x, y, (XYSeriesCollection) dataset, PlotOrientation.VERTICAL, true, true, false);
				XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) ((XYPlot) charts[i].getPlot()).getRenderer();
				if (((XYSeriesCollection) dataset).getSeriesKey(0).equals("boxes")) {
					renderer.setSeriesLinesVisible(0, false);
					renderer.setSeriesShapesVisible(0, true);
				}
				for (int s = 0; s < ((XYSeriesCollection) dataset).getSeriesCount(); s++) {
					int band = Arrays.asList("red", "green", "blue").indexOf(((XYSeriesCollection) dataset).getSeriesKey(s));
					if (band >= 0) {
						renderer.setSeriesPaint(s, new Color[] { Color.RED, Color.GREEN.darker(), Color.BLUE }[band]);
					}
				}
			}
		}
		SwingUtilities.invokeLater(() -> {
			ChartResizeListener.finalMasterColorChartFull = new ChartPanel(charts[0]);
			ChartResizeListener.finalMasterColorChartSmall = new ChartPanel(charts[1]);
			ChartResizeListener.scheduleRefresh(true);
		});
	}

	/** Lets go of the image. */
	public void close() {
		data = null;
		pixels = null;
		levels = null;
		noise = null;
	}
}
