/*
 * Fills in missing samples for one band of rows of a shared pixel buffer, running on a SwingWorker
 * background thread. The constructor clamps the band so six rows stay untouched at the top and
 * bottom of the image. doInBackground calls interpolate, which walks the band in 6x6 tiles three
 * times, each time writing averages of nearby samples at positions given by the processor's offset
 * fields. Every read and write goes through processor.pixels, rowStride and colStep, so results
 * land directly in that array and the worker returns null. done runs after the background work and
 * reports any exception it threw.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground yields an Object (always null here) and no intermediate chunks
 * are published.
 */
class DemosaicBandWorker extends SwingWorker {
    /**
     * Exclusive upper row bound of the band, never above height - 6 after construction.
     */
    private int rowEnd;
    /**
     * Holds the buffer, strides and tile offsets every pass reads; pixels is modified in place,
     * not copied.
     */
    final IntegerXTransDemosaic processor;

    /**
     * Inclusive first row of the band, never below 6 after construction.
     */
    private int rowStart;

    /**
     * The arguments need no checking beyond this clamping; if the clamped rowStart is not below
     * rowEnd, every pass loop body is skipped and the worker only sets progress. Example: height
     * 100 with band 48..100 gives rows 48..94, so tiles start at rows 48, 54, …, 90.
     */
    DemosaicBandWorker(IntegerXTransDemosaic actual, int rowStart, int rowEnd) {
        this.processor = actual;
        this.rowStart = rowStart;
        // Keeps a six-row margin above the band, so reads two rows above a tile position stay
        // within the rows of the image.
        if (this.rowStart < 6) {
            this.rowStart = 6;
        }
        this.rowEnd = rowEnd;
        // Same six-row margin at the bottom, measured from the processor's height.
        if (this.rowEnd > actual.height - 6) {
            this.rowEnd = actual.height - 6;
        }
    }

