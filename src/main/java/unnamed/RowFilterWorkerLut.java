package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker for the lookup table pipeline.
 * <p>
 * A row subrange of the image held by the owner is processed.
 * <p>
 * Each channel sample is divided by the kernel-weighted mean of its
 * neighbourhood, scaled, clamped, mapped through the lookup table, mixed and
 * stored in the output image. Progress is reported while the rows are done.
 * <p>
 * Near the border, neighbours outside the image are skipped and the result is
 * divided by the sum of the kernel weights actually used.
 *
 */
class RowFilterWorkerLut extends SwingWorker {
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
	public RowFilterWorkerLut(ProcessingContext owner, int startRow, int endRow) {
		super();

		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The method iterates through a row subrange of the image.
	 * <p>
	 * For each pixel, every channel is filtered against its neighbourhood and
	 * mapped through the lookup table; the channels are then mixed and the
	 * first three are stored in the output image.
	 * <p>
	 * The work stops early when the worker is cancelled.
	 *
	 * @return always null
	 */
	protected Void filterRowsLut() {
		if (isCancelled()) {
			return null;
		}
		// Progress runs 1 at the start, up to about 98 row by row, then 100. SwingWorker rejects
		// values outside 0 to 100.
		setProgress(1);

		// This is zero when endRow equals startRow, but the row loop then never runs, so it is
		// never divided by.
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
					// Cancellation is polled per pixel and between steps. Returning leaves
					// finished rows written and the rest untouched.
					if (isCancelled()) {
						return null;
					}

					weightedMeanSum = 0;
					for (channel = 0; channel < owner.channelCount; channel++) {
						// The mask keeps the low 8 bits, so samples read as 0 to 255. This value
						// is replaced by the neighbourhood mean below.
						sampleNew = (owner.samples[channel][y][x] & 0xff);
						sampleOld = (owner.samples[channel][y][x] & 0xff);

						if (isCancelled()) {
							return null;
						}

						// near the border, out-of-bound neighbours are skipped
						// and the weights actually used are renormalized

						if (x >= owner.kernelRadius && x < owner.width - owner.kernelRadius && y >= owner.kernelRadius
								&& y < owner.height - owner.kernelRadius) {

							// This sum is not divided, so it matches the border branch only when
							// the kernel weights sum to 1. The interior test also needs kernelSize
							// to be at most 2 * kernelRadius + 1.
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

							// Only in-bounds weights count. At a corner, a 3x3 kernel of weights
							// 1/9 uses four of them, so kernelSum is 4/9.
							sampleNew = sampleNewSum / kernelSum;
						}

						if (isCancelled()) {
							return null;
						}

						// A zero mean maps to minValue and adds no weight, yet the average below
						// still divides by the full channelCount.
						if (sampleNew == 0) {
							sampleList[channel] = owner.minValue;
						} else {
							// strength 0: fixed epsilon and scale

							if (owner.strength == 0.0) {
								double relativeDifference = sampleOld / (sampleNew + owner.epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								// The cast truncates, and lut needs an entry for every index clamp
								// can return.
								sampleList[channel] = owner.lut[(int) ProcessingContext
										.clamp(owner.scale * relativeDifference + owner.minValue, owner.maxValue)];
							} else {
								// otherwise epsilon and scale grow with the
								// sample value

								double epsilon = (1.0 + owner.strength * sampleOld / owner.maxValue) * owner.epsilon;
								// A flat area at maxValue maps to maxValue. With minValue 0,
								// maxValue 255 and epsilon 5, scale is 260, and 260 * 255 / (255 +
								// 5) = 255.
								double scale = (owner.maxValue - owner.minValue) * (owner.maxValue + epsilon)
										/ owner.maxValue;

								double relativeDifference = sampleOld / (sampleNew + epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								sampleList[channel] = owner.lut[(int) ProcessingContext
										.clamp(scale * relativeDifference + owner.minValue, owner.maxValue)];
							}
						}

						if (isCancelled()) {
							return null;
						}
					}

					double weightedMean = (weightedMeanSum / owner.channelCount) * owner.gain;
					// The returned array is refilled for the next pixel, so it needs at least
					// channelCount entries, and at least three for the writes below.
					sampleList = ChannelMixer.mix(sampleList, weightedMean, owner.maxValue);

					// Neighbours come from owner.samples and never from images[1], so pixels
					// already written do not feed later ones.
					if (isCancelled()) {
						return null;
					}

					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, sampleList[0]);
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, sampleList[1]);
					((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, sampleList[2]);
				}

				// With 100 rows, offset 49 gives 2 + 49 / 100 * 97 = 49, and the last row gives
				// 98.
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
						// A centre of 100 with rangePercent 20 limits the mean to 80..120. A
						// centre of 0 forces both bounds to 0, so the pixel ends at minValue.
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

								sampleList[channel] = owner.lut[(int) ProcessingContext
										.clamp(owner.scale * relativeDifference + owner.minValue, owner.maxValue)];
							} else {
								// otherwise epsilon and scale grow with the
								// sample value

								double epsilon = (1.0 + owner.strength * sampleOld / owner.maxValue) * owner.epsilon;
								double scale = (owner.maxValue - owner.minValue) * (owner.maxValue + epsilon)
										/ owner.maxValue;

								double relativeDifference = sampleOld / (sampleNew + epsilon);
								weightedMeanSum += owner.weight(relativeDifference);

								sampleList[channel] = owner.lut[(int) ProcessingContext
										.clamp(scale * relativeDifference + owner.minValue, owner.maxValue)];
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
		// get() only collects the outcome, and exceptions from the filtering or the cancellation
		// are discarded here.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException ignore) {
		}
	}

	/**
	 * Method called when processing starts.
	 *
	 * @return the return value of filterRowsLut
	 */
	@Override
	protected Object doInBackground() {
		return filterRowsLut();
	}
}
