package unnamed;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/** Shows the message collected in a text area about a file: logs it, and shows it unless headless. */
public class ExceptionDumper {

	public void dump(JTextArea message, File file) {
		message.append(file.getPath());
		AppLog.write(message.getText());
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, message, file.getName(), JOptionPane.ERROR_MESSAGE));
		}
	}
}
