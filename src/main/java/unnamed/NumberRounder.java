package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Rounds header values to a number of decimals. */
public class NumberRounder {

	/** Rounds half up to the given decimals; NaN and infinities have no decimals and stay. */
	public static double round(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
