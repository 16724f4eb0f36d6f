package unnamed;

import talbeVik.TalbeVik;

/**
 * Shown when the comet search of every frame is over.
 */
class CometDetectionFinishedRunnable implements Runnable {

	final RegistrationWorker worker;

	CometDetectionFinishedRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: comet detection finished");
	}
}
