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
		String since;
		String onComet;
		// This assumes an item is selected. With none, since is null and the equals call throws.
		since = TalbeVik.modeCombo.getItemAt(TalbeVik.modeCombo.getSelectedIndex());
		if (since.equals(TalbeVik.modes[0])) {
			TalbeVik.applyMode(TalbeVik.modes[0]);
			TalbeVik.presetCombo.setSelectedIndex(0);
			// The COP offsets are zeroed in this mode. Modes other than the first two change
			// nothing.
			TalbeVik.horizontalCopSlider.setValue(0);
			TalbeVik.verticalCopSlider.setValue(0);
		} else if (since.equals(TalbeVik.modes[1])) {
			TalbeVik.applyMode(TalbeVik.modes[1]);
		}			
		onComet = null;
	}
}
