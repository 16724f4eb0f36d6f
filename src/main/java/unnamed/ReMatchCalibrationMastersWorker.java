package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Assigns every enabled light frame the calibration masters the frame list gives it now, and
 * logs each light whose masters changed.
 */
public class ReMatchCalibrationMastersWorker extends SwingWorker<Object, Void> implements PropertyChangeListener {

	public static volatile boolean finished;

	public ReMatchCalibrationMastersWorker() {
		finished = false;
	}

	@Override
	protected Object doInBackground() {
		for (Object[] row : MainFrame.fileTable) {
			File light = (File) row[2];
			if ((Boolean) row[0] && ((String) row[1]).contains(TalbeVik.frameTypes[0]) && !MasterFrames.current(light)) {
				Object[] masters = MasterFrames.match(light);
				MasterFrames.assign(light, masters);
				talbeVik.Log.write("4) REGISTER: calibration masters of " + light.getName() + ": dark " + name(masters[1]) + ", flat "
						+ name(masters[3]) + ", dark flat " + name(masters[5]) + ", bad pixel map " + name(masters[7]));
			}
		}
		return null;
	}

	static String name(final Object file) {
		return file == null ? "none" : ((File) file).getName();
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
