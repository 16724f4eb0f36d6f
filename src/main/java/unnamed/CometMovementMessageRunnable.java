package unnamed;

import talbeVik.TalbeVik;

/**
 * Shows the message of the comet movement search.
 */
class CometMovementMessageRunnable implements Runnable {

	final RegistrationWorker worker;

	CometMovementMessageRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText(Registration.statusMessage);
	}
}
