/*
 * Fills in green values at sixteen positions in each 6×6 tile of an interleaved double pixel
 * buffer owned by a DoubleXTransDemosaic, and does the work inside a SwingWorker so it runs off
 * the Swing event thread. The constructor narrows a requested row band so that six rows at the top
 * and bottom are skipped, and both passes also skip six pixels at the left and right edges.
 * demosaic first writes a fixed 2-2-2-1 weighted mean into every green position of the band. It
 * then revisits every position and replaces it with an average taken along the direction whose
 * gradient is smaller. Both passes read and write owner.pixels in place, so the first pass
 * finishes over the whole band before the second starts, and done passes any failure of the
 * background run to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose doInBackground delegates to demosaic, which always yields null, so the
 * worker's only effects are its writes into owner.pixels and its progress values.
 */
class DoubleAdaptiveXTransGreenDemosaicWorker extends SwingWorker {
    /**
     * First row processed, never below 6 after construction; tile rows start here and advance by
     * 6.
     */
    private int startRow;
    /**
     * Exclusive row bound, never above owner.height - 6 after construction; a tile row is
     * processed only while its first row is below this value.
     */
    private int endRow;
    /**
     * Supplies the pixels array this worker rewrites in place, the row and pixel strides, the
     * image height and the sixteen per-tile site offsets.
     */
    final DoubleXTransDemosaic owner;

    /**
     * Stores the owner and clamps the requested band to [6, owner.height - 6). For example, with
     * height 4000 and a request of 0 to 4000 the band becomes 6 to 3994, giving tile rows 6, 12,
     * …, 3990. If the request lies wholly inside a margin, startRow can end up at or past endRow,
     * and both passes then do no work.
     */
    DoubleAdaptiveXTransGreenDemosaicWorker(DoubleXTransDemosaic owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        // Raises a start that falls in the top six-row margin to 6; a start of 0 becomes 6, which
        // keeps tile rows on multiples of 6 when the caller passes a multiple of 6.
        if (this.startRow < 6) {
            this.startRow = 6;
        }
        this.endRow = endRow;
        // Lowers an end that falls in the bottom six-row margin to owner.height - 6; an end
        // already below that is kept.
        if (this.endRow > owner.height - 6) {
            this.endRow = owner.height - 6;
        }
    }

