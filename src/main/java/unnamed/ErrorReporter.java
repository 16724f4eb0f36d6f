package unnamed;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * Reports a failure: logs the label and the cause, and shows them in a dialog unless the JVM is
 * headless.
 */
public class ErrorReporter {

	public static void report(Throwable e, String label) {
		String text = label + " : " + e;
		AppLog.write(text);
		e.printStackTrace();
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, text, label, JOptionPane.ERROR_MESSAGE));
		}
	}
}
