package unnamed;

import talbeVik.TalbeVik;

/**
 * Asks the user to check the comet position in the shown frame.
 */
class CometManualCheckRunnable implements Runnable {

	final RegistrationWorker worker;

	CometManualCheckRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: please check the comet position: confirm, reselect or skip");
	}
}
