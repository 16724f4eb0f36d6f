/*
 * Opens each file twice in the background thread: ImageLoader reads its header to check that it is
 * readable and to get the header's frame type and colour mode, then GeneralImageLoader.linear, run
 * in the same thread, gives the pixel data. Every frame that loads adds four table rows to rows
 * and every failure adds its message to failures. done() then appends all rows to the four
 * MainFrame tables at once, shows the first frame, clears the busy flags and lists any failures in
 * one dialog.
 */
package unnamed;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * Opens files as frames of one type into the frame list (MainFrame.fileTable, checkboxTable,
 * metadataTable and frameDataTable) and shows the first one in the viewer. A file that can't be
 * read is reported with ImageLoader's message, and the others still load. With no files it only
 * shows the lists again and clears the busy state. The task listens to itself for its progress.
 */
public class ImageOpenTask extends SwingWorker<Object[], Void> implements PropertyChangeListener {

	/** True while an ImageOpenTask runs. */
	public static volatile boolean busy;

	final File[] files;
	final String frameType;
	final boolean showFirst;
	final String[] filterNames, sessionNames;
	/**
	 * One entry per loaded frame, always in the order file, checkbox, metadata, frame-data row;
	 * append() picks them by that index.
	 */
	final ArrayList<Object[][]> rows = new ArrayList<>();
	final JTextArea failures = new JTextArea();

	/*
	 * Arguments 0, 3, 4 and 5 are fixed by the callers (saveData is argument 3) and change nothing
	 * in opening; argument 6 is always true: the lists are shown again afterwards.
	 */
	public ImageOpenTask(boolean a0, File[] files, String frameType, boolean saveData, boolean a4, boolean a5, boolean a6, boolean show, String[] filterNames,
			String[] sessionNames) {
		this.files = files;
		this.frameType = frameType;
		this.showFirst = show;
		this.filterNames = filterNames;
		this.sessionNames = sessionNames;
		// Set here so the flag is already true before the worker starts; only done() clears it.
		busy = true;
	}

