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
final StarReducerPanel panel;
final ReducerControlPanel dialog;
		
StarHaloSliderListener( ReducerControlPanel pDialog, StarReducerPanel starReducerPanel )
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
		dialog.starHaloValue = ( (float)slider.getValue() / 10 );
		dialog.starHaloLabel.setText( "correct star halo: " + TalbeVik.decimalFormat.format( dialog.starHaloValue ) );
		// Only the caches are cleared here; the star analysis itself stays in place.
		if ( dialog.panel.starAnalysis != null )
			{
			// clear cached values
			if ( dialog.panel.starAnalysis.cachedImage != null )
				{
				// clear cached image
				dialog.panel.starAnalysis.cachedImage = null;
				}
			if ( dialog.panel.starAnalysis.cachedPixels != null )
				{
				// clear cached pixels
				dialog.panel.starAnalysis.cachedPixels = null;
				}
			if ( dialog.panel.starAnalysis.cachedLuminosity != null )
				{
				// clear cached luminosity data
				dialog.panel.starAnalysis.cachedLuminosity = null;
				}
			}
		}
	}
}
