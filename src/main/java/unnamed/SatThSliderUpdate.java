/*
 * Shows satThSlider's value as a fraction in the SAT.TH label, and calls
 * ViewerState.refresh(false) only after the drag has ended.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SatThSliderUpdate implements Runnable {
	final ChangeEvent changeEvent;
	final SatThSliderListener owner;
	SatThSliderUpdate(final SatThSliderListener owner, final ChangeEvent changeEvent) {
		this.owner = owner;
		this.changeEvent = changeEvent;
		}
	public void run () {
		// Dividing by 100 turns slider value 40 into 0.4 before percentFormat formats it.
		owner.owner.satThLabel.setText("SAT.TH:" + owner.owner.percentFormat.format(((double)owner.owner.satThSlider.getValue())/100.0)); 
		owner.owner.satThSlider.repaint();
		final boolean adjusting = ((JSlider)changeEvent.getSource()).getValueIsAdjusting();
        if (!adjusting) {
		    ViewerState.refresh(false);
		}
	}
}
