/*
 * Precomputes two static 65536-entry 16-bit lookup tables that map a value i/65535 to an encoded
 * value. One uses a linear segment near zero and a 1/2.4 power curve above it, and the other uses
 * a single power curve. initTables must run before the getters, which return null until then;
 * every instance shares the same tables.
 */
package talbeVik;

import java.awt.image.ShortLookupTable;

public final class GammaLookupTables {

	private static ShortLookupTable srgbTable;

	private static ShortLookupTable gamma22Table;

	public void initTables() {
		srgbTable = buildSrgbTable();
		gamma22Table = buildGamma22Table();
	}

	public ShortLookupTable getSrgbTable() {
		return srgbTable;
	}

	public ShortLookupTable getGamma22Table() {
		return gamma22Table;
	}

	private ShortLookupTable buildSrgbTable() {
		short[] lookup = new short[65536];
		for (int i = 0; i < 65536; ++i) {
			double x = ((double) i) / 65535;
			if (x <= 0.00304) {
				x = x * 12.92;
			} else if (x > 0.00304) {
				x = 1.055 * power(x, (1.0 / 2.4)) - 0.055;
			}
			// Example: i = 65535 gives x = 1 and 1.055 - 0.055 = 1, so the entry is (short) 65535,
			// the bit pattern 0xFFFF (-1 as a signed short).
			lookup[i] = (short) (x * 65535);
		}
		return new ShortLookupTable(0, lookup);
	}

	private ShortLookupTable buildGamma22Table() {
		short[] lookup = new short[65536];
		for (int i = 0; i < 65536; ++i) {
			double x = ((double) i) / 65535;
			lookup[i] = (short) (power(x, 0.454706) * 65535);
		}
		return new ShortLookupTable(0, lookup);
	}

	private static double power(double base, double exponent) {
		// Computes base^exponent as exp(log(base) * exponent); for base 0 the log is -Infinity, so
		// entry 0 of each power curve comes out as 0.
		return Math.exp(Math.log(base) * exponent);
	}
}
