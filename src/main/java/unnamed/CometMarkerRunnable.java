package unnamed;

/**
 * Redraws the viewer after the comet was marked.
 */
class CometMarkerRunnable implements Runnable {

	final RegistrationWorker worker;

	CometMarkerRunnable(final RegistrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		MainFrame.repaintImage();
	}
}
