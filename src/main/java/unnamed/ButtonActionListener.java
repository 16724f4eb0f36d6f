/*
 * Turns each button press into a ButtonActionTask that is queued on the Swing event thread and
 * runs after the current event finishes.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ButtonActionListener implements ActionListener {
	final SliderPanel owner;
	ButtonActionListener(final SliderPanel owner) {
		this.owner = owner;
		}
	@Override
	public void actionPerformed(final ActionEvent actionEvent) { 
		SwingUtilities.invokeLater(new ButtonActionTask(this));
		}
	}
