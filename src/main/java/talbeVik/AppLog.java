package talbeVik;

import javax.swing.SwingUtilities;

/**
 * The application log: every line goes to standard output and to the log panel of the main
 * window. The other log names of the program (Log, StatusLog, MessageLog, Logger) write here.
 */
public class AppLog {

	/** Lines logged before the log panel exists; only touched on the event thread. */
	static final StringBuilder pending = new StringBuilder();

	public static void write(String line) {
		System.out.println(line);
		SwingUtilities.invokeLater(() -> {
			if (TalbeVik.logArea != null) {
				TalbeVik.logArea.append(line + System.lineSeparator());
			} else {
				pending.append(line).append(System.lineSeparator());
			}
		});
	}

	public static void log(String line) {
		write(line);
	}
}
