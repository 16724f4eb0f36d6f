package talbeVik;

import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Starts the program in its own JVM and answers Yes to the close question; it must exit with 0. */
public class CloseWithYes {

	public static void main(String[] args) throws Exception {
		TalbeVikTest.start();
		SwingUtilities.invokeLater(() -> TalbeVik.mainFrame.dispatchEvent(new WindowEvent(TalbeVik.mainFrame, WindowEvent.WINDOW_CLOSING)));
		TalbeVikTest.answerDialog(d -> {
			if (unnamed.SharedResources.firstResource == null) {
				System.exit(3);
			}
			TalbeVikTest.find(d, AbstractButton.class, "Yes").doClick();
		});
		Thread.sleep(30000);
		System.exit(2);
	}
}
