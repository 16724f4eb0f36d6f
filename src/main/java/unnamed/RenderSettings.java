package unnamed;

/**
 * Placeholder for merge: the viewer's render settings; only the mode OrientationActionListener
 * reads.
 */
public class RenderSettings {

	public static int mode;
}
