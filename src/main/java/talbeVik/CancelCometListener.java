package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.MainFrame;
import unnamed.Registration;

class CancelCometListener implements ActionListener {

	final TalbeVik processor;

	CancelCometListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("cancel Comet")) {
			// Interrupts the comet work if it is running and does nothing if it has finished.
			// cometWorker and cometFuture must already exist.
			// A run the user stops has not failed, so no help on failures is offered.
			Registration.showFailureHelp = false;
			MainFrame.cometWorker.cometFuture.cancel(true);
			MainFrame.cometDetectionActive = false;
			MainFrame.resetComet();
			MainFrame.cometAborted = false;		
		}
	}
}
