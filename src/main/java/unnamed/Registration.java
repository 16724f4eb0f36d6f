package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import talbeVik.TalbeVik;

/**
 * The listener of the "4) REGISTER" button and the owner of a registration run: it takes the
 * settings from the register options, starts a RegistrationWorker and shows its progress. A press
 * while the run is going asks the run to stop. The statics hold the state of the run that the
 * worker, its done() and the comet tools share.
 */
public class Registration implements ActionListener {

	// the run
	volatile boolean active, cancelRequested;
	String registrationMode, projectionModel;
	int cometModeIndex;
	final RegisterConsole console = new RegisterConsole();
	/** The registered frames are opened without saving their data. */
	boolean saveData;
	/** A step queued to run once this one is over; none is queued by the steps of this program. */
	Step pendingTask;

	// distortion models: the dynamic correction (multipleView) or a camera profile's model
	boolean distortionCorrection, multipleView, precomputedDistortion;
	double[] distortionCoefficients;
	double[][] distortionMatrix;
	String alignmentMode, normalizationMode;

	// star pattern matching: same camera and optics, descriptor tolerance, pair distance (px), the
	// least pairs a registration needs and the brightest stars the descriptors use
	boolean normalRegistration;
	double sensitivity = 0.01;
	Float threshold = 2.0F;
	int minStars = 8;
	int maxStars = 200;
	/** The mosaic's reference size; 0 means the reference frame's width. */
	double referenceSize;

	// the loader settings of the registered frames the comet search loads; the demosaic algorithms for
	// Bayer and X-Trans frames are the index of TalbeVik.interpolationCombo's choice
	public static double demosaicAlgorithm, xTransDemosaic;
	static double darkScaling = 1.0, gradientMode = 1.0, colorSpace = 1.0, adaptiveThreshold = 1.0;
	static boolean flatCalibration, hotPixelCorrection, outputDataMode, lensCorrection, backgroundModel, backgroundDegree,
			neutralizeBackground, ditherCorrection, rowColumnCorrection;
	static String biasMode, badPixelMode;

	// comet search
	double cometBrightness, cometDeltaX, cometDeltaY;
	String cometStatus, cometStatusLog;
	static volatile boolean cometOnly, useTimeShot, restoreStarOverlay, savedStarOverlayFlag;
	/** The first size of the comet search box and core, which enlarging doubles. */
	static final int BOX_RADIUS = 25, CORE_RADIUS = 4;
	static int cometFrameIndex, cometX = -1, cometY = -1, cometBoxRadius = BOX_RADIUS, cometCoreRadius = CORE_RADIUS;
	static double maxCometSize = 60.0;
	static int centroidRadius = 3, centroidWindowSize = 2 * centroidRadius + 1;
	static int smoothingRadius = 1, smoothingIterations = 1;
	static double smoothingSigma = 1.0;
	static double cometCentroidX, cometCentroidY;
	static Object cometReferencePatch, cometPatch;
	static String statusMessage;

	public static volatile boolean failed, finished, running, showFailureHelp, sameCameraOptics;
	static double[] shiftsX, shiftsY;
	static Registration current;

	/** A step that waits for this one and is finished when it is over. */
	public interface Step {
		void finish();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (running) {
			current.console.stop();
			return;
		}
		current = this;
		registrationMode = (String) TalbeVik.registrationModeBox.getSelectedItem();
		distortionSettings();
		sameCameraOptics = TalbeVik.sameCameraCheckBox.isSelected();
		normalRegistration = sameCameraOptics;
		referenceSize = 0.0;
		active = true;
		cancelRequested = false;
		console.stop = false;
		running = true;
		finished = false;
		failed = false;
		showFailureHelp = false;
		MainWindow.busy = true;
		MainWindow.registrationPending = true;
		TalbeVik.registerButton.setText("stop 4) REGISTER");
		TalbeVik.registerProgress.setValue(0);
		MainWindow.updateControls();
		RegistrationWorker worker = new RegistrationWorker(this);
		worker.addPropertyChangeListener(evt -> {
			if ("progress".equals(evt.getPropertyName())) {
				TalbeVik.registerProgress.setValue((Integer) evt.getNewValue());
			}
		});
		worker.execute();
	}

