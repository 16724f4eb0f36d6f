package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Stores the star halo value and discards cached star analysis output, so it is rebuilt with the
 * new halo setting.
 */
class StarHaloSliderListener implements ChangeListener
{
final StarReductionState panel;
final StarReductionPanel dialog;
		
StarHaloSliderListener( StarReductionPanel pDialog, StarReductionState starReducerPanel )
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
		// The slider works in tenths: a value of 15 gives a halo of 1.5. The float cast keeps the
		// .5.
		dialog.starHaloCorrection = ( (float)slider.getValue() / 10 );
		dialog.starHaloLabel.setText( "correct star halo: " + TalbeVik.decimalFormat.format( dialog.starHaloCorrection ) );
		// Only the caches are cleared here; the star analysis itself stays in place.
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
