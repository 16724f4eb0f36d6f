package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * The main window, and the state of the work directory and the main window's tasks.
 */
public class MainWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	public static File workDir, activeWorkDir;
	public static boolean workDirSet;
	/** True while frames are being worked on; set back by updateState. */
	public static boolean activeFrames;
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static ImageViewer standardView = new ImageViewer();
	// display stretch under the viewer
	public static SliderPanel sliderPanel;
	// saving images
	public static ExecutorService saveExecutor = Executors.newCachedThreadPool();

	// frame loading and the viewer
	/** The frame-data table: the same array as MainFrame.frameDataTable ([0] File, [10] double[]). */
	public static Object[][] fileTable = MainFrame.frameDataTable;
	/** The busy state of the main window; ImageOpenTask clears both names. */
	public static volatile boolean busy, iAmBusy;
	/** Renders the viewer's image, one ViewerState after the other. */
	public static ExecutorService workers = Executors.newSingleThreadExecutor();

	// 3) ANALYSE STARS: the analysed light frames (rows of the frame list) and the lights to stack
	public static int[] lights;
	public static int lightCount;
	public static LightsStackTask lightsTask;
	public static ExecutorService lightsWorkers = Executors.newCachedThreadPool();

	public MainWindow() {
		super("TalbeVik");
		getContentPane().setLayout(new BorderLayout());
	}

	/**
	 * Sets whether frames are active and whether the window's controls take input, and returns
	 * the previous activeFrames flag so that the caller can restore it.
	 */
	public static boolean updateState(boolean active, boolean calibrating, boolean registering, boolean enabled, boolean integrating) {
		boolean before = activeFrames;
		activeFrames = active || calibrating || registering || integrating;
		if (talbeVik.TalbeVik.mainPanel != null) {
			talbeVik.TalbeVik.mainPanel.setEnabled(enabled);
		}
		return before;
	}

	public static Dimension dialogSize() {
		return new Dimension(900, 600);
	}

	/** Logs the work directory; the results of 4) REGISTER and 5) NORMALIZE are held in memory and stay. */
	public static void resetWorkState() {
		AppLog.write("work directory: " + (workDir == null ? "not set" : workDir.getAbsolutePath()));
	}

	public static void logMessage(String message) {
		AppLog.write(message);
	}

	// 4) REGISTER: the busy state of the steps, and the orientation tool
	public static volatile boolean registrationPending, orientationRequested;
	public static OrientationTool orientationTool = new OrientationTool();
	public static ViewerState orientationTask;

	/**
	 * Enables 4) REGISTER while a run can be stopped, or started: nothing else busy, the stars
	 * analysed by a run that finished and registration not disabled.
	 */
	public static void updateControls() {
		talbeVik.TalbeVik.registerButton.setEnabled(Registration.running
				|| !busy && StarAnalysisState.analysisDone && !StarAnalysisState.analysisCancelled && !talbeVik.TalbeVik.registerCheckBox.isSelected());
	}

	/** Gives the step button of the label its label back, once its run is over. */
	public static void resetButton(String label) {
		if (label.equals(talbeVik.TalbeVik.registerButton.getActionCommand())) {
			talbeVik.TalbeVik.registerButton.setText(label);
		}
	}

	/** Stops the viewer task that is rendering, so that a new one can take its place. */
	public static void cancelRunning() {
		if (orientationTask != null) {
			orientationTask.cancel(true);
		}
	}

	/**
	 * Rebuilds the lights from the frame list: the enabled light frames that star analysis has
	 * measured, null if none; then shows how many of them are selected to stack.
	 */
	public static void refreshLights() {
		Object[][] frames = MainFrame.fileTable, boxes = MainFrame.checkboxTable;
		int[] rows = new int[frames == null || boxes == null ? 0 : Math.min(frames.length, boxes.length)];
		int n = 0, selected = 0;
		for (int i = 0; i < rows.length; i++) {
			if ((Boolean) frames[i][0] && ((String) frames[i][1]).contains(TalbeVik.frameTypes[0]) && boxes[i] != null && boxes[i][3] != null && !Boolean.TRUE.equals(boxes[i][8])) {
				rows[n++] = i;
				selected += Boolean.TRUE.equals(boxes[i][6]) ? 1 : 0;
			}
		}
		lights = n == 0 ? null : Arrays.copyOf(rows, n);
		lightCount = n;
		if (TalbeVik.lightsStackCountLabel != null) {
			TalbeVik.lightsStackCountLabel.setText(selected + " of " + n);
		}
		MainFrame.updateFrameList();
		standardView.repaint();
	}

	// star reduction: the name of the image in the viewer, and the layout after a tool closes
	public static javax.swing.JLabel fileNameLabel = new javax.swing.JLabel(" ");

	public static void refreshLayout() {
		if (TalbeVik.mainFrame != null) {
			TalbeVik.mainFrame.getContentPane().revalidate();
			TalbeVik.mainFrame.repaint();
		}
	}

	// post-processing tools: the frame list the tools take their frame from and its selection
	// listener, the tool panel's parts, the output folder and the tools' pools
	public static JTable resultTable;
	public static ListSelectionModel selectionModel;
	public static ListSelectionListener selectionListener;
	public static RatioPanel ratioPanel;
	public static CalibrationPanel starCalibrationPanel, backgroundPanel;
	/** Shows the chart of the last tool; ChartResizeListener keeps it laid out. */
	public static JPanel resultPanel;
	/** Where the tools save their results: the work directory, else the folder of the image. */
	public static File outputDirectory;
	public static Object outputSettings;
	public static ExecutorService modellerExecutor = Executors.newCachedThreadPool();
	public static ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
	/** One task after the other, so that a tool's first result opens before its second. */
	public static ExecutorService openExecutor = Executors.newSingleThreadExecutor();

	/** Drops the charts of a cancelled tool; the next relayout leaves the result panel empty. */
	public static void resetView() {
		ChartResizeListener.finalMasterColorChartFull = null;
		ChartResizeListener.finalMasterColorChartSmall = null;
	}
}
