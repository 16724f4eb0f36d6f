package unnamed;

/**
 * The powers of the star reduction.
 */
public class MathUtil {

	public static float pow(float base, float exponent) {
		return (float) Math.pow(base, exponent);
	}

	/**
	 * The star-shaping curve on x in (0, 1], the part of the star's height a pixel holds: x to the
	 * power k, which keeps 1 at 1 and falls faster for a larger k.
	 */
	public static float curve(float x, float k) {
		return (float) Math.pow(x, k);
	}
}
