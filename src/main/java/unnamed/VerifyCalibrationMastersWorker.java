package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Checks that every enabled light frame still has the calibration masters the frame list gives
 * it; get() is true when all do.
 */
public class VerifyCalibrationMastersWorker extends SwingWorker<Boolean, Void> implements PropertyChangeListener {

	public static volatile boolean finished;

	public VerifyCalibrationMastersWorker() {
		finished = false;
	}

	@Override
	protected Boolean doInBackground() {
		if (MainFrame.fileTable == null) {
			return true;
		}
		for (Object[] row : MainFrame.fileTable) {
			if ((Boolean) row[0] && ((String) row[1]).contains(TalbeVik.frameTypes[0]) && !MasterFrames.current((File) row[2])) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void done() {
		finished = true;
	}

	/** The worker listens to itself only so that it can be handled like the program's other tasks. */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
	}
}
