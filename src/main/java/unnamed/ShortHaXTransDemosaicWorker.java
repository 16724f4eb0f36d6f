/*
 * Fills in the missing colour samples of a band of rows in a ShortXTransDemosaic pixel array by
 * averaging neighbouring samples, on a Swing background thread. The image array is shared and is
 * written in place; the only state the worker keeps is its clamped row range. doInBackground calls
 * interpolate, which makes three full passes over 6×6 tiles of the band, and each pass ends before
 * the next starts. done then runs on the event dispatch thread and reports any exception the
 * background work threw. Cancellation is checked between rows, so a cancelled worker can leave the
 * band partly written.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so get() returns Object; interpolate always returns null, and
 * progress moves only from 1 to 100.
 */
class ShortHaXTransDemosaicWorker extends SwingWorker
{
    /**
     * The shared image whose pixels array is read and overwritten in place; its offsets, strides
     * and height drive every index below.
     */
    final ShortXTransDemosaic image;
    /**
     * First tile row to process, at least 6 once the constructor has run.
     */
    private int startRow;
    /**
     * Exclusive upper row bound, at most image.height-6 once the constructor has run.
     */
    private int endRow;

    /**
     * Clamps the requested band so that no tile origin falls within 6 rows of the top or bottom
     * edge. For example, with height 4000, a request for rows 0..4000 becomes 6..3994. If the
     * clamped startRow is not below endRow, all three passes do nothing.
     */
    ShortHaXTransDemosaicWorker( ShortXTransDemosaic image, int startRow, int endRow )
    {
        this.image = image;
        this.startRow = startRow;
        // Keeps reads such as row-2 or row-1 relative to a tile from going above the array start.
        if( this.startRow < 6 ) this.startRow = 6;
        this.endRow = endRow;
        // Keeps the reads below a tile, up to two rows past it, inside the image.
        if( this.endRow > (image.height-6) ) this.endRow = (image.height-6);
    }

