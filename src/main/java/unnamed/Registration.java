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
	boolean frames;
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
	static int cometFrameIndex, cometX = -1, cometY = -1, cometBoxRadius = 25, cometCoreRadius = 4;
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
			// a stop asked by the user is no failure, so no help is offered
			showFailureHelp = false;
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
		showFailureHelp = true;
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
	 * The shift (x, y) between the brightness centroids above background of the current comet
	 * patch and the first one, each taken relative to the position its patch holds; rounded to
	 * 1/step px unless coarse.
	 */
	double[] matchCometPatches(final Object[] first, final Object[] current, final int step, final boolean coarse) {
		double[][] a = (double[][]) first[0];
		double[][] b = (double[][]) current[0];
		double[] ca = centroid(a, (Double) first[7]);
		double[] cb = centroid(b, (Double) current[7]);
		// the patch centroids in image pixels, relative to the positions the patches hold
		double ax = ca[0] + (Integer) first[1] - (Integer) first[5];
		double ay = ca[1] + (Integer) first[3] - (Integer) first[6];
		double bx = cb[0] + (Integer) current[1] - (Integer) current[5];
		double by = cb[1] + (Integer) current[3] - (Integer) current[6];
		if (coarse) {
			return new double[] { bx - ax, by - ay };
		}
		return new double[] { Math.round((bx - ax) * step) / (double) step, Math.round((by - ay) * step) / (double) step };
	}

	static double[] centroid(final double[][] patch, final double background) {
		double sum = 0, x = 0, y = 0;
		for (int r = 0; r < patch.length; r++) {
			for (int c = 0; c < patch[r].length; c++) {
				double w = Math.max(0.0, patch[r][c] - background);
				sum += w;
				x += w * c;
				y += w * r;
			}
		}
		return sum > 0 ? new double[] { x / sum, y / sum } : new double[] { patch[0].length / 2.0, patch.length / 2.0 };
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

	/** Doubles the comet search box once per frame. */
	static void enlargeSearchArea(final boolean enlarge) {
		if (enlarge) {
			cometBoxRadius *= 2;
			MainFrame.searchAreaEnlarged = true;
		}
	}
}
