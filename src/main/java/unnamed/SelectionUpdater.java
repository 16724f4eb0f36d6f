package unnamed;

import talbeVik.TalbeVik;

/**
 * Queued by a finished comet registration: restores the star overlay that the comet mode
 * switched off, disables the buttons of the comet search, also when it was stopped, and finishes
 * the step waiting for this one.
 */
class SelectionUpdater implements Runnable {

	final RegistrationWorker worker;

	SelectionUpdater(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		if (Registration.savedStarOverlayFlag) {
			TalbeVik.showStarsCheckBox.setSelected(Registration.restoreStarOverlay);
			Registration.savedStarOverlayFlag = false;
		}
		TalbeVik.setCometButtonsEnabled(false);
		MainWindow.standardView.repaint();
		if (worker.owner.pendingTask != null) {
			worker.owner.pendingTask.finish();
			worker.owner.pendingTask = null;
		}
	}
}
