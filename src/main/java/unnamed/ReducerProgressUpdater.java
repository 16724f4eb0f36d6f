package unnamed;

/**
 * Shows the status of the star removal that a star reducer loader waits on in the tool's status
 * label; posted to the event thread while it waits.
 */
public class ReducerProgressUpdater implements Runnable {

	private final StarReducerImageLoader loader;

	public ReducerProgressUpdater(StarReducerImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		StarAnalysis analysis = loader.panel.starAnalysis;
		StarRemovalWorker worker = analysis == null ? null : analysis.starRemovalWorker;
		if (worker != null && loader.panel.statusLabel != null) {
			loader.panel.statusLabel.setText(worker.getStatus());
		}
	}
}
