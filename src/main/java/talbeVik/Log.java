package talbeVik;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/** A name of the application log (AppLog). */
public class Log {

	public static void write(String line) {
		AppLog.write(line);
	}

	/** Writes a progress line, which the next replaceLast replaces in the log panel. */
	public static void writeProgress(String line) {
		AppLog.write(line);
	}

	/** Replaces the last line of the log panel; standard output gets it as a new line. */
	public static void replaceLast(String line) {
		if (TalbeVik.logArea == null) {
			AppLog.write(line);
			return;
		}
		System.out.println(line);
		SwingUtilities.invokeLater(() -> {
			try {
				int last = Math.max(0, TalbeVik.logArea.getLineCount() - 2);
				TalbeVik.logArea.replaceRange(line + System.lineSeparator(), TalbeVik.logArea.getLineStartOffset(last), TalbeVik.logArea.getDocument().getLength());
			} catch (BadLocationException e) {
				TalbeVik.logArea.append(line + System.lineSeparator());
			}
		});
	}
}
