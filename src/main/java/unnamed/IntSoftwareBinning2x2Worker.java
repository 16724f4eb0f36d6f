/*
 * Averages each 2x2 block of pixels of the owner's unsigned 32-bit input into one output pixel for
 * its row range, giving an image of half the width and height. Several instances share the owner's
 * intInput and intOutput arrays and layout fields, each writing only the output rows that belong
 * to its own input rows. Progress is 1 at the start and 100 once the range is done.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class IntSoftwareBinning2x2Worker extends SwingWorker {
    final SuperPixelDemosaicWorker owner;

    private int startRow, endRow;

    
    IntSoftwareBinning2x2Worker(SuperPixelDemosaicWorker theOwner, int startRow, int endRow)
    {
        super();
        
        owner = theOwner;
        
        this.startRow = startRow;
        if (this.startRow < 0)
            this.startRow = 0;
        this.endRow = endRow;
        // Bounds are clamped to 0..owner.height, so a range past either end of the image is cut
        // off.
        if (this.endRow > owner.height)
            this.endRow = owner.height;
    }
    
    protected Void binRows()
    {
        long sum;

        if (isCancelled())
            return null;
        
        setProgress(1);
        
        for (int y = startRow; y < endRow; y+=2) {
            
            int p = y*owner.srcRowStride;
            
            int q = (y/2)*owner.dstRowStride;
            
            // Each step covers two source pixels, and x/2 is the matching output offset, e.g. with
            // 3 bands x=6 reads pixel 2 and writes output pixel 1.
            for (int x = 0; x < owner.srcRowSpan; x+=owner.bands*2) {
                
                int m = p + x; // index for x and y
                
                int n = q + x/2; // index for x,y divided by 2
                
                // Samples are read unsigned and summed in a long because four values up to
                // 4294967295 overflow an int; e.g. two maxima and two zeros sum to 8589934590 and
                // average to 2147483647.
                sum = (owner.intInput[m] & 0xFFFFFFFFL) +
                        (owner.intInput[m+owner.bands] & 0xFFFFFFFFL) + 
                        (owner.intInput[m+owner.srcRowStride] & 0xFFFFFFFFL) + 
                        (owner.intInput[m+owner.bands+owner.srcRowStride] & 0xFFFFFFFFL);
                
                // Only bands 0, 1 and 2 are averaged, so three samples per pixel are assumed.
                owner.intOutput[n] = SuperPixelDemosaicWorker.clampToInt(sum / 4L, SuperPixelDemosaicWorker.maxUIntValue);
                
                sum = (owner.intInput[m+1] & 0xFFFFFFFFL) +
                        (owner.intInput[m+1+owner.bands] & 0xFFFFFFFFL) + 
                        (owner.intInput[m+1+owner.srcRowStride] & 0xFFFFFFFFL) + 
                        (owner.intInput[m+1+owner.bands+owner.srcRowStride] & 0xFFFFFFFFL);
                
                owner.intOutput[n+1] = SuperPixelDemosaicWorker.clampToInt(sum / 4L, SuperPixelDemosaicWorker.maxUIntValue);
                
                sum = (owner.intInput[m+2] & 0xFFFFFFFFL) +
                        (owner.intInput[m+2+owner.bands] & 0xFFFFFFFFL) + 
                        (owner.intInput[m+2+owner.srcRowStride] & 0xFFFFFFFFL) + 
                        (owner.intInput[m+2+owner.bands+owner.srcRowStride] & 0xFFFFFFFFL);
                
                owner.intOutput[n+2] = SuperPixelDemosaicWorker.clampToInt(sum / 4L, SuperPixelDemosaicWorker.maxUIntValue);
            }
            // Cancellation is checked after each pair of rows, so a cancelled task stops within
            // one row pair.
            if (isCancelled())
                return null;
        }
        
        if (isCancelled())
            return null;

        setProgress(100);

        return null;
    }
    
    public void done()
    {
        // get() hands an exception thrown by binRows to ErrorReporter; interruption and
        // cancellation are ignored.
        try { get(); } catch (InterruptedException ignore) {} 
             catch (ExecutionException e) {
        ErrorReporter.report(e, new String("IntegerSoftwareBinning2x2DemosaicWorker"));
    } catch (CancellationException e) {}
    }

    protected Object doInBackground() { return binRows(); }
}
