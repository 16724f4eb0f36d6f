/*
 * Sets the shared MainFrame.skipCometDetection flag when the action command is "skipImage"; this
 * listener never clears it.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.MainFrame;

class SkipImageListener implements ActionListener {

	final TalbeVik processor;

	SkipImageListener(TalbeVik processor) {
		this.processor = processor;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("skipImage")) MainFrame.skipCometDetection = true;
	}
}
