package unnamed;

import talbeVik.TalbeVik;

/**
 * Shows the message of the comet size search.
 */
class CometSizeMessageRunnable implements Runnable {

	final RegistrationWorker worker;

	CometSizeMessageRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText(Registration.statusMessage);
	}
}
