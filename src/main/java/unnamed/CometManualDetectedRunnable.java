package unnamed;

import talbeVik.TalbeVik;

/**
 * Shown when the comet found in a frame waits for the user to confirm, reselect or skip it.
 */
class CometManualDetectedRunnable implements Runnable {

	final RegistrationWorker worker;
	final int index, count;

	CometManualDetectedRunnable(final RegistrationWorker worker, final int index, final int count) {
		this.worker = worker;
		this.index = index;
		this.count = count;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: frame " + index + " of " + count + ": " + worker.owner.cometStatus + " - confirm, reselect or skip");
	}
}
