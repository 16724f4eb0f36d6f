package unnamed;

import talbeVik.TalbeVik;

/**
 * Shown when the comet search of every frame is over: the viewer drops the comet box and marker.
 */
class CometDetectionFinishedRunnable implements Runnable {

	final RegistrationWorker worker;

	CometDetectionFinishedRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: comet detection finished");
		MainFrame.resetComet();
		MainFrame.cometMarked = false;
		TalbeVik.setCometButtonsEnabled(false);
		MainFrame.repaintImage();
	}
}
