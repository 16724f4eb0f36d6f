package unnamed;

/** Median-filters rows of the map as Kernel3Task does, with the 9x9 square. */
class Kernel9Task extends Kernel3Task {

	Kernel9Task(MedianFilterWorker owner, int startRow, int endRow) {
		super(owner, startRow, endRow, 4, false);
	}
}
