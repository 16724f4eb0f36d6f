package unnamed;

import talbeVik.TalbeVik;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class RegistrationWorker extends SwingWorker
{
	final RegistrationActionListener listener;

	@Override protected Object doInBackground()
	{
		return registerFrames();
	}

	@Override public void done()
	{
		try {
			// get() rethrows a failure inside registerFrames as ExecutionException and a cancelled
			// worker as CancellationException, so the frames are stored only on success.
			MainWindow.registeredFrames = (Object[][][]) this.get();
			RegistrationActionListener.finishRegistration();
			}
		catch (InterruptedException e)
			{
			RegistrationActionListener.failed = true;
			MainWindow.resetButton(new String("4) REGISTER"));
			}
		catch (ExecutionException e)
			{
			RegistrationActionListener.failed = true;
			ErrorHandler.handle(e, new String("RegistrationActionListener"));
			MainWindow.resetButton(new String("4) REGISTER"));
			}
		catch (CancellationException e)
			{
			talbeVik.StatusLog.append("4) REGISTER: cancelled!");
			if (RegistrationActionListener.showFailureHelp)
				{
				final JTextArea message = new JTextArea();
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append("Registration failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
				message.append("Possible solutions for a successfull registration are:" + System.lineSeparator() + System.lineSeparator());
				message.append("- increase the automatic #stars target in 3) ANALYSE STARS" + System.lineSeparator());
				message.append("- disable same camera and optics (if enabled)" + System.lineSeparator());
				message.append("- try different pattern recognition descriptors" + System.lineSeparator());
				message.append("- increase the scale stop level" + System.lineSeparator());
				message.append("  especially if you have data of different image scales or" + System.lineSeparator());
				message.append("  with little overlap between the frames" + System.lineSeparator());
				message.append("- enable flip descriptors in X/Y" + System.lineSeparator());
				message.append("  if you need to register data from different telescopes" + System.lineSeparator() + System.lineSeparator());
				final ExceptionDialog dialog = new ExceptionDialog();
				dialog.showMessage(message);
				}
			RegistrationActionListener.failed = true;
			MainWindow.resetButton(new String("4) REGISTER"));
			}
        // The catches do not return, so this cleanup runs after success, failure and cancellation
        // alike.
        MainWindow.busy = false;
        MainWindow.updateControls();
        MainWindow.registrationPending = false;

		RegistrationActionListener.shiftsX = null;
		RegistrationActionListener.shiftsY = null;

		CameraProfileReader.updateModelChoices();

		RegistrationActionListener.running = false;

		// For MODES[2], the mode selector and same-camera checkbox are set back from the listener,
		// and the selection update is queued for a later turn of the event thread. Other modes
		// finish the pending task and drop it.
		if (listener.mode.equals(TalbeVik.MODES[2]))
        	{
			TalbeVik.modeSelector.setSelectedIndex(listener.modeIndex);
			TalbeVik.sameCameraCheckBox.setSelected(RegistrationActionListener.sameCameraOptics);

			SwingUtilities.invokeLater(new SelectionUpdater(this));
        	}
		else
			{
			listener.pendingTask.finish();
			listener.pendingTask = null;
			}
		// open the registered frames once registration is over
		ImageOpenTask w = new ImageOpenTask(false, null, null, listener.frames, false, false, true, true, null, null);
		w.addPropertyChangeListener(w);
		MainWindow.executor.submit(w);

		System.gc();

		MainWindow.logMessage(new String("4) REGISTER: finished"));

		// This is set last, once every cleanup step and the open task have been handled.
		RegistrationActionListener.finished = true;
	}
}
