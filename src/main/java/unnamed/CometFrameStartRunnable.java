package unnamed;

import talbeVik.TalbeVik;

/**
 * Shown when the comet search starts on a frame after the first: the frame's number.
 */
class CometFrameStartRunnable implements Runnable {

	final RegistrationWorker worker;
	final int index, count;

	CometFrameStartRunnable(final RegistrationWorker worker, final int index, final int count) {
		this.worker = worker;
		this.index = index;
		this.count = count;
	}

	@Override
	public void run() {
		TalbeVik.statusLabel.setText("4) REGISTER: searching the comet in frame " + index + " of " + count);
	}
}
