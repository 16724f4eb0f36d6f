/*
 * Recentres the stretch slider on its current value after each change: a window width is derived
 * from rawMax, scaleExponent and displayMode, clamped to 0..rawMax/scale, stored as rangeMin and
 * rangeMax, and used to place the min, BA and max labels. ViewerState.refresh(false) runs only
 * once dragging stops.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class StretchSliderUpdate implements Runnable {
	final ChangeEvent changeEvent;
	final StretchSliderListener owner;
	StretchSliderUpdate(final StretchSliderListener owner, final ChangeEvent changeEvent) {
		this.owner = owner;
		this.changeEvent = changeEvent;
		}
	public void run() {
		final double ba = ViewerState.statistics.level(); 
		// Each step of scaleExponent above 1 divides by 16: rawMax 65535 with exponent 2 gives
		// about 4095.94, rounded to a width of 4096.
		final double scaledMax = owner.owner.rawMax / Math.pow(16, (ViewerState.scaleExponent-1));
		// Modes other than 0, 1, 2 and 4 leave the width at -1.
		int sliderRange = -1;
		if (owner.owner.displayMode == 0) {
			sliderRange = (int)Math.round(scaledMax); 
			} 
		else if ((owner.owner.displayMode == 1) | (owner.owner.displayMode == 2)) {
			sliderRange = (int)Math.round(scaledMax);
			} 
		else if (owner.owner.displayMode == 4) {
			// Mode 4 uses a fixed base of one million instead of rawMax, so exponent 1 gives a
			// width of 1000000.
			sliderRange = (int)Math.round(1E06 / Math.pow(16, (ViewerState.scaleExponent-1)));
			}
		final int newSliderValue = owner.owner.stretchSlider.getValue();
		// centre a window of sliderRange around the current value, kept inside 0..rawMax/scale
		int rangeMin = (int)Math.round(newSliderValue - 0.5 * sliderRange);
		int rangeMax = (int)Math.round(newSliderValue + 0.5 * sliderRange);
		// With width 4096, value 3000 gives 952..5048; value 1000 gives -1048, so the window
		// shifts up to 0..4096.
		if (rangeMin < 0) {
			rangeMin = 0;
			rangeMax = sliderRange;
			} 
		// With rawMax 65535 and scale 16 the limit rounds to 4096, so 952..5048 becomes 0..4096.
		if (rangeMax > (owner.owner.rawMax/owner.owner.scale)) {
			rangeMax = (int)Math.round(owner.owner.rawMax/owner.owner.scale); 
			rangeMin = rangeMax-sliderRange; 
			}
		// Old entries are dropped because their keys are values from the previous range.
		owner.owner.labelsByValue.clear();
		owner.owner.stretchSlider.setMaximum(rangeMax);
		owner.owner.stretchSlider.setMinimum(rangeMin);
		// remember the new slider range
		owner.owner.rangeMin = rangeMin;
		owner.owner.rangeMax = rangeMax;
		// update the labels - depending on how displaying is being made it will be a different format and precision.
		if (owner.owner.displayMode == 0) {
			owner.owner.baLabel.setText("BA:" + owner.owner.plainFormat.format(ba)); 
			owner.owner.minLabel.setText(owner.owner.plainFormat.format(owner.owner.rangeMin));
			owner.owner.maxLabel.setText(owner.owner.plainFormat.format(owner.owner.rangeMax));
			} 
        else if ((owner.owner.displayMode == 1) | (owner.owner.displayMode == 2)) {
			owner.owner.baLabel.setText("BA:" + owner.owner.decimalFormat.format(ba));
			owner.owner.minLabel.setText(owner.owner.decimalFormat.format(owner.owner.rangeMin));
			owner.owner.maxLabel.setText(owner.owner.decimalFormat.format(owner.owner.rangeMax));
			} 
		else if (owner.owner.displayMode == 4) {
			owner.owner.baLabel.setText("BA:" + owner.owner.baFormat.format(ba));
			// Mode 4 labels show the range multiplied back by scale.
			owner.owner.minLabel.setText(owner.owner.scaledFormat.format(owner.owner.rangeMin * owner.owner.scale));
			owner.owner.maxLabel.setText(owner.owner.scaledFormat.format(owner.owner.rangeMax * owner.owner.scale));
			} 
		owner.owner.labelsByValue.put(new Integer((int)(owner.owner.rangeMin + 0.0)),owner.owner.minLabel);
		// Keys place minLabel at rangeMin, baLabel at the truncated midpoint (952..5048 gives
		// 3000) and maxLabel at rangeMax.
		owner.owner.labelsByValue.put(new Integer((int)(owner.owner.rangeMin + (owner.owner.rangeMax - owner.owner.rangeMin) / 2.0)),owner.owner.baLabel);
		owner.owner.labelsByValue.put(new Integer((int)(owner.owner.rangeMax - 0.0)),owner.owner.maxLabel);
		owner.owner.stretchSlider.repaint();
		final boolean adjusting = ((JSlider)changeEvent.getSource()).getValueIsAdjusting();
		if (!adjusting) {
			ViewerState.refresh(false);
			}
		}
	}
