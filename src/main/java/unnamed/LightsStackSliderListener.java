/*
 * Tracks the lights-to-stack slider: while it is being dragged only the percent and count labels
 * change, and on release the lights are refreshed and any previous stacking task is replaced by a
 * new LightsStackTask submitted to MainWindow.lightsWorkers.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LightsStackSliderListener implements ChangeListener {

final MainWindow owner;
	
	public LightsStackSliderListener(final MainWindow owner) {
		this.owner = owner;
		}
	
	public void stateChanged(final ChangeEvent evt)	{
		JSlider source = (JSlider)evt.getSource();
		if (!source.getValueIsAdjusting()) {
			TalbeVik.lightsStackLabel.setText("lights to stack " + TalbeVik.percentFormat.format(TalbeVik.lightsStackSlider.getValue()) + "%");
			MainWindow.refreshLights();
			if (MainWindow.lightsTask != null) {
				// An unfinished task is cancelled with interruption allowed before its replacement
				// is built from the current lights.
				if (!MainWindow.lightsTask.isDone()) {
					MainWindow.lightsTask.cancel(true);
					}
				MainWindow.lightsTask = null;
				}
			MainWindow.lightsTask = new LightsStackTask(MainWindow.lights);
			MainWindow.lightsWorkers.submit(MainWindow.lightsTask);
			} 
		else if (source.getValueIsAdjusting()) {
			TalbeVik.lightsStackLabel.setText("lights to stack " + TalbeVik.percentFormat.format(TalbeVik.lightsStackSlider.getValue()) + "%");
			// The count is truncated toward zero: 50% of 37 lights gives 18.5, shown as 18 of 37.
			int lightsToStack = (int)(TalbeVik.lightsStackSlider.getValue() / 100f * MainWindow.lightCount);
			TalbeVik.lightsStackCountLabel.setText(lightsToStack + " of " + MainWindow.lightCount);
			} 
		}
	}
