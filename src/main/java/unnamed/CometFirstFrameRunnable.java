package unnamed;

import talbeVik.TalbeVik;

/**
 * Shown with the first comet frame: asks the user to draw a box around the comet, and enables the
 * Confirm, Skip and Cancel buttons that answer the comet search.
 */
class CometFirstFrameRunnable implements Runnable {

	final RegistrationWorker worker;
	final int index, count;

	CometFirstFrameRunnable(final RegistrationWorker worker, final int index, final int count) {
		this.worker = worker;
		this.index = index;
		this.count = count;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: frame " + index + " of " + count + ": draw a box around the comet");
		TalbeVik.setCometButtonsEnabled(true);
		MainFrame.repaintImage();
	}
}
