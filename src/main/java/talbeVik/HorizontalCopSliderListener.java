/*
 * Copies the horizontal COP slider's value into the shared MainFrame.horizontalCop field and shows
 * it, formatted by TalbeVik.angleFormat, in horizontalCopLabel.
 */
package talbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.MainFrame;

class HorizontalCopSliderListener implements ChangeListener {

	final TalbeVik processor;

	HorizontalCopSliderListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		
		JSlider source = (JSlider)e.getSource();
		// updates on every change, also while the slider is being dragged
		if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
			MainFrame.horizontalCop = source.getValue();
			// Values above zero get two spaces after the colon, while zero and below get one, so 5
			// gives "move COP horizontal:  " before the formatted 5.
			if (MainFrame.horizontalCop > 0) {
				TalbeVik.horizontalCopLabel.setText("move COP horizontal:  "+TalbeVik.angleFormat.format(MainFrame.horizontalCop)+" degrees");
			} else {
				TalbeVik.horizontalCopLabel.setText("move COP horizontal: "+TalbeVik.angleFormat.format(MainFrame.horizontalCop)+" degrees");
			}
		}
	}
}
