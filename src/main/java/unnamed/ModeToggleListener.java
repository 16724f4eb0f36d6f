package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A selected checkbox means star removal and disables the controls that only star reduction uses
 * (star size, peak intensity, threshold); clearing it re-enables them. Both branches must list the
 * same controls, or one stays stuck.
 */
class ModeToggleListener implements ActionListener 
{
final StarReductionState panel;
final StarReductionPanel dialog;

ModeToggleListener( StarReductionPanel reducerControlDialog, StarReductionState starReducerPanel  )
	{
	dialog = reducerControlDialog;
	panel = starReducerPanel;
	}
	
@Override
public void actionPerformed( ActionEvent event )
	{
	// check status of checkbox
	if ( dialog.removeStarsBox.isSelected() )
		{
		// star removal or star reduction
		dialog.removeStars = true;
		dialog.starSizeLabel.setEnabled( false );
		dialog.starSizeSlider.setEnabled( false );
		dialog.peakIntensityLabel.setEnabled( false );
		dialog.peakIntensitySlider.setEnabled( false );
		dialog.thresholdLabel.setEnabled( false );
		dialog.thresholdSlider.setEnabled( false );
		}
	else
		{
		dialog.removeStars = false;
		dialog.starSizeLabel.setEnabled( true );
		dialog.starSizeSlider.setEnabled( true );
		dialog.peakIntensityLabel.setEnabled( true );
		dialog.peakIntensitySlider.setEnabled( true );
		dialog.thresholdLabel.setEnabled( true );
		dialog.thresholdSlider.setEnabled( true );
		}
	}
}
