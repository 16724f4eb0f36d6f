/*
 * Removes a fixed black level from a 16-bit raster by splitting its rows into up to
 * TalbeVik.threadCount ranges and running one BlackSubtractRowsWorker per range on the shared
 * executor. The row workers read rowStride, blackLevel and pixels from this object, so these
 * fields are set before any task is submitted. It then waits on the tasks in order, cancelling the
 * rest on interruption or failure, and returns the same raster modified in place, or null when
 * cancelled.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CfaBlackSubtractWorker extends SwingWorker {
    
    private WritableRaster raster;
    private int width, height, channels;
    int rowStride;
    int blackLevel;
    short[] pixels;
    
    public CfaBlackSubtractWorker(WritableRaster raster, int theBlackLevel)
    {
        this.raster = raster;
        blackLevel = theBlackLevel;
    }
    
    protected WritableRaster subtractBlack()
    {
        if (isCancelled())
            return null;
        
        setProgress(1);
        
        // A zero black level changes nothing, so the raster is returned before any task is
        // started.
        if (blackLevel == 0)
            return raster;
        
        width = raster.getWidth();
        height = raster.getHeight();
        // Three interleaved samples per pixel are assumed, so one row spans three times the width
        // in the pixel array.
        channels = 3;
        rowStride = channels * width;
        
        int cores = TalbeVik.threadCount;
        int rows = height / cores;
        int remainder = height % cores;
        int[][] rowRanges = new int[cores][2];
        int rangeCount = 1;
        
        // Rows are dealt out evenly, with the remainder adding one row to each of the first
        // ranges, e.g. height 10 over 4 threads gives 0-3, 3-6, 6-8 and 8-10; the loop stops once
        // a range ends at the height, so with fewer rows than threads only as many ranges as rows
        // are made.
        for (int i = 0; i < cores; i++) {
            if (i == 0)
                rowRanges[i][0] = 0;
            else
                rowRanges[i][0] = rowRanges[i-1][1];
            if (remainder > 0) {
                rowRanges[i][1] = rowRanges[i][0] + rows + 1;
                remainder--;
            }
            else
                rowRanges[i][1] = rowRanges[i][0] + rows;
            if (rowRanges[i][1] == height) {
                rangeCount = i + 1;
                break;
            }
        }

        // The raster must be backed by a DataBufferUShort; the row workers write into this array,
        // so the raster itself holds the result.
        pixels = ((DataBufferUShort)this.raster.getDataBuffer()).getData();
        
        BlackSubtractRowsWorker[] tasks = new BlackSubtractRowsWorker[rangeCount];
        for (int i = 0; i < rangeCount; i++) {
            tasks[i] = new BlackSubtractRowsWorker(CfaBlackSubtractWorker.this, rowRanges[i][0], rowRanges[i][1]);
            TalbeVik.executorService.submit(tasks[i]);
        }
        for (int i = 0; i < rangeCount; i++) {
            // Each task is polled every millisecond in turn; the progress shown follows only the
            // first task, scaled into the range 1..100.
            while (!tasks[i].isDone()) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException ex) {
                    if (tasks != null) {
                        for (i = 0; i < rangeCount; i++) {
                            if (tasks[i] != null) {
                                if (!tasks[i].isDone())
                                    tasks[i].cancel(true);
                                tasks[i] = null;
                            }
                        }
                        tasks = null;
                    }
                    return null;
                }
                
                // update the progress property
                if (i == 0)
                    setProgress((int)(tasks[i].getProgress() * 0.99 + 1));
            }
            
            try {
                // get() surfaces a task failure, which is reported and cancels this worker so that
                // the check below stops all remaining tasks.
                tasks[i].get();
                tasks[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
                ErrorReporter.report(e, new String("NormalizeShortCFAWorker"));
                cancel(true);
            }
            catch (CancellationException ignore) { cancel(true); }
            
            if (isCancelled()) {
                if (tasks != null) {
                    for (i = 0; i < rangeCount; i++) {
                        if (tasks[i] != null) {
                            if (!tasks[i].isDone())
                                tasks[i].cancel(true);
                            tasks[i] = null;
                        }
                    }
                    tasks = null;
                }
                return null;
            }
        }
        tasks = null;
        
        if (isCancelled())
            return null;
        
        setProgress(100);
        
        return this.raster;
    }
    
    public void done()
    {
        // get() only lets failures of subtractBlack be reported; the pixel array reference is
        // released afterwards in every case.
        try { get(); } catch (InterruptedException ignore) { } 
            catch (java.util.concurrent.ExecutionException e) {
            ErrorReporter.report(e, new String("SubtractBlackFromCFAPixels"));
    } catch (java.util.concurrent.CancellationException e) {}

    this.pixels = null;
    }

    protected Object doInBackground() { return subtractBlack(); }
}