	/**
	 * Called by the worker's done() once the frames are registered: the results go to the frame
	 * list, the log says how many lights were registered, and a waiting orientation request runs.
	 */
	static void finishRegistration() {
		Object[][][] results = MainFrame.registeredImages;
		ResultStore.store(results);
		int lights = 0;
		int registered = 0;
		for (int i = 0; i < results.length; i++) {
			if (((String) MainFrame.fileTable[i][1]).contains(TalbeVik.frameTypes[0]) && (Boolean) MainFrame.fileTable[i][0]) {
				lights++;
				if ((Boolean) results[i][0][4]) {
					registered++;
				}
			}
		}
		talbeVik.Log.write("4) REGISTER: " + registered + " of " + lights + " light frames registered to "
				+ (MainFrame.referenceFile == null ? "-" : MainFrame.referenceFile.getName()));
		TalbeVik.referencesReady = MainFrame.referenceFile != null;
		TalbeVik.lightsReady = registered > 0;
		TalbeVik.registerProgress.setValue(100);
		MainWindow.resetButton("4) REGISTER");
		if (MainWindow.orientationRequested && TalbeVik.referencesReady && TalbeVik.lightsReady) {
			MainWindow.orientationRequested = false;
			MainWindow.orientationTool.adjust();
		}
		offerCameraProfile();
	}

	// distortion models: the settings from the register options, and the camera and lens
	// distortion of the last distortion calibration, which can be kept as a camera profile
	static double[][] calibratedCamera;
	static double[] calibratedCoefficients;

	/**
	 * Takes the projection model, the distortion correction and the camera profile from the
	 * register options. A profile chosen in either combo gives the precomputed distortion. Without
	 * one, the distortion correction and the calibrated projective model (which needs the
	 * cameras) calibrate the frames from their stars (multiple view).
	 */
	void distortionSettings() {
		projectionModel = (String) TalbeVik.projectionModelBox.getSelectedItem();
		distortionCorrection = TalbeVik.distortionCorrectionCheckBox.isSelected();
		Object profile = TalbeVik.distortionModelComboBox.getSelectedIndex() > 0 ? TalbeVik.distortionModelComboBox.getSelectedItem()
				: TalbeVik.cameraProfileComboBox.getSelectedIndex() > 0 ? TalbeVik.cameraProfileComboBox.getSelectedItem() : null;
		Object[] loaded = profile == null ? null : CameraProfileReader.loadProfile((String) profile);
		precomputedDistortion = loaded != null;
		distortionMatrix = precomputedDistortion ? (double[][]) loaded[0] : null;
		distortionCoefficients = precomputedDistortion ? (double[]) loaded[1] : null;
		multipleView = !precomputedDistortion && (distortionCorrection || projectionModel.equals(TalbeVik.projectionModels[1]));
		calibratedCamera = null;
		calibratedCoefficients = null;
	}

	/**
	 * After a distortion calibration, offers to keep it as a camera profile; the profile file
	 * holds the radial model's 20 coefficients.
	 */
	static void offerCameraProfile() {
		if (calibratedCamera != null && calibratedCoefficients != null && calibratedCoefficients.length == 20) {
			CameraProfileStore.saveProfile(calibratedCamera, calibratedCoefficients);
		}
		calibratedCamera = null;
		calibratedCoefficients = null;
	}

	/** Drops the state of the last run; its registration results are kept. */
	public static void reset() {
		failed = false;
		finished = false;
		shiftsX = null;
		shiftsY = null;
		cometOnly = false;
		cometX = -1;
		cometY = -1;
		cometReferencePatch = null;
		cometPatch = null;
	}

