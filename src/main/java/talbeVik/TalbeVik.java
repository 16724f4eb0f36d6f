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
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import unnamed.CameraProfileReader;
import unnamed.ImageViewer;
import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.SharedResources;
import unnamed.SliderPanel;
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
	public static ImageViewer imageProcessor;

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
		imageProcessor = MainWindow.standardView;
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new MainWindowListener(frame));

		JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
		workDirButton = addButton(controls, "work directory", "setWorkDir", "Select a work directory<br><br>\r\nTemporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\nAPP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\nAnd try to have your work directory on the fastest harddisk available in your system for optimal speed.");
		workDirButton.addActionListener(new WorkDirChooserListener(frame));
		masterDirButton = addButton(controls, "master frames folder", null, "Click this button to choose where to save the calibration master frames.<br><br>By default, they will be saved in your Work Directory.");
		calibratedDirButton = addButton(controls, "calibrated frames folder", null, "Click this button to choose where to save the calibrated frames.<br><br>By default, they will be saved in your Work Directory.");
		registeredDirButton = addButton(controls, "registered frames folder", null, "Click this button to choose where to save the registered frames.<br><br>By default, they will be saved in your Work Directory.");
		normalizedDirButton = addButton(controls, "normalized frames folder", null, "Click this button to choose where to save the normalized frames.<br><br>By default, they will be saved in your Work Directory.");
		integrationsDirButton = addButton(controls, "integrations folder", null, "Click this button to choose where to save the integrations.<br><br>By default, they will be saved in your Work Directory.");
		analyseStarsButton = addButton(controls, "3) ANALYSE STARS", null, null);
		analyseStarsButton.setEnabled(false);
		registerButton = addButton(controls, "4) REGISTER", null, null);
		registerButton.setEnabled(false);

		CameraProfileReader.updateModelChoices();
		controls.add(distortionModelComboBox);
		controls.add(cameraProfileComboBox);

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

		logArea = new JTextArea(10, 80);
		logArea.setFont(logFont);
		logArea.setEditable(false);
		logArea.setText(AppLog.pending.toString());
		// the display stretch under the viewer
		JPanel viewerPanel = new JPanel(new BorderLayout());
		viewerPanel.add(MainWindow.standardView, BorderLayout.CENTER);
		MainWindow.sliderPanel = new SliderPanel();
		viewerPanel.add(MainWindow.sliderPanel, BorderLayout.SOUTH);
		rightComponent = new JSplitPane(JSplitPane.VERTICAL_SPLIT, viewerPanel, new JScrollPane(logArea));
		((JSplitPane) rightComponent).setResizeWeight(0.8);
		JPanel controlsTop = new JPanel(new BorderLayout());
		controlsTop.add(controls, BorderLayout.NORTH);
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(controlsTop), rightComponent);
		defaultContent = splitPane;
		toolScrollPane = new JScrollPane();
		toolScrollPane.setVisible(false);
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(defaultContent);
		statusLabel = new JLabel("no new reference frame set");
		statusLabel.setForeground(statusColor);
		frame.getContentPane().add(mainPanel, BorderLayout.CENTER);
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
}
