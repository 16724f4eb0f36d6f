package unnamed;

/**
 * Redraws the viewer after the comet search box moved.
 */
class CometBoxUpdateRunnable implements Runnable {

	final RegistrationWorker worker;

	CometBoxUpdateRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		MainFrame.repaintImage();
	}
}
