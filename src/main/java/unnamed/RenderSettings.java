package unnamed;

/**
 * The viewer's render settings: the mode, which OrientationActionListener reads; nothing sets it
 * to ViewerState.adjustMode, so an orientation request is always recorded.
 */
public class RenderSettings {

	public static int mode;
}