	/**
	 * The shift (x, y) to add to the position the current patch holds ([5], [6]) to reach its
	 * comet: the displacement that best lays the current patch over the first one (least squares
	 * of the levels above background within twice the core radius of the first comet's
	 * centroid, [9] and [10]), added to that centroid. Coarse: in whole pixels, searched within a few pixels
	 * of the position held; else in 1/step px within a pixel of it.
	 */
	double[] matchCometPatches(final Object[] first, final Object[] current, final int step, final boolean coarse) {
		int firstX = (Integer) first[5];
		int firstY = (Integer) first[6];
		double centroidX = (Double) first[9];
		double centroidY = (Double) first[10];
		int range = coarse ? 3 : step;
		double bestX = 0.0, bestY = 0.0, best = Double.MAX_VALUE;
		for (int v = -range; v <= range; v++) {
			for (int u = -range; u <= range; u++) {
				double dx = (Integer) current[5] - firstX + (coarse ? u : u / (double) step);
				double dy = (Integer) current[6] - firstY + (coarse ? v : v / (double) step);
				double cost = patchDistance(first, current, dx, dy);
				if (cost < best) {
					best = cost;
					bestX = dx;
					bestY = dy;
				}
			}
		}
		double shiftX = centroidX + bestX - (Integer) current[5];
		double shiftY = centroidY + bestY - (Integer) current[6];
		if (coarse) {
			return new double[] { Math.round(shiftX), Math.round(shiftY) };
		}
		return new double[] { Math.round(shiftX * step) / (double) step, Math.round(shiftY * step) / (double) step };
	}

	/**
	 * The mean squared difference between the first patch around its comet's centroid and the
	 * current patch displaced by (dx, dy), both above their backgrounds; the window is centred on
	 * the centroid, so comets of the same symmetric shape but other sizes match at their centres.
	 */
	static double patchDistance(final Object[] first, final Object[] current, final double dx, final double dy) {
		double centroidX = (Double) first[9];
		double centroidY = (Double) first[10];
		int radius = Math.max(2, 2 * cometCoreRadius);
		double sum = 0.0;
		int n = 0;
		for (int v = -radius; v <= radius; v++) {
			for (int u = -radius; u <= radius; u++) {
				double a = level(first, centroidX + u, centroidY + v);
				double b = level(current, centroidX + u + dx, centroidY + v + dy);
				if (!Double.isNaN(a) && !Double.isNaN(b)) {
					sum += (b - a) * (b - a);
					n++;
				}
			}
		}
		return n > 0 ? sum / n : Double.MAX_VALUE;
	}

	/** The level above background of a comet patch at an image position, read between its pixels; NaN outside it. */
	static double level(final Object[] patch, final double x, final double y) {
		double[][] p = (double[][]) patch[0];
		double px = x - (Integer) patch[1];
		double py = y - (Integer) patch[3];
		if (!(px >= 0 && py >= 0 && px <= p[0].length - 1 && py <= p.length - 1) || p.length < 2 || p[0].length < 2) {
			return Double.NaN;
		}
		int x0 = Math.min((int) px, p[0].length - 2);
		int y0 = Math.min((int) py, p.length - 2);
		double fx = px - x0;
		double fy = py - y0;
		return (1 - fy) * ((1 - fx) * p[y0][x0] + fx * p[y0][x0 + 1]) + fy * ((1 - fx) * p[y0 + 1][x0] + fx * p[y0 + 1][x0 + 1]) - (Double) patch[7];
	}

	/** Smooths the patch in place with a box of the given radius, the given number of times. */
	static void smoothPatch(final double[][] patch, final int width, final int height, final int radius, final double sigma,
			final int iterations, final double[][] buffer) {
		for (int it = 0; it < iterations; it++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					double sum = 0, weights = 0;
					for (int dy = -radius; dy <= radius; dy++) {
						for (int dx = -radius; dx <= radius; dx++) {
							int yy = y + dy;
							int xx = x + dx;
							if (yy >= 0 && yy < height && xx >= 0 && xx < width) {
								double w = Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
								sum += w * patch[yy][xx];
								weights += w;
							}
						}
					}
					buffer[y][x] = sum / weights;
				}
			}
			ArrayUtils.copyMatrixInto(buffer, patch);
		}
	}

	/** Doubles the comet search box and core radius, once per run; false gives them their first size back. */
	static void enlargeSearchArea(final boolean enlarge) {
		if (enlarge) {
			cometBoxRadius *= 2;
			cometCoreRadius *= 2;
		} else {
			cometBoxRadius = BOX_RADIUS;
			cometCoreRadius = CORE_RADIUS;
		}
		MainFrame.searchAreaEnlarged = enlarge;
	}
}
