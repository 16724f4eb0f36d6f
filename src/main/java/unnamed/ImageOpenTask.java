package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

/**
 * Placeholder for merge: the task that opens frames into the frame list belongs to the
 * frame-loading step. This holds only the constructor and the busy flag that the registration
 * classes use; it opens nothing.
 */
public class ImageOpenTask extends SwingWorker<Object, Void> implements PropertyChangeListener {

	public static volatile boolean busy;

	public ImageOpenTask(boolean a0, File[] files, String label, boolean saveData, boolean a4, boolean a5, boolean a6,
			boolean a7, String[] fitsKeywords, String[] fitsComments) {
	}

	@Override
	protected Object doInBackground() {
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