    /**
     * Runs both passes over the band and returns null on completion or cancellation. Progress goes
     * to 1 on entry and to 100 only after both passes finish. A run cancelled after entry
     * therefore leaves progress at 1 and owner.pixels partly rewritten: a cancel between passes
     * keeps the first-pass estimates, and a cancel during a pass keeps the tile rows done so far.
     */
    protected Void demosaic() {
        // A worker cancelled before it starts returns at once, touching neither progress nor
        // pixels.
        if (isCancelled()) {
            return null;
        }
        // SwingWorker progress runs from 0 to 100 and fires property-change events; 1 and 100 are
        // the only values this method sets.
        setProgress(1);
        // First pass: weighted neighbour average for the green sites of each 6x6 tile
        for (int row = startRow; row < endRow; row += 6) {
            // Array index of the first element of this tile row; rowStride is the element count of
            // one image row.
            int rowStart = owner.rowStride * row;
            // Steps across the row one tile (six pixels, 6 * pixelStride elements) at a time,
            // leaving a six-pixel margin at each side. With pixelStride 3 and a 600-pixel row
            // (rowStride 1800), col runs 18, 36, …, 1764, which is 98 tiles.
            for (int col = 6 * owner.pixelStride; col < owner.rowStride - 6 * owner.pixelStride; col += 6 * owner.pixelStride) {
                // idx is the tile's top-left element; every site below is a fixed offset from it
                // supplied by the owner.
                int idx = col + rowStart;
                // Sixteen per-tile site positions. Both passes write the element one past sites
                // 1–8 and the element one before sites 9–16, so the second pass rewrites exactly
                // the sixteen elements the first pass wrote.
                int site1 = idx + owner.siteOffset1;
                int site2 = idx + owner.siteOffset2;
                int site3 = idx + owner.siteOffset3;
                int site4 = idx + owner.siteOffset4;
                int site5 = idx + owner.siteOffset5;
                int site6 = idx + owner.siteOffset6;
                int site7 = idx + owner.siteOffset7;
                int site8 = idx + owner.siteOffset8;
                int site9 = idx + owner.siteOffset9;
                int site10 = idx + owner.siteOffset10;
                int site11 = idx + owner.siteOffset11;
                int site12 = idx + owner.siteOffset12;
                int site13 = idx + owner.siteOffset13;
                int site14 = idx + owner.siteOffset14;
                int site15 = idx + owner.siteOffset15;
                int site16 = idx + owner.siteOffset16;
                // Each first-pass estimate takes three neighbours one step away with weight 2 and
                // one neighbour two steps away with weight 1, then divides by the weight total 7.
                // The two-step neighbour replaces the adjacent one on its side; here it is two
                // rows up, the pattern used for sites 9, 1, 5 and 13. For example, left 0.4, right
                // 0.6, below 0.5 and two-up 0.3 give (0.8 + 1.2 + 1.0 + 0.3) / 7 ≈ 0.471 before
                // limit is applied.
                owner.pixels[site9 - 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site9 - 1 - owner.pixelStride] + 2.0 * owner.pixels[site9 - 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site9 - 1 + owner.rowStride] + owner.pixels[site9 - 1 - 2 * owner.rowStride]) / 7.0, 1.0);
                // Writes go straight into owner.pixels. A neighbour read that is itself a position
                // already written in this pass therefore contributes its new value, and reordering
                // these statements can then change the output.
                owner.pixels[site1 + 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site1 + 1 - owner.pixelStride] + 2.0 * owner.pixels[site1 + 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site1 + 1 + owner.rowStride] + owner.pixels[site1 + 1 - 2 * owner.rowStride]) / 7.0, 1.0);
                // Here the two-step neighbour is two pixels to the left, the pattern shared with
                // sites 10, 14 and 6. Because the weights sum to 7, equal inputs v return v.
                owner.pixels[site2 + 1] = DoubleXTransDemosaic.limit((owner.pixels[site2 + 1 - 2 * owner.pixelStride] + 2.0 * owner.pixels[site2 + 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site2 + 1 + owner.rowStride] + 2.0 * owner.pixels[site2 + 1 - owner.rowStride]) / 7.0, 1.0);
                // Here the two-step neighbour is two pixels to the right, the pattern shared with
                // sites 11, 15 and 7.
                owner.pixels[site3 + 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site3 + 1 - owner.pixelStride] + owner.pixels[site3 + 1 + 2 * owner.pixelStride]
                        + 2.0 * owner.pixels[site3 + 1 + owner.rowStride] + 2.0 * owner.pixels[site3 + 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site10 - 1] = DoubleXTransDemosaic.limit((owner.pixels[site10 - 1 - 2 * owner.pixelStride] + 2.0 * owner.pixels[site10 - 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site10 - 1 + owner.rowStride] + 2.0 * owner.pixels[site10 - 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site11 - 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site11 - 1 - owner.pixelStride] + owner.pixels[site11 - 1 + 2 * owner.pixelStride]
                        + 2.0 * owner.pixels[site11 - 1 + owner.rowStride] + 2.0 * owner.pixels[site11 - 1 - owner.rowStride]) / 7.0, 1.0);
                // Here the two-step neighbour is two rows down, the pattern shared with sites 4, 8
                // and 16.
                owner.pixels[site12 - 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site12 - 1 - owner.pixelStride] + 2.0 * owner.pixels[site12 - 1 + owner.pixelStride]
                        + owner.pixels[site12 - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[site12 - 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site4 + 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site4 + 1 - owner.pixelStride] + 2.0 * owner.pixels[site4 + 1 + owner.pixelStride]
                        + owner.pixels[site4 + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[site4 + 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site5 + 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site5 + 1 - owner.pixelStride] + 2.0 * owner.pixels[site5 + 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site5 + 1 + owner.rowStride] + owner.pixels[site5 + 1 - 2 * owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site13 - 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site13 - 1 - owner.pixelStride] + 2.0 * owner.pixels[site13 - 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site13 - 1 + owner.rowStride] + owner.pixels[site13 - 1 - 2 * owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site14 - 1] = DoubleXTransDemosaic.limit((owner.pixels[site14 - 1 - 2 * owner.pixelStride] + 2.0 * owner.pixels[site14 - 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site14 - 1 + owner.rowStride] + 2.0 * owner.pixels[site14 - 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site15 - 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site15 - 1 - owner.pixelStride] + owner.pixels[site15 - 1 + 2 * owner.pixelStride]
                        + 2.0 * owner.pixels[site15 - 1 + owner.rowStride] + 2.0 * owner.pixels[site15 - 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site6 + 1] = DoubleXTransDemosaic.limit((owner.pixels[site6 + 1 - 2 * owner.pixelStride] + 2.0 * owner.pixels[site6 + 1 + owner.pixelStride]
                        + 2.0 * owner.pixels[site6 + 1 + owner.rowStride] + 2.0 * owner.pixels[site6 + 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site7 + 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site7 + 1 - owner.pixelStride] + owner.pixels[site7 + 1 + 2 * owner.pixelStride]
                        + 2.0 * owner.pixels[site7 + 1 + owner.rowStride] + 2.0 * owner.pixels[site7 + 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site8 + 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site8 + 1 - owner.pixelStride] + 2.0 * owner.pixels[site8 + 1 + owner.pixelStride]
                        + owner.pixels[site8 + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[site8 + 1 - owner.rowStride]) / 7.0, 1.0);
                owner.pixels[site16 - 1] = DoubleXTransDemosaic.limit((2.0 * owner.pixels[site16 - 1 - owner.pixelStride] + 2.0 * owner.pixels[site16 - 1 + owner.pixelStride]
                        + owner.pixels[site16 - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[site16 - 1 - owner.rowStride]) / 7.0, 1.0);
            }
            // Cancellation is polled once per tile row, so a cancel takes effect only after the
            // current row of tiles is complete.
            if (isCancelled()) {
                return null;
            }
        }
        // Second pass: interpolate each green site along the direction with the smaller gradient
        for (int row = startRow; row < endRow; row += 6) {
            // This pass starts only after the first pass has covered every tile row of the band,
            // so each site's gradients use a first-pass estimate at the site's own position.
            int rowStart = owner.rowStride * row;
            // Uses the same tile walk and margins as the first pass.
            for (int col = 6 * owner.pixelStride; col < owner.rowStride - 6 * owner.pixelStride; col += 6 * owner.pixelStride) {
                int idx = col + rowStart;
                int site1 = idx + owner.siteOffset1;
                int site2 = idx + owner.siteOffset2;
                int site3 = idx + owner.siteOffset3;
                int site4 = idx + owner.siteOffset4;
                int site5 = idx + owner.siteOffset5;
                int site6 = idx + owner.siteOffset6;
                int site7 = idx + owner.siteOffset7;
                int site8 = idx + owner.siteOffset8;
                int site9 = idx + owner.siteOffset9;
                int site10 = idx + owner.siteOffset10;
                int site11 = idx + owner.siteOffset11;
                int site12 = idx + owner.siteOffset12;
                int site13 = idx + owner.siteOffset13;
                int site14 = idx + owner.siteOffset14;
                int site15 = idx + owner.siteOffset15;
                int site16 = idx + owner.siteOffset16;
                // Horizontal gradient: the difference between the left and right neighbours of the
                // element after site1, plus the absolute second difference through its first-pass
                // value and the values two pixels to the left and right. For example, left 0.2,
                // right 0.6, two-left 0.1, two-right 0.5 and centre 0.4 give |0.2 - 0.6| + |0.8 -
                // 0.1 - 0.5| = 0.4 + 0.2 = 0.6.
                double gradH1 = Math.abs(owner.pixels[site1 - owner.pixelStride + 1] - owner.pixels[site1 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site1 + 1] - owner.pixels[site1 + 1 - 2 * owner.pixelStride] - owner.pixels[site1 + 1 + 2 * owner.pixelStride]);
                // Vertical gradient, built the same way from the elements one and two rows above
                // and below. With up 0.45, down 0.5, two-up 0.4, two-down 0.5 and centre 0.4 it is
                // 0.05 + |0.8 - 0.4 - 0.5| = 0.15.
                double gradV1 = Math.abs(owner.pixels[site1 - owner.rowStride + 1] - owner.pixels[site1 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site1 + 1] - owner.pixels[site1 + 1 - 2 * owner.rowStride] - owner.pixels[site1 + 1 + 2 * owner.rowStride]);
                // A larger horizontal gradient selects vertical interpolation: in the example 0.6
                // > 0.15, so the value becomes (0.45 + 0.5) / 2 = 0.475 before clamp. The site's
                // own value is in no average, so its first-pass estimate only steers the choice of
                // direction.
                if (gradH1 > gradV1) {
                    owner.pixels[site1 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site1 - owner.rowStride + 1] + owner.pixels[site1 + owner.rowStride + 1]) / 2.0);
                } else if (gradV1 > gradH1) {
                    // A larger vertical gradient selects the mean of the left and right neighbours
                    // instead.
                    owner.pixels[site1 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site1 - owner.pixelStride + 1] + owner.pixels[site1 + owner.pixelStride + 1]) / 2.0);
                } else {
                    // Exactly equal gradients, such as 0 and 0 in a flat area, fall back to the
                    // mean of all four adjacent neighbours so that neither axis is preferred. NaN
                    // gradients also land here, because both comparisons are then false.
                    owner.pixels[site1 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site1 - owner.rowStride + 1] + owner.pixels[site1 + owner.rowStride + 1]
                            + owner.pixels[site1 - owner.pixelStride + 1] + owner.pixels[site1 + owner.pixelStride + 1]) / 4.0);
                }
                // Sites 2 to 8 repeat the site-1 procedure unchanged, each working on the element
                // one past its site.
                double gradH2 = Math.abs(owner.pixels[site2 - owner.pixelStride + 1] - owner.pixels[site2 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site2 + 1] - owner.pixels[site2 + 1 - 2 * owner.pixelStride] - owner.pixels[site2 + 1 + 2 * owner.pixelStride]);
                double gradV2 = Math.abs(owner.pixels[site2 - owner.rowStride + 1] - owner.pixels[site2 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site2 + 1] - owner.pixels[site2 + 1 - 2 * owner.rowStride] - owner.pixels[site2 + 1 + 2 * owner.rowStride]);
                if (gradH2 > gradV2) {
                    owner.pixels[site2 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site2 - owner.rowStride + 1] + owner.pixels[site2 + owner.rowStride + 1]) / 2.0);
                } else if (gradV2 > gradH2) {
                    owner.pixels[site2 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site2 - owner.pixelStride + 1] + owner.pixels[site2 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site2 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site2 - owner.rowStride + 1] + owner.pixels[site2 + owner.rowStride + 1]
                            + owner.pixels[site2 - owner.pixelStride + 1] + owner.pixels[site2 + owner.pixelStride + 1]) / 4.0);
                }
                double gradH3 = Math.abs(owner.pixels[site3 - owner.pixelStride + 1] - owner.pixels[site3 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site3 + 1] - owner.pixels[site3 + 1 - 2 * owner.pixelStride] - owner.pixels[site3 + 1 + 2 * owner.pixelStride]);
                double gradV3 = Math.abs(owner.pixels[site3 - owner.rowStride + 1] - owner.pixels[site3 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site3 + 1] - owner.pixels[site3 + 1 - 2 * owner.rowStride] - owner.pixels[site3 + 1 + 2 * owner.rowStride]);
                if (gradH3 > gradV3) {
                    owner.pixels[site3 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site3 - owner.rowStride + 1] + owner.pixels[site3 + owner.rowStride + 1]) / 2.0);
                } else if (gradV3 > gradH3) {
                    owner.pixels[site3 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site3 - owner.pixelStride + 1] + owner.pixels[site3 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site3 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site3 - owner.rowStride + 1] + owner.pixels[site3 + owner.rowStride + 1]
                            + owner.pixels[site3 - owner.pixelStride + 1] + owner.pixels[site3 + owner.pixelStride + 1]) / 4.0);
                }
                double gradH4 = Math.abs(owner.pixels[site4 - owner.pixelStride + 1] - owner.pixels[site4 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site4 + 1] - owner.pixels[site4 + 1 - 2 * owner.pixelStride] - owner.pixels[site4 + 1 + 2 * owner.pixelStride]);
                double gradV4 = Math.abs(owner.pixels[site4 - owner.rowStride + 1] - owner.pixels[site4 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site4 + 1] - owner.pixels[site4 + 1 - 2 * owner.rowStride] - owner.pixels[site4 + 1 + 2 * owner.rowStride]);
                if (gradH4 > gradV4) {
                    owner.pixels[site4 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site4 - owner.rowStride + 1] + owner.pixels[site4 + owner.rowStride + 1]) / 2.0);
                } else if (gradV4 > gradH4) {
                    owner.pixels[site4 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site4 - owner.pixelStride + 1] + owner.pixels[site4 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site4 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site4 - owner.rowStride + 1] + owner.pixels[site4 + owner.rowStride + 1]
                            + owner.pixels[site4 - owner.pixelStride + 1] + owner.pixels[site4 + owner.pixelStride + 1]) / 4.0);
                }
                double gradH5 = Math.abs(owner.pixels[site5 - owner.pixelStride + 1] - owner.pixels[site5 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site5 + 1] - owner.pixels[site5 + 1 - 2 * owner.pixelStride] - owner.pixels[site5 + 1 + 2 * owner.pixelStride]);
                double gradV5 = Math.abs(owner.pixels[site5 - owner.rowStride + 1] - owner.pixels[site5 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site5 + 1] - owner.pixels[site5 + 1 - 2 * owner.rowStride] - owner.pixels[site5 + 1 + 2 * owner.rowStride]);
                if (gradH5 > gradV5) {
                    owner.pixels[site5 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site5 - owner.rowStride + 1] + owner.pixels[site5 + owner.rowStride + 1]) / 2.0);
                } else if (gradV5 > gradH5) {
                    owner.pixels[site5 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site5 - owner.pixelStride + 1] + owner.pixels[site5 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site5 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site5 - owner.rowStride + 1] + owner.pixels[site5 + owner.rowStride + 1]
                            + owner.pixels[site5 - owner.pixelStride + 1] + owner.pixels[site5 + owner.pixelStride + 1]) / 4.0);
                }
                double gradH6 = Math.abs(owner.pixels[site6 - owner.pixelStride + 1] - owner.pixels[site6 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site6 + 1] - owner.pixels[site6 + 1 - 2 * owner.pixelStride] - owner.pixels[site6 + 1 + 2 * owner.pixelStride]);
                double gradV6 = Math.abs(owner.pixels[site6 - owner.rowStride + 1] - owner.pixels[site6 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site6 + 1] - owner.pixels[site6 + 1 - 2 * owner.rowStride] - owner.pixels[site6 + 1 + 2 * owner.rowStride]);
                if (gradH6 > gradV6) {
                    owner.pixels[site6 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site6 - owner.rowStride + 1] + owner.pixels[site6 + owner.rowStride + 1]) / 2.0);
                } else if (gradV6 > gradH6) {
                    owner.pixels[site6 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site6 - owner.pixelStride + 1] + owner.pixels[site6 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site6 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site6 - owner.rowStride + 1] + owner.pixels[site6 + owner.rowStride + 1]
                            + owner.pixels[site6 - owner.pixelStride + 1] + owner.pixels[site6 + owner.pixelStride + 1]) / 4.0);
                }
                double gradH7 = Math.abs(owner.pixels[site7 - owner.pixelStride + 1] - owner.pixels[site7 + owner.pixelStride + 1])
                        + Math.abs(2.0 * owner.pixels[site7 + 1] - owner.pixels[site7 + 1 - 2 * owner.pixelStride] - owner.pixels[site7 + 1 + 2 * owner.pixelStride]);
                double gradV7 = Math.abs(owner.pixels[site7 - owner.rowStride + 1] - owner.pixels[site7 + owner.rowStride + 1])
                        + Math.abs(2.0 * owner.pixels[site7 + 1] - owner.pixels[site7 + 1 - 2 * owner.rowStride] - owner.pixels[site7 + 1 + 2 * owner.rowStride]);
                if (gradH7 > gradV7) {
                    owner.pixels[site7 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site7 - owner.rowStride + 1] + owner.pixels[site7 + owner.rowStride + 1]) / 2.0);
                } else if (gradV7 > gradH7) {
                    owner.pixels[site7 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site7 - owner.pixelStride + 1] + owner.pixels[site7 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site7 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site7 - owner.rowStride + 1] + owner.pixels[site7 + owner.rowStride + 1]
                            + owner.pixels[site7 - owner.pixelStride + 1] + owner.pixels[site7 + owner.pixelStride + 1]) / 4.0);
                }
                double gradH8 = Math.abs(owner.pixels[site8 - owner.pixelStride + 1] - owner.pixels[site8 + owner.pixelStride + 1]) + Math.abs(2.0
                        * owner.pixels[site8 + 1] - owner.pixels[site8 + 1 - 2 * owner.pixelStride] - owner.pixels[site8 + 1 + 2 * owner.pixelStride]);
                double gradV8 = Math.abs(owner.pixels[site8 - owner.rowStride + 1] - owner.pixels[site8 + owner.rowStride + 1]) + Math.abs(2.0
                        * owner.pixels[site8 + 1] - owner.pixels[site8 + 1 - 2 * owner.rowStride] - owner.pixels[site8 + 1 + 2 * owner.rowStride]);
                if (gradH8 > gradV8) {
                    owner.pixels[site8 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site8 - owner.rowStride + 1] + owner.pixels[site8 + owner.rowStride + 1]) / 2.0);
                } else if (gradV8 > gradH8) {
                    owner.pixels[site8 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site8 - owner.pixelStride + 1] + owner.pixels[site8 + owner.pixelStride + 1]) / 2.0);
                } else {
                    owner.pixels[site8 + 1] = DoubleXTransDemosaic.clamp((owner.pixels[site8 - owner.rowStride + 1] + owner.pixels[site8 + owner.rowStride + 1]
                            + owner.pixels[site8 - owner.pixelStride + 1] + owner.pixels[site8 + owner.pixelStride + 1]) / 4.0);
                }
                // Sites 9 to 16 work on the element one before the site (site - 1), with the same
                // gradients, comparison and averages.
                double gradH9 = Math.abs(owner.pixels[site9 - owner.pixelStride - 1] - owner.pixels[site9 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site9 - 1] - owner.pixels[site9 - 1 - 2 * owner.pixelStride] - owner.pixels[site9 - 1 + 2 * owner.pixelStride]);
                double gradV9 = Math.abs(owner.pixels[site9 - owner.rowStride - 1] - owner.pixels[site9 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site9 - 1] - owner.pixels[site9 - 1 - 2 * owner.rowStride] - owner.pixels[site9 - 1 + 2 * owner.rowStride]);
                if (gradH9 > gradV9) {
                    owner.pixels[site9 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site9 - owner.rowStride - 1] + owner.pixels[site9 + owner.rowStride - 1]) / 2.0);
                } else if (gradV9 > gradH9) {
                    owner.pixels[site9 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site9 - owner.pixelStride - 1] + owner.pixels[site9 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site9 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site9 - owner.rowStride - 1] + owner.pixels[site9 + owner.rowStride - 1]
                            + owner.pixels[site9 - owner.pixelStride - 1] + owner.pixels[site9 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH10 = Math.abs(owner.pixels[site10 - owner.pixelStride - 1] - owner.pixels[site10 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site10 - 1] - owner.pixels[site10 - 1 - 2 * owner.pixelStride] - owner.pixels[site10 - 1 + 2 * owner.pixelStride]);
                double gradV10 = Math.abs(owner.pixels[site10 - owner.rowStride - 1] - owner.pixels[site10 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site10 - 1] - owner.pixels[site10 - 1 - 2 * owner.rowStride] - owner.pixels[site10 - 1 + 2 * owner.rowStride]);
                if (gradH10 > gradV10) {
                    owner.pixels[site10 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site10 - owner.rowStride - 1] + owner.pixels[site10 + owner.rowStride - 1]) / 2.0);
                } else if (gradV10 > gradH10) {
                    owner.pixels[site10 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site10 - owner.pixelStride - 1] + owner.pixels[site10 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site10 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site10 - owner.rowStride - 1] + owner.pixels[site10 + owner.rowStride - 1]
                            + owner.pixels[site10 - owner.pixelStride - 1] + owner.pixels[site10 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH11 = Math.abs(owner.pixels[site11 - owner.pixelStride - 1] - owner.pixels[site11 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site11 - 1] - owner.pixels[site11 - 1 - 2 * owner.pixelStride] - owner.pixels[site11 - 1 + 2 * owner.pixelStride]);
                double gradV11 = Math.abs(owner.pixels[site11 - owner.rowStride - 1] - owner.pixels[site11 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site11 - 1] - owner.pixels[site11 - 1 - 2 * owner.rowStride] - owner.pixels[site11 - 1 + 2 * owner.rowStride]);
                if (gradH11 > gradV11) {
                    owner.pixels[site11 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site11 - owner.rowStride - 1] + owner.pixels[site11 + owner.rowStride - 1]) / 2.0);
                } else if (gradV11 > gradH11) {
                    owner.pixels[site11 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site11 - owner.pixelStride - 1] + owner.pixels[site11 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site11 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site11 - owner.rowStride - 1] + owner.pixels[site11 + owner.rowStride - 1]
                            + owner.pixels[site11 - owner.pixelStride - 1] + owner.pixels[site11 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH12 = Math.abs(owner.pixels[site12 - owner.pixelStride - 1] - owner.pixels[site12 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site12 - 1] - owner.pixels[site12 - 1 - 2 * owner.pixelStride] - owner.pixels[site12 - 1 + 2 * owner.pixelStride]);
                double gradV12 = Math.abs(owner.pixels[site12 - owner.rowStride - 1] - owner.pixels[site12 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site12 - 1] - owner.pixels[site12 - 1 - 2 * owner.rowStride] - owner.pixels[site12 - 1 + 2 * owner.rowStride]);
                if (gradH12 > gradV12) {
                    owner.pixels[site12 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site12 - owner.rowStride - 1] + owner.pixels[site12 + owner.rowStride - 1]) / 2.0);
                } else if (gradV12 > gradH12) {
                    owner.pixels[site12 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site12 - owner.pixelStride - 1] + owner.pixels[site12 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site12 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site12 - owner.rowStride - 1] + owner.pixels[site12 + owner.rowStride - 1]
                            + owner.pixels[site12 - owner.pixelStride - 1] + owner.pixels[site12 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH13 = Math.abs(owner.pixels[site13 - owner.pixelStride - 1] - owner.pixels[site13 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site13 - 1] - owner.pixels[site13 - 1 - 2 * owner.pixelStride] - owner.pixels[site13 - 1 + 2 * owner.pixelStride]);
                double gradV13 = Math.abs(owner.pixels[site13 - owner.rowStride - 1] - owner.pixels[site13 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site13 - 1] - owner.pixels[site13 - 1 - 2 * owner.rowStride] - owner.pixels[site13 - 1 + 2 * owner.rowStride]);
                if (gradH13 > gradV13) {
                    owner.pixels[site13 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site13 - owner.rowStride - 1] + owner.pixels[site13 + owner.rowStride - 1]) / 2.0);
                } else if (gradV13 > gradH13) {
                    owner.pixels[site13 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site13 - owner.pixelStride - 1] + owner.pixels[site13 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site13 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site13 - owner.rowStride - 1] + owner.pixels[site13 + owner.rowStride - 1]
                            + owner.pixels[site13 - owner.pixelStride - 1] + owner.pixels[site13 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH14 = Math.abs(owner.pixels[site14 - owner.pixelStride - 1] - owner.pixels[site14 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site14 - 1] - owner.pixels[site14 - 1 - 2 * owner.pixelStride] - owner.pixels[site14 - 1 + 2 * owner.pixelStride]);
                double gradV14 = Math.abs(owner.pixels[site14 - owner.rowStride - 1] - owner.pixels[site14 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site14 - 1] - owner.pixels[site14 - 1 - 2 * owner.rowStride] - owner.pixels[site14 - 1 + 2 * owner.rowStride]);
                if (gradH14 > gradV14) {
                    owner.pixels[site14 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site14 - owner.rowStride - 1] + owner.pixels[site14 + owner.rowStride - 1]) / 2.0);
                } else if (gradV14 > gradH14) {
                    owner.pixels[site14 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site14 - owner.pixelStride - 1] + owner.pixels[site14 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site14 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site14 - owner.rowStride - 1] + owner.pixels[site14 + owner.rowStride - 1]
                            + owner.pixels[site14 - owner.pixelStride - 1] + owner.pixels[site14 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH15 = Math.abs(owner.pixels[site15 - owner.pixelStride - 1] - owner.pixels[site15 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site15 - 1] - owner.pixels[site15 - 1 - 2 * owner.pixelStride] - owner.pixels[site15 - 1 + 2 * owner.pixelStride]);
                double gradV15 = Math.abs(owner.pixels[site15 - owner.rowStride - 1] - owner.pixels[site15 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site15 - 1] - owner.pixels[site15 - 1 - 2 * owner.rowStride] - owner.pixels[site15 - 1 + 2 * owner.rowStride]);
                if (gradH15 > gradV15) {
                    owner.pixels[site15 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site15 - owner.rowStride - 1] + owner.pixels[site15 + owner.rowStride - 1]) / 2.0);
                } else if (gradV15 > gradH15) {
                    owner.pixels[site15 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site15 - owner.pixelStride - 1] + owner.pixels[site15 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site15 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site15 - owner.rowStride - 1] + owner.pixels[site15 + owner.rowStride - 1]
                            + owner.pixels[site15 - owner.pixelStride - 1] + owner.pixels[site15 + owner.pixelStride - 1]) / 4.0);
                }
                double gradH16 = Math.abs(owner.pixels[site16 - owner.pixelStride - 1] - owner.pixels[site16 + owner.pixelStride - 1]) + Math.abs(2.0
                        * owner.pixels[site16 - 1] - owner.pixels[site16 - 1 - 2 * owner.pixelStride] - owner.pixels[site16 - 1 + 2 * owner.pixelStride]);
                double gradV16 = Math.abs(owner.pixels[site16 - owner.rowStride - 1] - owner.pixels[site16 + owner.rowStride - 1]) + Math.abs(2.0
                        * owner.pixels[site16 - 1] - owner.pixels[site16 - 1 - 2 * owner.rowStride] - owner.pixels[site16 - 1 + 2 * owner.rowStride]);
                if (gradH16 > gradV16) {
                    owner.pixels[site16 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site16 - owner.rowStride - 1] + owner.pixels[site16 + owner.rowStride - 1]) / 2.0);
                } else if (gradV16 > gradH16) {
                    owner.pixels[site16 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site16 - owner.pixelStride - 1] + owner.pixels[site16 + owner.pixelStride - 1]) / 2.0);
                } else {
                    owner.pixels[site16 - 1] = DoubleXTransDemosaic.clamp((owner.pixels[site16 - owner.rowStride - 1] + owner.pixels[site16 + owner.rowStride - 1]
                            + owner.pixels[site16 - owner.pixelStride - 1] + owner.pixels[site16 + owner.pixelStride - 1]) / 4.0);
                }
            }
            // Same per-tile-row cancellation check as in the first pass.
            if (isCancelled()) {
                return null;
            }
        }
        // Catches a cancel that arrives after the last tile row, so progress 100 is reported only
        // for a run not cancelled by this point.
        if (isCancelled()) {
            return null;
        }
        // Final progress value, which listeners can treat as completion of this band.
        setProgress(100);
        // The output is the rewritten owner.pixels, so the return value carries nothing.
        return null;
    }

    /**
     * SwingWorker calls this on the event thread once the background run ends, whether it
     * finished, threw or was cancelled. get() is called only to surface an exception thrown inside
     * demosaic, and its null result is discarded.
     */
    @Override
    public void done() {
        // After a cancel, get() throws CancellationException, and an interrupted wait throws
        // InterruptedException; both are swallowed without a report, so only ExecutionException
        // reaches ErrorReporter.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // An exception thrown from demosaic arrives wrapped in ExecutionException, for example
            // an ArrayIndexOutOfBoundsException if a site offset reaches outside owner.pixels. It
            // is passed on tagged with this worker's class name.
            ErrorReporter.report(e, new String("DoubleAdaptiveXTransGreenDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * SwingWorker runs this on a worker thread after execute(), and it only forwards to demosaic;
     * callers should treat owner.pixels for this band as being written until done runs.
     */
    @Override
    protected Object doInBackground() {
        return demosaic();
    }
}
