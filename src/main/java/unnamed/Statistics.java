package unnamed;

/** Statistics of value arrays. */
public class Statistics {

	/** The median of the values; they are sorted first when sort is set, else taken as sorted. */
	public static double median(final double[] values, final boolean sort) {
		double[] sorted = sort ? ArraySorter.sort(values, null) : values;
		int n = sorted.length;
		return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
	}
}
