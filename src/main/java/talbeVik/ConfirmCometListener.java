package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.MainFrame;

class ConfirmCometListener implements ActionListener {

	final TalbeVik processor;

	ConfirmCometListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// This shares the reset steps with cancel. Only this path sets cometConfirmed, and only once a
		// comet is marked.
		if (command.equals("confirm Comet") && MainFrame.cometMarked) {
			MainFrame.cometDetectionActive = false;
			MainFrame.resetComet();
			MainFrame.cometAborted = false;
			MainFrame.cometConfirmed = true;
		}
	}	
}
