/*
 * Listens to the main window's events. When the window is opened, activated, deactivated or
 * restored from an icon, it revalidates and repaints TalbeVik.mainPanel. On a close request it
 * asks for confirmation, and only on Yes does it release the shared resources, dispose the image
 * viewer and the window, and exit the JVM.
 */
package talbeVik;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.MainWindow;
import unnamed.SharedResources;

class MainWindowListener implements WindowListener {

	final MainWindow mainWindow;

	MainWindowListener(MainWindow window) {
		mainWindow = window;
	}

	@Override
	public void windowActivated(WindowEvent evt) {
		TalbeVik.mainPanel.revalidate();
		TalbeVik.mainPanel.repaint();
	}

	@Override
	public void windowClosed(WindowEvent evt) {}

	@Override
	public void windowClosing(WindowEvent evt) {
		// The prompt is a styled text area rather than a plain string, so it shows in the log font
		// and status colour on a dark background.
		JTextArea text = new JTextArea();
		text.setFont(TalbeVik.logFont);
		text.setBackground(Color.DARK_GRAY);
		text.setForeground(TalbeVik.statusColor);    
		text.append(System.lineSeparator()+System.lineSeparator());
		text.append("Do you really want to close Astro Pixel Processor?" + System.lineSeparator()+System.lineSeparator());		

		int choice = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, text, "Closing Astro Pixel Processor ...",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.icon);
		text = null;
		// Any answer other than Yes, including dismissing the dialog, which returns CLOSED_OPTION,
		// leaves every resource and the window untouched.
		if (choice == JOptionPane.YES_OPTION) {
			// Each of the five shared resources is released and its field set to null, so a null
			// field is skipped and no resource is released twice.
			if (SharedResources.firstResource != null) {
				SharedResources.firstResource.release();
				SharedResources.firstResource = null;
			}
			if (SharedResources.secondResource != null) {
				SharedResources.secondResource.release();
				SharedResources.secondResource = null;
			}
			if (SharedResources.thirdResource != null) {
				SharedResources.thirdResource.release();
				SharedResources.thirdResource = null;
			}
			if (SharedResources.fourthResource != null) {
				SharedResources.fourthResource.release();
				SharedResources.fourthResource = null;
			}
			if (SharedResources.fifthResource != null) {
				SharedResources.fifthResource.release();
				SharedResources.fifthResource = null;
			}
			if (TalbeVik.imageViewer != null) {
				TalbeVik.imageViewer.dispose();
				TalbeVik.imageViewer = null;
			}			
			evt.getWindow().dispose();
			// Exit status 0 ends the JVM right after the window is disposed.
			System.exit(0);
		}
	}

	@Override
	public void windowDeactivated(WindowEvent evt) {
		TalbeVik.mainPanel.revalidate();
		TalbeVik.mainPanel.repaint();
	}

	@Override
	public void windowDeiconified(WindowEvent evt) {
		TalbeVik.mainPanel.revalidate();
		TalbeVik.mainPanel.repaint();
	}

	@Override
	public void windowIconified(WindowEvent evt) {}

	@Override
	public void windowOpened(WindowEvent evt) {
		TalbeVik.mainPanel.revalidate();
		TalbeVik.mainPanel.repaint();
	}
}
