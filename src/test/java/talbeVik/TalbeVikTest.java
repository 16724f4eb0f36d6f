/*
 * Launches the program once per JVM with a temporary home folder holding one camera profile, then
 * checks the start-up log, the close prompt, the work-directory chooser, the composition controls
 * and the profile combos. The tests drive Swing through three helpers: onEdt runs a call on the
 * event thread and hands back its value, waitFor polls a condition, and answerDialog finds the
 * showing modal dialog and answers it later on the event thread. All tests share the one main
 * window and the program's static fields.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.CalibrationTypes;
import unnamed.IntegrationSettings;
import unnamed.MainFrame;
import unnamed.MainWindow;

/** Starts the program once under Xvfb and drives its main window as a user would. */
public class TalbeVikTest {

	/**
	 * Temporary folder set as user.home before the program starts, so the program finds the
	 * profile file written into it.
	 */
	static File home;

	@BeforeAll
	public static void start() throws Exception {
		// Other test classes call start() from their own @BeforeAll. Once the frame exists, the
		// program is already running in this JVM and is not started a second time.
		if (TalbeVik.mainFrame != null) {
			return;
		}
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// The profile's first two words form the name the camera combo lists. Five numbers and
		// twenty zeros follow them.
		StringBuilder profile = new StringBuilder("EOS600D Samyang14 1000 1000 0 500 400");
		for (int i = 0; i < 20; i++) {
			profile.append(" 0.0");
		}
		Files.writeString(new File(home, "APP-cameraProfiles.txt").toPath(), profile + System.lineSeparator());
		TalbeVik.main(new String[0]);
		// Waits until the frame is showing before any test touches it.
		waitFor(() -> TalbeVik.mainFrame != null && TalbeVik.mainFrame.isShowing());
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, which is about 10 s. The final call below asserts,
		// so a timeout fails the test instead of passing silently.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		// A lambda cannot assign a local, so a one-element array carries the result out.
		// invokeAndWait blocks until the call is done, so the read after it sees the value.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				// The wrapped exception reaches the caller through invokeAndWait as an
				// InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Depth-first search that returns the first match in component order. A null text matches any
	 * component of the type. A non-null text casts the match to AbstractButton, so callers pass a
	 * button type whenever they give a text.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a modal dialog and hands it to the answer, on the event thread. */
	static void answerDialog(java.util.function.Consumer<JDialog> answer) throws Exception {
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// show() makes a dialog visible and queues its shown event, on which a JOptionPane resets
				// its value, under the tree lock: seen under it, the answer is queued after that event
				synchronized (w.getTreeLock()) {
					if (w instanceof JDialog && w.isShowing()) {
						dialog[0] = (JDialog) w;
					}
				}
			}
			return dialog[0] != null;
		});
		// Uses invokeLater, not invokeAndWait, so this returns without waiting for the answer;
		// callers then wait on its effect.
		SwingUtilities.invokeLater(() -> answer.accept(dialog[0]));
	}

	@Test
	void startShowsTheRawConverterAttemptInTheLog() throws Exception {
		waitFor(() -> onEdt(() -> TalbeVik.logArea.getText().contains("trying to load library")));
		String log = onEdt(() -> TalbeVik.logArea.getText());
		assertTrue(log.contains("Linux OS detected"));
		assertTrue(log.contains("loading failed"));
		assertFalse(TalbeVik.useRawReader);
	}

	@Test
	void closeAnsweredNoKeepsTheWindowOpen() throws Exception {
		// Sent with invokeLater because closing opens a modal prompt on the event thread. The test
		// thread stays free to find and answer that prompt.
		SwingUtilities.invokeLater(() -> TalbeVik.mainFrame.dispatchEvent(new WindowEvent(TalbeVik.mainFrame, WindowEvent.WINDOW_CLOSING)));
		answerDialog(d -> find(d, AbstractButton.class, "No").doClick());
		// The prompt counts as closed once no dialog is showing; only then is the frame checked.
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return false;
				}
			}
			return true;
		}));
		assertTrue(TalbeVik.mainFrame.isDisplayable());
		assertNotNull(unnamed.SharedResources.firstResource);
	}

	@Test
	void closeAnsweredYesExitsWithStatusZero() throws Exception {
		// Runs in a child JVM on this class path, since answering Yes ends that process. Only the
		// exit status within 60 s is checked.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "talbeVik.CloseWithYes").inheritIO().start();
		assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	void workDirectoryChoiceSetsTheFoldersAndCancelRestoresTheTip() throws Exception {
		File dir = Files.createTempDirectory("work").toFile();
		SwingUtilities.invokeLater(() -> TalbeVik.workDirButton.doClick());
		answerDialog(d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});
		// The choice is handled on the event thread, so this polls until the folder reaches
		// MainWindow.workDir, then checks that the other classes received the same folder.
		waitFor(() -> onEdt(() -> dir.equals(MainWindow.workDir)));
		assertTrue(MainWindow.workDirSet);
		assertEquals(dir, CalibrationTypes.workDir);
		assertEquals(dir, IntegrationSettings.workDir);
		assertFalse(IntegrationSettings.useWorkDir);
		waitFor(() -> onEdt(() -> TalbeVik.workDirButton.getToolTipText().contains("Current Work Directory: " + dir)));
		assertTrue(TalbeVik.registeredDirButton.getToolTipText().contains("registered frames"));

		MainWindow.workDir = null;
		SwingUtilities.invokeLater(() -> TalbeVik.workDirButton.doClick());
		// Cancelling must leave the tip without a current directory and set workDirSet back to
		// false.
		answerDialog(d -> find(d, JFileChooser.class, null).cancelSelection());
		waitFor(() -> onEdt(() -> !TalbeVik.workDirButton.getToolTipText().contains("Current Work Directory")));
		assertFalse(MainWindow.workDirSet);
	}

	@Test
	void compositionModesAndSlidersSetTheirState() throws Exception {
		onEdt(() -> {
			// Index 1 enables the preset combo. Index 0, set further down, disables it, resets it
			// to index 0 and sets both COP offsets back to 0.
			TalbeVik.modeCombo.setSelectedIndex(1);
			assertTrue(TalbeVik.presetCombo.isEnabled());
			TalbeVik.presetCombo.setSelectedIndex(2);
			TalbeVik.horizontalCopSlider.setValue(12);
			TalbeVik.verticalCopSlider.setValue(-7);
			((javax.swing.JSlider) TalbeVik.enableTarget1).setValue(5);
			return null;
		});
		assertEquals(12, MainFrame.horizontalCop);
		assertEquals(-7, MainFrame.verticalCop);
		assertEquals(5, MainFrame.rotateAngle);
		// The labels pad the value: 5 and 12 get two spaces after the colon, while -7 gets one,
		// its sign taking the second space.
		assertEquals("rotate:  5 degrees", TalbeVik.rotateLabel.getText());
		assertEquals("move COP horizontal:  12 degrees", TalbeVik.horizontalCopLabel.getText());
		assertEquals("move COP vertical: -7 degrees", TalbeVik.verticalCopLabel.getText());
		onEdt(() -> {
			TalbeVik.modeCombo.setSelectedIndex(0);
			return null;
		});
		assertEquals(0, TalbeVik.presetCombo.getSelectedIndex());
		assertFalse(TalbeVik.presetCombo.isEnabled());
		assertEquals(0, MainFrame.horizontalCop);
		assertEquals(0, MainFrame.verticalCop);
		onEdt(() -> {
			// One click turns the three targets off; a second click turns them back on.
			TalbeVik.enableCheckBox.doClick();
			return null;
		});
		assertFalse(TalbeVik.enableTarget1.isEnabled() || TalbeVik.enableTarget2.isEnabled() || TalbeVik.enableTarget3.isEnabled());
		onEdt(() -> {
			TalbeVik.enableCheckBox.doClick();
			return null;
		});
		assertTrue(TalbeVik.enableTarget1.isEnabled() && TalbeVik.enableTarget2.isEnabled() && TalbeVik.enableTarget3.isEnabled());
	}

	@Test
	void cameraProfileCombosListTheSavedProfiles() throws Exception {
		assertEquals(2, TalbeVik.distortionModelComboBox.getItemCount());
		assertEquals("no distortion model", TalbeVik.distortionModelComboBox.getItemAt(0));
		// Index 1 holds the name from the profile line that start() wrote into the temporary home.
		assertEquals("EOS600D Samyang14", TalbeVik.cameraProfileComboBox.getItemAt(1));
	}
}
