package unnamed;

import javax.swing.SwingUtilities;

import talbeVik.TalbeVik;

/**
 * The console of a registration run, a one-line console in the status bar: it shows the line the
 * worker writes last and the run's status, holds the user's stop request, and shows or hides the
 * image view.
 */
public class RegisterConsole {

	volatile boolean stop;
	/** A silent console leaves the viewer alone. */
	volatile boolean silent;

	/**
	 * Shows a line: "writeLineToConsoleString" and "writeLineToConsoleAndGetStartOfLastLineString"
	 * write it, "replaceLastLineOfConsoleString" replaces the line shown, which on a one-line
	 * console is the same.
	 */
	public void send(final String command, final int a, final int b, final String text, final Object o, final int c, final int d) {
		status(text);
	}

	public void status(final String text) {
		SwingUtilities.invokeLater(() -> TalbeVik.statusLabel.setText(text));
	}

	public boolean stopRequested() {
		return stop;
	}

	void stop() {
		stop = true;
	}

	public void clear() {
		status("");
	}

	public void showImageView() {
		setImageView(true);
	}

	public void hideImageView() {
		setImageView(false);
	}

	/**
	 * Shown, the viewer is on screen for the frame the worker puts into it. Hidden, the worker puts
	 * no frames into it, and it stays on screen with the last one, on which the comet search box
	 * moves.
	 */
	void setImageView(final boolean shown) {
		if (!silent && shown) {
			SwingUtilities.invokeLater(() -> MainWindow.standardView.setVisible(shown));
		}
	}
}
