package unnamed;

import java.util.Arrays;

/** Sorted copies of value arrays. */
public class ArraySorter {

	/** The values sorted ascending, in buffer when it has their length, else in a new array. */
	public static double[] sort(final double[] values, final double[] buffer) {
		double[] sorted = buffer != null && buffer.length == values.length ? buffer : new double[values.length];
		System.arraycopy(values, 0, sorted, 0, values.length);
		Arrays.sort(sorted);
		return sorted;
	}
}
