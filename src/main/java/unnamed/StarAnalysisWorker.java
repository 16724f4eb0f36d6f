package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

/**
 * Placeholder for merge: star analysis belongs to the 3) ANALYSE STARS step. This holds only the
 * members RegistrationWorker uses; it analyses nothing.
 */
public class StarAnalysisWorker extends SwingWorker<Object, Void> implements PropertyChangeListener {

	public static volatile boolean done = true;

	public static int pendingCount() {
		return 0;
	}

	public void analyse(boolean a0, boolean a1, File[] files, boolean showStars, boolean a4) {
	}

	@Override
	protected Object doInBackground() {
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
