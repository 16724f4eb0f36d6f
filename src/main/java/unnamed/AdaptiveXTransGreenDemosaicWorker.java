/*
 * Fills in estimated samples of an image held in a shared pixel array, working over one band of
 * rows as a Swing background task. The band is walked in 6x6 cells, and each cell's sample
 * positions are fixed offsets from the owner added to the cell's base index. A first pass over the
 * whole band writes weighted neighbor averages at those positions. A second pass then compares
 * horizontal and vertical gradients to choose which neighbors to average, and finishes with a few
 * two-sample averages. Every read and write goes straight into the owner's array, so the order of
 * statements and passes decides which values each estimate sees, and cancellation is checked after
 * each row of cells.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs as a SwingWorker with no result and no intermediate values: doInBackground only delegates
 * to demosaicRows, and done reports any exception that the work threw.
 */
class AdaptiveXTransGreenDemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * First image row of the band, inclusive. The constructor raises it to at least 6, so no cell
     * starts in the top six rows.
     */
    private int startRow;
    /**
     * Exclusive bound on the rows where cells may start. The constructor lowers it to at most
     * height - 6, and a cell is started at startRow and at every sixth row after it while the row
     * is below this bound.
     */
    private int endRow;

    /**
     * Holds all shared state: the pixel array that is rewritten in place, rowStride and
     * pixelStride for index arithmetic, height, and the per-cell site offsets. The worker keeps no
     * copy of the pixels, so every write lands directly in the owner's image.
     */
    final IntegerXTransDemosaic owner;

    /**
     * Stores the band and narrows it to rows 6 through height - 6. Example: height 4000 with rows
     * 0 to 4000 becomes 6 to 3994. If startRow ends up at or above endRow, demosaicRows runs no
     * cells and only reports progress.
     */
    AdaptiveXTransGreenDemosaicWorker(IntegerXTransDemosaic owner,
                                      int startRow, int endRow) {

        this.owner = owner;

        this.startRow = startRow;
        // A start below 6 is raised to 6. Because the loops step in sixes from startRow, a start
        // that is a multiple of 6 is still one after clamping, while any other start shifts the
        // whole cell grid by the same amount.
        if (this.startRow < 6)
            this.startRow = 6;

        this.endRow = endRow;
        // Caps the bound so that no cell starts in the last six rows of the image, matching the
        // six-row margin kept at the top.
        if (this.endRow > (owner.height - 6))
            this.endRow = owner.height - 6;
    }

    /**
     * Runs both passes over the band and returns null, the only value it produces. It returns
     * early if the task is cancelled before it starts, after any row of cells in either pass, or
     * before the final progress update, and any cells already written stay written. Pass two has
     * to follow pass one because its gradient tests read, as their center value, the estimates
     * that pass one wrote at the same positions.
     */
    protected Void demosaicRows() {
        // Checks for cancellation before any progress is set, so a worker cancelled before it runs
        // leaves both the array and the progress value untouched.
        if (isCancelled()) return null;

        // Marks the task as started. SwingWorker accepts progress values from 0 to 100 and
        // notifies its property listeners when the value changes.
        setProgress(1);

        // first pass: weighted estimates of the green samples, one 6x6 cell at a time
        for (int iy = startRow; iy < endRow; iy += 6) {
            // Element index of the first pixel of row iy, which is the row base for every cell in
            // this row.
            int ia = owner.rowStride * iy;
            // Walks cell starts across the row in steps of six pixels, measured in array elements
            // through pixelStride, skipping the first six pixels and stopping before the last six.
            // Example: pixelStride 3 and rowStride 3000 give ix = 18, 36, 54 and so on while ix
            // stays below 2982.
            for (int ix = 6 * owner.pixelStride; ix < owner.rowStride - 6 * owner.pixelStride; ix += 6 * owner.pixelStride) {
                // Index of the cell's starting element. Every site below is this value plus one of
                // the owner's offsets.
                int k = ix + ia;

                // Absolute indices of the forward sites. Their targets are the element one after
                // each site (p + 1 and so on), so the offset and this one-element shift together
                // choose the element that is written.
                int p = k + owner.firstForwardSite;
                int q = k + owner.secondForwardSite;
                int r = k + owner.thirdForwardSite;
                int s = k + owner.fourthForwardSite;
                int t = k + owner.fifthForwardSite;
                int u = k + owner.sixthForwardSite;
                int v = k + owner.seventhForwardSite;
                int w = k + owner.eighthForwardSite;
                // Pair sites are used only in this pass. Each one is written one element before
                // the site.
                int firstPair = k + owner.firstPairSite;
                int secondPair = k + owner.secondPairSite;
                int thirdPair = k + owner.thirdPairSite;
                int fourthPair = k + owner.fourthPairSite;
                // Backward sites, written one element before each site. case1 and case4 are
                // handled in exactly the same way as z0 to z3.
                int x = k + owner.firstBackwardSite;
                int y = k + owner.secondBackwardSite;
                int z0 = k + owner.thirdBackwardSite;
                int z1 = k + owner.fourthBackwardSite;
                int z2 = k + owner.fifthBackwardSite;
                int z3 = k + owner.sixthBackwardSite;
                int case1 = k + owner.seventhBackwardSite;
                int case4 = k + owner.eighthBackwardSite;

                // Each estimate weights three of the four adjacent positions by 2 and, in place of
                // the fourth, takes the position two steps out in that direction at weight 1. It
                // then divides by the weight total of 7 using long division. Here the far position
                // is two rows up. Example: left 100, right 120, below 110 and two rows up 90 give
                // (200 + 240 + 220 + 90) / 7 = 750 / 7 = 107, with the remainder dropped. Masking
                // with 0xffffffffL keeps each element's low 32 bits as a non-negative long, so a
                // sum of seven full-range values cannot overflow.
                owner.pixels[x - 1] = XTransImage.clamp((2L * (owner.pixels[x - 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[x - 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[x - 1 + owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[x - 1 - 2 * owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // Same weights as the estimate above, around p + 1: left, right and the row below
                // at weight 2, and the position two rows above at weight 1.
                owner.pixels[p + 1] = XTransImage.clamp((2L * (owner.pixels[p + 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[p + 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[p + 1 + owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[p + 1 - 2 * owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // Here the far position is two pixels to the left, and right, below and above are
                // weighted 2. Example: all three adjacent values 200 and a far value 60 give (1200
                // + 60) / 7 = 180.
                owner.pixels[q + 1] = XTransImage.clamp(((owner.pixels[q + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[q + 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[q + 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[q + 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two pixels to the right, and left, below and above are
                // weighted 2.
                owner.pixels[r + 1] = XTransImage.clamp((2L * (owner.pixels[r + 1 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[r + 1 + 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[r + 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[r + 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // Same pattern as the q + 1 estimate, with the far position two pixels to the left
                // of y - 1.
                owner.pixels[y - 1] = XTransImage.clamp(((owner.pixels[y - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[y - 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[y - 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[y - 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // Same pattern as r + 1, with the far position two pixels to the right of z0 - 1.
                owner.pixels[z0 - 1] = XTransImage.clamp((2L * (owner.pixels[z0 - 1 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[z0 - 1 + 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z0 - 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z0 - 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two rows below z1 - 1, and left, right and above are
                // weighted 2.
                owner.pixels[z1 - 1] = XTransImage.clamp((2L * (owner.pixels[z1 - 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z1 - 1 + owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[z1 - 1 + 2 * owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z1 - 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // Two rows below again, matching the z1 - 1 estimate.
                owner.pixels[s + 1] = XTransImage.clamp((2L * (owner.pixels[s + 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[s + 1 + owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[s + 1 + 2 * owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[s + 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two rows above t + 1, the same shape as the x - 1 and p + 1
                // estimates.
                owner.pixels[t + 1] = XTransImage.clamp((2L * (owner.pixels[t + 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[t + 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[t + 1 + owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[t + 1 - 2 * owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // Two rows above again. Because every estimate writes straight into the array, a
                // later estimate in this cell that reads a position written earlier sees the new
                // value, so reordering these statements can change the results.
                owner.pixels[z2 - 1] = XTransImage.clamp((2L * (owner.pixels[z2 - 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z2 - 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z2 - 1 + owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[z2 - 1 - 2 * owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two pixels to the left of z3 - 1.
                owner.pixels[z3 - 1] = XTransImage.clamp(((owner.pixels[z3 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z3 - 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z3 - 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[z3 - 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two pixels to the right of case1 - 1.
                owner.pixels[case1 - 1] = XTransImage.clamp((2L * (owner.pixels[case1 - 1 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[case1 - 1 + 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[case1 - 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[case1 - 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two pixels to the left of u + 1.
                owner.pixels[u + 1] = XTransImage.clamp(((owner.pixels[u + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[u + 1 + owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[u + 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[u + 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two pixels to the right of v + 1.
                owner.pixels[v + 1] = XTransImage.clamp((2L * (owner.pixels[v + 1 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[v + 1 + 2 * owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[v + 1 + owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[v + 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two rows below w + 1.
                owner.pixels[w + 1] = XTransImage.clamp((2L * (owner.pixels[w + 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[w + 1 + owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[w + 1 + 2 * owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[w + 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // The far position is two rows below case4 - 1. This is the last weighted estimate
                // of the cell, and the pair averages come after it.
                owner.pixels[case4 - 1] = XTransImage.clamp((2L * (owner.pixels[case4 - 1 - owner.pixelStride] & 0xffffffffL)
                        + 2L * (owner.pixels[case4 - 1 + owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[case4 - 1 + 2 * owner.rowStride] & 0xffffffffL)
                        + 2L * (owner.pixels[case4 - 1 - owner.rowStride] & 0xffffffffL)) / 7L, XTransImage.maxSample);

                // two-sample averages
                owner.pixels[firstPair - 1] = XTransImage.clamp(((owner.pixels[firstPair - owner.pixelStride - 1] & 0xffffffffL)
                        + (owner.pixels[firstPair + owner.pixelStride - 1] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Vertical pair: the mean of the elements one row above and one row below
                // secondPair - 1, using long division, so 101 and 104 give 102. The first pair,
                // just above, averages the elements to its left and right instead.
                owner.pixels[secondPair - 1] = XTransImage.clamp(((owner.pixels[secondPair - owner.rowStride - 1] & 0xffffffffL)
                        + (owner.pixels[secondPair + owner.rowStride - 1] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Also vertical, around thirdPair - 1.
                owner.pixels[thirdPair - 1] = XTransImage.clamp(((owner.pixels[thirdPair - owner.rowStride - 1] & 0xffffffffL)
                        + (owner.pixels[thirdPair + owner.rowStride - 1] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Horizontal pair, one pixelStride on either side of fourthPair - 1, in the same
                // way as the first pair.
                owner.pixels[fourthPair - 1] = XTransImage.clamp(((owner.pixels[fourthPair - owner.pixelStride - 1] & 0xffffffffL)
                        + (owner.pixels[fourthPair + owner.pixelStride - 1] & 0xffffffffL)) / 2L, XTransImage.maxSample);
            }
            // Checked once per row of cells, so a cancel takes effect only after the current row
            // is finished, leaving pass-one values in the rows already done.
            if (isCancelled()) return null;
        }

        // second pass: re-estimate each green sample along the direction with the smaller gradient
        for (int iy = startRow; iy < endRow; iy += 6) {
            // Restarts the same cell walk. Because all of pass one runs first, every pass-one
            // value in the band is already written before pass two reads anything.
            int ia = owner.rowStride * iy;
            for (int ix = 6 * owner.pixelStride; ix < owner.rowStride - 6 * owner.pixelStride; ix += 6 * owner.pixelStride) {
                int k = ix + ia;

                // Same site indices as in pass one. The pair sites are not needed in this pass.
                int p = k + owner.firstForwardSite;
                int q = k + owner.secondForwardSite;
                int r = k + owner.thirdForwardSite;
                int s = k + owner.fourthForwardSite;
                int t = k + owner.fifthForwardSite;
                int u = k + owner.sixthForwardSite;
                int v = k + owner.seventhForwardSite;
                int w = k + owner.eighthForwardSite;
                int x = k + owner.firstBackwardSite;
                int y = k + owner.secondBackwardSite;
                int z0 = k + owner.thirdBackwardSite;
                int z1 = k + owner.fourthBackwardSite;
                int z2 = k + owner.fifthBackwardSite;
                int z3 = k + owner.sixthBackwardSite;
                int case1 = k + owner.seventhBackwardSite;
                int case4 = k + owner.eighthBackwardSite;

                // g sums the horizontal change at the target and h the vertical change. The
                // smaller of the two marks the direction to interpolate along.
                double g, h;

                // Horizontal gradient at p + 1: the absolute difference of its left and right
                // neighbors, plus the absolute second difference 2 * center - two-left -
                // two-right, where the center is the pass-one estimate. The long result is widened
                // to double.
                g = Math.abs((owner.pixels[p - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[p + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[p + 1] & 0xffffffffL) - (owner.pixels[p + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[p + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                // Vertical gradient: the same two terms taken with rowStride, that is above minus
                // below, plus 2 * center minus the values two rows up and two rows down.
                h = Math.abs((owner.pixels[p - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[p + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[p + 1] & 0xffffffffL) - (owner.pixels[p + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[p + 1 + 2 * owner.rowStride] & 0xffffffffL));
                // Interpolates across whichever gradient is smaller. Example: left 100, right 200,
                // two-left 100, two-right 200 and center 150 give g = 100 + 0 = 100, while above,
                // below and the two-row values all at 150 give h = 0. Since g > h, the result is
                // (150 + 150) / 2.0 = 150. Ties, including flat areas where both are 0, take the
                // mean of all four neighbors. These results go through toSample as doubles, so a
                // half such as (101 + 102) / 2.0 = 101.5 is passed on rather than truncated as it
                // is in the clamp paths.
                if (g > h) {
                    // vertical
                    owner.pixels[p + 1] = XTransImage.toSample(((owner.pixels[p - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[p + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    // horizontal
                    owner.pixels[p + 1] = XTransImage.toSample(((owner.pixels[p - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[p + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    // avg
                    owner.pixels[p + 1] = XTransImage.toSample(((owner.pixels[p - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[p + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[p - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[p + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same test for q + 1. Any neighbor read here that an earlier site in this cell
                // has already rewritten holds its new value, so the order of sites within a cell
                // matters.
                g = Math.abs((owner.pixels[q - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[q + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[q + 1] & 0xffffffffL) - (owner.pixels[q + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[q + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                // Vertical counterpart for q + 1, with the same second-difference term around the
                // pass-one estimate.
                h = Math.abs((owner.pixels[q - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[q + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[q + 1] & 0xffffffffL) - (owner.pixels[q + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[q + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[q + 1] = XTransImage.toSample(((owner.pixels[q - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[q + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[q + 1] = XTransImage.toSample(((owner.pixels[q - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[q + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[q + 1] = XTransImage.toSample(((owner.pixels[q - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[q + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[q - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[q + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same gradient test for r + 1.
                g = Math.abs((owner.pixels[r - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[r + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[r + 1] & 0xffffffffL) - (owner.pixels[r + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[r + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[r - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[r + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[r + 1] & 0xffffffffL) - (owner.pixels[r + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[r + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[r + 1] = XTransImage.toSample(((owner.pixels[r - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[r + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[r + 1] = XTransImage.toSample(((owner.pixels[r - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[r + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[r + 1] = XTransImage.toSample(((owner.pixels[r - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[r + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[r - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[r + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same gradient test for s + 1.
                g = Math.abs((owner.pixels[s - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[s + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[s + 1] & 0xffffffffL) - (owner.pixels[s + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[s + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[s - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[s + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[s + 1] & 0xffffffffL) - (owner.pixels[s + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[s + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[s + 1] = XTransImage.toSample(((owner.pixels[s - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[s + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[s + 1] = XTransImage.toSample(((owner.pixels[s - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[s + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[s + 1] = XTransImage.toSample(((owner.pixels[s - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[s + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[s - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[s + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same gradient test for t + 1.
                g = Math.abs((owner.pixels[t - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[t + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[t + 1] & 0xffffffffL) - (owner.pixels[t + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[t + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[t - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[t + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[t + 1] & 0xffffffffL) - (owner.pixels[t + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[t + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[t + 1] = XTransImage.toSample(((owner.pixels[t - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[t + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[t + 1] = XTransImage.toSample(((owner.pixels[t - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[t + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[t + 1] = XTransImage.toSample(((owner.pixels[t - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[t + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[t - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[t + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same gradient test for u + 1.
                g = Math.abs((owner.pixels[u - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[u + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[u + 1] & 0xffffffffL) - (owner.pixels[u + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[u + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[u - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[u + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[u + 1] & 0xffffffffL) - (owner.pixels[u + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[u + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[u + 1] = XTransImage.toSample(((owner.pixels[u - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[u + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[u + 1] = XTransImage.toSample(((owner.pixels[u - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[u + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[u + 1] = XTransImage.toSample(((owner.pixels[u - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[u + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[u - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[u + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same gradient test for v + 1.
                g = Math.abs((owner.pixels[v - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[v + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[v + 1] & 0xffffffffL) - (owner.pixels[v + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[v + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[v - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[v + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[v + 1] & 0xffffffffL) - (owner.pixels[v + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[v + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[v + 1] = XTransImage.toSample(((owner.pixels[v - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[v + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[v + 1] = XTransImage.toSample(((owner.pixels[v - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[v + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[v + 1] = XTransImage.toSample(((owner.pixels[v - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[v + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[v - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[v + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Same gradient test for w + 1. This is the last forward site, and the backward
                // sites follow.
                g = Math.abs((owner.pixels[w - owner.pixelStride + 1] & 0xffffffffL) - (owner.pixels[w + owner.pixelStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[w + 1] & 0xffffffffL) - (owner.pixels[w + 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[w + 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[w - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[w + owner.rowStride + 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[w + 1] & 0xffffffffL) - (owner.pixels[w + 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[w + 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[w + 1] = XTransImage.toSample(((owner.pixels[w - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[w + owner.rowStride + 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[w + 1] = XTransImage.toSample(((owner.pixels[w - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[w + owner.pixelStride + 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[w + 1] = XTransImage.toSample(((owner.pixels[w - owner.rowStride + 1] & 0xffffffffL)
                            + (owner.pixels[w + owner.rowStride + 1] & 0xffffffffL) + (owner.pixels[w - owner.pixelStride + 1] & 0xffffffffL)
                            + (owner.pixels[w + owner.pixelStride + 1] & 0xffffffffL)) / 4.0);
                }

                // Backward sites use the same test centered one element before the site. Their
                // neighbors are x - 1 shifted by pixelStride or rowStride, so x - pixelStride - 1
                // is the left neighbor of x - 1 and x + rowStride - 1 is the one below it.
                g = Math.abs((owner.pixels[x - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[x + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[x - 1] & 0xffffffffL) - (owner.pixels[x - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[x - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[x - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[x + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[x - 1] & 0xffffffffL) - (owner.pixels[x - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[x - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[x - 1] = XTransImage.toSample(((owner.pixels[x - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[x + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[x - 1] = XTransImage.toSample(((owner.pixels[x - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[x + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[x - 1] = XTransImage.toSample(((owner.pixels[x - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[x + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[x - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[x + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on y - 1.
                g = Math.abs((owner.pixels[y - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[y + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[y - 1] & 0xffffffffL) - (owner.pixels[y - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[y - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[y - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[y + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[y - 1] & 0xffffffffL) - (owner.pixels[y - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[y - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[y - 1] = XTransImage.toSample(((owner.pixels[y - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[y + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[y - 1] = XTransImage.toSample(((owner.pixels[y - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[y + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[y - 1] = XTransImage.toSample(((owner.pixels[y - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[y + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[y - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[y + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on z0 - 1.
                g = Math.abs((owner.pixels[z0 - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[z0 + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z0 - 1] & 0xffffffffL) - (owner.pixels[z0 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[z0 - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[z0 - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[z0 + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z0 - 1] & 0xffffffffL) - (owner.pixels[z0 - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[z0 - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[z0 - 1] = XTransImage.toSample(((owner.pixels[z0 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z0 + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[z0 - 1] = XTransImage.toSample(((owner.pixels[z0 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z0 + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[z0 - 1] = XTransImage.toSample(((owner.pixels[z0 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z0 + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[z0 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z0 + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on z1 - 1.
                g = Math.abs((owner.pixels[z1 - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[z1 + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z1 - 1] & 0xffffffffL) - (owner.pixels[z1 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[z1 - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[z1 - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[z1 + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z1 - 1] & 0xffffffffL) - (owner.pixels[z1 - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[z1 - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[z1 - 1] = XTransImage.toSample(((owner.pixels[z1 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z1 + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[z1 - 1] = XTransImage.toSample(((owner.pixels[z1 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z1 + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[z1 - 1] = XTransImage.toSample(((owner.pixels[z1 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z1 + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[z1 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z1 + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on z2 - 1.
                g = Math.abs((owner.pixels[z2 - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[z2 + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z2 - 1] & 0xffffffffL) - (owner.pixels[z2 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[z2 - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[z2 - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[z2 + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z2 - 1] & 0xffffffffL) - (owner.pixels[z2 - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[z2 - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[z2 - 1] = XTransImage.toSample(((owner.pixels[z2 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z2 + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[z2 - 1] = XTransImage.toSample(((owner.pixels[z2 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z2 + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[z2 - 1] = XTransImage.toSample(((owner.pixels[z2 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z2 + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[z2 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z2 + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on z3 - 1.
                g = Math.abs((owner.pixels[z3 - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[z3 + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z3 - 1] & 0xffffffffL) - (owner.pixels[z3 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[z3 - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[z3 - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[z3 + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[z3 - 1] & 0xffffffffL) - (owner.pixels[z3 - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[z3 - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[z3 - 1] = XTransImage.toSample(((owner.pixels[z3 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z3 + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[z3 - 1] = XTransImage.toSample(((owner.pixels[z3 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z3 + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[z3 - 1] = XTransImage.toSample(((owner.pixels[z3 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[z3 + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[z3 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[z3 + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on case1 - 1.
                g = Math.abs((owner.pixels[case1 - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[case1 + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[case1 - 1] & 0xffffffffL) - (owner.pixels[case1 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[case1 - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[case1 - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[case1 + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[case1 - 1] & 0xffffffffL) - (owner.pixels[case1 - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[case1 - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[case1 - 1] = XTransImage.toSample(((owner.pixels[case1 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[case1 + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[case1 - 1] = XTransImage.toSample(((owner.pixels[case1 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[case1 + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[case1 - 1] = XTransImage.toSample(((owner.pixels[case1 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[case1 + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[case1 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[case1 + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // Same test centered on case4 - 1, the last directional update in the cell.
                g = Math.abs((owner.pixels[case4 - owner.pixelStride - 1] & 0xffffffffL) - (owner.pixels[case4 + owner.pixelStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[case4 - 1] & 0xffffffffL) - (owner.pixels[case4 - 1 - 2 * owner.pixelStride] & 0xffffffffL)
                        - (owner.pixels[case4 - 1 + 2 * owner.pixelStride] & 0xffffffffL));
                h = Math.abs((owner.pixels[case4 - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[case4 + owner.rowStride - 1] & 0xffffffffL))
                        + Math.abs(2L * (owner.pixels[case4 - 1] & 0xffffffffL) - (owner.pixels[case4 - 1 - 2 * owner.rowStride] & 0xffffffffL)
                        - (owner.pixels[case4 - 1 + 2 * owner.rowStride] & 0xffffffffL));
                if (g > h) {
                    owner.pixels[case4 - 1] = XTransImage.toSample(((owner.pixels[case4 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[case4 + owner.rowStride - 1] & 0xffffffffL)) / 2.0);
                } else if (h > g) {
                    owner.pixels[case4 - 1] = XTransImage.toSample(((owner.pixels[case4 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[case4 + owner.pixelStride - 1] & 0xffffffffL)) / 2.0);
                } else {
                    owner.pixels[case4 - 1] = XTransImage.toSample(((owner.pixels[case4 - owner.rowStride - 1] & 0xffffffffL)
                            + (owner.pixels[case4 + owner.rowStride - 1] & 0xffffffffL) + (owner.pixels[case4 - owner.pixelStride - 1] & 0xffffffffL)
                            + (owner.pixels[case4 + owner.pixelStride - 1] & 0xffffffffL)) / 4.0);
                }

                // two-sample averages two positions back from each site
                owner.pixels[z1 - 2] = XTransImage.clamp(((owner.pixels[z1 - 2 - owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[z1 - 2 + owner.rowStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // These use clamp and long division as in pass one, and they run after every
                // directional update in the cell, so any neighbor rewritten above is read with its
                // pass-two value. z1 - 2, x - 2, z2 - 2 and case4 - 2 average the elements above
                // and below, while y - 2, z0 - 2, case1 - 2 and z3 - 2 average left and right.
                owner.pixels[y - 2] = XTransImage.clamp(((owner.pixels[y - 2 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[y - 2 + owner.pixelStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                owner.pixels[z0 - 2] = XTransImage.clamp(((owner.pixels[z0 - 2 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[z0 - 2 + owner.pixelStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Vertical pair around x - 2.
                owner.pixels[x - 2] = XTransImage.clamp(((owner.pixels[x - 2 - owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[x - 2 + owner.rowStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Horizontal pair around case1 - 2.
                owner.pixels[case1 - 2] = XTransImage.clamp(((owner.pixels[case1 - 2 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[case1 - 2 + owner.pixelStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                owner.pixels[z3 - 2] = XTransImage.clamp(((owner.pixels[z3 - 2 - owner.pixelStride] & 0xffffffffL)
                        + (owner.pixels[z3 - 2 + owner.pixelStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Vertical pair around z2 - 2.
                owner.pixels[z2 - 2] = XTransImage.clamp(((owner.pixels[z2 - 2 - owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[z2 - 2 + owner.rowStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);

                // Vertical pair around case4 - 2, the last write in the cell.
                owner.pixels[case4 - 2] = XTransImage.clamp(((owner.pixels[case4 - 2 - owner.rowStride] & 0xffffffffL)
                        + (owner.pixels[case4 - 2 + owner.rowStride] & 0xffffffffL)) / 2L, XTransImage.maxSample);
            }
            // Per-row cancellation check for pass two. Returning here leaves earlier rows with
            // both passes applied and later rows with only pass one.
            if (isCancelled()) return null;
        }
        // When the band is empty neither loop runs, so this is the only check between the start
        // and the final progress update.
        if (isCancelled()) return null;

        // Reached only when the work was not cancelled. On any early return, progress stays at 1,
        // or at its initial value if the task was cancelled before the first update.
        setProgress(100);
        return null;
    }

    /**
     * Called by SwingWorker on the event dispatch thread once doInBackground finishes or the task
     * is cancelled.
     */
    @Override
    public void done() {
        // get returns at once here because the task is already done, and it rethrows whatever the
        // background run produced. Interruption and cancellation are both ignored, so a cancelled
        // worker ends without any report.
        try {
            get();
        } catch (InterruptedException ie) {
        } catch (ExecutionException ee) {
            // An exception thrown inside demosaicRows arrives wrapped in an ExecutionException and
            // is passed to ErrorReporter together with a label naming this worker.
            ErrorReporter.report(ee, new String("IntegerAdaptiveXTransGreenDemosaicWorker"));
        } catch (CancellationException ce) {

        }
    }

    /**
     * Runs on a SwingWorker background thread and hands all the work to demosaicRows. The Void
     * result is always null.
     */
    @Override
    protected Void doInBackground() {
        return demosaicRows();
    }
}
