package unnamed;

/** Median-filters rows of the map as Kernel3Task does, with the disc of radius 4. */
class Kernel9AltTask extends Kernel3Task {

	Kernel9AltTask(MedianFilterWorker owner, int startRow, int endRow) {
		super(owner, startRow, endRow, 4, true);
	}
}
