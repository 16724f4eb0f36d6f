/*
 * Answers the adjustOrientation command: with reference and light frames both ready it adjusts at
 * once through MainWindow.orientationTool; otherwise, outside adjust mode, it records the request
 * in orientationRequested and restarts an orientation task that is still running.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OrientationActionListener implements ActionListener {

final MainWindow owner;
	
	public OrientationActionListener(final MainWindow owner) {
		this.owner = owner;
		}
	
	public void actionPerformed(final ActionEvent actionEvent) {
		if ("adjustOrientation".equals(actionEvent.getActionCommand())) {
			if (TalbeVik.referencesReady && TalbeVik.lightsReady) {
				MainWindow.orientationTool.adjust();
				} 
			else if (RenderSettings.mode != ViewerState.adjustMode) {
				if (MainWindow.orientationTask != null) {
					// A running task is cancelled and replaced by a fresh adjust-mode ViewerState
					// that listens to its own property changes; a finished or absent task only
					// gets the flag set.
					if (!MainWindow.orientationTask.isDone()) {
						MainWindow.cancelRunning();
						MainWindow.orientationRequested = true;
						MainWindow.orientationTask = new ViewerState(null,false,ViewerState.adjustMode,false);
						MainWindow.orientationTask.addPropertyChangeListener(MainWindow.orientationTask);
						MainWindow.workers.submit(MainWindow.orientationTask);
						} 
					else if (MainWindow.orientationTask.isDone()) {
						MainWindow.orientationRequested = true;
						}
					} 
				else {
					MainWindow.orientationRequested = true;
					} 
				}
			} 
		}
	}
