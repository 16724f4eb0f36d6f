package talbeVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import unnamed.CameraProfileReader;
import unnamed.ImageViewer;
import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.SaveImageDialog;
import unnamed.OrientationActionListener;
import unnamed.ProcessingController;
import unnamed.Registration;
import unnamed.SharedResources;
import unnamed.LightsStackSliderListener;
import unnamed.SortOrderItemListener;
import unnamed.StarAnalysisWorker;
import unnamed.SliderPanel;
import unnamed.StarReductionState;
import unnamed.WorkDirChooserListener;

/**
 * The program's start: sets the start-up state, loads the native raw converter, builds the
 * gamma tables, the look and feel and the executors, and shows the main window.
 */
public class TalbeVik {

	public static String osName;
	public static String log = "";
	public static boolean libLoaded;
	public static boolean useRawReader;
	public static File librawFile, iconvFile, converterFile;
	public static String librawPath, iconvPath, converterPath;
	public static int threadCount = 1;
	public static ExecutorService executor, executorService, workerPool;
	public static ImageViewer imageViewer;

	public static JFrame mainFrame;
	public static Component parentFrame, parentWindow;
	public static JPanel mainPanel;
	public static JComponent defaultContent;
	public static JScrollPane toolScrollPane;
	public static JSplitPane splitPane;
	public static Component rightComponent;
	public static JLabel statusLabel;
	public static Color statusColor = new Color(204, 255, 255);
	public static JTextArea logArea;

	public static Font defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Font logFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Icon icon = UIManager.getIcon("OptionPane.questionIcon");

	public static NumberFormat angleFormat = new DecimalFormat("0");

	public static String[] modes = { "default composition", "custom composition" };
	public static String[] presets = { "no preset", "portrait", "landscape" };
	public static JComboBox<String> modeCombo, presetCombo, distortionModelComboBox, cameraProfileComboBox;
	public static JSlider horizontalCopSlider, verticalCopSlider;
	public static JLabel horizontalCopLabel, verticalCopLabel, rotateLabel;
	public static JCheckBox enableCheckBox;
	public static JComponent enableTarget1, enableTarget2, enableTarget3;
	public static JButton workDirButton, masterDirButton, calibratedDirButton, registeredDirButton, normalizedDirButton, integrationsDirButton;
	public static JButton analyseStarsButton, registerButton, confirmCometButton, skipCometButton;
	// comet mode
	public static JButton cancelCometButton;

	// saving images (FITS, TIFF, PNG, JPEG)
	public static NumberFormat decimalFormat = new DecimalFormat("0.0");
	/** A plain number: the callers add the "%". */
	public static NumberFormat percentFormat = new DecimalFormat("0.##");
	public static JButton saveImageButton;
	// demosaic: the algorithms DemosaicState.demosaic knows, and the main window's choice among them
	public static String[] interpolations = { "bilinear", "adaptive (X-Trans)", "Ha (X-Trans)", "super pixel (Bayer)" };
	public static JComboBox<String> interpolationCombo;
	// loader modes (frame loading) and stretch modes (display stretch)
	public static String[] imageModes = { "linear" };
	public static String[] stretchModes = { "linear", "logarithmic", "arcsinh" };

