package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Defers each stretch slider change to the event queue through StretchSliderUpdate.
 */
class StretchSliderListener implements ChangeListener {
	final SliderPanel owner;
	StretchSliderListener(final SliderPanel owner) {
		this.owner = owner;
		}
	@Override
	public void stateChanged(final ChangeEvent changeEvent) {
		SwingUtilities.invokeLater(new StretchSliderUpdate(this,changeEvent));
		}
	}
