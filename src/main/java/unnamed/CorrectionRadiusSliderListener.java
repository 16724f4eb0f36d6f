package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Stores the correction radius and drops the star analysis caches, so the next calculation does
 * not reuse data built with the old radius.
 */
class CorrectionRadiusSliderListener implements ChangeListener 
{
final StarReductionState panel;
final StarReductionPanel dialog;
		
CorrectionRadiusSliderListener( StarReductionPanel pDialog, StarReductionState starReducerPanel  )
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
		// The slider works in tenths: a value of 25 gives a radius of 2.5. The float cast keeps
		// the fraction, where integer division would give 2.
		dialog.correctionRadius = ( (float)slider.getValue() / 10 );
		dialog.correctionRadiusLabel.setText( "correction radius: " + TalbeVik.decimalFormat.format( dialog.correctionRadius ) );
		// The analysis object itself is kept for reuse; only its background, star list and star
		// groups are discarded.
		if ( dialog.owner.starAnalysis != null )
			{
			// clear cached values
			if ( dialog.owner.starAnalysis.backgroundImage != null )
				{
				// clear the background made with the old star radii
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
			}
		}
	}
}
