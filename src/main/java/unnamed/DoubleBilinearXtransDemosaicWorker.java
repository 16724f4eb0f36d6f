/*
 * Fills in the missing channel 1 and channel 2 values of an interleaved X-Trans image in place, on
 * a background Swing thread, over a band of rows. The image is walked in 6x6 pixel blocks, and at
 * each block origin the image's precomputed offsets pick the positions to fill. Three passes run
 * one after the other over the whole band: channel 1 from two neighbours, then channel 2 from two
 * neighbours, then channel 1 at diagonal positions from a weighted four-neighbour average.
 * doInBackground calls demosaicRows, and done reports any exception the background run threw.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * <p>
 * Class to implement a separate thread of execution for demosaicking
 * X-Trans CFA data to full three channel color data
 * using double bilinear interpolation.
 * </p><br>
 */
class DoubleBilinearXtransDemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * First row at which a block may start; the constructor raises it to at least 6, so no block
     * starts inside the top six rows.
     */
    private int startRow;
    /**
     * Exclusive limit for block start rows; the constructor lowers it to at most height-6.
     */
    private int endRow;
    /**
     * Image whose pixelData is read and written in place; its strides and block offsets drive
     * every index computed below.
     */
    final DoubleXTransDemosaic image;

    /** Constructor to build a thread of execution to demosaic
     * a range of rows, kept at least six rows away from the
     * top and bottom of the image.
     *
     * @param image the image needing demosaicking.
     * @param startRow the start row.
     * @param endRow the ending row.
     */
   DoubleBilinearXtransDemosaicWorker(final DoubleXTransDemosaic image, final int startRow, final int endRow) {
        super();
        this.image = image;
        this.startRow = startRow;
        // Example: startRow 0 and endRow 100 on a 100-row image become 6 and 94, so blocks start
        // at rows 6, 12, ..., 90.
        if(this.startRow < 6) {
            this.startRow = 6;
        }
        this.endRow = endRow;
        if(this.endRow > (image.height-6)) {
            this.endRow = image.height-6;
        }
    }

    /**
     * <p>
     * Method to run the actual demosaic calculations in a separate worker thread.
     * </p><br>
     */
    protected Void demosaicRows() {
        // A cancel before any work returns before progress is reported or any pixel changes.
        if(isCancelled()) {
            return null;
        }
        // Progress goes from 1 straight to 100; no value is reported between passes.
        setProgress(1);
        //Channel 1 from the average of two neighbours.

        for(int y = this.startRow; y < endRow; y+=6) {
            
            // pixelData index of the first element of row y; rowStride is the element count of one
            // image row.
            final int row = image.rowStride*y;
            
            // x is an element offset, not a pixel index: it starts one 6-pixel block in and stops
            // one block before the row end, the same six-pixel margin the constructor keeps for
            // rows. Example with pixelStride 3 and rowStride 72: x takes 18 and then 36, and 54
            // fails the test against 72-18.
            for(int x = (6*image.pixelStride); x < image.rowStride-(6*image.pixelStride); x+=(6*image.pixelStride)) {
                // pixelData index of the block's top-left pixel; adding one of the image's offsets
                // selects a position inside the block.
                final int o = x+row;

                final int vertical1 = o+image.verticalPairOffset1;
                final int horizontal1 = o+image.horizontalPairOffset1;
                final int horizontal2 = o+image.horizontalPairOffset2;
                final int vertical2 = o+image.verticalPairOffset2;

                // Adding 1 addresses channel 1 of the interleaved pixel. Vertical positions take
                // the mean of the pixels one row above and below, horizontal ones the mean of the
                // pixels one step left and right, and each result goes through
                // XtransDemosaic.clamp with argument 1.
                image.pixelData[vertical1+1] = XtransDemosaic.clamp((image.pixelData[vertical1+1-image.rowStride]+image.pixelData[vertical1+1+image.rowStride])/2,1);
                image.pixelData[horizontal1+1] = XtransDemosaic.clamp((image.pixelData[horizontal1+1-image.pixelStride]+image.pixelData[horizontal1+1+image.pixelStride])/2,1);
                image.pixelData[horizontal2+1] = XtransDemosaic.clamp((image.pixelData[horizontal2+1-image.pixelStride]+image.pixelData[horizontal2+1+image.pixelStride])/2,1);
                image.pixelData[vertical2+1] = XtransDemosaic.clamp((image.pixelData[vertical2+1-image.rowStride]+image.pixelData[vertical2+1+image.rowStride])/2,1);
            }
            // Cancellation is polled once per block row, so a cancel leaves the band partly filled
            // and returns null.
            if(isCancelled()) {
                return null;
            }
        }

        //Channel 2 from the average of two neighbours.
        for(int y = this.startRow; y < endRow; y+=6) {

            final int row = image.rowStride*y;

            for(int x = (6*image.pixelStride); x < image.rowStride-(6*image.pixelStride); x+=(6*image.pixelStride)) {
                final int o = x+row;

                final int vertical1 = o+image.secondChannelVerticalOffset1;
                final int horizontal1 = o+image.secondChannelHorizontalOffset1;
                final int horizontal2 = o+image.secondChannelHorizontalOffset2;
                final int vertical2 = o+image.secondChannelVerticalOffset2;
                final int vertical3 = o+image.secondChannelVerticalOffset3;
                final int horizontal3 = o+image.secondChannelHorizontalOffset3;
                final int horizontal4 = o+image.secondChannelHorizontalOffset4;
                final int vertical4 = o+image.secondChannelVerticalOffset4;

                // Channel 2 (index +2) is filled at eight positions, each from the mean of its two
                // neighbours along the axis its offset name gives. These writes touch only channel
                // 2, so they change none of the channel-1 values the next pass reads.
                image.pixelData[horizontal2+2] = XtransDemosaic.clamp((image.pixelData[horizontal2+2-image.pixelStride]+image.pixelData[horizontal2+2+image.pixelStride])/2,1);
                image.pixelData[horizontal1+2] = XtransDemosaic.clamp((image.pixelData[horizontal1+2-image.pixelStride]+image.pixelData[horizontal1+2+image.pixelStride])/2,1);
                image.pixelData[vertical3+2] = XtransDemosaic.clamp((image.pixelData[vertical3+2-image.rowStride]+image.pixelData[vertical3+2+image.rowStride])/2,1);
                image.pixelData[vertical4+2] = XtransDemosaic.clamp((image.pixelData[vertical4+2-image.rowStride]+image.pixelData[vertical4+2+image.rowStride])/2,1);
                image.pixelData[vertical1+2] = XtransDemosaic.clamp((image.pixelData[vertical1+2-image.rowStride]+image.pixelData[vertical1+2+image.rowStride])/2,1);
                image.pixelData[vertical2+2] = XtransDemosaic.clamp((image.pixelData[vertical2+2-image.rowStride]+image.pixelData[vertical2+2+image.rowStride])/2,1);
                image.pixelData[horizontal3+2] = XtransDemosaic.clamp((image.pixelData[horizontal3+2-image.pixelStride]+image.pixelData[horizontal3+2+image.pixelStride])/2,1);
                image.pixelData[horizontal4+2] = XtransDemosaic.clamp((image.pixelData[horizontal4+2-image.pixelStride]+image.pixelData[horizontal4+2+image.pixelStride])/2,1);
            }
            if(isCancelled()) {
                return null;
            }
        }

        //Channel 1 from a weighted average of four neighbours.
        for(int y = this.startRow; y < endRow; y+=6) {

            final int row = image.rowStride*y;

            for(int x = (6*image.pixelStride); x < image.rowStride-(6*image.pixelStride); x+=(6*image.pixelStride)) {
                final int o = x+row;

                // This pass writes channel 1 at the sixteen diagonal positions of each block.
                final int downRight1 = o+image.downRightOffset1;
                final int downLeft1 = o+image.downLeftOffset1;
                final int downRight2 = o+image.downRightOffset2;
                final int downLeft2 = o+image.downLeftOffset2;
                final int vertical1 = o+image.verticalPairOffset1;
                final int horizontal1 = o+image.horizontalPairOffset1;
                final int upRight1 = o+image.upRightOffset1;
                final int upLeft1 = o+image.upLeftOffset1;
                final int upRight2 = o+image.upRightOffset2;
                final int upLeft2 = o+image.upLeftOffset2;
                final int downRight3 = o+image.downRightOffset3;
                final int downLeft3 = o+image.downLeftOffset3;
                final int downRight4 = o+image.downRightOffset4;
                final int downLeft4 = o+image.downLeftOffset4;
                final int horizontal2 = o+image.horizontalPairOffset2;
                final int vertical2 = o+image.verticalPairOffset2;
                final int upRight3 = o+image.upRightOffset3;
                final int upLeft3 = o+image.upLeftOffset3;
                final int upRight4 = o+image.upRightOffset4;
                final int upLeft4 = o+image.upLeftOffset4;

                // Weighted average: the two adjacent neighbours on the sides named by the offset
                // count double, and the two neighbours two steps away on the opposite sides count
                // once. The weights 2+2+1+1 add up to the divisor 6. Example: adjacent values 100
                // and 100 with far values 40 and 40 give (200+200+40+40)/6 = 80.
                image.pixelData[upLeft1+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upLeft1+1-image.rowStride])+(2.0*image.pixelData[upLeft1+1-image.pixelStride])+image.pixelData[upLeft1+1+(2*image.rowStride)]+image.pixelData[upLeft1+1+(2*image.pixelStride)])/6,1);
                image.pixelData[upLeft4+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upLeft4+1-image.rowStride])+(2.0*image.pixelData[upLeft4+1-image.pixelStride])+image.pixelData[upLeft4+1+(2*image.rowStride)]+image.pixelData[upLeft4+1+(2*image.pixelStride)])/6,1);
                image.pixelData[upLeft3+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upLeft3+1-image.rowStride])+(2.0*image.pixelData[upLeft3+1-image.pixelStride])+image.pixelData[upLeft3+1+(2*image.rowStride)]+image.pixelData[upLeft3+1+(2*image.pixelStride)])/6,1);
                image.pixelData[upLeft2+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upLeft2+1-image.rowStride])+(2.0*image.pixelData[upLeft2+1-image.pixelStride])+image.pixelData[upLeft2+1+(2*image.rowStride)]+image.pixelData[upLeft2+1+(2*image.pixelStride)])/6,1);
                // Down-left positions double the pixel below and the pixel to the left, and count
                // once the pixel two rows up and the pixel two steps right.
                image.pixelData[downLeft3+1] = XtransDemosaic.clamp((image.pixelData[downLeft3+1-(2*image.rowStride)]+(2.0*image.pixelData[downLeft3+1-image.pixelStride])+(2.0*image.pixelData[downLeft3+1+image.rowStride])+image.pixelData[downLeft3+1+(2*image.pixelStride)])/6,1);
                image.pixelData[downLeft1+1] = XtransDemosaic.clamp((image.pixelData[downLeft1+1-(2*image.rowStride)]+(2.0*image.pixelData[downLeft1+1-image.pixelStride])+(2.0*image.pixelData[downLeft1+1+image.rowStride])+image.pixelData[downLeft1+1+(2*image.pixelStride)])/6,1);
                image.pixelData[downLeft2+1] = XtransDemosaic.clamp((image.pixelData[downLeft2+1-(2*image.rowStride)]+(2.0*image.pixelData[downLeft2+1-image.pixelStride])+(2.0*image.pixelData[downLeft2+1+image.rowStride])+image.pixelData[downLeft2+1+(2*image.pixelStride)])/6,1);
                image.pixelData[downLeft4+1] = XtransDemosaic.clamp((image.pixelData[downLeft4+1-(2*image.rowStride)]+(2.0*image.pixelData[downLeft4+1-image.pixelStride])+(2.0*image.pixelData[downLeft4+1+image.rowStride])+image.pixelData[downLeft4+1+(2*image.pixelStride)])/6,1);
                // Down-right positions double the pixel below and the pixel to the right, and
                // count once the pixels two steps up and two steps left.
                image.pixelData[downRight4+1] = XtransDemosaic.clamp((image.pixelData[downRight4+1-(2*image.rowStride)]+image.pixelData[downRight4+1-(2*image.pixelStride)]+(2.0*image.pixelData[downRight4+1+image.rowStride])+(2.0*image.pixelData[downRight4+1+image.pixelStride]))/6,1);
                image.pixelData[downRight2+1] = XtransDemosaic.clamp((image.pixelData[downRight2+1-(2*image.rowStride)]+image.pixelData[downRight2+1-(2*image.pixelStride)]+(2.0*image.pixelData[downRight2+1+image.rowStride])+(2.0*image.pixelData[downRight2+1+image.pixelStride]))/6,1);
                image.pixelData[downRight1+1] = XtransDemosaic.clamp((image.pixelData[downRight1+1-(2*image.rowStride)]+image.pixelData[downRight1+1-(2*image.pixelStride)]+(2.0*image.pixelData[downRight1+1+image.rowStride])+(2.0*image.pixelData[downRight1+1+image.pixelStride]))/6,1);
                image.pixelData[downRight3+1] = XtransDemosaic.clamp((image.pixelData[downRight3+1-(2*image.rowStride)]+image.pixelData[downRight3+1-(2*image.pixelStride)]+(2.0*image.pixelData[downRight3+1+image.rowStride])+(2.0*image.pixelData[downRight3+1+image.pixelStride]))/6,1);
                // Up-right positions double the pixel above and the pixel to the right, and count
                // once the pixels two steps left and two rows down.
                image.pixelData[upRight2+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upRight2+1-image.rowStride])+image.pixelData[upRight2+1-(2*image.pixelStride)]+image.pixelData[upRight2+1+(2*image.rowStride)]+(2.0*image.pixelData[upRight2+1+image.pixelStride]))/6,1);
                image.pixelData[upRight4+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upRight4+1-image.rowStride])+image.pixelData[upRight4+1-(2*image.pixelStride)]+image.pixelData[upRight4+1+(2*image.rowStride)]+(2.0*image.pixelData[upRight4+1+image.pixelStride]))/6,1);
                image.pixelData[upRight1+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upRight1+1-image.rowStride])+image.pixelData[upRight1+1-(2*image.pixelStride)]+image.pixelData[upRight1+1+(2*image.rowStride)]+(2.0*image.pixelData[upRight1+1+image.pixelStride]))/6,1);
                image.pixelData[upRight3+1] = XtransDemosaic.clamp(((2.0*image.pixelData[upRight3+1-image.rowStride])+image.pixelData[upRight3+1-(2*image.pixelStride)]+image.pixelData[upRight3+1+(2*image.rowStride)]+(2.0*image.pixelData[upRight3+1+image.pixelStride]))/6,1);
            }
            if(isCancelled()) {
                return null;
            }
        }
        // A cancel arriving after the last block row still returns before progress is set to 100.
        if(isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    /**
     * <p>
     * Method to report any error from the background demosaic once it is finished.
     * </p><br>
     */
    @Override
    public void done() {
        // get() rethrows an exception from doInBackground wrapped in ExecutionException, and only
        // that case is reported; interruption and cancellation end silently.
        try {
            get();
        } catch (final InterruptedException e) {
        } catch (final ExecutionException e) {
            ErrorReporter.report(e,new String("DoubleBilinearXtransDemosaicWorker"));
        } catch(final CancellationException e) {
            //User canceled, exit quietly.
        }
    }

    /**
     * Runs on the worker thread and returns null on every path; the real output is the set of
     * changes written into image.pixelData.
     */
    @Override
    protected Void doInBackground() {
        return demosaicRows();
    }
}
