package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * Starts the post-processing tools: a CalibrationWorker on the frame chosen in the frame list, or
 * on the image in the viewer when no frame is chosen. A tool asked for while another runs waits
 * as the pending task; "next light" runs the last tool on the next light frame of the list.
 */
public class ProcessingController {

	/** The tools' task labels, and the names of their buttons. */
	static final String[] TOOLS = { "Remove Light Pollution/ Gradients Task", "Calibrate Background Task", "Star Color Calibration Task", "Remove Vignetting Task" };
	static final String[] NAMES = { "remove light pollution", "calibrate background", "star color calibration", "remove vignetting" };

	CalibrationWorker processingTask;
	Runnable pendingTask;
	boolean moveOnAfterThisTask;
	String toolName, fileName, lastLabel;
	int lastRow = -1;

	/** Starts the tool on the frame chosen in the frame list, else on the image in the viewer. */
	public void start(String taskLabel) {
		int row = MainWindow.resultTable.getSelectedRow();
		if (row < 0 && ViewerState.renderedData == null) {
			AppLog.write(toolName(taskLabel) + ": choose a frame in the frame list, or show an image in the viewer");
			return;
		}
		start(taskLabel, row < 0 ? null : (File) MainFrame.fileTable[row][2], row < 0 ? ViewerState.renderedData.clone() : null, row);
	}

	/** Runs the last tool on the light frame after the last one it ran on. */
	void next() {
		int row = nextLight(lastRow);
		if (row >= 0) {
			start(lastLabel, (File) MainFrame.fileTable[row][2], null, row);
		}
	}

	private static int nextLight(int row) {
		for (int i = row + 1; row >= 0 && i < MainFrame.fileTable.length; i++) {
			if (TalbeVik.frameTypes[0].equals(MainFrame.fileTable[i][1])) {
				return i;
			}
		}
		return -1;
	}

	private static String toolName(String taskLabel) {
		return NAMES[java.util.Arrays.asList(TOOLS).indexOf(taskLabel)].toUpperCase();
	}

	private void start(String taskLabel, File file, Object[] data, int row) {
		if (processingTask != null) {
			pendingTask = () -> start(taskLabel, file, data, row);
			AppLog.write(toolName(taskLabel) + ": starts when " + toolName + " is done");
			return;
		}
		File source = file != null ? file : (File) data[16];
		toolName = toolName(taskLabel);
		fileName = source != null ? source.getName() : "image-viewer-image";
		lastLabel = taskLabel;
		lastRow = row;
		moveOnAfterThisTask = nextLight(row) >= 0;
		TalbeVik.nextButton.setEnabled(false);
		MainWindow.outputDirectory = MainWindow.workDir != null ? MainWindow.workDir
				: source != null ? source.getAbsoluteFile().getParentFile() : new File(System.getProperty("user.home"));
		TalbeVik.starCalibrationEnabled = taskLabel.equals(TOOLS[2]);
		TalbeVik.backgroundCalibrationEnabled = !taskLabel.equals(TOOLS[3]);
		AppLog.write(toolName + ": " + fileName + " ...");
		processingTask = new CalibrationWorker(this, file, data, false, taskLabel, 0);
		processingTask.addPropertyChangeListener(e -> {
			if ("progress".equals(e.getPropertyName())) {
				TalbeVik.statusLabel.setText(toolName + ": " + fileName + " " + e.getNewValue() + "%");
			}
		});
		processingTask.execute();
	}

	/**
	 * With interactive false: whether the data are background calibrated (slot 30 set). With
	 * interactive true: whether the tool may go on; star colour calibration needs calibrated data.
	 */
	static boolean checkBackgroundCalibrate(Object[] imageData, String taskLabel, boolean interactive) {
		if (!interactive) {
			return imageData[30] != null;
		}
		if (!taskLabel.equals(TOOLS[2]) || imageData[30] != null) {
			return true;
		}
		String message = "The image data is not yet background calibrated: run remove light pollution or calibrate background first.";
		AppLog.write("STAR COLOR CALIBRATION: " + message);
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(TalbeVik.parentFrame, message, "The image data is not yet Background Calibrated...", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
		}
		return false;
	}

