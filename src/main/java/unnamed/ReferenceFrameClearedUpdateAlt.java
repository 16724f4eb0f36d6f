/*
 * Same status update as the cleared case: normal colour, no-new-reference-frame text, then
 * revalidation before repaint so the main panel lays out the changed label first.
 */
package unnamed;

import talbeVik.TalbeVik;

class ReferenceFrameClearedUpdateAlt implements Runnable {
	final ReferenceFrameActions owner; 
	ReferenceFrameClearedUpdateAlt(final ReferenceFrameActions owner) {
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
