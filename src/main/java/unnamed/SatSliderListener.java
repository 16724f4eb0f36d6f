/*
 * Hands each change of satSlider, together with its event, to a SatSliderUpdate queued to run
 * later on the Swing event thread.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SatSliderListener implements ChangeListener {
	final SliderPanel owner;
	SatSliderListener(final SliderPanel owner) {
		this.owner = owner;
		}
	@Override
	public void stateChanged(final ChangeEvent changeEvent) {
		SwingUtilities.invokeLater(new SatSliderUpdate(this,changeEvent));
		}
	}
