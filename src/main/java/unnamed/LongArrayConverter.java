package unnamed;

import org.apache.commons.imaging.common.RationalNumber;

/** Turns numbers into the rationals of TIFF and EXIF tags. */
public class LongArrayConverter {

	/** {value, 1} */
	public static long[] intToRational(int value) {
		return new long[] { value, 1 };
	}

	/** {numerator, denominator} in lowest terms, to a millionth: 0.004 s gives {1, 250}. */
	public static long[] doubleToRational(double value) {
		long denominator = 1000000;
		long numerator = Math.round(value * denominator);
		long gcd = java.math.BigInteger.valueOf(numerator).gcd(java.math.BigInteger.valueOf(denominator)).longValue();
		return new long[] { numerator / gcd, denominator / gcd };
	}

	public static RationalNumber toRational(double value) {
		return RationalNumber.valueOf(value);
	}
}
