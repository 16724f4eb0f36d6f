package unnamed;

/** Median-filters rows of the map as Kernel3Task does, with the 5x5 square. */
class Kernel5Task extends Kernel3Task {

	Kernel5Task(MedianFilterWorker owner, int startRow, int endRow) {
		super(owner, startRow, endRow, 2, false);
	}
}
