/*
 * Handles the setWorkDir command with a directories-only chooser; on approval the chosen folder
 * becomes the work directory and is written into each per-stage settings class, whose useWorkDir
 * flags are cleared and whose button tooltips go back to their default text.
 * MainWindow.updateState is called once before the dialog and again after it, with the first
 * call's result handed back as the first argument.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

public class WorkDirChooserListener implements ActionListener {

final MainWindow owner;
	
	public WorkDirChooserListener(final MainWindow owner) {
		this.owner = owner;
		}
	
	public void actionPerformed(final ActionEvent actionEvent) {		
		if ("setWorkDir".equals(actionEvent.getActionCommand())) {
			// The returned flag is kept so the closing updateState call can pass it back as its
			// first argument on both the approve and the cancel path.
			final boolean activeFrames = MainWindow.updateState(false,false,false,true,false);
			final JFileChooser workDirChooser = new JFileChooser();
		    // The chooser opens in the current work directory when one exists, otherwise in the
		    // chooser's own default.
		    if (MainWindow.workDir != null) {
		        workDirChooser.setCurrentDirectory(MainWindow.workDir);
		        }
		    workDirChooser.setAcceptAllFileFilterUsed(false);
		    workDirChooser.setDialogTitle("Please select your working directory");
		    workDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    workDirChooser.setPreferredSize(MainWindow.dialogSize());
		    Object workDirPath = null;
		    int workDirChoosen = 0;
		    // showOpenDialog is modal, so this listener waits here until the user approves or
		    // closes the dialog.
		    if (workDirChooser.showOpenDialog(TalbeVik.parentFrame) == JFileChooser.APPROVE_OPTION) { 
		    	MainWindow.workDir = workDirChooser.getSelectedFile();
		    	// A null selection leaves workDirSet and the stage settings untouched but still
		    	// reaches the updateState call below.
		    	if (MainWindow.workDir != null) {
		    		MainWindow.workDirSet = true;
		    		MainWindow.activeWorkDir = MainWindow.workDir;
		        	// This tooltip embeds the chosen path, so it is rebuilt on each successful
		        	// selection.
		        	TalbeVik.workDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\n <b>Current Work Directory: " + MainWindow.workDir + "</b><br><br>Select a work directory<br><br>\r\nTemporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\nAPP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\nAnd try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		        	// resetWorkState is called only after workDir and activeWorkDir hold the new
		        	// folder.
		        	MainWindow.resetWorkState();
		        	// update all folders in the detail panel to use the new work directory
		        	MasterFrameSettings.useWorkDir = false;
		        	MasterFrameSettings.workDir = MainWindow.workDir;
		        	TalbeVik.masterDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nClick this button to choose where to save the calibration master frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		        	// The same two writes repeat for CalibrationTypes, CalibratedFrameSettings,
		        	// RegisteredFrameSettings and IntegrationSettings, each followed by resetting
		        	// a button tooltip to text naming the work directory as the default.
		        	CalibrationTypes.useWorkDir = false;
		        	CalibrationTypes.workDir = MainWindow.workDir;
		        	TalbeVik.calibratedDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nClick this button to choose where to save the calibrated frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		        	CalibratedFrameSettings.useWorkDir = false;
		        	CalibratedFrameSettings.workDir = MainWindow.workDir;
		        	TalbeVik.registeredDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nClick this button to choose where to save the registered frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		        	RegisteredFrameSettings.useWorkDir = false;
		        	RegisteredFrameSettings.workDir = MainWindow.workDir;
		        	TalbeVik.normalizedDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nClick this button to choose where to save the normalized frames.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		        	IntegrationSettings.useWorkDir = false;
		        	IntegrationSettings.workDir = MainWindow.workDir;
		        	TalbeVik.integrationsDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nClick this button to choose where to save the integrations.<br><br>By default, they will be saved in your Work Directory.<br><br>\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		            } 
		        MainWindow.updateState(activeFrames,false,false,true,false);
		        } 
		    else {
		         // Cancelling keeps an earlier work directory as it is; only when none was ever
		         // chosen is workDirSet cleared, the tooltip restored without a path and
		         // resetWorkState called.
		         if (MainWindow.workDir == null) {
		             MainWindow.workDirSet = false;
		             TalbeVik.workDirButton.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nSelect a work directory<br><br>\r\nTemporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\nAPP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\nAnd try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		             MainWindow.resetWorkState();
		             }
		         MainWindow.updateState(activeFrames,false,false,true,false);
		         }
		    } 
		}
	}
