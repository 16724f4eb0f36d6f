package unnamed;

/** Median-filters rows of the map as Kernel3Task does, with the disc of radius 2. */
class Kernel5AltTask extends Kernel3Task {

	Kernel5AltTask(MedianFilterWorker owner, int startRow, int endRow) {
		super(owner, startRow, endRow, 2, true);
	}
}
