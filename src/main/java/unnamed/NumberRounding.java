package unnamed;

/** Rounding of measured positions. */
public class NumberRounding {

	/** The value rounded to a thousandth, the precision positions are kept with. */
	public static double round(final double value) {
		return Math.round(value * 1000.0) / 1000.0;
	}
}
