package unnamed;

/**
 * Placeholder for merge: showing image data in the viewer belongs to the viewer step. This holds
 * only the call RegistrationWorker makes; it marks the data as shown without drawing it.
 */
public class ImageViewerLoader {

	public static void load(Object[] imageData) {
		ViewerState.rendered = true;
	}
}
