package unnamed;

import talbeVik.TalbeVik;

/**
 * Shown when the comet was found in a frame: its position.
 */
class CometDetectedRunnable implements Runnable {

	final RegistrationWorker worker;
	final int index, count;

	CometDetectedRunnable(final RegistrationWorker worker, final int index, final int count) {
		this.worker = worker;
		this.index = index;
		this.count = count;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: frame " + index + " of " + count + ": " + worker.owner.cometStatus);
	}
}
