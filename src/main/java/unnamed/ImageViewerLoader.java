package unnamed;

/**
 * Shows image data in the viewer; ViewerState.rendered is set once it is there.
 */
public class ImageViewerLoader {

	public static void load(Object[] data) {
		ViewerState task = new ViewerState(data, true, ViewerState.displayMode, false);
		task.addPropertyChangeListener(task);
		MainWindow.workers.submit(task);
	}
}