	/**
	 * The artificial master flat of a vignetting model: the falloff as a mono image at the sensor's
	 * size, the image's size over its scale plus the crop offsets {left, right, top, bottom}, with
	 * its mean as the calibration value (slot 5).
	 */
	static Object[] calculateResult(Object[] model, int[] offsets, double scale) {
		int[] size = (int[]) model[3], o = offsets != null ? offsets : new int[4];
		double[] coefficients = (double[]) model[2], centre = (double[]) model[4];
		int width = (int) Math.round(size[0] / scale) + o[0] + o[1], height = (int) Math.round(size[1] / scale) + o[2] + o[3];
		double cx = centre[0] / scale + o[0], cy = centre[1] / scale + o[2], sum = 0;
		float[] flat = new float[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double[] row = ProcessingSession.radial(coefficients.length - 1, Math.hypot(x + 0.5 - cx, y + 0.5 - cy) / (centre[2] / scale));
				double falloff = 0;
				for (int k = 0; k < row.length; k++) {
					falloff += row[k] * coefficients[k];
				}
				flat[y * width + x] = ProcessingSession.clamp(falloff);
				sum += flat[y * width + x];
			}
		}
		Object[] result = new Object[GeneralImageLoader.SLOTS];
		result[0] = "artificial flat";
		result[1] = GeneralImageLoader.floatImage(flat, width, height, 1);
		result[4] = new double[] { 1.0, 0.0, 1.0 };
		result[5] = new double[] { sum / flat.length };
		return result;
	}

	/**
	 * The tool panel beside the log: the tools' buttons and next, their settings, the result
	 * panel with the tool's chart, and the values panels.
	 */
	public static JComponent toolPanel() {
		ProcessingController controller = new ProcessingController();
		MainWindow.resultTable = MainFrame.frameListTable;
		MainWindow.selectionModel = MainWindow.resultTable.getSelectionModel();
		JPanel buttons = new JPanel(new GridLayout(0, 3, 2, 2));
		String[] tips = { "subtracts a polynomial background model, then calibrates the background", "makes the background of the colour channels neutral",
				"scales the colour channels so that the stars are white on average", "divides by a radial falloff model, or makes an artificial flat from it" };
		for (int i = 0; i < TOOLS.length; i++) {
			String label = TOOLS[i];
			JButton button = new JButton(NAMES[i]);
			button.setToolTipText("<html>On the frame chosen in the frame list, or on the image in the viewer:<br>" + tips[i] + ".</html>");
			button.addActionListener(e -> controller.start(label));
			buttons.add(button);
		}
		TalbeVik.nextButton = new JButton("next light");
		TalbeVik.nextButton.setToolTipText("runs the last tool on the next light frame of the frame list");
		TalbeVik.nextButton.setEnabled(false);
		TalbeVik.nextButton.addActionListener(e -> controller.next());
		buttons.add(TalbeVik.nextButton);

		TalbeVik.firstSpinner = new JSpinner(new SpinnerNumberModel(10, 6, 40, 1));
		TalbeVik.secondSpinner = new JSpinner(new SpinnerNumberModel(200, 10, 5000, 10));
		TalbeVik.modelCombo = new JComboBox<String>(new String[] { "1st degree", "2nd degree", "3rd degree", "4th degree" });
		TalbeVik.modelCombo.setSelectedIndex(1);
		TalbeVik.includeFirstCheck = new JCheckBox("artificial flat");
		TalbeVik.includeFirstCheck.setToolTipText("remove vignetting makes a master flat from its model instead of correcting the light");
		TalbeVik.includeSecondCheck = new JCheckBox("saturated stars");
		TalbeVik.includeSecondCheck.setToolTipText("star color calibration includes stars with pixels at 0.98 or more");
		MainWindow.ratioPanel = new RatioPanel();
		JPanel settings = new JPanel(new BorderLayout());
		JPanel numbers = new JPanel(new GridLayout(0, 2, 2, 2));
		for (Object row : new Object[] { "boxes per side", TalbeVik.firstSpinner, "stars", TalbeVik.secondSpinner, "model", TalbeVik.modelCombo }) {
			numbers.add(row instanceof String text ? new JLabel(text) : (JComponent) row);
		}
		settings.add(numbers, BorderLayout.NORTH);
		settings.add(MainWindow.ratioPanel, BorderLayout.CENTER);

		MainWindow.backgroundPanel = new CalibrationPanel("background");
		MainWindow.starCalibrationPanel = new CalibrationPanel("star colour");
		JPanel checks = new JPanel(new GridLayout(0, 1)), panels = new JPanel(new GridLayout(0, 1)), values = new JPanel(new BorderLayout());
		checks.add(TalbeVik.includeFirstCheck);
		checks.add(TalbeVik.includeSecondCheck);
		panels.add(MainWindow.backgroundPanel);
		panels.add(MainWindow.starCalibrationPanel);
		values.add(checks, BorderLayout.NORTH);
		values.add(panels, BorderLayout.CENTER);
		values.setPreferredSize(new Dimension(170, 0));
		MainWindow.resultPanel = new JPanel(ChartResizeListener.masterPanelLayout3 = new BorderLayout());
		MainWindow.resultPanel.setPreferredSize(new Dimension(220, 150));
		MainWindow.resultPanel.addComponentListener(new ChartResizeListener());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buttons, BorderLayout.NORTH);
		panel.add(settings, BorderLayout.WEST);
		panel.add(MainWindow.resultPanel, BorderLayout.CENTER);
		panel.add(values, BorderLayout.EAST);
		JScrollPane scroll = new JScrollPane(panel);
		scroll.setPreferredSize(new Dimension(620, 230));
		return scroll;
	}
}
