package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker for the pipeline without lookup table.
 * <p>
 * A row subrange of the image held by the owner is processed.
 * <p>
 * Each channel sample is divided by the kernel-weighted mean of its
 * neighbourhood, scaled, clamped, mixed and stored in the output image.
 * Progress is reported while the rows are done.
 * <p>
 * Near the border, neighbours outside the image are skipped and the result is
 * divided by the sum of the kernel weights actually used.
 *
 */
class RowFilterWorker extends SwingWorker {
	int startRow;
	int endRow;
	final ProcessingContext owner;

	/**
	 * Constructor of the class.
	 * <p>
	 * An instance of the class needs the owner holding the image data and the
	 * start and end row settings.
	 *
	 * @param owner the owner of this object
	 * @param startRow the row in which the thread must start working
	 * @param endRow the row before which the thread must stop working
	 */
	public RowFilterWorker(ProcessingContext owner, int startRow, int endRow) {
		super();

		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The method iterates through a row subrange of the image.
	 * <p>
	 * For each pixel, every channel is filtered against its neighbourhood; the
	 * channels are then mixed and the first three are stored in the output
	 * image.
	 * <p>
	 * The work stops early when the worker is cancelled.
	 *
	 * @return always null
	 */
	protected Void filterRows() {
		if (isCancelled()) {
			return null;
		}
		// Progress goes 1 at the start, then rises row by row to about 98, then reaches 100.
		// SwingWorker accepts only 0 to 100.
		setProgress(1);

		// This is zero for an empty range, but no row is then visited, so nothing divides by it.
		double progressInterval = endRow - startRow;
		double rangeUpper;
		double rangeLower;
		double sampleNew;
		double sampleOld;
		double[] sampleList = new double[owner.channelCount];
		int x;
		int y;
		int channel;
		double weightedMeanSum;

		if (!owner.clampToRange) {
			for (y = startRow; y < endRow; y++) {
				for (x = 0; x < owner.width; x++) {
					// Cancellation is checked per pixel and between steps. An early return keeps
					// the rows already written and leaves the others as they were.
					if (isCancelled()) {
						return null;
					}

					weightedMeanSum = 0;
					for (channel = 0; channel < owner.channelCount; channel++) {
						// Masking with 0xff reads each sample as 0 to 255. The neighbourhood mean
						// then overwrites this first value.
						sampleNew = (owner.samples[channel][y][x] & 0xff);
						sampleOld = (owner.samples[channel][y][x] & 0xff);

						if (isCancelled()) {
							return null;
						}

						// near the border, out-of-bound neighbours are skipped
						// and the weights actually used are renormalized

						if (x >= owner.kernelRadius && x < owner.width - owner.kernelRadius && y >= owner.kernelRadius
								&& y < owner.height - owner.kernelRadius) {

							// The interior sum is not divided, so it agrees with the border branch
							// only when the kernel weights sum to 1. The test also requires
							// kernelSize to be at most 2 * kernelRadius + 1.
							sampleNew = 0;
							for (int dy = 0; dy < owner.kernelSize; dy++) {
								for (int dx = 0; dx < owner.kernelSize; dx++) {
									double tempSampleNew = (owner.samples[channel][y + (dy - owner.kernelRadius)][x
											+ (dx - owner.kernelRadius)] & 0xff);

									sampleNew += owner.kernel[dy][dx] * tempSampleNew;
								}
							}
						} else {
							double sampleNewSum = 0;
							double kernelSum = 0;

							for (int dy = 0; dy < owner.kernelSize; dy++) {
								for (int dx = 0; dx < owner.kernelSize; dx++) {
									if (x + (dx - owner.kernelRadius) >= 0 && x + (dx - owner.kernelRadius) < owner.width
											&& y + (dy - owner.kernelRadius) >= 0
											&& y + (dy - owner.kernelRadius) < owner.height) {

										double tempSampleNew = (owner.samples[channel][y + (dy - owner.kernelRadius)][x
												+ (dx - owner.kernelRadius)] & 0xff);

										sampleNewSum += owner.kernel[dy][dx] * tempSampleNew;
										kernelSum += owner.kernel[dy][dx];
									}
								}
							}

							// Only weights of in-bounds neighbours are summed. At a corner with a
							// 3x3 kernel of weights 1/9, four count and kernelSum is 4/9.
							sampleNew = sampleNewSum / kernelSum;
						}

						if (isCancelled()) {
							return null;
						}

						// A zero mean goes straight to minValue and adds no weight, but the
						// average below still divides by all channelCount channels.
						if (sampleNew == 0) {
							sampleList[channel] = owner.minValue;
						} else {
							// strength 0: fixed epsilon and scale

							if (owner.strength == 0.0) {
								double relativeDifference = sampleOld / (sampleNew + owner.epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								// No lookup is applied, and the clamped value goes to the mixer as
								// a double.
								sampleList[channel] = ProcessingContext
										.clamp(owner.scale * relativeDifference + owner.minValue, owner.maxValue);
							} else {
								// otherwise epsilon and scale grow with the
								// sample value

								double epsilon = (1.0 + owner.strength * sampleOld / owner.maxValue) * owner.epsilon;
								// A flat area at maxValue stays at maxValue. For minValue 0,
								// maxValue 255 and epsilon 5, scale is 260, and 260 * 255 / (255 +
								// 5) = 255.
								double scale = (owner.maxValue - owner.minValue) * (owner.maxValue + epsilon)
										/ owner.maxValue;

								double relativeDifference = sampleOld / (sampleNew + epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								sampleList[channel] = ProcessingContext
										.clamp(scale * relativeDifference + owner.minValue, owner.maxValue);
							}
						}

						if (isCancelled()) {
							return null;
						}
					}

					double weightedMean = (weightedMeanSum / owner.channelCount) * owner.gain;
					// The returned array serves the next pixel too, so it must hold at least
					// channelCount entries, and at least three for the writes below.
					sampleList = ChannelMixer.mix(sampleList, weightedMean, owner.maxValue);

					// Output goes to images[1], while neighbours are read from owner.samples, so
					// filtered pixels never feed later ones.
					if (isCancelled()) {
						return null;
					}

					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, sampleList[0]);
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, sampleList[1]);
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, sampleList[2]);
				}

				// This uses rows done before the current one. With 100 rows, offset 49 gives 2 +
				// 49 / 100 * 97 = 49, and the last row gives 98.
				setProgress((int) (2 + (double) (y - startRow) / progressInterval * 97));
			}
		} else {
			rangeUpper = 1.0 + owner.rangePercent / 100.0;
			rangeLower = 1.0 - owner.rangePercent / 100.0;

			for (y = startRow; y < endRow; y++) {
				for (x = 0; x < owner.width; x++) {
					if (isCancelled()) {
						return null;
					}

					weightedMeanSum = 0;
					for (channel = 0; channel < owner.channelCount; channel++) {
						sampleNew = (owner.samples[channel][y][x] & 0xff);
						sampleOld = (owner.samples[channel][y][x] & 0xff);

						if (isCancelled()) {
							return null;
						}

						// near the border, out-of-bound neighbours are skipped
						// and the weights actually used are renormalized

						if (x >= owner.kernelRadius && x < owner.width - owner.kernelRadius && y >= owner.kernelRadius
								&& y < owner.height - owner.kernelRadius) {

							sampleNew = 0;
							for (int dy = 0; dy < owner.kernelSize; dy++) {
								for (int dx = 0; dx < owner.kernelSize; dx++) {
									double tempSampleNew = (owner.samples[channel][y + (dy - owner.kernelRadius)][x
											+ (dx - owner.kernelRadius)] & 0xff);

									sampleNew += owner.kernel[dy][dx] * tempSampleNew;
								}
							}
						} else {
							double sampleNewSum = 0;
							double kernelSum = 0;

							for (int dy = 0; dy < owner.kernelSize; dy++) {
								for (int dx = 0; dx < owner.kernelSize; dx++) {
									if (x + (dx - owner.kernelRadius) >= 0 && x + (dx - owner.kernelRadius) < owner.width
											&& y + (dy - owner.kernelRadius) >= 0
											&& y + (dy - owner.kernelRadius) < owner.height) {

										double tempSampleNew = (owner.samples[channel][y + (dy - owner.kernelRadius)][x
												+ (dx - owner.kernelRadius)] & 0xff);

										sampleNewSum += owner.kernel[dy][dx] * tempSampleNew;
										kernelSum += owner.kernel[dy][dx];
									}
								}
							}

							sampleNew = sampleNewSum / kernelSum;
						}

						if (isCancelled()) {
							return null;
						}

						// clipping new sample to the range percent
						double upperBound = sampleOld * rangeUpper;
						// With rangePercent 20, a centre of 100 keeps the mean within 80..120. A
						// centre of 0 makes both bounds 0, so the pixel ends at minValue.
						double lowerBound = sampleOld * rangeLower;

						if (sampleNew < lowerBound) {
							sampleNew = lowerBound;
						} else if (sampleNew > upperBound) {
							sampleNew = upperBound;
						}

						if (sampleNew == 0) {
							sampleList[channel] = owner.minValue;
						} else {
							// strength 0: fixed epsilon and scale

							if (owner.strength == 0.0) {
								double relativeDifference = sampleOld / (sampleNew + owner.epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								sampleList[channel] = ProcessingContext
										.clamp(owner.scale * relativeDifference + owner.minValue, owner.maxValue);
							} else {
								// otherwise epsilon and scale grow with the
								// sample value

								double epsilon = (1.0 + owner.strength * sampleOld / owner.maxValue) * owner.epsilon;
								double scale = (owner.maxValue - owner.minValue) * (owner.maxValue + epsilon)
										/ owner.maxValue;

								double relativeDifference = sampleOld / (sampleNew + epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								sampleList[channel] = ProcessingContext
										.clamp(scale * relativeDifference + owner.minValue, owner.maxValue);
							}
						}

						if (isCancelled()) {
							return null;
						}
					}

					double weightedMean = (weightedMeanSum / (double) owner.channelCount) * owner.gain;
					sampleList = ChannelMixer.mix(sampleList, weightedMean, owner.maxValue);

					if (isCancelled()) {
						return null;
					}

					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, sampleList[0]);
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, sampleList[1]);
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, sampleList[2]);
				}

				setProgress((int) (2 + (double) (y - startRow) / progressInterval * 97));
			}
		}

		setProgress(100);

		return null;
	}

	/**
	 * Method called when processing ends, either normally or because of a
	 * cancellation call.
	 */
	@Override
	public void done() {
		// get() only collects the outcome, and failures of the filtering and the cancellation are
		// dropped here.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException ignore) {
		}
	}

	/**
	 * Method called when processing starts.
	 *
	 * @return the return value of filterRows
	 */
	@Override
	protected Object doInBackground() {
		return filterRows();
	}
}
