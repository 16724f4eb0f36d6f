package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Median-filters the rows [startRow, endRow) of a MedianFilterWorker's map with the 3x3 square:
 * each point where the whole kernel lies inside the map gets the median of the kernel's points of
 * the input; the border keeps the input that the worker copied. The other kernel tasks take a
 * larger square, or the disc inside it.
 */
class Kernel3Task extends SwingWorker<Void, Void> {

	final MedianFilterWorker owner;
	final int startRow, endRow, radius;
	/** The offsets {dx, dy} of the kernel's points. */
	final int[][] kernel;

	Kernel3Task(MedianFilterWorker owner, int startRow, int endRow) {
		this(owner, startRow, endRow, 1, false);
	}

	Kernel3Task(MedianFilterWorker owner, int startRow, int endRow, int radius, boolean disc) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
		this.radius = radius;
		ArrayList<int[]> points = new ArrayList<int[]>();
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				if (!disc || dx * dx + dy * dy <= radius * radius) {
					points.add(new int[] { dx, dy });
				}
			}
		}
		kernel = points.toArray(new int[0][]);
	}

	@Override
	protected Void doInBackground() {
		int width = owner.width;
		double[] values = new double[kernel.length];
		// the last segment may end past the map
		for (int y = Math.max(radius, startRow); y < Math.min(endRow, owner.height - radius) && !isCancelled(); y++) {
			for (int x = radius; x < width - radius; x++) {
				for (int k = 0; k < kernel.length; k++) {
					values[k] = owner.input[(y + kernel[k][1]) * width + x + kernel[k][0]];
				}
				Arrays.sort(values);
				owner.output[y * width + x] = values[values.length / 2];
			}
		}
		return null;
	}
}
