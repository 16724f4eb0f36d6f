/*
 * Copies the vertical COP slider's value into the shared MainFrame.verticalCop field and shows it
 * in verticalCopLabel, formatted by TalbeVik.angleFormat.
 */
package talbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.MainFrame;

class VerticalCopSliderListener implements ChangeListener {

	final TalbeVik processor;

	VerticalCopSliderListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		
		JSlider source = (JSlider)e.getSource();
		// updates on every change, also while the slider is being dragged
		if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
			MainFrame.verticalCop = source.getValue();
			// Values above zero get two spaces after the colon, while zero and below get one, so 5
			// gives "move COP vertical:  " before the formatted 5.
			if (MainFrame.verticalCop > 0) {
				TalbeVik.verticalCopLabel.setText("move COP vertical:  "+TalbeVik.angleFormat.format(MainFrame.verticalCop)+" degrees");
			} else {
				TalbeVik.verticalCopLabel.setText("move COP vertical: "+TalbeVik.angleFormat.format(MainFrame.verticalCop)+" degrees");
			}
		}
	}
}
