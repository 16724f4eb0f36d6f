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

	// frame list (read by 3) ANALYSE STARS): [0] Boolean enabled, [1] frame type, [2] File, ...; star analysis results
	public static Object[][] fileTable, checkboxTable;

	/** Drops the comet selection that the user made in the viewer. */
	public static void resetComet() {
		cometSelectionMade = false;
		cometSelectionReset = false;
	}
}
