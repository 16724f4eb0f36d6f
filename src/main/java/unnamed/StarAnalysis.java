package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingWorker;

import talbeVik.Logger;

/**
 * The star analysis of one image for the star reduction tool, and what the star removal keeps of
 * it between runs. analyse() takes the image and prepare() its samples; the stage workers then
 * run one after the other: the star map (the program's star detector at K noise sigmas), the
 * identified stars, the position probe, the FWHM estimates and the star details. A star row is
 * StarAnalysisWorker's: [1] x, [2] y, [5] flux, [6] background, [7] peak, [8] noise (summed over
 * the bands), [18] and [19] the FWHM.
 */
public class StarAnalysis {

	/** The samples of the image being analysed; the star removal lets go of them when it starts. */
	static float[] cache;

	String name;
	Object[] images;
	int width, height, bands;
	/** The detected stars, the input of the star removal. */
	List<float[]> detectedStars;
	private float[][] starMap;

	// what the star removal keeps: the noise, the filtered stars with their radii and groups, the
	// original and the background with the stars removed
	double[] noiseLevels;
	double[][] noiseModels;
	float[][] stars;
	List<Integer> groupSizes;
	int maxRadius;
	BufferedImage originalImage, backgroundImage;

	InitialStarMapWorker initialStarMapWorker;
	IdentifyStarsWorker identifyStarsWorker;
	StarPositionProbingWorker probingWorker;
	LuminosityProfileWorker luminosityWorker;
	StarDetailsWorker starDetailsWorker;
	StarRemovalWorker starRemovalWorker;

	/** Takes the image of the image data; the name is that of its file. */
	void analyse(Object[] imageData, boolean a1, String filePath, boolean a3, int a4, boolean a5) {
		images = imageData;
		name = new File(filePath).getName();
		BufferedImage image = (BufferedImage) imageData[1];
		width = image.getWidth();
		height = image.getHeight();
		bands = image.getRaster().getNumBands();
	}

	/** Reads the samples, pixel-interleaved, for the star map. */
	void prepare() {
		cache = ((BufferedImage) images[1]).getRaster().getPixels(0, 0, width, height, (float[]) null);
	}

	void release() {
		cache = null;
		images = null;
		detectedStars = null;
		starMap = null;
		noiseLevels = null;
		noiseModels = null;
		stars = null;
		groupSizes = null;
		originalImage = null;
		backgroundImage = null;
		starRemovalWorker = null;
	}

	/** The star map: the detector's stars that stand more than K noise sigmas above the background. */
	class InitialStarMapWorker extends SwingWorker<float[][], Void> {
		final int k;

		InitialStarMapWorker(boolean a0, int k) {
			this.k = k;
		}

		@Override
		protected float[][] doInBackground() {
			starMap = StarAnalysisWorker.detectStars(cache, width, height, bands, k);
			return starMap;
		}
	}

	/** Takes the stars of the map; false when there are none. */
	class IdentifyStarsWorker extends SwingWorker<Boolean, Void> {
		@Override
		protected Boolean doInBackground() {
			detectedStars = new ArrayList<float[]>(Arrays.asList(starMap));
			Logger.log("STAR REDUCER TOOL: " + name + " : identified " + detectedStars.size() + " stars");
			return !detectedStars.isEmpty();
		}
	}

	/** Keeps the stars whose centre lies on the image, where the radius walk starts. */
	class StarPositionProbingWorker extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground() {
			detectedStars.removeIf(star -> Math.round(star[1]) < 0 || Math.round(star[1]) >= width || Math.round(star[2]) < 0 || Math.round(star[2]) >= height);
			return null;
		}
	}

	/** True when stars with a background, noise and FWHM estimate remain. */
	class LuminosityProfileWorker extends SwingWorker<Boolean, Void> {
		LuminosityProfileWorker(Object a0) {
		}

		@Override
		protected Boolean doInBackground() {
			detectedStars.removeIf(star -> !(star[8] > 0 && star[18] > 0 && star[19] > 0));
			return !detectedStars.isEmpty();
		}
	}

	/** Logs the median FWHM and peak of the stars; true when there are stars. */
	class StarDetailsWorker extends SwingWorker<Boolean, Void> {
		StarDetailsWorker(boolean a0, boolean a1) {
		}

		@Override
		protected Boolean doInBackground() {
			int n = detectedStars.size();
			float[] fwhm = new float[n], peak = new float[n];
			for (int i = 0; i < n; i++) {
				fwhm[i] = (detectedStars.get(i)[18] + detectedStars.get(i)[19]) / 2;
				peak[i] = detectedStars.get(i)[7];
			}
			Logger.log("STAR REDUCER TOOL: " + name + " : " + n + " stars, median FWHM " + StatsUtil.median(fwhm, true) + " px, median peak "
					+ StatsUtil.median(peak, true));
			return n > 0;
		}
	}
}
