/*
 * Queues a RunActionTask on the Swing event thread for each run-button action, so processing
 * starts only after the current event returns.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class RunActionListener implements ActionListener {
	final SliderPanel owner;
	RunActionListener(final SliderPanel owner) {
		this.owner = owner;
		}	
	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		SwingUtilities.invokeLater(new RunActionTask(this));
		}
	}
