package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeComboListener implements ActionListener {

	final TalbeVik processor;

	ModeComboListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String selectedMode;
		// This assumes an item is selected. With none, selectedMode is null and the equals call throws.
		selectedMode = TalbeVik.modeCombo.getItemAt(TalbeVik.modeCombo.getSelectedIndex());
		if (selectedMode.equals(TalbeVik.modes[0])) {
			TalbeVik.applyMode(TalbeVik.modes[0]);
			TalbeVik.presetCombo.setSelectedIndex(0);
			// The COP offsets are zeroed in this mode. Modes other than the first two change
			// nothing.
			TalbeVik.horizontalCopSlider.setValue(0);
			TalbeVik.verticalCopSlider.setValue(0);
		} else if (selectedMode.equals(TalbeVik.modes[1])) {
			TalbeVik.applyMode(TalbeVik.modes[1]);
		}			
	}
}
