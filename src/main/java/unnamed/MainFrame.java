package unnamed;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import talbeVik.TalbeVik;

/**
 * The frame-list, registration and comet state of the main window.
 */
public class MainFrame {

	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static Object[][][] registeredImages;
	public static Object[][][] normalizedImages;
	public static int horizontalCop, verticalCop, rotateAngle;
	public static volatile boolean cometAborted, cometConfirmed;
	public static volatile boolean cometSelectionMade, cometSelectionReset;

	/** Drops the comet selection that the user made in the viewer. */
	public static void resetComet() {
		cometSelectionMade = false;
		cometSelectionReset = false;
	}

	// comet mode: the registration run whose comet search the Confirm, Skip and Cancel buttons
	// answer; cometDetectionActive is true while the search of a frame waits, skipCometDetection
	// skips that frame
	public static RegistrationWorker cometWorker;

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

	// the frame list: one row per loaded frame, in the same order in all four tables
	/** [0] Boolean enabled, [1] frame type, [2] File, [4] Double exposure, [5] date, [10] " REF" mark, [12] channel, [14] int[] {w,h}, [16] key. */
	public static Object[][] fileTable = new Object[0][];
	/** [0] star count, [1] weight, [2] FWHM, [3] stars, [4]/[5] Integer width/height, [6] Boolean selected, [8] Boolean analysis skipped. */
	public static Object[][] checkboxTable = new Object[0][];
	/** [0] File, [1] String[] header keywords and values of the instrument. */
	public static Object[][] metadataTable = new Object[0][];
	/** [0] File, [10] double[] per-file statistics; MainWindow.fileTable is this table. */
	public static Object[][] frameDataTable = new Object[0][];
	public static File referenceFile;
	public static JTable frameListTable;
	static File lastDirectory;

	/** The columns of fileTable that the frame list shows. */
	static final int[] shownColumns = { 0, 1, 2, 4, 5, 10, 12, 14 };
	static final String[] columnNames = { "", "frame type", "file", "exposure (s)", "date", "reference", "channel", "size", "stars", "quality", "FWHM", "stack",
			"registration" };

	static final AbstractTableModel frameListModel = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return fileTable.length;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Class<?> getColumnClass(int column) {
			return column == 0 || column == 11 ? Boolean.class : Object.class;
		}

		public Object getValueAt(int row, int column) {
			Object value = column < shownColumns.length ? fileTable[row][shownColumns[column]] : result(row, column - shownColumns.length);
			if (value instanceof int[] size) {
				return size[0] + " x " + size[1];
			}
			return value instanceof File file ? file.getName() : value;
		}

		public boolean isCellEditable(int row, int column) {
			return column == 0;
		}

		public void setValueAt(Object value, int row, int column) {
			fileTable[row][0] = value;
		}
	};

	/**
	 * The star analysis of a frame (stars, quality, FWHM, selected to stack), then its registration:
	 * "error - matches" or "ref", and the star count, quality score and FWHM it rescales.
	 */
	static Object result(int row, int column) {
		Object[] boxes = row < checkboxTable.length ? checkboxTable[row] : null, registered = ResultStore.get((File) fileTable[row][2]);
		if (column == 4) {
			return registered == null ? null : (Boolean) registered[4] ? registered[5] : "not registered";
		}
		if (boxes == null || boxes[3] == null) {
			return null;
		}
		Object value = column == 3 ? boxes[6] : registered != null && (Boolean) registered[4] ? registered[new int[] { 14, 12, 13 }[column]] : boxes[column];
		if (value instanceof float[] fwhm) {
			value = new double[] { fwhm[0], fwhm[1] };
		}
		if (value instanceof double[] fwhm) {
			return TalbeVik.percentFormat.format(fwhm[0]) + " x " + TalbeVik.percentFormat.format(fwhm[1]);
		}
		return value instanceof Float || value instanceof Double ? TalbeVik.percentFormat.format(value) : value;
	}

	/** The frame list of the main window: selecting a row shows its frame; its menu sets or clears the reference. */
	public static JTable frameList() {
		frameListTable = new JTable(frameListModel) {
			// the menu acts on the row under the pointer, which the right-click selects
			@Override
			public Point getPopupLocation(MouseEvent event) {
				int row = event == null ? -1 : rowAtPoint(event.getPoint());
				if (row >= 0) {
					setRowSelectionInterval(row, row);
				}
				return super.getPopupLocation(event);
			}
		};
		frameListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		frameListTable.setPreferredScrollableViewportSize(new Dimension(600, 150));
		frameListTable.getSelectionModel().addListSelectionListener(MainWindow.selectionListener = e -> {
			if (!e.getValueIsAdjusting() && frameListTable.getSelectedRow() >= 0) {
				showFrame((File) fileTable[frameListTable.getSelectedRow()][2]);
			}
		});
		ReferenceFrameActions actions = new ReferenceFrameActions();
		JPopupMenu menu = new JPopupMenu();
		for (String[] item : new String[][] { { "set as reference frame", "setReference" }, { "clear reference frame", "clearReference" } }) {
			JMenuItem menuItem = new JMenuItem(item[0]);
			menuItem.setActionCommand(item[1]);
			menuItem.addActionListener(actions);
			menu.add(menuItem);
		}
		frameListTable.setComponentPopupMenu(menu);
		return frameListTable;
	}

	/** The file chooser of a load control: the chosen files are opened as frames of that kind, the first one shown. */
	public static void chooseFrames(String frameType) {
		JFileChooser chooser = new JFileChooser(lastDirectory);
		chooser.setDialogTitle("Please select your " + frameType + " frames");
		chooser.setMultiSelectionEnabled(true);
		chooser.setPreferredSize(MainWindow.dialogSize());
		if (chooser.showOpenDialog(TalbeVik.parentFrame) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFiles().length > 0) {
			lastDirectory = chooser.getCurrentDirectory();
			ImageOpenTask task = new ImageOpenTask(false, chooser.getSelectedFiles(), frameType, false, false, false, true, true, null, null);
			task.addPropertyChangeListener(task);
			executor.submit(task);
		}
	}

	/** Loads a frame of the list and shows it in the viewer. */
	static void showFrame(File file) {
		executor.submit(() -> {
			GeneralImageLoader loader = GeneralImageLoader.linear(file);
			loader.run();
			try {
				ImageDisplay.show(loader.get());
			} catch (InterruptedException ignore) {
			} catch (ExecutionException e) {
				ErrorReporter.report(e, "GeneralImageLoader");
			}
		});
	}

	/** Shows the tables' rows again after they changed. */
	static void updateFrameList() {
		frameListModel.fireTableDataChanged();
	}
}
