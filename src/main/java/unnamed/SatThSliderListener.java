/*
 * Hands each change of satThSlider, together with its event, to a SatThSliderUpdate queued to run
 * later on the Swing event thread.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SatThSliderListener implements ChangeListener {
	final SliderPanel owner;
	SatThSliderListener(final SliderPanel owner) {
		this.owner = owner;
		}
	@Override
	public void stateChanged(final ChangeEvent changeEvent) {
		SwingUtilities.invokeLater(new SatThSliderUpdate(this,changeEvent));
		}
	}
