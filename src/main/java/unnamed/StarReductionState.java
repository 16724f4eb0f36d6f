package unnamed;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * The state of one star reduction session, shared by its panel, listeners and loader: the
 * controls the loader drives, the loaded original and the result, the star analysis and the
 * running calculation. launch() opens the tool from the main window.
 */
public class StarReductionState {

	JLabel statusLabel;
	JToggleButton showToggle;
	/** calculate, the session's cancel, cancel calculation and save. */
	JButton calculateButton, cancelButton, cancelCalculationButton, saveButton;
	JProgressBar progressBar;
	/** The loaded original, and the star-reduced or starless result of the last calculation. */
	Object[] imageData, result;
	/** Whether the result is starless. */
	boolean starless;
	StarAnalysis starAnalysis;
	volatile StarReducerImageLoader calculation;
	boolean analysisValid;
	/** True until a calculation has given a result; meanwhile the progress bar shows every stage. */
	boolean reloadNeeded = true;
	/** True while the tool is open. */
	boolean reducing;
	int dividerLocation;

	/**
	 * Opens the tool on the light frame selected in the frame list, or else on the image in the
	 * viewer. The session runs off the event thread; a saved result is written as a 32-bit float
	 * FITS file and opened.
	 */
	public static void launch() {
		int row = MainFrame.frameListTable == null ? -1 : MainFrame.frameListTable.getSelectedRow();
		File file = row >= 0 && TalbeVik.frameTypes[0].equals(MainFrame.fileTable[row][1]) ? (File) MainFrame.fileTable[row][2] : null;
		Object[] data = file == null ? ViewerState.renderedData : null;
		if (file == null && data == null) {
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, "Select a light frame in the frame list, or show an image in the viewer.", "star reduction",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		StarReductionState state = new StarReductionState();
		Future<?> session = MainWindow.executor.submit(() -> {
			try {
				StarReductionPanel panel = new StarReductionPanel(state, file, data);
				state.reducing = false;
				if (panel.isSaved()) {
					state.save();
				}
			} catch (RuntimeException | InterruptedException | ExecutionException e) {
				ErrorReporter.report(e, "STAR REDUCER TOOL");
			}
		});
		// The panel builds its controls on the session's thread. The look and feel's styles are not
		// safe for two threads, so this (event) thread waits until the first calculation is started,
		// which is after the controls are built.
		while (state.calculation == null && !session.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Saves the result in the work directory (else beside its source) as "name-starreduced" or
	 * "name-starless", then opens the file as a processed frame.
	 */
	void save() throws InterruptedException, ExecutionException {
		Object[] data = result;
		File source = (File) data[16];
		String title = (source != null ? FileNameUtil.getBaseName(source) : "image-viewer-image") + (starless ? "-starless" : "-starreduced");
		File folder = MainWindow.workDir != null ? MainWindow.workDir : source != null ? source.getAbsoluteFile().getParentFile() : new File(System.getProperty("user.home"));
		ImageSaveTask task = ImageSaveTask.processedFrame(folder, title, "FITS", "32 bits floats", 0, null, 72, data);
		task.run();
		File saved = task.get();
		result = null;
		if (saved != null) {
			AppLog.write("STAR REDUCER TOOL: saved " + saved);
			ImageOpenTask open = new ImageOpenTask(false, new File[] { saved }, TalbeVik.frameTypes[4], false, false, false, true, true, null, null);
			open.addPropertyChangeListener(open);
			MainFrame.executor.submit(open);
		}
	}
}
