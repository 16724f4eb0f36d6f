/*
 * Resets the status label to its normal colour with a no-reference-frame message, then revalidates
 * and repaints the main panel so the layout follows the new text.
 */
package unnamed;

import talbeVik.TalbeVik;

class ReferenceFrameClearedUpdate implements Runnable {
	final ReferenceFrameActions owner; 
	ReferenceFrameClearedUpdate(final ReferenceFrameActions owner) {
		this.owner = owner;
		}
	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText("no new reference frame set");
		TalbeVik.mainPanel.revalidate();
		TalbeVik.mainPanel.repaint();
		}
	}
