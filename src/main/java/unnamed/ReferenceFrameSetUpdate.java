/*
 * Reports in the status label, in its normal colour, that a new reference frame was set, then
 * revalidates and repaints the main panel so it shows.
 */
package unnamed;

import talbeVik.TalbeVik;

class ReferenceFrameSetUpdate implements Runnable {
	final ReferenceFrameActions owner; 
	ReferenceFrameSetUpdate(final ReferenceFrameActions owner) {
		this.owner = owner;
		}
	@Override
	public void run() {
		TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
		TalbeVik.statusLabel.setText("new reference frame set");
		TalbeVik.mainPanel.revalidate();
		TalbeVik.mainPanel.repaint();	
		}
	}
