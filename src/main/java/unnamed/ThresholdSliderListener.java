/*
 * Stores the threshold slider value as the dialog's thresholdK and shows it in the threshold
 * label. It then clears the owner's cached star data and discards the whole star analysis, so the
 * next calculation rebuilds the star map with the new threshold.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdSliderListener implements ChangeListener
{
final StarReductionState panel;
final StarReductionPanel dialog;
		
ThresholdSliderListener( StarReductionPanel pDialog, StarReductionState starReducerPanel )
	{
	dialog = pDialog;
	panel = starReducerPanel;
	}
	
@Override
public void stateChanged( ChangeEvent event )
	{
	JSlider slider = (JSlider) event.getSource();
	 
	// update both while dragging and after release
	if ( !(slider.getValueIsAdjusting()) | (slider.getValueIsAdjusting()) )
		{ 
		// get slider value
		dialog.thresholdK = slider.getValue();
		dialog.thresholdLabel.setText( "threshold = K*noise K:" + TalbeVik.percentFormat.format( dialog.thresholdK ) );
		if ( dialog.owner.starAnalysis != null )
			{
			if ( dialog.owner.starAnalysis.backgroundImage != null )
				{
				dialog.owner.starAnalysis.backgroundImage = null;
				}
			if ( dialog.owner.starAnalysis.stars != null )
				{
				// clear the star list with its radii
				dialog.owner.starAnalysis.stars = null;
				}
			if ( dialog.owner.starAnalysis.groupSizes != null )
				{
				// clear the star groups of that list
				dialog.owner.starAnalysis.groupSizes = null;
				}
			// Unlike the correction radius and halo listeners, this one also releases the analysis
			// and sets it to null. The threshold feeds the initial star map, so the loader's
			// rebuild check must fire on the next run.
			dialog.owner.starAnalysis.release();
			dialog.owner.starAnalysis = null;
			}
		}
	}
}
