/*
 * Sharpens one band of rows of a BilateralFilter's image on a SwingWorker background thread and
 * writes mixed RGB values. doInBackground runs filterRows, which works pixel by pixel. Each
 * channel plane is blurred with filter.kernel, and the pixel is divided by that blur plus an edge
 * cut-off. The ratio is scaled and offset, the channels are mixed through ChannelMixer, and bands
 * 0 to 2 of filter.images[1] receive the result. Parameters and input planes all come from the
 * filter object, and only rows startRow up to endRow (exclusive) are written, so workers given
 * ranges that do not overlap write different pixels.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorFilterWorker extends SwingWorker {

  /**
   * First row handled, inclusive; endRow is exclusive, so equal values process nothing and
   * progress goes straight from 1 to 100.
   */
  int startRow;
  int endRow;
  final BilateralFilter filter;

  public ColorFilterWorker(BilateralFilter filter, int startRow, int endRow) {
    this.filter = filter;
    this.startRow = startRow;
    this.endRow = endRow;
  }

  /**
   * Returns null both on completion and on an early exit for cancellation; an early exit leaves
   * the rows finished so far written and the rest of the range untouched.
   */
  protected Void filterRows() {
    if (isCancelled()) {
      return null;
    }
    setProgress(1);
    // Kept as a double so the progress ratio below is not cut to 0 by integer division; it is only
    // used inside the row loop, so an empty range never divides by it.
    final double rowCount = endRow - startRow;
    // One slot per channel, reused for every pixel and reassigned to whatever ChannelMixer.mix
    // returns.
    double[] outValues = new double[filter.channels];
    if (!filter.adaptive) {
      // normal weighting
      for (int y = startRow; y < endRow; y++) {
        for (int x = 0; x < filter.width; x++) {
          if (isCancelled()) {
            return null;
          }
          // Sum of ratioWeight over this pixel's channels; divided by the channel count and
          // multiplied by mixWeight it sets how strongly ChannelMixer.mix blends the channels. A
          // channel whose blur is 0 adds no weight but still counts in the divisor.
          double weightSum = 0;
          for (int z = 0; z < filter.channels; z++) {
            // Masked to the low 16 bits, so a sample stored as a signed 16-bit value reads as
            // 0..65535.
            double i_value = (filter.planes[z][y][x]) & 0xffff;
            double i_base = i_value;
            if (isCancelled()) {
              return null;
            }
            double i_div;
            // Example: with kernelRadius 2 and width 100, columns 0, 1, 98 and 99 take this branch
            // because there the kernel would reach past the image.
            if (x < filter.kernelRadius || x >= filter.width - filter.kernelRadius || y < filter.kernelRadius || y >= filter.height - filter.kernelRadius) {
              // near the border only kernel cells inside the image are used
              double val = 0;
              double sum = 0;
              for (int b = 0; b < filter.kernelSize; b++) {
                for (int a = 0; a < filter.kernelSize; a++) {
                  if (x + (a - filter.kernelRadius) >= 0 && (x + (a - filter.kernelRadius) < filter.width)
                          && (y + (b - filter.kernelRadius) >= 0)
                          && (y + (b - filter.kernelRadius) < filter.height)) {
                    double i = (filter.planes[z][y + (b - filter.kernelRadius)][x + (a - filter.kernelRadius)]) & 0xffff;
                    val += i * filter.kernel[b][a];
                    // Only the weights actually used are summed, so dividing by this rescales the
                    // partial kernel; with kernelSize 3 and kernelRadius 1, a corner pixel uses 4
                    // of the 9 cells.
                    sum += filter.kernel[b][a];
                  }
                }
              }
              // normalize
              i_div = val / sum;
            } else {
              // no pixels outside of edge so no need to check for that
              double val = 0;
              for (int b = 0; b < filter.kernelSize; b++) {
                for (int a = 0; a < filter.kernelSize; a++) {
                  double i = (filter.planes[z][y + (b - filter.kernelRadius)][x + (a - filter.kernelRadius)]) & 0xffff;
                  val += i * filter.kernel[b][a];
                }
              }
              // The full-kernel sum is not divided, so it agrees with the border branch's
              // normalized value only when the kernel weights add up to 1.
              i_div = val;
            }
            final double sharpenedDiv = i_div;
            if (isCancelled()) {
              return null;
            }
            // A zero blur skips the ratio entirely: the channel is set to offset as it is and
            // contributes no weight.
            if (sharpenedDiv == 0) {
              outValues[z] = filter.offset;
            } else {
              if (filter.edgeSlope == 0) {
                // The ratio is above 1 where the pixel is brighter than its neighbourhood.
                // Example: pixel 1200, blur 1000 and edgeCutOff 0 give divBy 1.2, which lambda
                // then scales.
                final double divBy = i_base / (sharpenedDiv + filter.edgeCutOff);
                weightSum += filter.ratioWeight(divBy);
                outValues[z] = BilateralFilter.clamp(filter.lambda * divBy + filter.offset, filter.maxValue);
              } else {
                // The cut-off grows with the pixel's brightness: edgeSlope 1, edgeCutOff 100 and
                // maxValue 65535 give 200 for a pixel at 65535 and 100 for a pixel at 0.
                final double newEdgeCutOff = ((1 + filter.edgeSlope * i_base / filter.maxValue) * filter.edgeCutOff);
                // With pixel and blur both equal to maxValue, divBy is maxValue / (maxValue +
                // newEdgeCutOff), and newLambda * divBy + offset reduces to exactly maxValue, so a
                // flat area at full brightness stays at full brightness.
                final double newLambda = ((filter.maxValue - filter.offset) * (filter.maxValue + newEdgeCutOff) / filter.maxValue);
                final double divBy = i_base / (sharpenedDiv + newEdgeCutOff);
                weightSum += filter.ratioWeight(divBy);
                outValues[z] = BilateralFilter.clamp(newLambda * divBy + filter.offset, filter.maxValue);
              }
            }
            if (isCancelled()) {
              return null;
            }
          }
          // mix the channels using the mean weight of this pixel
          outValues = ChannelMixer.mix(outValues, weightSum / filter.channels * filter.mixWeight, filter.maxValue);
          if (isCancelled()) {
            return null;
          }
          ((BufferedImage) filter.images[1]).getRaster().setSample(x, y, 0, outValues[0]);
          ((BufferedImage) filter.images[1]).getRaster().setSample(x, y, 1, outValues[1]);
          ((BufferedImage) filter.images[1]).getRaster().setSample(x, y, 2, outValues[2]);
        }
        // Maps the finished share of rows onto 2..99. Example: rows 0 to 100 and y = 50 give 2 +
        // 0.5 * 97 = 50.5, set as 50. The last row gives 98, and 100 follows after the loop.
        setProgress((int) (2 + (y - startRow) / rowCount * 97));
      }
    } else {
      // adaptive weighting
      //Adaptive smoothing factors:
      final double adaptiveLowLimit = 1d - filter.adaptiveRange / 100d;
      // Example: adaptiveRange 20 gives a band of 0.8 to 1.2 times the pixel value.
      final double adaptiveHighLimit = 1d + filter.adaptiveRange / 100d;
      for (int y = startRow; y < endRow; y++) {
        for (int x = 0; x < filter.width; x++) {
          if (isCancelled()) {
            return null;
          }
          double weightSum = 0;
          for (int z = 0; z < filter.channels; z++) {
            double i_base = (filter.planes[z][y][x]) & 0xffff;
            final double i_value = i_base;
            if (isCancelled()) {
              return null;
            }
            double i_div;
            if (x < filter.kernelRadius || x >= filter.width - filter.kernelRadius || y < filter.kernelRadius || y >= filter.height - filter.kernelRadius) {
              // near the border only kernel cells inside the image are used
              double val = 0;
              double sum = 0;
              for (int b = 0; b < filter.kernelSize; b++) {
                for (int a = 0; a < filter.kernelSize; a++) {
                  if (x + (a - filter.kernelRadius) >= 0 && (x + (a - filter.kernelRadius) < filter.width)
                          && (y + (b - filter.kernelRadius) >= 0)
                          && (y + (b - filter.kernelRadius) < filter.height)) {
                    double i = (filter.planes[z][y + (b - filter.kernelRadius)][x + (a - filter.kernelRadius)]) & 0xffff;
                    val += i * filter.kernel[b][a];
                    sum += filter.kernel[b][a];
                  }
                }
              }
              // normalize
              i_div = val / sum;
            } else {
              // no pixels outside of edge so no need to check for that
              double val = 0;
              for (int b = 0; b < filter.kernelSize; b++) {
                for (int a = 0; a < filter.kernelSize; a++) {
                  double i = (filter.planes[z][y + (b - filter.kernelRadius)][x + (a - filter.kernelRadius)]) & 0xffff;
                  val += i * filter.kernel[b][a];
                }
              }
              i_div = val;
            }
            // keep the blurred value within the adaptive band around the pixel value
            if (i_div < (i_base * adaptiveLowLimit)) {
              // Example: pixel 1000 with blur 700 is raised to 800, so with adaptiveRange 20 divBy
              // can be at most 1.25. A pixel of 0 collapses the band to 0 and sends the channel to
              // the offset branch.
              i_div = i_base * adaptiveLowLimit;
            } else if (i_div > i_base * adaptiveHighLimit) {
              i_div = i_base * adaptiveHighLimit;
            }
            final double sharpenedDiv = i_div;
            if (isCancelled()) {
              return null;
            }
            if (sharpenedDiv == 0) {
              outValues[z] = filter.offset;
            } else {
              if (filter.edgeSlope == 0) {
                final double divBy = i_value / (sharpenedDiv + filter.edgeCutOff);
                weightSum += filter.ratioWeight(divBy);
                outValues[z] = BilateralFilter.clamp(filter.lambda * divBy + filter.offset, filter.maxValue);
              } else {
                final double newEdgeCutOff = ((1 + filter.edgeSlope * i_value / filter.maxValue) * filter.edgeCutOff);
                final double newLambda = ((filter.maxValue - filter.offset) * (filter.maxValue + newEdgeCutOff) / filter.maxValue);
                final double divBy = i_value / (sharpenedDiv + newEdgeCutOff);
                weightSum += filter.ratioWeight(divBy);
                outValues[z] = BilateralFilter.clamp(newLambda * divBy + filter.offset, filter.maxValue);
              }
            }
            if (isCancelled()) {
              return null;
            }
          }
          // mix the channels using the mean weight of this pixel
          outValues = ChannelMixer.mix(outValues, weightSum / filter.channels * filter.mixWeight, filter.maxValue);
          if (isCancelled()) {
            return null;
          }
          ((BufferedImage) filter.images[1]).getRaster().setSample(x, y, 0, outValues[0]);
          ((BufferedImage) filter.images[1]).getRaster().setSample(x, y, 1, outValues[1]);
          ((BufferedImage) filter.images[1]).getRaster().setSample(x, y, 2, outValues[2]);
        }
        setProgress((int) (2 + (y - startRow) / rowCount * 97));
      }
    }
    setProgress(100);
    return null;
  }

  @Override
  public void done() {
    // get is called only to collect the outcome; an exception thrown by filterRows, an interrupt
    // or a cancellation is caught here and dropped, so nothing is reported.
    try {
      get();
    } catch (final InterruptedException | ExecutionException | CancellationException ex) {
    }
  }

  @Override
  protected Object doInBackground() {
    // Runs on the worker thread; the null from filterRows becomes the worker's result.
    return filterRows();
  }
}
