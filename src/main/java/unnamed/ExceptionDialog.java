package unnamed;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import talbeVik.TalbeVik;

/**
 * A dialog that shows a message text in the program's dark style; in a headless JVM the text
 * goes to the log only.
 */
public class ExceptionDialog {

	public void showMessage(final JTextArea message) {
		talbeVik.Log.write(message.getText().trim());
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		message.setMargin(new Insets(5, 5, 5, 5));
		message.setEditable(false);
		message.setFont(TalbeVik.consoleFont);
		message.setBackground(Color.DARK_GRAY);
		message.setForeground(TalbeVik.statusColor);
		JOptionPane.showMessageDialog(TalbeVik.mainFrame, message, "4) REGISTER", JOptionPane.INFORMATION_MESSAGE, TalbeVik.dialogIcon);
	}
}
