/*
 * Handles the normalize checkbox. When step 5 results already exist, a dark read-only text area
 * asks in a dialog whether to redo normalizing. Yes drops those results, switches four dependent
 * controls, resets Registration and queues an ImageOpenTask on MainFrame.executor. Any other
 * answer puts the checkbox back. With no results, only the dependent controls are switched.
 */
package talbeVik;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.ImageOpenTask;
import unnamed.MainFrame;
import unnamed.Registration;

class NormalizeToggleListener implements ActionListener {

	final TalbeVik processor;

	NormalizeToggleListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A non-null normalizedImages means there are results that toggling would discard, so only
		// then is the user asked.
		if (MainFrame.normalizedImages != null) {
			
			String questionTitle = "Do you want to redo 5) NORMALIZE?";
			
			JTextArea question = new JTextArea();
			   question.setMargin(new Insets(5,5,5,5));
			   question.setEditable(false);
			   question.setFont(TalbeVik.textFont);
			   question.setBackground(Color.DARK_GRAY);
			   question.setForeground(TalbeVik.statusColor);
			   String message = questionTitle + System.lineSeparator()+System.lineSeparator()+
					            "By enabling/disabling normalization, you will need to restart processing at step 5)."+
					            System.lineSeparator()+"So all current results from 5) NORMALIZE will be lost if you confirm with Yes."+
					            System.lineSeparator()+System.lineSeparator()+"If you don't want to redo 5) NORMALIZE, please click on No.";
			   question.append(message);				
			   int answer = JOptionPane.showConfirmDialog(TalbeVik.parentWindow,question,questionTitle,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,TalbeVik.questionIcon);
			   question = null;
			   message = null;
				   
				if (answer == JOptionPane.YES_OPTION) {
					
					MainFrame.normalizedImages = null;
					// The checkbox already shows its new state here, so a ticked box disables the
					// four normalizeAffected controls and a cleared one enables them.
					if (TalbeVik.normalizeCheckBox.isSelected()) {
						TalbeVik.normalizeAffected1.setEnabled(false);
						TalbeVik.normalizeAffected2.setEnabled(false);
						TalbeVik.normalizeAffected3.setEnabled(false);
						TalbeVik.normalizeAffected4.setEnabled(false);					
					} else {
						TalbeVik.normalizeAffected1.setEnabled(true);
						TalbeVik.normalizeAffected2.setEnabled(true);
						TalbeVik.normalizeAffected3.setEnabled(true);
						TalbeVik.normalizeAffected4.setEnabled(true);
					}

					Registration.reset();
										
					ImageOpenTask imageOpenTask = new ImageOpenTask(false,null, null,false,false,false,true,false,null,null);
					// The task listens to its own property changes, and it is hooked up before it
					// is submitted so no event from the run is missed.
					imageOpenTask.addPropertyChangeListener(imageOpenTask);
					MainFrame.executor.submit(imageOpenTask);					
					
				} else {
					// user declined or closed the dialog: revert the checkbox to its previous state
					if (TalbeVik.normalizeCheckBox.isSelected()) {
						// setSelected does not fire an ActionEvent, so putting the box back does
						// not run this handler again.
						TalbeVik.normalizeCheckBox.setSelected(false);
					} else {
						TalbeVik.normalizeCheckBox.setSelected(true);
					}
				}			
		} else {
			   // With no normalize results nothing can be lost, so the controls follow the
			   // checkbox without asking.
			   if (TalbeVik.normalizeCheckBox.isSelected()) {
				     TalbeVik.normalizeAffected1.setEnabled(false);
				     TalbeVik.normalizeAffected2.setEnabled(false);
				     TalbeVik.normalizeAffected3.setEnabled(false);
				     TalbeVik.normalizeAffected4.setEnabled(false);					
			   } else {
				     TalbeVik.normalizeAffected1.setEnabled(true);
				     TalbeVik.normalizeAffected2.setEnabled(true);
				     TalbeVik.normalizeAffected3.setEnabled(true);
				     TalbeVik.normalizeAffected4.setEnabled(true);				   
			   }
			}
	}
}
