/*
 * Lets the user save the image shown in the viewer. The rendered data holds a name in slot 0 and
 * the image in slot 1. The form asks for a folder, a name, a format, a bit depth, an ICC profile,
 * a dpi and a quality. On OK, ImageSaveTask.processedFrame builds a task from these values, which
 * runs on MainWindow.saveExecutor, so the dialog returns before the file is written.
 */
package unnamed;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * The save control of the main window: asks where and how to save the image in the viewer, and
 * saves it with an ImageSaveTask on MainWindow.saveExecutor.
 */
public class SaveImageDialog implements ActionListener {

	/** The profile names IccProfiles knows. */
	static final String[] ICC_PROFILES = { "sRGB v2.1 java", "sRGB v2 Legacy", "sRGB v2 2014", "sRGB v4 Preference", "sRGB v4 Appearance", "Adobe RGB 1998",
			"ColorMatch RGB", "Apple RGB", "ProPhoto RGB", "Wide-gamut RGB", "Linear Gray", "no profile/linear data" };

	@Override
	public void actionPerformed(ActionEvent e) {
		Object[] data = ViewerState.renderedData;
		// Without an image in slot 1 there is nothing to save, and the cast of slot 1 further down
		// needs it.
		if (data == null || data[1] == null) {
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, "There is no image in the viewer to save.", "save image", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The folder defaults to the working directory, or to the user's home when none is set.
		JTextField folder = new JTextField((MainWindow.workDir != null ? MainWindow.workDir : new File(System.getProperty("user.home"))).getPath(), 30);
		JButton browse = new JButton("folder...");
		browse.addActionListener(event -> {
			JFileChooser chooser = new JFileChooser(folder.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showDialog(browse, "choose") == JFileChooser.APPROVE_OPTION) {
				folder.setText(chooser.getSelectedFile().getPath());
			}
		});
		// The last extension is dropped, so "M31.fits" becomes "M31" and "a.b.tif" becomes "a.b";
		// a name with no dot is kept whole.
		JTextField name = new JTextField(data[0] == null ? "image" : data[0].toString().replaceFirst("\\.[^.]*$", ""));
		JComboBox<String> format = new JComboBox<String>(ImageSaveTask.FORMATS);
		JComboBox<String> depth = new JComboBox<String>();
		JComboBox<String> profile = new JComboBox<String>(ICC_PROFILES);
		// "Linear Gray" is for a one-band image only
		if (((BufferedImage) data[1]).getRaster().getNumBands() > 1) {
			profile.removeItem("Linear Gray");
		}
		JSpinner dpi = new JSpinner(new SpinnerNumberModel(300, 1, 10000, 1));
		JSpinner quality = new JSpinner(new SpinnerNumberModel(90, 0, 100, 1));
		// FITS takes every depth, TIFF and PNG 8 and 16 bits, JPEG 8 bits
		format.addActionListener(event -> {
			// The array is indexed by the format's position, so ImageSaveTask.FORMATS must hold
			// exactly these four formats in this order; the count is the number of leading
			// BIT_DEPTHS entries offered.
			int depths = new int[] { 5, 2, 2, 1 }[format.getSelectedIndex()];
			depth.setModel(new DefaultComboBoxModel<String>(Arrays.copyOf(ImageSaveTask.BIT_DEPTHS, depths)));
			// With five depths the fourth entry is preselected; otherwise the last offered one is,
			// e.g. index 1 of two for PNG.
			depth.setSelectedIndex(depths == 5 ? 3 : depths - 1);
		});
		// Selecting fires the listener above, which fills the depth box before the form is shown.
		format.setSelectedIndex(0);

		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		panel.add(browse);
		panel.add(folder);
		row(panel, "name", name);
		row(panel, "format", format);
		row(panel, "bit depth", depth);
		row(panel, "ICC profile (TIFF, PNG, JPEG)", profile);
		row(panel, "dpi (TIFF, PNG, JPEG)", dpi);
		row(panel, "quality (PNG, JPEG)", quality);
		// Cancel, or closing the dialog, saves nothing.
		if (JOptionPane.showConfirmDialog(TalbeVik.mainFrame, panel, "save image", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// The spinners' number models were built from ints, so their values cast to Integer.
		ImageSaveTask task = ImageSaveTask.processedFrame(new File(folder.getText()), name.getText(), (String) format.getSelectedItem(), (String) depth.getSelectedItem(),
				(Integer) quality.getValue(), (String) profile.getSelectedItem(), (Integer) dpi.getValue(), data);
		AppLog.write("IMAGE SAVER: saving " + name.getText() + " as " + format.getSelectedItem() + " in " + folder.getText());
		MainWindow.saveExecutor.submit(task);
	}

	private static void row(JPanel panel, String label, JComponent component) {
		panel.add(new JLabel(label));
		panel.add(component);
	}
}
