package unnamed;

/**
 * The reset button's work: the sliders go back to the defaults of the shown image, and the view
 * is rendered through the global curve again.
 */
class ButtonActionTask implements Runnable {
	final ButtonActionListener owner;
	ButtonActionTask(final ButtonActionListener owner) {
		this.owner = owner;
		}
	@Override
	public void run() {
		owner.owner.defaults();
		owner.owner.startProcessing(false);
		}
	}
