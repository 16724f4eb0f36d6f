package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker for the direct pipeline without lookup table and mixing.
 * <p>
 * A row subrange of the image held by the owner is processed.
 * <p>
 * Each channel sample is divided by the kernel-weighted mean of its
 * neighbourhood, scaled, clamped and stored directly in the output image.
 * Progress is reported while the rows are done.
 * <p>
 * Near the border, neighbours outside the image are skipped and the result is
 * divided by the sum of the kernel weights actually used.
 *
 */
class RowFilterWorkerDirect extends SwingWorker {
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
	public RowFilterWorkerDirect(ProcessingContext owner, int startRow, int endRow) {
		super();

		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	/**
	 * The method iterates through a row subrange of the image.
	 * <p>
	 * For each pixel, every channel is filtered against its neighbourhood and
	 * stored in the output image right away.
	 * <p>
	 * The work stops early when the worker is cancelled.
	 *
	 * @return always null
	 */
	protected Void filterRowsDirect() {
		if (isCancelled()) {
			return null;
		}
		// Progress starts at 1, climbs to about 98 over the rows, then ends at 100. SwingWorker
		// allows only 0 to 100.
		setProgress(1);

		// This is zero for an empty range, but then no row runs and it is never a divisor.
		double progressInterval = endRow - startRow;
		double rangeUpper;
		double rangeLower;
		double sampleNew;
		double sampleOld;
		double sampleResult;
		int x;
		int y;
		int channel;

		if (!owner.clampToRange) {
			for (y = startRow; y < endRow; y++) {
				for (x = 0; x < owner.width; x++) {
					// Cancellation is polled per pixel and between steps. A return leaves finished
					// rows written.
					if (isCancelled()) {
						return null;
					}

					for (channel = 0; channel < owner.channelCount; channel++) {
						// The 0xff mask reads samples as 0 to 255. This value is overwritten by
						// the neighbourhood mean.
						sampleNew = (owner.samples[channel][y][x] & 0xff);
						sampleOld = (owner.samples[channel][y][x] & 0xff);

						if (isCancelled()) {
							return null;
						}

						// near the border, out-of-bound neighbours are skipped
						// and the weights actually used are renormalized

						if (x >= owner.kernelRadius && x < owner.width - owner.kernelRadius && y >= owner.kernelRadius
								&& y < owner.height - owner.kernelRadius) {

							// The interior sum is left undivided, matching the border branch only
							// when the kernel weights sum to 1. The interior test needs kernelSize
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

							// Only in-bounds weights are summed. At a corner, a 3x3 kernel of
							// weights 1/9 gives kernelSum 4/9.
							sampleNew = sampleNewSum / kernelSum;
						}

						if (isCancelled()) {
							return null;
						}

						// A zero mean maps straight to minValue.
						if (sampleNew == 0) {
							sampleResult = owner.minValue;
						} else {
							// strength 0: fixed epsilon and scale

							if (owner.strength == 0.0) {
								double relativeDifference = sampleOld / (sampleNew + owner.epsilon);

								sampleResult = ProcessingContext
										.clamp(owner.scale * relativeDifference + owner.minValue, owner.maxValue);
							} else {
								// otherwise epsilon and scale grow with the
								// sample value

								double epsilon = (1.0 + owner.strength * sampleOld / owner.maxValue) * owner.epsilon;
								// Maps a flat area at maxValue to maxValue. With minValue 0,
								// maxValue 255 and epsilon 5, scale is 260, and 260 * 255 / (255 +
								// 5) = 255.
								double scale = (owner.maxValue - owner.minValue) * (owner.maxValue + epsilon)
										/ owner.maxValue;

								double relativeDifference = sampleOld / (sampleNew + epsilon);
								sampleResult = ProcessingContext
										.clamp(scale * relativeDifference + owner.minValue, owner.maxValue);
							}
						}

						// Each channel is written at once into band channel of images[1], so that
						// raster needs channelCount bands. A cancel here can leave a pixel partly
						// written. Neighbours come from owner.samples, so written values never
						// feed later pixels.
						if (isCancelled()) {
							return null;
						}

						((BufferedImage) owner.images[1]).getRaster().setSample(x, y, channel, sampleResult);
					}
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
						// With rangePercent 20, a centre of 100 limits the mean to 80..120. A
						// centre of 0 sets both bounds to 0, giving minValue.
						double lowerBound = sampleOld * rangeLower;

						if (sampleNew < lowerBound) {
							sampleNew = lowerBound;
						} else if (sampleNew > upperBound) {
							sampleNew = upperBound;
						}

						if (sampleNew == 0) {
							sampleResult = owner.minValue;
						} else {
							// strength 0: fixed epsilon and scale

							if (owner.strength == 0.0) {
								double relativeDifference = sampleOld / (sampleNew + owner.epsilon);

								sampleResult = ProcessingContext
										.clamp(owner.scale * relativeDifference + owner.minValue, owner.maxValue);
							} else {
								// otherwise epsilon and scale grow with the
								// sample value

								double epsilon = (1.0 + owner.strength * sampleOld / owner.maxValue) * owner.epsilon;
								double scale = (owner.maxValue - owner.minValue) * (owner.maxValue + epsilon)
										/ owner.maxValue;

								double relativeDifference = sampleOld / (sampleNew + epsilon);
								sampleResult = ProcessingContext
										.clamp(scale * relativeDifference + owner.minValue, owner.maxValue);
							}
						}

						if (isCancelled()) {
							return null;
						}

						((BufferedImage) owner.images[1]).getRaster().setSample(x, y, channel, sampleResult);
					}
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
		// get() only collects the outcome, and exceptions from the filtering and the cancellation
		// are discarded.
		try {
			get();
		} catch (InterruptedException | ExecutionException | CancellationException ignore) {
		}
	}

	/**
	 * Method called when processing starts.
	 *
	 * @return the return value of filterRowsDirect
	 */
	@Override
	protected Object doInBackground() {
		return filterRowsDirect();
	}
}
