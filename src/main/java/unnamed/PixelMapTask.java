/*
 * Remaps the existing contents of images[1] in place for rows startRow..endRow-1 on a SwingWorker
 * thread, with no neighbourhood. Each channel sample goes through a threshold window and a power
 * curve, then becomes an output level under the same halfPoint and strength rules as the
 * convolution tasks. The levels are mixed by ChannelMixer.mix and written back to bands 0 to 2,
 * with progress reported as 1, then per row, then 100.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PixelMapTask extends SwingWorker {
    final DensityCurve processor;
    /**
     * startRow is inclusive and endRow exclusive; both must lie within the raster's height.
     */
    int startRow,endRow;

    public PixelMapTask( final DensityCurve curve, final int startRow, final int endRow) {
        processor = curve;
        this.startRow = startRow;
        this.endRow = endRow;
    }
    /**
     * Always returns null; cancellation stops it between pixels with the band partly rewritten.
     */
    protected Void mapSamples(  ) {
        if (isCancelled()) return null;
        setProgress( 1 );
        final double deltaRows = endRow - startRow;
        double[] pixel = new double[ processor.channels ];
        for ( int y = startRow;  y < endRow;  y++ ) {
            for ( int x = 0;  x < processor.width;  x++ ) {
                if (isCancelled()) return null;
                double inv = 0;
                for ( int c = 0;  c < processor.channels;  c++ ) {
                    // All channels of (x, y) are read before any band of (x, y) is written, and no
                    // neighbour is read, so rewriting the same raster in place never mixes old and
                    // new values.
                    final double sample = ((BufferedImage) processor.images[ 1 ]).getRaster().getSampleDouble( x, y, c );
                    final double factornew;
                    // Samples at or below lowThreshold end at offset, and those at or above
                    // highThreshold become maxValue first. Between them, for example, low 10,
                    // range 100 and sample 35 pass 0.25 to power with 1/gamma.
                    if ( sample <= processor.lowThreshold ){
                        factornew = 0d;
                    } else if ( sample >= processor.highThreshold ){ 
                        // The top of the window is set to maxValue directly and is not divided by
                        // scale.
                        factornew = processor.maxValue;
                    } else {
                        final double step = DensityCurve.power( (sample - processor.lowThreshold)/processor.range,  1d/processor.gamma);
                        factornew = step / processor.scale;
                    }
                    // A sample at or below lowThreshold lands here and adds no weight to inv.
                    if ( factornew == 0 ){
                        pixel[ c ] = processor.offset;
                    } else if ( processor.strength == 0d ) {
                        // Here x1 = v/(v + halfPoint), which stays below 1 for positive halfPoint.
                        final double x1 = factornew/(factornew + processor.halfPoint);
                        inv += processor.weightOf( x1 );
                        pixel[ c ] = DensityCurve.clamp( processor.toneScale * x1 + processor.offset, processor.maxValue );
                    } else {
                        // With a nonzero strength, factornew == maxValue maps to exactly maxValue.
                        final double currentEps = (1d + (processor.strength * factornew)/processor.maxValue) * processor.halfPoint;
                        final double currentscale = (processor.maxValue - processor.offset) * (processor.maxValue + currentEps)/processor.maxValue; 
                        // Worked case: maxValue 1, offset 0, halfPoint 0.1, strength 1 and
                        // factornew 0.5 give currentEps 0.15, currentscale 1.15, x1 about 0.769
                        // and a level of about 0.885.
                        final double x1 = factornew/(factornew + currentEps);
                        inv += processor.weightOf( x1 );
                        pixel[ c ] = DensityCurve.clamp( currentscale * x1 + processor.offset, processor.maxValue );
                    }
                }
                // The mix amount is the mean channel weight times mixWeight, divided by all
                // channels even when some added nothing.
                pixel = ChannelMixer.mix( pixel, inv / processor.channels * processor.mixWeight, processor.maxValue );

                if (isCancelled()) return null;
                ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 0, pixel[0] );
                ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 1, pixel[1] );
                ((BufferedImage) processor.images[ 1 ]).getRaster().setSample( x, y, 2, pixel[2] );
            }//x
            // Progress after each row is 2 plus the finished share of 97, ending below 99 before
            // the final 100.
            setProgress((int) (2 + (y - startRow) / deltaRows * 97));
        }//y
        setProgress( 100 );
        return null;
    }
    @Override
    public void done() {
        // Exceptions and cancellation are caught and dropped; nothing is reported.
        try { get(); } catch (InterruptedException | ExecutionException | CancellationException e) {}
    }
    @Override
    protected Object doInBackground() {
        return mapSamples( );
    }

}
