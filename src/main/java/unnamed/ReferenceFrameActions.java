package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;

import talbeVik.TalbeVik;

/**
 * The frame list's menu: marks the selected light frame as the registration reference (" REF"
 * in column 10 of MainFrame.fileTable and MainFrame.referenceFile), or clears the reference.
 */
class ReferenceFrameActions implements ActionListener {

	@Override
	public void actionPerformed(ActionEvent event) {
		int row = MainFrame.frameListTable.getSelectedRow();
		if ("setReference".equals(event.getActionCommand())) {
			if (row >= 0 && ((String) MainFrame.fileTable[row][1]).contains(TalbeVik.frameTypes[0])) {
				clearMarks();
				MainFrame.fileTable[row][10] = MainFrame.fileTable[row][10] + " REF";
				MainFrame.referenceFile = (File) MainFrame.fileTable[row][2];
				SwingUtilities.invokeLater(new ReferenceFrameSetUpdate(this));
			} else {
				// only a light frame can be the reference: the old one stays
				SwingUtilities.invokeLater(new ReferenceFrameClearedUpdateAlt(this));
			}
		} else if ("clearReference".equals(event.getActionCommand())) {
			clearMarks();
			MainFrame.referenceFile = null;
			SwingUtilities.invokeLater(new ReferenceFrameClearedUpdate(this));
		}
		MainFrame.frameListTable.repaint();
	}

	private static void clearMarks() {
		for (Object[] row : MainFrame.fileTable) {
			row[10] = ((String) row[10]).replace(" REF", "");
		}
	}
}
