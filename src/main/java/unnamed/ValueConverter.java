package unnamed;

/** Converts the adaptive pedestal for the FITS header: it is kept in the data's own 0..1 unit. */
public class ValueConverter {

	public static double convert(double value) {
		return value;
	}
}
