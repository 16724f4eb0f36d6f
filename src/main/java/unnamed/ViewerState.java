package unnamed;

/** What the viewer shows. */
public class ViewerState {

	/** The image data (see GeneralImageLoader's slots) of the image in the viewer. */
	public static Object[] renderedData;
}
