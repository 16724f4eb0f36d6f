/*
 * Averages each 2x2 block of pixels of the owner's unsigned 16-bit input into one output pixel for
 * its row range, halving the width and height. Instances run side by side over disjoint row
 * ranges, sharing the owner's shortInput and shortOutput arrays and layout fields. Progress is 1
 * at the start and 100 at the end.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortSoftwareBinning2x2Worker extends SwingWorker {
    final SuperPixelDemosaicWorker owner;

    private int startRow, endRow;

    
    ShortSoftwareBinning2x2Worker(SuperPixelDemosaicWorker theOwner, int startRow, int endRow)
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
        int sum;

        if (isCancelled())
            return null;
        
        setProgress(1);
        
        for (int y = startRow; y < endRow; y+=2) {
            
            int p = y*owner.srcRowStride;
            
            int q = (y/2)*owner.dstRowStride;
            
            // Each step covers two neighbouring source pixels, and x/2 is the output offset, e.g.
            // with 3 bands x=12 reads pixel 4 and writes output pixel 2.
            for (int x = 0; x < owner.srcRowSpan; x+=owner.bands*2) {
                
                int m = p + x; // index for x and y
                
                int n = q + x/2; // index for x,y divided by 2
                
                // Masking with 0xFFFF reads samples unsigned, and four of them sum to at most
                // 262140, so an int cannot overflow; e.g. 65535, 65535, 100 and 100 average to
                // 32817 with the fraction dropped.
                sum = (owner.shortInput[m] & 0xFFFF) +
                        (owner.shortInput[m+owner.bands] & 0xFFFF) + 
                        (owner.shortInput[m+owner.srcRowStride] & 0xFFFF) + 
                        (owner.shortInput[m+owner.bands+owner.srcRowStride] & 0xFFFF);
                
                // Averages are stored only for bands 0, 1 and 2, so three samples per pixel are
                // assumed.
                owner.shortOutput[n] = SuperPixelDemosaicWorker.clampToShort(sum / 4, SuperPixelDemosaicWorker.maxUShortValue);

                sum = (owner.shortInput[m+1] & 0xFFFF) +
                        (owner.shortInput[m+1+owner.bands] & 0xFFFF) + 
                        (owner.shortInput[m+1+owner.srcRowStride] & 0xFFFF) + 
                        (owner.shortInput[m+1+owner.bands+owner.srcRowStride] & 0xFFFF);
                
                owner.shortOutput[n+1] = SuperPixelDemosaicWorker.clampToShort(sum / 4, SuperPixelDemosaicWorker.maxUShortValue);

                sum = (owner.shortInput[m+2] & 0xFFFF) +
                        (owner.shortInput[m+2+owner.bands] & 0xFFFF) + 
                        (owner.shortInput[m+2+owner.srcRowStride] & 0xFFFF) + 
                        (owner.shortInput[m+2+owner.bands+owner.srcRowStride] & 0xFFFF);
                
                owner.shortOutput[n+2] = SuperPixelDemosaicWorker.clampToShort(sum / 4, SuperPixelDemosaicWorker.maxUShortValue);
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
        ErrorReporter.report(e, new String("ShortSoftwareBinning2x2DemosaicWorker"));
    } catch (CancellationException e) {}
    }

    protected Object doInBackground() { return binRows(); }
}
