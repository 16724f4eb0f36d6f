/*
 * Rewrites the HL label from the slider's current value and repaints the slider;
 * ViewerState.refresh(false) is called only once a drag has ended, so intermediate positions
 * update just the label.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class HlSliderUpdate implements Runnable {
	final ChangeEvent changeEvent;
	final HlSliderListener owner;
	HlSliderUpdate(final HlSliderListener owner, final ChangeEvent changeEvent) {
		this.owner = owner;
		this.changeEvent = changeEvent;
		}
	public void run () {
		owner.owner.hlLabel.setText("HL:" + owner.owner.plainFormat.format(owner.owner.hlSlider.getValue())); 
		owner.owner.hlSlider.repaint();
		// The cast assumes the event came from a JSlider; any other source throws
		// ClassCastException.
		final boolean adjusting = ((JSlider)changeEvent.getSource()).getValueIsAdjusting();
        if (!adjusting) {
		    ViewerState.refresh(false);
        	}
		}
	}
