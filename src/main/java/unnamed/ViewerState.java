package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

/**
 * Placeholder for merge: the viewer's render task and state belong to the viewer step. This
 * holds only the members the registration classes use; it renders nothing.
 */
public class ViewerState extends SwingWorker<Object, Void> implements PropertyChangeListener {

	public static final int adjustMode = 1;
	public static volatile boolean rendered;
	/** The image data (see GeneralImageLoader's slots) of the image in the viewer. */
	public static Object[] renderedData;

	public ViewerState(Object data, boolean a1, int mode, boolean a3) {
	}

	@Override
	protected Object doInBackground() {
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
