package unnamed;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The noise of a band, given back to the smooth values that the star removal writes, so that they
 * match the noise around them.
 */
public class NoiseModel {

	/** The model of Gaussian noise of sigma; maxValue is the largest sample of the image. */
	public static double[] create(double sigma, float maxValue) {
		return new double[] { sigma, maxValue };
	}

	/** The value with Gaussian noise of the model added. */
	public static float apply(float value, double[] model) {
		return value + (float) (model[0] * ThreadLocalRandom.current().nextGaussian());
	}
}