    /**
     * Visits tiles whose origins are at rows startRow, startRow+6, … below endRow, and at element
     * columns 6*pixelStride up to rowStride-6*pixelStride, stepping 6*pixelStride. Each write
     * reads samples as unsigned 16-bit values (mask 0xFFFF), so a stored short of -1 counts as
     * 65535. It averages them with integer division, which truncates: (3+4)/2 is 3. It then stores
     * BayerImage.adjust of the result with BayerImage.maxValue. Two 16-bit values, or six weighted
     * ones, sum well within int range.
     */
    protected Void interpolate()
    {
        // An early cancel returns before any pixel is touched or progress is set.
        if( isCancelled() ) return null;
        // A nonzero progress value fires a SwingWorker property change, so listeners can tell that
        // work has started.
        setProgress(1);
        // first pass: average of the two neighbours on component -1
        for( int row = startRow; row < endRow; row += 6 ) {

            // Element index of the first sample in this tile row; rowStride counts array elements
            // per image row.
            int rowoffset = (row*image.rowStride);
            // col is an element offset, not a pixel count, hence the multiplication by
            // pixelStride. A border of 6 pixels on the left and right is never used as a tile
            // origin.
            for( int col = (6*image.pixelStride); col < (image.rowStride-6*image.pixelStride); col += (6*image.pixelStride) ) {

                // Base index of this tile; the image's offset members are added to it to reach
                // individual samples.
                int offset = col+rowoffset;
                // The k, l, u and v offsets are used in pairs. k and v average the samples one
                // pixel left and right, and l and u average the samples one row above and below,
                // all on component index-1.
                int k = offset+image.k;
                int l = offset+image.l;
                int u = offset+image.u;
                int v = offset+image.v;

                // Example: left sample 1000 and right sample 1003 give (1000+1003)/2 = 1001 before
                // adjust.
                image.pixels[k-1] = BayerImage.adjust( ( (image.pixels[  (k-image.pixelStride-1) ]&0xFFFF) + (image.pixels[  (k+image.pixelStride-1) ]&0xFFFF) )/2,  BayerImage.maxValue);
                image.pixels[l-1] = BayerImage.adjust( ( (image.pixels[  (l-image.rowStride-1) ]&0xFFFF) + (image.pixels[  (l+image.rowStride-1) ]&0xFFFF) )/2,  BayerImage.maxValue);

                image.pixels[u-1] = BayerImage.adjust( ( (image.pixels[  (u-image.rowStride-1) ]&0xFFFF) + (image.pixels[  (u+image.rowStride-1) ]&0xFFFF) )/2,  BayerImage.maxValue);
                image.pixels[v-1] = BayerImage.adjust( ( (image.pixels[  (v-image.pixelStride-1) ]&0xFFFF) + (image.pixels[  (v+image.pixelStride-1) ]&0xFFFF) )/2,  BayerImage.maxValue);

            }
            // Checked once per tile row, so cancellation takes effect after at most one row of
            // tiles.
            if( isCancelled() ) return null;
        }
        // second pass: average of the two neighbours on component -2
        for( int row = startRow; row < endRow; row += 6 ) {

            // Runs over the same tile grid as the first pass, but starts only after that pass has
            // covered the whole band.
            int rowoffset = (row*image.rowStride);
            // Uses the same column bounds and step as the first pass.
            for( int col = (6*image.pixelStride); col < (image.rowStride-6*image.pixelStride); col += (6*image.pixelStride) ) {

                // Base index of this tile, as in the first pass.
                int offset = col+rowoffset;
                // The A–H offsets write component index-2. D, A, E and H average the samples one
                // row above and below, while B, C, G and F average the samples one pixel left and
                // right.
                int a = offset+image.A;
                int b = offset+image.B;
                int c = offset+image.C;
                int d = offset+image.D;
                int e = offset+image.E;
                int f = offset+image.F;
                int g = offset+image.G;
                int h = offset+image.H;

                // Vertical pair: element d-2 takes the truncated mean of the same component one
                // row up and one row down.
                image.pixels[d-2] = BayerImage.adjust( ( 
                    (image.pixels[d-2-image.rowStride]&0xFFFF) + 
                    (image.pixels[d-2+image.rowStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );
                // Horizontal pair: element b-2 takes the truncated mean of the same component one
                // pixel left and one pixel right.
                image.pixels[b-2] = BayerImage.adjust( ( 
                    (image.pixels[b-2-image.pixelStride]&0xFFFF) + 
                    (image.pixels[b-2+image.pixelStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );
                image.pixels[c-2] = BayerImage.adjust( ( 
                    (image.pixels[c-2-image.pixelStride]&0xFFFF) + 
                    (image.pixels[c-2+image.pixelStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );
                image.pixels[a-2] = BayerImage.adjust( ( 
                    (image.pixels[a-2-image.rowStride]&0xFFFF) + 
                    (image.pixels[a-2+image.rowStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );

                image.pixels[g-2] = BayerImage.adjust( ( 
                    (image.pixels[g-2-image.pixelStride]&0xFFFF) + 
                    (image.pixels[g-2+image.pixelStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );
                image.pixels[f-2] = BayerImage.adjust( ( 
                    (image.pixels[f-2-image.pixelStride]&0xFFFF) + 
                    (image.pixels[f-2+image.pixelStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );
                image.pixels[e-2] = BayerImage.adjust( ( 
                    (image.pixels[e-2-image.rowStride]&0xFFFF) + 
                    (image.pixels[e-2+image.rowStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );
                image.pixels[h-2] = BayerImage.adjust( ( 
                    (image.pixels[h-2-image.rowStride]&0xFFFF) + 
                    (image.pixels[h-2+image.rowStride]&0xFFFF)  
                    )/2,  
                BayerImage.maxValue
                );

            }
            // As in the first pass, a cancel here leaves later tile rows and the third pass
            // unwritten.
            if( isCancelled() ) return null;
        }
        // third pass: weighted average of four neighbours on component -1
        for( int row = startRow; row < endRow; row += 6 ) {

            // This third pass runs last, so any value that an earlier pass wrote within this band
            // is already in place when read here.
            int rowoffset = (row*image.rowStride);
            // Uses the same column bounds and step as the earlier passes.
            for( int col = (6*image.pixelStride); col < (image.rowStride-6*image.pixelStride); col += (6*image.pixelStride) ) {

                // The twenty offsets g through z each give one target on component index-1 in this
                // tile.
                int offset = col+rowoffset;
                // The twenty targets are grouped in four patterns. Each gives weight 2 to the two
                // neighbours one step away and weight 1 to the two neighbours two steps away in
                // the opposite directions. The total weight is 6, which is the divisor.
                int g = offset+image.g;
                int h = offset+image.h;
                int i = offset+image.i;
                int j = offset+image.j;
                int k = offset+image.k;
                int l = offset+image.l;
                int m = offset+image.m;
                int n = offset+image.n;
                int o = offset+image.o;
                int p = offset+image.p;
                int q = offset+image.q;
                int r = offset+image.r;
                int s = offset+image.s;
                int t = offset+image.t;
                int u = offset+image.u;
                int v = offset+image.v;
                int w = offset+image.w;
                int x = offset+image.x;
                int y = offset+image.y;
                int z = offset+image.z;

                // Weights up and left by 2, and two rows down and two pixels right by 1. For
                // example, with 100 and 100 at weight 2 and 130 and 130 at weight 1, the sum is
                // (200+200+130+130)/6 = 660/6 = 110.
                image.pixels[n-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (n-1-image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (n-1-image.pixelStride) ]&0xFFFF)) +
                    (image.pixels[  (n-1+2*image.rowStride) ]&0xFFFF) + (image.pixels[  (n-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);
                image.pixels[z-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (z-1-image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (z-1-image.pixelStride) ]&0xFFFF)) +
                    (image.pixels[  (z-1+2*image.rowStride) ]&0xFFFF) + (image.pixels[  (z-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);

                image.pixels[x-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (x-1-image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (x-1-image.pixelStride) ]&0xFFFF)) +
                    (image.pixels[  (x-1+2*image.rowStride) ]&0xFFFF) + (image.pixels[  (x-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);
                image.pixels[p-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (p-1-image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (p-1-image.pixelStride) ]&0xFFFF)) +
                    (image.pixels[  (p-1+2*image.rowStride) ]&0xFFFF) + (image.pixels[  (p-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);

                // Mirror pattern: left and down at weight 2, two rows up and two pixels right at
                // weight 1.
                image.pixels[r-1] = BayerImage.adjust( (
                    (image.pixels[  (r-1-2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (r-1-image.pixelStride) ]&0xFFFF)) +
                    (2*(image.pixels[  (r-1+image.rowStride) ]&0xFFFF)) + (image.pixels[  (r-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);
                image.pixels[h-1] = BayerImage.adjust( (
                    (image.pixels[  (h-1-2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (h-1-image.pixelStride) ]&0xFFFF)) +
                    (2*(image.pixels[  (h-1+image.rowStride) ]&0xFFFF)) + (image.pixels[  (h-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);

                image.pixels[j-1] = BayerImage.adjust( (
                    (image.pixels[  (j-1-2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (j-1-image.pixelStride) ]&0xFFFF)) +
                    (2*(image.pixels[  (j-1+image.rowStride) ]&0xFFFF)) + (image.pixels[  (j-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);
                image.pixels[t-1] = BayerImage.adjust( (
                    (image.pixels[  (t-1-2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (t-1-image.pixelStride) ]&0xFFFF)) +
                    (2*(image.pixels[  (t-1+image.rowStride) ]&0xFFFF)) + (image.pixels[  (t-1+2*image.pixelStride) ]&0xFFFF) )/6,
                BayerImage.maxValue);

                // Down and right at weight 2, two rows up and two pixels left at weight 1.
                image.pixels[s-1] = BayerImage.adjust( (
                    (image.pixels[  (s-1-2*image.rowStride) ]&0xFFFF) + (image.pixels[  (s-1-2*image.pixelStride) ]&0xFFFF) +
                    (2*(image.pixels[  (s-1+image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (s-1+image.pixelStride) ]&0xFFFF)) )/6,
                BayerImage.maxValue);
                image.pixels[i-1] = BayerImage.adjust( (
                    (image.pixels[  (i-1-2*image.rowStride) ]&0xFFFF) + (image.pixels[  (i-1-2*image.pixelStride) ]&0xFFFF) +
                    (2*(image.pixels[  (i-1+image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (i-1+image.pixelStride) ]&0xFFFF)) )/6 ,
                BayerImage.maxValue);

                image.pixels[g-1] = BayerImage.adjust( (
                    (image.pixels[  (g-1-2*image.rowStride) ]&0xFFFF) + (image.pixels[  (g-1-2*image.pixelStride) ]&0xFFFF) +
                    (2*(image.pixels[  (g-1+image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (g-1+image.pixelStride) ]&0xFFFF)) )/6,
                BayerImage.maxValue);
                image.pixels[q-1] = BayerImage.adjust( (
                    (image.pixels[  (q-1-2*image.rowStride) ]&0xFFFF) + (image.pixels[  (q-1-2*image.pixelStride) ]&0xFFFF) +
                    (2*(image.pixels[  (q-1+image.rowStride) ]&0xFFFF)) + (2*(image.pixels[  (q-1+image.pixelStride) ]&0xFFFF)) )/6,
                BayerImage.maxValue);

                // Up and right at weight 2, two pixels left and two rows down at weight 1.
                image.pixels[o-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (o-1-image.rowStride) ]&0xFFFF)) + (image.pixels[  (o-1-2*image.pixelStride) ]&0xFFFF) +
                    (image.pixels[  (o-1+2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (o-1+image.pixelStride) ]&0xFFFF))
                    )/6,
                BayerImage.maxValue);
                image.pixels[y-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (y-1-image.rowStride) ]&0xFFFF)) + (image.pixels[  (y-1-2*image.pixelStride) ]&0xFFFF) +
                    (image.pixels[  (y-1+2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (y-1+image.pixelStride) ]&0xFFFF))
                    )/6,
                BayerImage.maxValue);

                image.pixels[m-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (m-1-image.rowStride) ]&0xFFFF)) + (image.pixels[  (m-1-2*image.pixelStride) ]&0xFFFF) +
                    (image.pixels[  (m-1+2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (m-1+image.pixelStride) ]&0xFFFF))
                    )/6,
                BayerImage.maxValue);
                image.pixels[w-1] = BayerImage.adjust( (
                    (2*(image.pixels[  (w-1-image.rowStride) ]&0xFFFF)) + (image.pixels[  (w-1-2*image.pixelStride) ]&0xFFFF) +
                    (image.pixels[  (w-1+2*image.rowStride) ]&0xFFFF) + (2*(image.pixels[  (w-1+image.pixelStride) ]&0xFFFF))
                    )/6,
                BayerImage.maxValue);

            }
            // Checked once per tile row in this pass as well.
            if( isCancelled() ) return null;
        }
        // A cancel after the last row still skips the final progress update.
        if( isCancelled() ) return null;
        // Reaching 100 lets listeners tell that this band was fully written.
        setProgress(100);
        return null;
    }

    /**
     * Runs on the event dispatch thread after doInBackground ends, whether it returned, threw or
     * was cancelled.
     */
    @Override
    public void done()
    {
        // get() returns at once here, because the work has finished. It rethrows any exception
        // from interpolate wrapped in ExecutionException.
        try {

            get(); 

        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // Only a failure in the background work is reported, tagged with the worker's class
            // name. Interruption and cancellation are ignored without output.
            ErrorReporter.report( e, new String("ShortHaXTransDemosaicWorker") );
        } catch (CancellationException ignore) {
        }
    }
 
    /**
     * Runs on a SwingWorker background thread, so all pixel writes happen off the event dispatch
     * thread.
     */
    @Override
    protected Object doInBackground()
    {
        // The value returned here is what get() yields in done; it is always null.
        return interpolate();
    }
}
