/*
 * Keeps the sort checkbox's text in step with its state and, when light frames are loaded, starts
 * a SortTask whose direction comes from the checkbox.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SortOrderItemListener implements ItemListener {

final MainWindow owner;
	
	public SortOrderItemListener(final MainWindow owner) {
		this.owner = owner;
		}
	
	@Override
	public void itemStateChanged(final ItemEvent itemEvent)	{
		if (itemEvent.getStateChange() == ItemEvent.SELECTED) { 
			// checkbox has been selected 
			TalbeVik.sortCheckBox.setText("sort frames worst to best"); 
			if (MainWindow.lights != null) {
				boolean sortWorst = TalbeVik.sortCheckBox.isSelected();
				SortTask sortTask = new SortTask();
				// The task listens to its own property changes and is registered before start is
				// called.
				sortTask.addPropertyChangeListener(sortTask);
				sortTask.start(false,true,null,sortWorst,false);
				} 
			} 
		else { 
			// checkbox has been deselected 
			TalbeVik.sortCheckBox.setText("sort frames best to worst");
			// Both branches make the same start call; only isSelected decides worst-first or
			// best-first, and with no lights loaded only the text changes.
			if (MainWindow.lights != null) {
				boolean sortWorst = TalbeVik.sortCheckBox.isSelected();
				SortTask sortTask = new SortTask();
				sortTask.addPropertyChangeListener(sortTask);
				sortTask.start(false,true,null,sortWorst,false);
				} 
			} 
		}
	}
