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
final StarReducerPanel panel;
final ReducerControlPanel dialog;
		
CorrectionRadiusSliderListener( ReducerControlPanel pDialog, StarReducerPanel starReducerPanel  )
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
		dialog.correctionRadiusValue = ( (float)slider.getValue() / 10 );
		dialog.correctionRadiusLabel.setText( "correction radius: " + TalbeVik.decimalFormat.format( dialog.correctionRadiusValue ) );
		// The analysis object itself is kept for reuse; only its cached image, pixels and
		// luminosity are discarded.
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
