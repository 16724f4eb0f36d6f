/*
 * Handles the register checkbox. When step 4 results exist, a dialog asks whether to redo
 * registration. Yes drops the registered and normalized images, updates registration controls
 * through setRegistrationEnabled, clears ResultStore and queues an ImageOpenTask on
 * MainFrame.executor. Any other answer restores the checkbox. With no results, only
 * setRegistrationEnabled is called.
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
import unnamed.ResultStore;

class RegisterToggleListener implements ActionListener {

	final TalbeVik processor;

	RegisterToggleListener(TalbeVik processor) {
		this.processor = processor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (MainFrame.registeredImages != null) {
			
			String questionTitle = "Do you want to redo 4) REGISTER?";
			
			JTextArea question = new JTextArea();
			   question.setMargin(new Insets(5,5,5,5));
			   question.setEditable(false);
			   question.setFont(TalbeVik.textFont);
			   question.setBackground(Color.DARK_GRAY);
			   question.setForeground(TalbeVik.statusColor);
			   String message = questionTitle + System.lineSeparator()+System.lineSeparator()+
					            "By enabling/disabling registration, you will need to restart processing at step 4)."+
					            System.lineSeparator()+"So all results from 4) REGISTER and 5) NORMALIZE will be lost if you confirm with Yes."+
					            System.lineSeparator()+System.lineSeparator()+"If you don't want to redo 4) REGISTER, please click on No.";
			   question.append(message);				
			   int answer = JOptionPane.showConfirmDialog(TalbeVik.parentWindow,question,questionTitle,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,TalbeVik.questionIcon);
			   question = null;
			   message = null;
				   
				if (answer == JOptionPane.YES_OPTION) {
					
					MainFrame.registeredImages = null;
					// Normalized images are dropped as well because, as the dialog tells the user,
					// step 5 results are lost along with step 4.
					MainFrame.normalizedImages = null;
					// setRegistrationEnabled gets the opposite of the box, so a ticked box passes
					// false and a cleared one passes true.
					if (TalbeVik.registerCheckBox.isSelected()) {
						TalbeVik.setRegistrationEnabled(false);
					} else {
						TalbeVik.setRegistrationEnabled(true);
					}
					ResultStore.clear();
					// The task is hooked up to its own property changes before submit, so no event
					// from the run is missed.
					ImageOpenTask imageOpenTask = new ImageOpenTask(false,null, null,false,false,false,true,false,null,null);
					imageOpenTask.addPropertyChangeListener(imageOpenTask);
					MainFrame.executor.submit(imageOpenTask);					
					
				} else {
					// user declined or closed the dialog: revert the checkbox to its previous state
					if (TalbeVik.registerCheckBox.isSelected()) {
						// Programmatic setSelected fires no ActionEvent, so restoring the box does
						// not call this handler again.
						TalbeVik.registerCheckBox.setSelected(false);
					} else {
						TalbeVik.registerCheckBox.setSelected(true);
					}
				}			
		} else {
			   if (TalbeVik.registerCheckBox.isSelected()) {
				   TalbeVik.setRegistrationEnabled(false);
			   } else {
				   TalbeVik.setRegistrationEnabled(true);
			   }			
			}
		
	}	
}
