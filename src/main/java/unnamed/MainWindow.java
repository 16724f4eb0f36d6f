package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;

import talbeVik.AppLog;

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

	public MainWindow() {
		super("Astro Pixel Processor");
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

	/** A new work directory starts without the results that were kept in the old one. */
	public static void resetWorkState() {
		MainFrame.registeredImages = null;
		MainFrame.normalizedImages = null;
		AppLog.write("work directory: " + (workDir == null ? "not set" : workDir.getAbsolutePath()));
	}

	public static void logMessage(String message) {
		AppLog.write(message);
	}

	// 4) REGISTER: the busy state of the steps, and the orientation tool
	public static volatile boolean busy, registrationPending, orientationRequested;
	public static OrientationTool orientationTool = new OrientationTool();
	public static ViewerState orientationTask;
	public static ExecutorService workers = Executors.newCachedThreadPool();

	/**
	 * Enables 4) REGISTER while a run can be stopped, or started: nothing else busy, the stars
	 * analysed and registration not disabled.
	 */
	public static void updateControls() {
		talbeVik.TalbeVik.registerButton.setEnabled(Registration.running
				|| !busy && StarAnalysisState.analysisDone && !talbeVik.TalbeVik.registerCheckBox.isSelected());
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
}
