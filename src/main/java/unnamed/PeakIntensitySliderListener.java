/*
 * Copies the peak intensity slider value into the dialog's peakIntensityPercent and shows it in
 * the dialog's label. This happens on every change event, both while dragging and after release.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PeakIntensitySliderListener implements ChangeListener
{
final StarReductionState panel;
final StarReductionPanel dialog;
		
PeakIntensitySliderListener( StarReductionPanel pDialog, StarReductionState starReducerPanel )
	{
	dialog = pDialog;
	panel = starReducerPanel;
	}
	
// respond to user selection
@Override
public void stateChanged( ChangeEvent event )
	{
	JSlider slider = (JSlider) event.getSource();
	 
	// update both while dragging and after release
	if ( !(slider.getValueIsAdjusting()) | (slider.getValueIsAdjusting()) )
		{ 
		// get slider value
		dialog.peakIntensityPercent = slider.getValue();
		// Unlike the other slider listeners, this one leaves the owner's star analysis and its
		// cached data alone, so the next calculation can reuse that analysis if it is still valid.
		dialog.peakIntensityLabel.setText( "peak intensity %: " + TalbeVik.percentFormat.format( dialog.peakIntensityPercent ) );
		}
	}
}