	// 4) REGISTER: modes, models, the register and normalize options, formats and dialog styles
	public static String[] registrationModes = { "normal", "mosaic", "comet/one-star", "none" };
	public static String[] projectionModels = { "projective", "calibrated projective" };
	public static JComboBox<String> registrationModeBox, cometModeBox, composeModeBox, colorModeBox;
	public static JCheckBox registerCheckBox, normalizeCheckBox, sameCameraCheckBox, verifyLastCometBox;
	public static JComponent normalizeAffected1, normalizeAffected2, normalizeAffected3, normalizeAffected4;
	public static JButton orientationButton, cometSelectButton;
	public static JProgressBar registerProgress;
	public static boolean referencesReady, lightsReady;
	/** The settings of the calibrated projective model: none, CalibratedPointTransform reads none. */
	public static Object calibrationSettings;
	public static NumberFormat errorFormat = new DecimalFormat("0.00"), coordinateFormat = new DecimalFormat("0.00"), speedFormat = new DecimalFormat("0.000");
	public static Font consoleFont = logFont, textFont = logFont;
	public static Icon dialogIcon = icon, questionIcon = icon;
	// frame loading and the frame list
	/**
	 * The frame kinds; the code fixes the indexes of the light, processed and master kinds, and the
	 * savers and the frame list tell them apart by name, so all differ.
	 */
	public static String[] frameTypes = { "light", "dark", "flat", "bias", "processed frame", "dark flat", "bad pixel map", "master flat", "master dark",
			"master bias", "integration", "calibrated light", "master dark flat", "rejection map", "normalization map", "weight map" };
	/** The frame kinds that a user loads, each with its load control. */
	static final int[] loadedFrameTypes = { 0, 1, 2, 5, 3, 8, 7, 12, 9, 6 };
	/** Frame-type names of FITS headers (IMAGETYP), and the frame type each one stands for. */
	public static String[] frameTypeNames = { "Light Frame", "LIGHT", "Dark Frame", "DARK", "Flat Field", "Flat Frame", "FLAT", "Bias Frame", "BIAS",
			"Offset Frame", "Dark Flat", "DARKFLAT" };
	public static String[] standardFrameTypes = { frameTypes[0], frameTypes[0], frameTypes[1], frameTypes[1], frameTypes[2], frameTypes[2],
			frameTypes[2], frameTypes[3], frameTypes[3], frameTypes[3], frameTypes[5], frameTypes[5] };
	// 3) ANALYSE STARS: star overlay, sort order and lights to stack
	public static JCheckBox showStarsCheckBox, sortCheckBox;
	public static JSlider lightsStackSlider;
	public static JLabel lightsStackLabel, lightsStackCountLabel;
	// 4) REGISTER distortion: the projection model and the dynamic distortion correction options
	public static JComboBox<String> projectionModelBox;
	public static JCheckBox distortionCorrectionCheckBox;
	public static NumberFormat numberFormat = new DecimalFormat("0.000");
	// star reduction: the tool's control, its font and formats; there is no accelerated viewer
	public static JButton starReductionButton;
	public static Font uiFont = defaultFont;
	public static NumberFormat integerFormat = new DecimalFormat("0");
	public static boolean alternativeViewerSupported, alternativeViewerEnabled;
	// post-processing tools: frame types of the results, the tool panel's settings and next button
	public static String[] taskLabels = frameTypes;
	public static JSpinner firstSpinner, secondSpinner;
	/** The spinners' values, taken when a tool starts. */
	public static Object firstValue, secondValue;
	public static JCheckBox includeFirstCheck, includeSecondCheck;
	public static JComboBox<String> modelCombo;
	public static JButton nextButton;
	/** Which values panel a tool starts with: the star colour one when both are set, else the background one. */
	public static boolean backgroundCalibrationEnabled, starCalibrationEnabled;
	/** GeneralImageLoader's background model and degree arguments when a tool loads a file: none. */
	public static Object defaultFlag;
	public static Font labelFont = logFont;

