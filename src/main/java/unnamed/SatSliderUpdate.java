/*
 * Shows satSlider's value as a fraction in the SAT label, and calls ViewerState.refresh(false)
 * only after the drag has ended.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SatSliderUpdate implements Runnable {
	final ChangeEvent changeEvent;
	final SatSliderListener owner;
	SatSliderUpdate(final SatSliderListener owner, final ChangeEvent changeEvent) {
		this.owner = owner;
		this.changeEvent = changeEvent;
		}
	public void run () {
		// Dividing by 100 turns slider value 75 into 0.75 before percentFormat formats it.
		owner.owner.satLabel.setText("SAT:" + owner.owner.percentFormat.format(((double)owner.owner.satSlider.getValue())/100.0)); 
		owner.owner.satSlider.repaint();
		final boolean adjusting = ((JSlider)changeEvent.getSource()).getValueIsAdjusting();
        if (!adjusting) {
		    ViewerState.refresh(false);
		}
	}
}
