package unnamed;

import java.util.Comparator;

/**
 * Orders the pixels of a star ({Integer x, Integer y, Float distance}) from its centre outwards.
 */
public class StarCountComparator implements Comparator<Object[]> {

	public StarCountComparator(StarRemovalWorker worker) {
	}

	@Override
	public int compare(Object[] a, Object[] b) {
		return Float.compare((Float) a[2], (Float) b[2]);
	}
}
