/*
 * Filters a band of rows on a SwingWorker thread. Each channel's pixel-to-local-mean ratio is
 * mapped to a level, and that level is stretched or squeezed around 0.5 by a gain derived from
 * processor.contrast. The channels are then combined by ChannelMixer.mix and stored in bands 0 to
 * 2 of images[1]. The gain compress is computed once per run, before any row, and shared by every
 * pixel. processor.clamp picks between two copies of the loop, of which only the second limits the
 * local mean to clampPercent of the sample; progress goes 1, then once per row, then 100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Reads only processor.encoded and writes only rows startRow..endRow-1 of images[1], so filtered
 * pixels never feed back into the kernel sums of neighbouring rows.
 */
class ConvolutionTask extends SwingWorker {
    /**
     * Supplies every size, kernel, sample array and tone setting; no field of it is assigned here.
     */
    final DensityCurve  processor;
    /**
     * startRow is inclusive and endRow exclusive; both index encoded and the raster directly, so
     * they must lie within 0..height.
     */
    int startRow;
    int endRow;

    public ConvolutionTask( final DensityCurve curve, final int startRow, final int endRow ) {
        processor = curve;
        this.startRow = startRow;
        this.endRow = endRow;
    }
    /**
     * Always returns null. A cancellation check at almost every step returns early, leaving the
     * band partly written with progress below 100.
     */
    protected Void filterRows( ) {
        if (isCancelled()) return null;
        setProgress( 1 );
        // A double so the progress share is not integer division; an empty band never reaches that
        // division.
        final double deltaRows = endRow - startRow;
        // With contrast 0, compress is exactly 1 and the contrast step below changes nothing beyond
        // clamp. Contrast equal to epsMax divides by zero.
        final double epsMax = 100004.00016;
        // contrast gain around mid-grey, derived from the contrast setting
        final double compress = epsMax * (processor.contrast + 100000d) / (100000d * (epsMax - processor.contrast));
        double[] pixel = new double[ processor.channels ];
        // Both branches share the steps below; the second also holds the local mean near the
        // sample.
        if ( processor.clamp == false ) {
            for ( int y = startRow;  y < endRow;  y++ ) {
                for ( int x = 0;  x < processor.width;  x++ ) {
                    if (isCancelled()) return null;
                    // inv collects weightOf only for channels with a nonzero mean, yet it is later
                    // divided by all channels.
                    double inv = 0, factor;
                    double sum;
                    for ( int c = 0;  c < processor.channels;  c++ ) {
                        final double sample = processor.encoded[c][y][x];
                        factor = sample;
                        if (isCancelled()) return null;

                        // Any pixel within radius of an edge uses the normalised sum; radius 2 on
                        // a 100-row image puts rows 0, 1, 98 and 99 on that path.
                        if (x < processor.radius + 0 || x >= processor.width - processor.radius || y < processor.radius + 0 || y >= processor.height - processor.radius) {
                            // border pixels: normalise by the kernel weights that fall inside the image
                            sum = 0.0;
                            double defacto = 0.0;
                            for (int i = 0; i < processor.kernelSize;  i++) {
                                for (int j = 0;  j < processor.kernelSize;  j++) {
                                    // Tap (i, j) reads the neighbour at (x + j - radius, y + i -
                                    // radius); taps outside the image are left out of both sum and
                                    // defacto.
                                    if (x + (j - processor.radius) < 0 || x + (j - processor.radius) >= processor.width || y + (i - processor.radius) < 0 || y + (i - processor.radius) >= processor.height) continue;
                                    double kernelValue  = processor.kernel[i][j];
                                    double sampleValue = processor.encoded[c][y + (i - processor.radius)][x + (j - processor.radius)];
                                    sum += kernelValue * sampleValue;
                                    defacto += kernelValue;
                                }
                            }
                            // Example: a 3x3 kernel of weights 1/9 at a corner keeps four taps, so
                            // defacto is 4/9 and sum becomes the plain mean of those four samples.
                            sum = sum / defacto;
                        } else {
                            // Interior sums are not divided, so they equal a weighted mean only
                            // when the kernel's weights total 1.
                            sum = 0.0;
                            for (int i = 0; i < processor.kernelSize;  i++) {
                                for (int j = 0;  j < processor.kernelSize;  j++) {
                                    double kernelValue  = processor.kernel[i][j];
                                    double sampleValue = processor.encoded[c][y + (i - processor.radius)][x + (j - processor.radius)];
                                    sum += kernelValue * sampleValue;
                                }
                            }
                        }

                        final double factornew = sum;
                        if (isCancelled()) return null;
                        // An exact zero mean skips the ratio and gives offset, which still goes
                        // through the contrast step below.
                        if ( factornew == 0 ){
                            pixel[ c ] = processor.offset;
                        } else if ( processor.strength == 0d ) {
                            // x1 is the pixel's ratio to its local weighted mean, with halfPoint keeping
                            // the divisor off zero. For example, factor 50, sum 100 and halfPoint 0 give
                            // 0.5.
                            final double x1 = factor/(factornew + processor.halfPoint);
                            inv += processor.weightOf( x1 );
                            pixel[ c ] = DensityCurve.clamp( processor.toneScale * x1 + processor.offset, processor.maxValue );
                        } else {
                            // halfPoint grows with the sample; strength 1 at factor == maxValue doubles it.
                            // currentscale makes a flat area at maxValue (factor == sum ==
                            // maxValue) come out at exactly maxValue.
                            final double currentEps = (1d + (processor.strength * factor)/processor.maxValue) * processor.halfPoint;
                            final double currentscale = (processor.maxValue - processor.offset) * (processor.maxValue + currentEps)/processor.maxValue; 
                            // Worked case: maxValue 1, offset 0, halfPoint 0.1, strength 1, factor
                            // and sum 0.5 give currentEps 0.15, currentscale 1.15, x1 about 0.769
                            // and a level of about 0.885.
                            final double x1 = factor/(factornew + currentEps);
                            inv += processor.weightOf( x1 );
                            pixel[ c ] = DensityCurve.clamp( currentscale * x1 + processor.offset, processor.maxValue );
                        }
                        // The contrast step treats 0.5 as mid-grey: y1 is a tent weight that is 1
                        // at 0.5 and falls to 0 at 0 and at 1.
                        double y1 = (pixel[c] > 0.5d) ? 2d*(1d - pixel[c]) : 2d*pixel[c];
                        // The gain then runs from 1 at the ends to compress at mid-grey, so levels
                        // 0 and 1 stay where they are.
                        y1 = (compress - 1d) * y1 + 1d;
                        // Example with compress 1.2: level 0.75 gets y1 0.5 and gain 1.1, and
                        // becomes 1.1 * 0.25 + 0.5 = 0.775; level 0.5 stays 0.5 for any gain.
                        pixel[c] = DensityCurve.clamp( y1 * (pixel[c] - 0.5d) + 0.5d, processor.maxValue );

                        if (isCancelled()) return null;
                    }
                    // Only bands 0..2 are written, so pixel must hold at least three entries after
                    // mix.
                    pixel = ChannelMixer.mix( pixel, inv / processor.channels * processor.mixWeight, processor.maxValue );
                    if (isCancelled()) return null;
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 0, pixel[0] );
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 1, pixel[1] );
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 2, pixel[2] );
                }//x
                // Progress after each row is 2 plus the finished share of 97. Ten rows give 2, 11,
                // ... 89, all within the 0..100 that setProgress accepts.
                setProgress((int) (2 + (y - startRow) / deltaRows * 97));
            }//y
        } else {
            // clamp begins
            final double clampUp = 1d + ((double)processor.clampPercent) / 100d;
            final double clampDown = 1d -  ((double)processor.clampPercent) / 100d;
            for ( int y = startRow;  y < endRow;  y++ ) {
                for ( int x = 0;  x < processor.width;  x++ ) {
                    if (isCancelled()) return null;
                    double inv = 0, factor;
                    double sum;
                    for ( int c = 0;  c < processor.channels;  c++ ) {
                        final double sample = processor.encoded[c][y][x];
                        factor = sample;
                        if (isCancelled()) return null;

                        if (x < processor.radius + 0 || x >= processor.width - processor.radius || y < processor.radius + 0 || y >= processor.height - processor.radius) {
                            // border pixels: normalise by the kernel weights that fall inside the image
                            sum = 0.0;
                            double defacto = 0.0;
                            for (int i = 0; i < processor.kernelSize;  i++) {
                                for (int j = 0;  j < processor.kernelSize;  j++) {
                                    if (x + (j - processor.radius) < 0 || x + (j - processor.radius) >= processor.width || y + (i - processor.radius) < 0 || y + (i - processor.radius) >= processor.height) continue;
                                    double kernelValue  = processor.kernel[i][j];
                                    double sampleValue = processor.encoded[c][y + (i - processor.radius)][x + (j - processor.radius)];
                                    sum += kernelValue * sampleValue;
                                    defacto += kernelValue;
                                }
                            }
                            sum = sum / defacto;
                        } else {
                            sum = 0.0;
                            for (int i = 0; i < processor.kernelSize;  i++) {
                                for (int j = 0;  j < processor.kernelSize;  j++) {
                                    double kernelValue  = processor.kernel[i][j];
                                    double sampleValue = processor.encoded[c][y + (i - processor.radius)][x + (j - processor.radius)];
                                    sum += kernelValue * sampleValue;
                                }
                            }
                        }

                        if (isCancelled()) return null;
                        // begin clamp
                        final double valueUp = factor * clampUp;
                        final double valueDown = factor * clampDown;
                        final double factornew;
                        // Example: factor 100, clampPercent 20 and sum 150 give factornew 120. A
                        // zero sample makes both limits 0, so the channel always takes the offset
                        // path.
                        if ( sum < valueDown ) {
                            factornew = valueDown;
                        } else if ( sum > valueUp ) {
                            factornew = valueUp;
                        } else {
                            factornew = sum;
                        }
                        // end clamp
                        if (isCancelled()) return null;
                        if ( factornew == 0 ){
                            pixel[ c ] = processor.offset;
                        } else if ( processor.strength == 0d ) {
                            final double x1 = factor/(factornew + processor.halfPoint);
                            inv += processor.weightOf( x1 );
                            pixel[ c ] = DensityCurve.clamp( processor.toneScale * x1 + processor.offset, processor.maxValue );
                        } else {
                            final double currentEps = (1d + (processor.strength * factor)/processor.maxValue) * processor.halfPoint;
                            final double currentscale = (processor.maxValue - processor.offset) * (processor.maxValue + currentEps)/processor.maxValue; 
                            final double x1 = factor/(factornew + currentEps);
                            inv += processor.weightOf( x1 );
                            pixel[ c ] = DensityCurve.clamp( currentscale * x1 + processor.offset, processor.maxValue );
                        }
                        // The clamped branch applies the same mid-grey gain once the limited mean
                        // has set the level.
                        double y1 = (pixel[c] > 0.5d) ? 2d*(1d - pixel[c]) : 2d*pixel[c];
                        y1 = (compress - 1d) * y1 + 1d;
                        pixel[c] = DensityCurve.clamp( y1 * (pixel[c] - 0.5d) + 0.5d, processor.maxValue );

                        if (isCancelled()) return null;
                    }
                    pixel = ChannelMixer.mix( pixel, inv / processor.channels * processor.mixWeight, processor.maxValue );
                    if (isCancelled()) return null;
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 0, pixel[0] );
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 1, pixel[1] );
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 2, pixel[2] );
                }//x
                setProgress((int) (2 + (y - startRow) / deltaRows * 97));
            }//y
            // clamp ends
        }
        // Reached only if no cancellation check fired.
        setProgress( 100 );
        return null;
    }
    @Override
    public void done() {
        // get() is called only to collect its exceptions; background failures and cancellation end
        // here unreported.
        try { get(); } catch (InterruptedException | ExecutionException | CancellationException e) {}
    }
    @Override
    protected Object doInBackground() {
        // Runs on the worker thread and always yields null.
        return filterRows( );
    }

}
