package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A selected checkbox means simple mode and disables the tuning controls; clearing it re-enables
 * them. Both branches must list the same controls, or one stays stuck.
 */
class ModeToggleListener implements ActionListener 
{
final StarReducerPanel panel;
final ReducerControlPanel dialog;

ModeToggleListener( ReducerControlPanel reducerControlDialog, StarReducerPanel starReducerPanel  )
	{
	dialog = reducerControlDialog;
	panel = starReducerPanel;
	}
	
@Override
public void actionPerformed( ActionEvent event )
	{
	// check status of checkbox
	if ( dialog.modeCheckBox.isSelected() )
		{
		// simple or complex mode
		dialog.simpleMode = true;
		dialog.correctionRadiusSlider.setEnabled( false );
		dialog.starHaloSlider.setEnabled( false );
		dialog.peakIntensityLabel.setEnabled( false );
		dialog.peakIntensitySlider.setEnabled( false );
		dialog.thresholdLabel.setEnabled( false );
		dialog.thresholdSlider.setEnabled( false );
		}
	else
		{
		dialog.simpleMode = false;
		dialog.correctionRadiusSlider.setEnabled( true );
		dialog.starHaloSlider.setEnabled( true );
		dialog.peakIntensityLabel.setEnabled( true );
		dialog.peakIntensitySlider.setEnabled( true );
		dialog.thresholdLabel.setEnabled( true );
		dialog.thresholdSlider.setEnabled( true );
		}
	}
}
