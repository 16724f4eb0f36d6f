/*
 * Starts processing on the owning listener's SliderPanel, passing true to startProcessing.
 */
package unnamed;

class RunActionTask implements Runnable {
	final RunActionListener owner;
	RunActionTask(final RunActionListener owner) {
		this.owner = owner;
		}	
	@Override
	public void run() {	
		owner.owner.startProcessing(true);
		}
	}
