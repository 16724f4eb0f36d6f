/*
 * Filters a band of image rows on a SwingWorker thread. For each pixel and channel it forms a
 * kernel-weighted local mean of processor.encoded and can hold that mean within clampPercent of
 * the pixel's own sample. It then maps the pixel-to-mean ratio to an output level, passes the
 * channel levels through ChannelMixer.mix and stores bands 0 to 2 in images[1]. doInBackground
 * runs clampRows, which reports progress 1 at the start, a value after each finished row and 100
 * at the end. Every setting comes from the shared DensityCurve, so its encoded, kernel and
 * images[1] must be filled before the task is executed.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Same row-band convolution as ConvolutionTask but without the mid-grey contrast step: pixel
 * reaches the mixer as the curve and clamp leave it. It reads processor.encoded and writes only
 * its own rows of images[1].
 */
class ClampedConvolutionTask extends SwingWorker {
    /**
     * Supplies the sizes, kernel, samples and tone settings; no field of it is assigned here.
     */
    final DensityCurve  processor;
    /**
     * Rows from startRow up to but not including endRow are filtered; they index encoded and the
     * raster directly, so they must lie within 0..height.
     */
    int startRow;
    int endRow;

    public ClampedConvolutionTask( final DensityCurve curve, final int startRow, final int endRow ) {
        processor = curve;
        this.startRow = startRow;
        this.endRow = endRow;
    }
    /**
     * Returns null on every path. A cancellation check before nearly every step returns early,
     * leaving the band partly written and progress short of 100.
     */
    protected Void clampRows( ) {
        if (isCancelled()) return null;
        setProgress( 1 );
        // A double, so the per-row progress ratio is not integer division; with an empty band the
        // row loop never runs and this zero is never divided by.
        final double deltaRows = endRow - startRow;
        // One scratch buffer serves the whole band; each of its first channels entries is
        // rewritten for every pixel before mix reads it.
        double[] pixel = new double[ processor.channels ];
        // The two branches run the same loops; the second also limits the local mean to a band
        // around the sample before the ratio is taken.
        if ( processor.clamp == false ) {
            for ( int y = startRow;  y < endRow;  y++ ) {
                for ( int x = 0;  x < processor.width;  x++ ) {
                    if (isCancelled()) return null;
                    // inv gathers weightOf only for channels with a nonzero mean, but the later
                    // divide is by all channels.
                    double inv = 0, factor;
                    double sum;
                    for ( int c = 0;  c < processor.channels;  c++ ) {
                        final double sample = processor.encoded[c][y][x];
                        factor = sample;
                        if (isCancelled()) return null;

                        // A pixel closer than radius to any edge takes the normalised path; for
                        // example radius 2 and width 100 make columns 0, 1, 98 and 99 border
                        // columns.
                        if (x < processor.radius + 0 || x >= processor.width - processor.radius || y < processor.radius + 0 || y >= processor.height - processor.radius) {
                            // border pixels: normalise by the kernel weights that fall inside the image
                            sum = 0.0;
                            double defacto = 0.0;
                            for (int i = 0; i < processor.kernelSize;  i++) {
                                for (int j = 0;  j < processor.kernelSize;  j++) {
                                    // Tap (i, j) reads the sample offset by (j - radius, i -
                                    // radius), so the kernel centre sits at index radius; taps
                                    // that land outside the image are left out of both sum and
                                    // defacto.
                                    if (x + (j - processor.radius) < 0 || x + (j - processor.radius) >= processor.width || y + (i - processor.radius) < 0 || y + (i - processor.radius) >= processor.height) continue;
                                    double kernelValue  = processor.kernel[i][j];
                                    double sampleValue = processor.encoded[c][y + (i - processor.radius)][x + (j - processor.radius)];
                                    sum += kernelValue * sampleValue;
                                    defacto += kernelValue;
                                }
                            }
                            // Dividing by the weight of the kept taps turns the partial sum into a
                            // weighted mean: a 3x3 kernel of nine weights 1/9 at a corner keeps
                            // four taps, defacto is 4/9, and the result is the plain mean of those
                            // four samples.
                            sum = sum / defacto;
                        } else {
                            // Inside the image the sum is used as is, so it matches the border
                            // mean only when the kernel's weights add up to 1.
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
                        // An exact zero mean skips the ratio and sets the channel to offset.
                        if ( factornew == 0 ){
                            pixel[ c ] = processor.offset;
                        } else if ( processor.strength == 0d ) {
                            // This is the ratio of the pixel to its local weighted mean. For
                            // example, factor 50, sum 100 and halfPoint 0 give 0.5.
                            final double x1 = factor/(factornew + processor.halfPoint);
                            inv += processor.weightOf( x1 );
                            pixel[ c ] = DensityCurve.clamp( processor.toneScale * x1 + processor.offset, processor.maxValue );
                        } else {
                            // Strength 1 at factor == maxValue doubles halfPoint. currentscale sends a flat
                            // area at maxValue to exactly maxValue.
                            final double currentEps = (1d + (processor.strength * factor)/processor.maxValue) * processor.halfPoint;
                            final double currentscale = (processor.maxValue - processor.offset) * (processor.maxValue + currentEps)/processor.maxValue; 
                            // Worked case: maxValue 1, offset 0, halfPoint 0.1, strength 1, factor
                            // and sum 0.5 give currentEps 0.15, currentscale 1.15, x1 about 0.769
                            // and a level of about 0.885.
                            final double x1 = factor/(factornew + currentEps);
                            inv += processor.weightOf( x1 );
                            pixel[ c ] = DensityCurve.clamp( currentscale * x1 + processor.offset, processor.maxValue );
                        }

                        if (isCancelled()) return null;
                    }
                    // Bands 0..2 are written, so mix must return at least three entries.
                    pixel = ChannelMixer.mix( pixel, inv / processor.channels * processor.mixWeight, processor.maxValue );
                    if (isCancelled()) return null;
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 0, pixel[0] );
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 1, pixel[1] );
                    ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 2, pixel[2] );
                }//x
                // After each row, progress is 2 plus the finished share of 97. With ten rows it
                // goes 2, 11, ... 89, staying inside the 0..100 that setProgress accepts until the
                // final 100.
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
                        // The mean is held between factor*clampDown and factor*clampUp: factor
                        // 100, clampPercent 20 and sum 150 give 120, so with halfPoint 0, x1 is
                        // 100/120, about 0.833. A zero sample pins both limits at 0, so such a
                        // channel always ends at offset.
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
        // Reached only when no cancellation check fired.
        setProgress( 100 );
        return null;
    }
    @Override
    public void done() {
        // get() is called only for its exceptions: a failure inside the background work, or
        // cancellation, ends here without being reported, and the null result is dropped.
        try { get(); } catch (InterruptedException | ExecutionException | CancellationException e) {}
    }
    @Override
    protected Object doInBackground() {
        // Runs on the worker thread; the returned value is always null.
        return clampRows( );
    }

}
