package unnamed;

import talbeVik.TalbeVik;

/**
 * Queued once a tool has loaded its file: the chart of the tool before goes, and the status bar
 * names the file the tool now works on.
 */
class ResultDisplayRunnable implements Runnable {

	final CalibrationWorker worker;

	ResultDisplayRunnable(CalibrationWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		MainWindow.resetView();
		ChartResizeListener.scheduleRefresh(true);
		TalbeVik.statusLabel.setText(worker.controller.toolName + ": " + worker.controller.fileName + " loaded");
	}
}
