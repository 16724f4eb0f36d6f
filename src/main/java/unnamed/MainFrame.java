package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The frame-list, registration and comet state of the main window.
 */
public class MainFrame {

	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static Object[][][] registeredImages;
	public static Object[][][] normalizedImages;
	public static int horizontalCop, verticalCop, rotateAngle;
	public static volatile boolean cometWaiting, cometAborted, cometConfirmed, skipRequested;
	public static volatile boolean cometSelectionMade, cometSelectionReset;

	/** Drops the comet selection that the user made in the viewer. */
	public static void resetComet() {
		cometSelectionMade = false;
		cometSelectionReset = false;
	}

	// placeholders for merge (frame list): the tables and reference of the frame-loading step
	public static Object[][] fileTable, checkboxTable, metadataTable, frameDataTable;
	public static java.io.File referenceFile;

	// 4) REGISTER: instrument groups, channel names, the pools of the registration sub-tasks, and
	// the comet search shown in the viewer
	public static Object[][] instrumentTable;
	public static String[] channelNames = { "luminance", "red", "green", "blue", "hydrogen alpha", "oxygen III", "sulfur II" };
	public static ExecutorService multiViewExecutor = Executors.newCachedThreadPool();
	public static ExecutorService rotationExecutor = Executors.newCachedThreadPool();
	public static ExecutorService calibrationExecutor = Executors.newCachedThreadPool();
	public static ExecutorService cometExecutor = Executors.newCachedThreadPool();
	public static Object loaderSettings;
	public static double displayScale = 1.0;
	public static volatile boolean autoStretch, searchAreaEnlarged, skipCometDetection, imageViewActive, cometDetectionActive, cometMarked;
	public static volatile int cometBoxMinX, cometBoxMaxX, cometBoxMinY, cometBoxMaxY;

	public static void updateImageView() {
		repaintImage();
	}

	public static void repaintImage() {
		javax.swing.SwingUtilities.invokeLater(MainWindow.standardView::repaint);
	}
}