	public static void main(String[] args) {
		osName = System.getProperty("os.name").toLowerCase();
		threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());
		try {
			NativeLibLoader.loadLibraries();
		} catch (RuntimeException | LinkageError e) {
			log += "LibRaw 2021-10 snapshot loading failed... " + e + System.lineSeparator();
		}
		useRawReader = libLoaded;
		AppLog.write(log.trim());
		new GammaLookupTables().initTables();
		executor = Executors.newCachedThreadPool();
		executorService = Executors.newCachedThreadPool();
		workerPool = Executors.newCachedThreadPool();
		SharedResources.firstResource = new SharedResources(executor);
		SharedResources.secondResource = new SharedResources(executorService);
		SharedResources.thirdResource = new SharedResources(workerPool);
		SharedResources.fourthResource = new SharedResources(MainFrame.executor);
		SharedResources.fifthResource = new SharedResources(MainWindow.executor);
		SwingUtilities.invokeLater(() -> new TalbeVik().buildWindow());
	}

	/** The dark Nimbus look, with flat bordered buttons painted by BorderPainter. */
	void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e) {
			AppLog.write("look and feel: " + e);
		}
		UIManager.put("control", Color.DARK_GRAY);
		UIManager.put("nimbusBase", new Color(40, 40, 40));
		UIManager.put("nimbusLightBackground", new Color(50, 50, 50));
		UIManager.put("text", statusColor);
		UIManager.getLookAndFeelDefaults().put("Button[Enabled].backgroundPainter", new BorderPainter(this, new Color(64, 64, 64), Color.GRAY));
		UIManager.getLookAndFeelDefaults().put("Button[MouseOver].backgroundPainter", new BorderPainter(this, new Color(80, 80, 80), statusColor));
		UIManager.getLookAndFeelDefaults().put("Button[Pressed].backgroundPainter", new BorderPainter(this, Color.GRAY, statusColor));
	}

	void buildWindow() {
		setLookAndFeel();
		MainWindow frame = new MainWindow();
		mainFrame = frame;
		parentFrame = frame;
		parentWindow = frame;
		imageViewer = MainWindow.standardView;
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new MainWindowListener(frame));

		JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
		for (int i : loadedFrameTypes) {
			String kind = frameTypes[i];
			addButton(controls, "load " + kind, "load " + kind, "Click to add " + kind + " frames to the frame list.<br><br>FITS, TIFF, PNG, JPEG and camera RAW files can be loaded.")
					.addActionListener(e -> MainFrame.chooseFrames(kind));
		}
		workDirButton = addButton(controls, "work directory", "setWorkDir", "Select a work directory<br><br>\r\nTemporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\nThe program uses your harddrive for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\nAnd try to have your work directory on the fastest harddisk available in your system for optimal speed.");
		workDirButton.addActionListener(new WorkDirChooserListener(frame));
		masterDirButton = addButton(controls, "master frames folder", null, "Click this button to choose where to save the calibration master frames.<br><br>By default, they will be saved in your Work Directory.");
		calibratedDirButton = addButton(controls, "calibrated frames folder", null, "Click this button to choose where to save the calibrated frames.<br><br>By default, they will be saved in your Work Directory.");
		registeredDirButton = addButton(controls, "registered frames folder", null, "Click this button to choose where to save the registered frames.<br><br>By default, they will be saved in your Work Directory.");
		normalizedDirButton = addButton(controls, "normalized frames folder", null, "Click this button to choose where to save the normalized frames.<br><br>By default, they will be saved in your Work Directory.");
		integrationsDirButton = addButton(controls, "integrations folder", null, "Click this button to choose where to save the integrations.<br><br>By default, they will be saved in your Work Directory.");
		// demosaic: CFA frames are demosaiced with the chosen algorithm when loaded
		interpolationCombo = new JComboBox<String>(interpolations);
		interpolationCombo.setToolTipText("demosaic algorithm for colour (CFA) frames; X-Trans frames take bilinear for super pixel, Bayer frames for adaptive and Ha");
		interpolationCombo.addActionListener(e -> Registration.demosaicAlgorithm = Registration.xTransDemosaic = interpolationCombo.getSelectedIndex());
		controls.add(interpolationCombo);
		analyseStarsButton = addButton(controls, "3) ANALYSE STARS", null, null);
		// 3) ANALYSE STARS: the button starts the analysis, or cancels the one running
		analyseStarsButton.addActionListener(e -> {
			if (!StarAnalysisWorker.done) {
				StarAnalysisWorker.current.cancel(true);
			} else {
				StarAnalysisWorker worker = new StarAnalysisWorker();
				worker.addPropertyChangeListener(worker);
				worker.analyse(false, true, null, showStarsCheckBox.isSelected(), false);
			}
		});
		showStarsCheckBox = new JCheckBox("show stars");
		showStarsCheckBox.addItemListener(e -> MainWindow.standardView.repaint());
		sortCheckBox = new JCheckBox("sort frames best to worst");
		sortCheckBox.addItemListener(new SortOrderItemListener(frame));
		lightsStackLabel = new JLabel("lights to stack 100%");
		lightsStackSlider = new JSlider(0, 100, 100);
		lightsStackSlider.addChangeListener(new LightsStackSliderListener(frame));
		lightsStackCountLabel = new JLabel("0 of 0");
		for (JComponent c : new JComponent[] { showStarsCheckBox, sortCheckBox, lightsStackLabel, lightsStackSlider, lightsStackCountLabel }) {
			controls.add(c);
		}
		registerButton = addButton(controls, "4) REGISTER", null, null);
		registerButton.setEnabled(false);
		// saving the image in the viewer
		saveImageButton = addButton(controls, "save image", "saveImage", "Save the image shown in the viewer as FITS, TIFF, PNG or JPEG.<br><br>Choose the folder, the name, the bit depth and, for TIFF, PNG and JPEG, the ICC profile, the dpi and the quality.");
		saveImageButton.addActionListener(new SaveImageDialog());
		// star reduction: on the selected light frame, or else on the image in the viewer
		starReductionButton = addButton(controls, "star reduction", "starReduction", "Reduce the stars of the selected light frame, or else of the image in the viewer, or remove them.<br><br>The tool takes the place of the controls and the frame list until you save or cancel; a saved result is written as a 32-bit float FITS file and opened.");
		starReductionButton.addActionListener(e -> StarReductionState.launch());
		addRegisterOptions(controls, frame);

		CameraProfileReader.updateModelChoices();
		controls.add(distortionModelComboBox);
		controls.add(cameraProfileComboBox);
		// the registration's projection model and dynamic distortion correction
		projectionModelBox = new JComboBox<String>(projectionModels);
		projectionModelBox.setToolTipText("registration model: projective, or calibrated projective (camera matrices and rotations)");
		distortionCorrectionCheckBox = new JCheckBox("dynamic distortion correction (DDC)");
		distortionCorrectionCheckBox.setToolTipText("fit the lens distortion of the frames from their matched stars, unless a camera profile is chosen");
		controls.add(projectionModelBox);
		controls.add(distortionCorrectionCheckBox);

		modeCombo = new JComboBox<String>(modes);
		presetCombo = new JComboBox<String>(presets);
		modeCombo.addActionListener(new ModeComboListener(this));
		controls.add(modeCombo);
		controls.add(presetCombo);
		rotateLabel = new JLabel("rotate: 0 degrees");
		JSlider rotateSlider = new JSlider(-180, 180, 0);
		rotateSlider.addChangeListener(new RotateSliderListener(this));
		horizontalCopLabel = new JLabel("move COP horizontal: 0 degrees");
		horizontalCopSlider = new JSlider(-90, 90, 0);
		horizontalCopSlider.addChangeListener(new HorizontalCopSliderListener(this));
		verticalCopLabel = new JLabel("move COP vertical: 0 degrees");
		verticalCopSlider = new JSlider(-90, 90, 0);
		verticalCopSlider.addChangeListener(new VerticalCopSliderListener(this));
		enableCheckBox = new JCheckBox("rotate and move the centre of projection", true);
		enableCheckBox.addActionListener(new ToggleEnableListener(this));
		enableTarget1 = rotateSlider;
		enableTarget2 = horizontalCopSlider;
		enableTarget3 = verticalCopSlider;
		for (JComponent c : new JComponent[] { enableCheckBox, rotateLabel, rotateSlider, horizontalCopLabel, horizontalCopSlider, verticalCopLabel, verticalCopSlider }) {
			controls.add(c);
		}
		applyMode(modes[0]);

		confirmCometButton = addButton(controls, "Confirm", "confirm Comet", null);
		confirmCometButton.addActionListener(new ConfirmCometListener(this));
		skipCometButton = addButton(controls, "Skip", "skipImage", null);
		skipCometButton.addActionListener(new SkipImageListener(this));
		// comet mode: the buttons answer the comet search of a registration run, so they are
		// enabled while it runs
		cancelCometButton = addButton(controls, "Cancel", "cancel Comet", null);
		cancelCometButton.addActionListener(new CancelCometListener(this));
		setCometButtonsEnabled(false);
		controls.add(verifyLastCometBox);

		logArea = new JTextArea(10, 80);
		logArea.setFont(logFont);
		logArea.setEditable(false);
		logArea.setText(AppLog.pending.toString());
		// the display stretch under the viewer
		JPanel viewerPanel = new JPanel(new BorderLayout());
		viewerPanel.add(MainWindow.standardView, BorderLayout.CENTER);
		MainWindow.sliderPanel = new SliderPanel();
		viewerPanel.add(MainWindow.sliderPanel, BorderLayout.SOUTH);
		MainWindow.fileNameLabel.setForeground(statusColor);
		viewerPanel.add(MainWindow.fileNameLabel, BorderLayout.NORTH);
		JSplitPane lists = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(MainFrame.frameList()), new JScrollPane(logArea));
		// the post-processing tools beside the log
		lists.getBottomComponent().setPreferredSize(new Dimension(340, 230));
		lists.setBottomComponent(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lists.getBottomComponent(), ProcessingController.toolPanel()));
		// a tool panel takes the place of the controls (defaultContent in mainPanel) and the
		// viewer the place of the lists (rightComponent in splitPane)
		rightComponent = lists;
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, viewerPanel, rightComponent);
		splitPane.setResizeWeight(0.8);
		JPanel controlsTop = new JPanel(new BorderLayout());
		controlsTop.add(controls, BorderLayout.NORTH);
		defaultContent = new JScrollPane(controlsTop);
		toolScrollPane = new JScrollPane();
		toolScrollPane.setVisible(false);
		toolScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(defaultContent);
		statusLabel = new JLabel("no new reference frame set");
		statusLabel.setForeground(statusColor);
		frame.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainPanel, splitPane), BorderLayout.CENTER);
		frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
		frame.setSize(new Dimension(1280, 860));
		frame.setVisible(true);
	}

	static JButton addButton(JPanel panel, String text, String command, String tip) {
		JButton button = new JButton(text);
		button.setActionCommand(command);
		if (tip != null) {
			button.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n" + tip + "\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		}
		panel.add(button);
		return button;
	}

	/** The first mode keeps the default composition, so only the second mode lets a preset be chosen. */
	public static void applyMode(String mode) {
		presetCombo.setEnabled(mode.equals(modes[1]));
	}

	/**
	 * The 4) REGISTER button's listener and progress, the register options, the orientation button
	 * and the normalize options. A ticked register or normalize box skips that step, so it
	 * disables the step's options.
	 */
	void addRegisterOptions(JPanel controls, MainWindow frame) {
		registerButton.setActionCommand("4) REGISTER");
		registerButton.addActionListener(new Registration());
		registerProgress = new JProgressBar(0, 100);
		registerProgress.setStringPainted(true);
		registrationModeBox = new JComboBox<String>(registrationModes);
		sameCameraCheckBox = new JCheckBox("same camera and optics", true);
		registerCheckBox = new JCheckBox("skip 4) REGISTER");
		registerCheckBox.addActionListener(new RegisterToggleListener(this));
		normalizeCheckBox = new JCheckBox("skip 5) NORMALIZE");
		normalizeCheckBox.addActionListener(new NormalizeToggleListener(this));
		normalizeAffected1 = new JComboBox<String>(new String[] { "regular normalization", "advanced normalization" });
		normalizeAffected2 = new JComboBox<String>(new String[] { "additive with scaling", "multiplicative with scaling", "additive", "multiplicative" });
		normalizeAffected3 = new JCheckBox("neutralize background");
		normalizeAffected4 = new JCheckBox("local normalization correction");
		for (JComponent c : new JComponent[] { registerProgress, registrationModeBox, sameCameraCheckBox, registerCheckBox }) {
			controls.add(c);
		}
		orientationButton = addButton(controls, "adjust orientation", "adjustOrientation", "Turns the registered result a quarter turn.<br><br>Before registration, the request waits until the registered frames are ready.");
		orientationButton.addActionListener(new OrientationActionListener(frame));
		for (JComponent c : new JComponent[] { normalizeCheckBox, normalizeAffected1, normalizeAffected2, normalizeAffected3, normalizeAffected4 }) {
			controls.add(c);
		}
		// the comet mode's controls, shown with the comet mode's tools
		cometModeBox = new JComboBox<String>(new String[] { "stars without proper motion", "comet", "comet and stars", "stars with proper motion" });
		composeModeBox = new JComboBox<String>(new String[] { "composition" });
		colorModeBox = new JComboBox<String>(new String[] { "color" });
		verifyLastCometBox = new JCheckBox("verify the comet in the last frame");
		cometSelectButton = new JButton("select comet");
	}

	/** Enables or disables the Confirm, Skip and Cancel buttons of the comet search. */
	public static void setCometButtonsEnabled(boolean enabled) {
		confirmCometButton.setEnabled(enabled);
		skipCometButton.setEnabled(enabled);
		cancelCometButton.setEnabled(enabled);
	}

	/** Enables or disables the register options. */
	public static void setRegistrationEnabled(boolean enabled) {
		registrationModeBox.setEnabled(enabled);
		sameCameraCheckBox.setEnabled(enabled);
		projectionModelBox.setEnabled(enabled);
		distortionCorrectionCheckBox.setEnabled(enabled);
		MainWindow.updateControls();
	}
}
