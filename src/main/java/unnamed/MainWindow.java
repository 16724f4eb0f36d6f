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
}
