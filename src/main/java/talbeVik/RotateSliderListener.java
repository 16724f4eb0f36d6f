/*
 * Copies the rotate slider's value into the shared MainFrame.rotateAngle field and shows it in
 * rotateLabel, formatted by TalbeVik.angleFormat.
 */
package talbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.MainFrame;

class RotateSliderListener implements ChangeListener {

	final TalbeVik processor;

	RotateSliderListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		
		JSlider source = (JSlider)e.getSource();
		// updates on every change, also while the slider is being dragged
		if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
			MainFrame.rotateAngle = source.getValue();
			// Above zero the text gets two spaces after "rotate:", while zero and below get one,
			// so 5 gives "rotate:  " before the formatted 5.
			if (MainFrame.rotateAngle > 0) {
				TalbeVik.rotateLabel.setText("rotate:  "+TalbeVik.angleFormat.format(MainFrame.rotateAngle)+" degrees");
			} else {
				TalbeVik.rotateLabel.setText("rotate: "+TalbeVik.angleFormat.format(MainFrame.rotateAngle)+" degrees");
			}
		}
	}
}
