package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Stores the threshold factor K. Unlike the radius and halo sliders, it also releases and discards
 * the whole star analysis.
 */
class ThresholdSliderListener implements ChangeListener
{
final StarReducerPanel panel;
final ReducerControlPanel dialog;
		
ThresholdSliderListener( ReducerControlPanel pDialog, StarReducerPanel starReducerPanel )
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
		dialog.thresholdValue = slider.getValue();
		dialog.thresholdLabel.setText( "threshold = K*noise K:" + TalbeVik.percentFormat.format( dialog.thresholdValue ) );
		if ( dialog.panel.starAnalysis != null )
			{
			if ( dialog.panel.starAnalysis.cachedImage != null )
				{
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
			// Release runs before the reference is dropped. With starAnalysis null, the next
			// calculation has to redo the star analysis.
			dialog.panel.starAnalysis.release();
			dialog.panel.starAnalysis = null;
			}
		}
	}
}