	@Override
	protected Object[] doInBackground() {
		busy = true;
		if (files == null) {
			// done() still runs, appends nothing and clears the busy flags.
			return null;
		}
		Object[] shown = null;
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			File file = files[i];
			// listed() matches fileRow[2], the File that rows() stores, so a file is never listed
			// twice.
			if (file == null || listed(file)) {
				continue;
			}
			ImageLoader imageLoader = new ImageLoader();
			Object[] opened = imageLoader.loadImage(file, FileNameUtil.getImageType(file));
			if (!(Boolean) opened[0]) {
				fail(file, ((JTextArea) opened[1]).getText());
				continue;
			}
			String headerType = imageLoader.getFrameType();
			String colorMode = imageLoader.getColorMode();
			imageLoader.clear();
			GeneralImageLoader loader = GeneralImageLoader.linear(file);
			// run() executes the loader in this thread, so get() returns at once; its IOException
			// arrives wrapped in ExecutionException.
			loader.run();
			Object[] data;
			try {
				data = loader.get();
			} catch (InterruptedException e) {
				return null;
			} catch (ExecutionException e) {
				fail(file, e.getCause().getMessage() != null ? e.getCause().getMessage() : String.valueOf(e.getCause()));
				continue;
			}
			if (data[43] == null) {
				data[43] = filterNames;
			}
			if (data[44] == null) {
				data[44] = sessionNames;
			}
			// A mismatch is only logged when the header names a known frame type; the chosen
			// frameType always wins.
			if (Arrays.asList(TalbeVik.frameTypes).contains(headerType) && !headerType.equals(frameType)) {
				AppLog.write("LOAD FRAMES: " + file.getName() + " : its header names it a " + headerType + " frame, loaded as " + frameType);
			}
			rows.add(rows(file, data, colorMode));
			AppLog.write("LOAD FRAMES: " + file.getName() + " : loaded as " + frameType);
			if (shown == null && showFirst) {
				shown = data;
			}
			// Skipped and failed files set no progress, so it can jump: with 4 files, the second
			// loaded gives 50%.
			setProgress(100 * (i + 1) / files.length);
		}
		return shown;
	}

	private boolean listed(File file) {
		for (Object[] row : MainFrame.fileTable) {
			if (file.equals(row[2])) {
				AppLog.write("LOAD FRAMES: " + file.getName() + " : already in the frame list");
				return true;
			}
		}
		return false;
	}

	private void fail(File file, String message) {
		AppLog.write("LOAD FRAMES: " + file.getName() + " : can't be loaded : " + message.replace(System.lineSeparator(), " "));
		failures.append(file.getPath() + System.lineSeparator() + message + System.lineSeparator() + System.lineSeparator());
	}

	/** The rows of the four tables for one frame. */
	private Object[][] rows(File file, Object[] data, String colorMode) {
		int width = ((BufferedImage) data[1]).getWidth();
		int height = ((BufferedImage) data[1]).getHeight();
		Object[] fileRow = new Object[17];
		fileRow[0] = true;
		fileRow[1] = frameType;
		fileRow[2] = file;
		fileRow[4] = data[18] == null ? 0.0 : data[18];
		fileRow[5] = data[20] == null ? "" : data[20];
		fileRow[10] = "";
		// Filter names are joined with "+", so {"R","G"} gives "R+G"; the colour mode is used only
		// when slot 43 is still null.
		fileRow[12] = data[43] != null ? String.join("+", (String[]) data[43]) : colorMode;
		fileRow[14] = new int[] { width, height };
		fileRow[16] = data[0];
		Object[] checkboxRow = new Object[9];
		checkboxRow[4] = width;
		checkboxRow[5] = height;
		// selected for processing once 3) ANALYSE STARS has measured it
		checkboxRow[6] = false;
		checkboxRow[8] = false;
		// The INSTRUME pair is present only when the header gave slot 19.
		Object[] metadataRow = { file, data[19] == null ? null : new String[] { "INSTRUME", (String) data[19] } };
		Object[] frameDataRow = new Object[11];
		frameDataRow[0] = file;
		frameDataRow[10] = data[42];
		return new Object[][] { fileRow, checkboxRow, metadataRow, frameDataRow };
	}

	private static Object[][] append(Object[][] table, ArrayList<Object[][]> rows, int index) {
		// With a 3-row table and 2 frames, the result has 5 rows and the frames' rows at 3 and 4.
		Object[][] longer = Arrays.copyOf(table, table.length + rows.size());
		for (int i = 0; i < rows.size(); i++) {
			longer[table.length + i] = rows.get(i)[index];
		}
		return longer;
	}

	@Override
	protected void done() {
		// Rows are appended even after a cancel, so frames loaded before it stay in the list.
		MainFrame.fileTable = append(MainFrame.fileTable, rows, 0);
		MainFrame.checkboxTable = append(MainFrame.checkboxTable, rows, 1);
		MainFrame.metadataTable = append(MainFrame.metadataTable, rows, 2);
		MainFrame.frameDataTable = append(MainFrame.frameDataTable, rows, 3);
		MainWindow.fileTable = MainFrame.frameDataTable;
		MainFrame.updateFrameList();
		try {
			// get() on a cancelled task would throw CancellationException, hence the check.
			Object[] shown = isCancelled() ? null : get();
			if (shown != null) {
				ImageDisplay.show(shown);
			}
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "ImageOpenTask");
		}
		MainWindow.busy = false;
		MainWindow.iAmBusy = false;
		busy = false;
		// All failures are shown together, and only when a display exists.
		if (failures.getDocument().getLength() > 0 && !GraphicsEnvironment.isHeadless()) {
			failures.setEditable(false);
			JOptionPane.showMessageDialog(TalbeVik.parentFrame, failures, "Some frames can't be loaded", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The load's progress in the status bar. */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("progress".equals(event.getPropertyName()) && files != null) {
			TalbeVik.statusLabel.setText("loading frames: " + event.getNewValue() + "%");
		}
	}
}
