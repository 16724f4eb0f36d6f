package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The viewer that tools draw into, and the pool their loaders run on.
 */
public class ViewerContext {

	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static boolean viewChanged;
	public static ImageViewer defaultViewer = MainWindow.standardView;

	// star reduction: the accelerated viewer, which this program does not have (see TalbeVik.alternativeViewerSupported)
	public static ImageViewer alternativeViewer;
}
