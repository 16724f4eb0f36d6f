package unnamed;

import java.util.Comparator;

/**
 * Orders star rows by their grid cell: column 31 (from x), then column 32 (from y).
 */
public class GridCellComparator implements Comparator<float[]> {

	public GridCellComparator(StarRemovalWorker worker) {
	}

	@Override
	public int compare(float[] a, float[] b) {
		int c = Float.compare(a[31], b[31]);
		return c != 0 ? c : Float.compare(a[32], b[32]);
	}
}