    // Fills the missing samples of the band in three passes, working on 6x6 tiles.
    protected Void interpolate() {

        // Returning before setProgress leaves progress at its initial value, so a worker cancelled
        // before it starts never reports 1.
        if (isCancelled()) {
            return null;
        }
        // Progress jumps from 1 straight to 100; nothing in between is reported.
        setProgress(1);

        int base;

        // first pass: average of the two neighbours along a row or a column
        for (int row = rowStart; row < rowEnd; row += 6) {
            // Row index converted to an element offset; rowStride is the number of array elements
            // per image row.
            base = row * processor.rowStride;
            // Columns skip one 6-sample tile at each side (6 * colStep elements), the horizontal
            // counterpart of the six-row margin.
            for (int col = 6 * processor.colStep; col < processor.rowStride - 6 * processor.colStep; col += 6 * processor.colStep) {
                // Start of the current tile; each offset field places one target sample relative
                // to it.
                int index = col + base;
                int k = index + processor.offsetK;
                int n = index + processor.offsetL;
                int q = index + processor.offsetU;
                int t = index + processor.offsetV;
                // Masking with 0xFFFFFFFFL reads each int as unsigned and the sum is taken in
                // long, so large values cannot overflow. Example: two samples of 0xFFFFFFFF sum to
                // 8589934590 and average to 4294967295 instead of wrapping negative. The division
                // truncates: 7 and 8 give 7.
                processor.pixels[k - 1] = BayerImage.toPixel(((processor.pixels[k - processor.colStep - 1] & 0xFFFFFFFFL)
                                + (processor.pixels[k + processor.colStep - 1] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[n - 1] = BayerImage.toPixel(((processor.pixels[n - processor.rowStride - 1] & 0xFFFFFFFFL)
                                + (processor.pixels[n + processor.rowStride - 1] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[q - 1] = BayerImage.toPixel(((processor.pixels[q - processor.rowStride - 1] & 0xFFFFFFFFL)
                                + (processor.pixels[q + processor.rowStride - 1] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[t - 1] = BayerImage.toPixel(((processor.pixels[t - processor.colStep - 1] & 0xFFFFFFFFL)
                                + (processor.pixels[t + processor.colStep - 1] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
            }
            // Cancellation is polled once per row of tiles, so a cancelled worker leaves the rows
            // it already wrote changed in pixels.
            if (isCancelled()) {
                return null;
            }
        }

        // second pass: same two-neighbour average, one position further left
        for (int row = rowStart; row < rowEnd; row += 6) {
            base = row * processor.rowStride;
            // Runs only after the first pass has finished the whole band, so any sample written by
            // the first pass and read here already holds its new value.
            for (int col = 6 * processor.colStep; col < processor.rowStride - 6 * processor.colStep; col += 6 * processor.colStep) {
                int index = col + base;
                int a = index + processor.offsetUpperA;
                int b = index + processor.offsetUpperB;
                int c = index + processor.offsetUpperC;
                int d = index + processor.offsetUpperD;
                int e = index + processor.offsetUpperE;
                int f = index + processor.offsetUpperF;
                int g = index + processor.offsetUpperG;
                int h = index + processor.offsetUpperH;
                // Targets with rowStride neighbours average vertically; those with colStep
                // neighbours average horizontally. The choice is fixed per offset field.
                processor.pixels[d - 2] = BayerImage.toPixel(((processor.pixels[d - 2 - processor.rowStride] & 0xFFFFFFFFL)
                                + (processor.pixels[d - 2 + processor.rowStride] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[b - 2] = BayerImage.toPixel(((processor.pixels[b - 2 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[b - 2 + processor.colStep] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[c - 2] = BayerImage.toPixel(((processor.pixels[c - 2 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[c - 2 + processor.colStep] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[a - 2] = BayerImage.toPixel(((processor.pixels[a - 2 - processor.rowStride] & 0xFFFFFFFFL)
                                + (processor.pixels[a - 2 + processor.rowStride] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[g - 2] = BayerImage.toPixel(((processor.pixels[g - 2 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[g - 2 + processor.colStep] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[f - 2] = BayerImage.toPixel(((processor.pixels[f - 2 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[f - 2 + processor.colStep] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[e - 2] = BayerImage.toPixel(((processor.pixels[e - 2 - processor.rowStride] & 0xFFFFFFFFL)
                                + (processor.pixels[e - 2 + processor.rowStride] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
                processor.pixels[h - 2] = BayerImage.toPixel(((processor.pixels[h - 2 - processor.rowStride] & 0xFFFFFFFFL)
                                + (processor.pixels[h - 2 + processor.rowStride] & 0xFFFFFFFFL)) / 2,
                        BayerImage.outputRange);
            }
            // Same per-row cancellation check as the first pass; later rows of this pass and all
            // of the third pass are skipped.
            if (isCancelled()) {
                return null;
            }
        }

        // third pass: weighted average of four neighbours (weights 2, 2, 1, 1)
        for (int row = rowStart; row < rowEnd; row += 6) {
            // Runs after both earlier passes have covered the entire band, so its four-neighbour
            // sums can read samples those passes filled.
            base = row * processor.rowStride;
            for (int col = 6 * processor.colStep; col < processor.rowStride - 6 * processor.colStep; col += 6 * processor.colStep) {
                int index = col + base;
                int g = index + processor.offsetG;
                int h = index + processor.offsetH;
                int i = index + processor.offsetI;
                int j = index + processor.offsetJ;
                int k = index + processor.offsetK;
                int l = index + processor.offsetL;
                int m = index + processor.offsetM;
                int n = index + processor.offsetN;
                int o = index + processor.offsetO;
                int p = index + processor.offsetP;
                int q = index + processor.offsetQ;
                int r = index + processor.offsetR;
                int s = index + processor.offsetS;
                int t = index + processor.offsetT;
                int u = index + processor.offsetU;
                int v = index + processor.offsetV;
                int w = index + processor.offsetW;
                int x = index + processor.offsetX;
                int y = index + processor.offsetY;
                int z = index + processor.offsetZ;
                // Near neighbours one step up and left count twice, far ones two steps down and
                // right once, and the weights total 6. Example: 100, 110 (weight 2) and 130, 140
                // (weight 1) give (200 + 220 + 130 + 140) / 6 = 690 / 6 = 115.
                processor.pixels[n - 1] = BayerImage.toPixel((2L * (processor.pixels[n - 1 - processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[n - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[n - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[n - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[z - 1] = BayerImage.toPixel((2L * (processor.pixels[z - 1 - processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[z - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[z - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[z - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[x - 1] = BayerImage.toPixel((2L * (processor.pixels[x - 1 - processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[x - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[x - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[x - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[p - 1] = BayerImage.toPixel((2L * (processor.pixels[p - 1 - processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[p - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[p - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[p - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                // Same 2-2-1-1 weighting, but the doubled neighbours are one step left and one
                // step down, and the single ones are two up and two right; the targets r, h, j and
                // t share this pattern.
                processor.pixels[r - 1] = BayerImage.toPixel(((processor.pixels[r - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[r - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[r - 1 + processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[r - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[h - 1] = BayerImage.toPixel(((processor.pixels[h - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[h - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[h - 1 + processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[h - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[j - 1] = BayerImage.toPixel(((processor.pixels[j - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[j - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[j - 1 + processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[j - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[t - 1] = BayerImage.toPixel(((processor.pixels[t - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[t - 1 - processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[t - 1 + processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[t - 1 + 2 * processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                // Pattern for s, i, g and q: single weight two up and two left, double weight one
                // down and one right, still divided by 6 with truncation.
                processor.pixels[s - 1] = BayerImage.toPixel(((processor.pixels[s - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[s - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[s - 1 + processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[s - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[i - 1] = BayerImage.toPixel(((processor.pixels[i - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[i - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[i - 1 + processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[i - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[g - 1] = BayerImage.toPixel(((processor.pixels[g - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[g - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[g - 1 + processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[g - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[q - 1] = BayerImage.toPixel(((processor.pixels[q - 1 - 2 * processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[q - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + 2L * (processor.pixels[q - 1 + processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[q - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                // Pattern for o, y, m and w: double weight one up and one right, single weight two
                // left and two down, again summing to 6.
                processor.pixels[o - 1] = BayerImage.toPixel((2L * (processor.pixels[o - 1 - processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[o - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[o - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[o - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[y - 1] = BayerImage.toPixel((2L * (processor.pixels[y - 1 - processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[y - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[y - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[y - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[m - 1] = BayerImage.toPixel((2L * (processor.pixels[m - 1 - processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[m - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[m - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[m - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
                processor.pixels[w - 1] = BayerImage.toPixel((2L * (processor.pixels[w - 1 - processor.rowStride] & 0xFFFFFFFFL) + (processor.pixels[w - 1 - 2 * processor.colStep] & 0xFFFFFFFFL)
                                + (processor.pixels[w - 1 + 2 * processor.rowStride] & 0xFFFFFFFFL) + 2L * (processor.pixels[w - 1 + processor.colStep] & 0xFFFFFFFFL)) / 6,
                        BayerImage.outputRange);
            }
            if (isCancelled()) {
                return null;
            }
        }

        // Checked again after the last row so that a cancellation arriving at the very end does
        // not report completion.
        if (isCancelled()) {
            return null;
        }
        // Completion is signalled only here; an early return never sets progress to 100.
        setProgress(100);
        return null;
    }

    /**
     * Called on the event dispatch thread after doInBackground returns or the worker is cancelled.
     */
    @Override
    public void done() {
        // get() is used only to surface the outcome; its value is always null and is discarded.
        try {
            get();
        } catch (InterruptedException ex) {
        } catch (java.util.concurrent.ExecutionException e) {
            // An exception thrown inside interpolate arrives wrapped in ExecutionException and is
            // passed to the error reporter with a fixed label. Interruption and cancellation are
            // ignored on purpose, as cancellation is already handled by the early returns.
            ErrorReporter.report(e, new String("IntegerHaXTransDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Runs on the worker thread; interpolate's null is the worker's only result, since the real
     * output is the change to processor.pixels.
     */
    @Override
    protected Object doInBackground() {
        return interpolate();
    }
}
