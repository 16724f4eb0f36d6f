/*
 * Switches the display between the reduced result and the original image when the show toggle
 * changes, as long as both exist in the shared state. The button text names the view that the next
 * click brings up.
 */
package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ReducedToggleListener implements ItemListener{
    final StarReductionState owner;
    final StarReductionPanel parent;
    
    ReducedToggleListener(StarReductionPanel parent, StarReductionState owner) {
        this.parent=parent;
        this.owner=owner;
    }
    
    @Override
    public void itemStateChanged(ItemEvent itemStateChanged) {
        // Until both images exist, or after the session clears imageData, nothing is shown and the
        // text is reset.
        if (parent.owner.result!=null & parent.owner.imageData!=null) {
            if (itemStateChanged.getStateChange()==ItemEvent.SELECTED) {
                parent.owner.showToggle.setText("show original");
                ViewerState.preserveView=false;
                ImageDisplay.show(parent.owner.result);
            } else {
                parent.owner.showToggle.setText("show reduced");
                ViewerState.preserveView=false;
                ImageDisplay.show(parent.owner.imageData);
            }
        } else {
            parent.owner.showToggle.setText("show original/reduced");
        }
    }
}
