/*
 * Keeps enableTarget1, enableTarget2 and enableTarget3 enabled exactly while enableCheckBox is
 * ticked.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleEnableListener implements ActionListener {

	final TalbeVik processor;

	ToggleEnableListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		   // The box already holds its new state when the action fires, so it is read here and
		   // copied to all three controls.
		   if (TalbeVik.enableCheckBox.isSelected()) {
			     TalbeVik.enableTarget1.setEnabled(true);
			     TalbeVik.enableTarget2.setEnabled(true);
			     TalbeVik.enableTarget3.setEnabled(true);			   
		   } else {
			     TalbeVik.enableTarget1.setEnabled(false);
			     TalbeVik.enableTarget2.setEnabled(false);
			     TalbeVik.enableTarget3.setEnabled(false);	
		   }
		
	}

}
