package unnamed;

/** Runs after a tool's done(): starts the tool that was asked for while it ran. */
class PostCompletionRunnable implements Runnable {

	final CalibrationWorker worker;

	PostCompletionRunnable(CalibrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		Runnable pending = worker.controller.pendingTask;
		worker.controller.pendingTask = null;
		if (pending != null) {
			pending.run();
		}
	}
}
