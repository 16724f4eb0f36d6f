/*
 * Keeps the panel's star size percentage and its label in step with the star size slider; the next
 * calculate reads the stored value.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StarSizeListener implements ChangeListener {
    final StarReductionState owner;
    final StarReductionPanel parent;
    
    StarSizeListener(StarReductionPanel parent,StarReductionState owner) {
        this.parent=parent;
        this.owner=owner;
    }
    
    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        JSlider source=(JSlider)changeEvent.getSource();
        // Holds whether or not the slider is adjusting, so each value during a drag is stored and
        // shown.
        if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
            parent.starSizePercent=source.getValue();
            parent.starSizeLabel.setText("star size %: " + TalbeVik.integerFormat.format(parent.starSizePercent));
        }
    }
}
