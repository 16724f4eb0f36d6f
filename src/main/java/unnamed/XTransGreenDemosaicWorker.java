/*
 * Fills in one byte lane at a fixed set of positions in each six-by-six pixel tile of the
 * decoder's interleaved byte image, for a band of rows, on a SwingWorker background thread. The
 * constructor trims the band so that six rows stay untouched at the top and bottom of the image.
 * doInBackground runs demosaic, which makes two sweeps over the band's tiles: the first writes
 * weighted-average estimates, and the second replaces the +1 and -1 targets by a two- or
 * four-neighbour mean, chosen by comparing gradients that include those first-sweep values. All
 * work is done in place on decoder.pixels, using the offsets, pixelStep and rowStride the decoder
 * holds. Cancellation is polled between tile rows, and done passes any exception from the sweeps
 * to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The Void result is always null, and the Integer chunk type is never published to. Progress
 * reaches listeners only through setProgress.
 */
class XTransGreenDemosaicWorker extends SwingWorker<Void, Integer> {

    /**
     * Supplies the image geometry (height, rowStride, pixelStep), the per-tile offsets and the
     * pixels array this worker rewrites. The worker writes straight into that array and holds no
     * copy of it.
     */
    final ByteXTransDemosaic decoder;
    /**
     * First tile row, at least 6 after construction. Tile origins are startRow, startRow + 6, and
     * so on, so this value also fixes the vertical alignment of every tile the worker visits.
     */
    private int startRow;
    /**
     * Exclusive bound, at most height - 6, compared only against tile origin rows and not against
     * the rows the tile offsets and neighbour reads reach.
     */
    private int endRow;

    /**
     * Clamps the requested band. For example, startrow 2 and endrow 100 on a 100-row image give
     * startRow 6 and endRow 94, so the tile origins are rows 6, 12, ..., 90. If the clamped start
     * is not below the end, both sweeps do nothing and progress still goes to 100.
     */
    XTransGreenDemosaicWorker(ByteXTransDemosaic decoder, int startrow, int endrow) {
        this.decoder = decoder;
        this.startRow = startrow;
        // Rows above 6 are never used as tile origins, whatever the caller asks for.
        if (this.startRow < 6) this.startRow = 6;
        this.endRow = endrow;
        // Computed from decoder.height at construction time, so the decoder's height must already
        // be set when the worker is created.
        if (this.endRow > (decoder.height - 6)) this.endRow = (decoder.height - 6);

    }

    /**
     * Runs both sweeps on the calling thread and returns null on every path. The first sweep
     * finishes across the whole band before the second starts, because the second sweep's
     * gradients read the first sweep's estimates at the very bytes it then overwrites. A cancel
     * returns early and leaves the tile rows already processed rewritten.
     */
    protected Void demosaic() {
        // Reused by both sweeps for different targets: first for averageOffset1 and
        // averageOffset2, then for leftOffset2 and leftOffset3.
        int pos1, pos2;

        // A worker cancelled before it starts returns without touching pixels or progress.
        if (isCancelled()) return null;

        // Progress jumps from 1 here to 100 at the end, with no values in between.
        setProgress(1);

        // first pass: weighted estimate of the missing greens from the neighbouring samples
        for (int row = this.startRow; row < this.endRow; row += 6) {

            // Byte index of the start of this tile row. rowStride is the byte distance between
            // vertically adjacent pixels and is used below as the one-row step.
            int rowpos = row * decoder.rowStride;

            // col counts bytes and moves six pixels at a time, skipping the first and last six
            // pixels of each row. With pixelStep 3 and a 24-pixel row (rowStride 72), col takes
            // only 18 and 36, which are the tiles at pixels 6 and 12.
            for (int col = 6 * decoder.pixelStep; col < decoder.rowStride - 6 * decoder.pixelStep; col += 6 * decoder.pixelStep) {

                // Byte index of the tile's top-left pixel. Every target below is a fixed decoder
                // offset from it, so the same pattern is repeated in each tile.
                int pos0 = col + rowpos;

                // These eight targets are written one byte past the offset (+1). The second sweep
                // recomputes the same eight sums.
                int pos0Ry = pos0 + decoder.offsetRy;
                int pos0Gy = pos0 + decoder.offsetGy;
                int pos0By = pos0 + decoder.offsetBy;
                int pos0gR = pos0 + decoder.offsetgR;
                int pos0Gg = pos0 + decoder.offsetGg;
                int pos0bB = pos0 + decoder.offsetbB;
                int pos0gG = pos0 + decoder.offsetgG;
                int pos0Bb = pos0 + decoder.offsetBb;

                // The leftOffset targets are written one byte before the offset (-1), in contrast
                // to the +1 targets above.
                int pos = pos0 + decoder.leftOffset1;

                // The four averageOffset targets get only a plain two-neighbour mean in this
                // sweep, and the second sweep does not revisit them.
                pos1 = pos0 + decoder.averageOffset1;
                pos2 = pos0 + decoder.averageOffset2;

                int pos3 = pos0 + decoder.averageOffset3;
                int pos4 = pos0 + decoder.averageOffset4;

                // Weighted estimate. Three adjacent neighbours get weight 2, and in the fourth
                // direction the adjacent pixel is skipped and the one two steps away gets weight
                // 1; the sum is integer-divided by 7 (2+2+2+1). Here the far neighbour is two rows
                // up. For example, 100, 100, 100 and 93 give 693 / 7 = 99. The & 0xff turns each
                // signed byte into 0..255 before the arithmetic.
                decoder.pixels[pos - 1] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - 1 - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos - 1 + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos - 1 + decoder.rowStride] & 0xff) + (decoder.pixels[pos - 1 - 2 * decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                // The formulas that follow keep the same weights. They differ only in which
                // direction (up, down, left or right) supplies the far, weight-1 neighbour.
                pos = pos0Ry + 1;
                // Far neighbour two rows up; the left, right and lower neighbours have weight 2.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + (decoder.pixels[pos - 2 * decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0Gy + 1;
                // Far neighbour two pixels to the left; right, lower and upper neighbours have
                // weight 2.
                decoder.pixels[pos] = RawDecoder.clampToByte(((decoder.pixels[pos - 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0By + 1;
                // Far neighbour two pixels to the right.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);

                // Writes go straight into pixels, so any later formula here, or in a later tile,
                // whose neighbour is an already written byte reads the new estimate. Reordering
                // these statements can therefore change the results.
                pos = pos0 + decoder.leftOffset2 - 1;
                decoder.pixels[pos] = RawDecoder.clampToByte(((decoder.pixels[pos - 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0 + decoder.leftOffset3 - 1;
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0 + decoder.leftOffset4 - 1;
                // Far neighbour two rows down; the other three adjacent pixels have weight 2.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);

                pos = pos0gR + 1;
                // Same down-weighted pattern as the leftOffset4 target.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0Gg + 1;
                // Far neighbour two rows up.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + (decoder.pixels[pos - 2 * decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);

                pos = pos0 + decoder.leftOffset5 - 1;
                // Far neighbour two rows up, as for the leftOffset1 and offsetGg targets.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + (decoder.pixels[pos - 2 * decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0 + decoder.leftOffset6 - 1;
                decoder.pixels[pos] = RawDecoder.clampToByte(((decoder.pixels[pos - 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0 + decoder.leftOffset7 - 1;
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);

                pos = pos0bB + 1;
                // Far neighbour two pixels to the left.
                decoder.pixels[pos] = RawDecoder.clampToByte(((decoder.pixels[pos - 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0gG + 1;
                // Far neighbour two pixels to the right.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);
                pos = pos0Bb + 1;
                // Far neighbour two rows down.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);

                pos = pos0 + decoder.leftOffset8 - 1;
                // Last weighted estimate of the tile; its far neighbour is two rows down.
                decoder.pixels[pos] = RawDecoder.clampToByte((2 * (decoder.pixels[pos - decoder.pixelStep] & 0xff) + 2 * (decoder.pixels[pos + decoder.pixelStep] & 0xff) + (decoder.pixels[pos + 2 * decoder.rowStride] & 0xff) + 2 * (decoder.pixels[pos - decoder.rowStride] & 0xff)) / 7, RawDecoder.clampRange);

                // Two-neighbour means with integer division. The averageOffset1 and averageOffset4
                // targets use the pixels to the left and right; averageOffset2 and averageOffset3
                // use the pixels above and below. For example, 120 and 131 give 251 / 2 = 125.
                decoder.pixels[pos1 - 1] = RawDecoder.clampToByte(((decoder.pixels[pos1 - 1 - decoder.pixelStep] & 0xff) + (decoder.pixels[pos1 - 1 + decoder.pixelStep] & 0xff)) / 2, RawDecoder.clampRange);
                decoder.pixels[pos2 - 1] = RawDecoder.clampToByte(((decoder.pixels[pos2 - 1 - decoder.rowStride] & 0xff) + (decoder.pixels[pos2 - 1 + decoder.rowStride] & 0xff)) / 2, RawDecoder.clampRange);

                decoder.pixels[pos3 - 1] = RawDecoder.clampToByte(((decoder.pixels[pos3 - 1 - decoder.rowStride] & 0xff) + (decoder.pixels[pos3 - 1 + decoder.rowStride] & 0xff)) / 2, RawDecoder.clampRange);
                decoder.pixels[pos4 - 1] = RawDecoder.clampToByte(((decoder.pixels[pos4 - 1 - decoder.pixelStep] & 0xff) + (decoder.pixels[pos4 - 1 + decoder.pixelStep] & 0xff)) / 2, RawDecoder.clampRange);


            }

            // Cancellation is checked once per tile row, so a cancel waits until the current row
            // of tiles is finished.
            if (isCancelled()) return null;
        }

        // second pass: re-interpolate along the direction with the smaller gradient
        for (int row = this.startRow; row < this.endRow; row += 6) {

            // The second sweep starts only after every tile row of the first sweep is done, so the
            // neighbour values it reads are first-sweep estimates even across tile boundaries.
            int rowpos = row * decoder.rowStride;

            // Same tile grid as the first sweep, so every +1 and -1 target revisited here was
            // written there.
            for (int col = 6 * decoder.pixelStep; col < decoder.rowStride - 6 * decoder.pixelStep; col += 6 * decoder.pixelStep) {
                // Same origin arithmetic as in the first sweep, so tile positions match exactly.
                int pos0 = col + rowpos;

                int pos0Ry = pos0 + decoder.offsetRy;
                int pos0Gy = pos0 + decoder.offsetGy;
                int pos0By = pos0 + decoder.offsetBy;
                int pos0gR = pos0 + decoder.offsetgR;
                int pos0Gg = pos0 + decoder.offsetGg;
                int pos0bB = pos0 + decoder.offsetbB;
                int pos0gG = pos0 + decoder.offsetgG;
                int pos0Bb = pos0 + decoder.offsetBb;

                // In this sweep pos and pos1 through pos5 (with pos2a and pos3a) are leftOffset1
                // through leftOffset8. Together they cover the same eight -1 targets as the first
                // sweep.
                int pos = pos0 + decoder.leftOffset1;

                pos1 = pos0 + decoder.leftOffset2;

                pos2 = pos0 + decoder.leftOffset3;
                int pos2a = pos0 + decoder.leftOffset4;

                int pos3 = pos0 + decoder.leftOffset5;
                int pos3a = pos0 + decoder.leftOffset6;


                int pos4 = pos0 + decoder.leftOffset7;
                int pos5 = pos0 + decoder.leftOffset8;


                // edv adds the absolute difference of the left and right neighbours to the
                // absolute second difference 2*centre - two-left - two-right, all along pixelStep.
                // The centre is the target itself, still holding its first-sweep estimate. edh is
                // the same measure along rowStride.
                double edv = (Math.abs((decoder.pixels[pos0Ry - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0Ry + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Ry + 1] & 0xff) - (decoder.pixels[pos0Ry + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0Ry + 1 + 2 * decoder.pixelStep] & 0xff))));
                double edh = (Math.abs((decoder.pixels[pos0Ry - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0Ry + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Ry + 1] & 0xff) - (decoder.pixels[pos0Ry + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0Ry + 1 + 2 * decoder.rowStride] & 0xff))));

                // The target is interpolated along the direction with the smaller sum. A larger
                // edv takes the mean of the pixels above and below, a larger edh the mean of left
                // and right, and a tie all four. For example, left 100, right 120, centre 110,
                // two-left 90 and two-right 130 give edv = 20 + 0 = 20, and a flat column of 110
                // gives edh = 0, so the result is (110 + 110) / 2.0, passed through roundToByte.
                if (edv > edh)
                    decoder.pixels[pos0Ry + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Ry - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Ry + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0Ry + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Ry - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Ry + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0Ry + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0Ry - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Ry + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Ry - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Ry + decoder.pixelStep + 1] & 0xff)) / 4.0));

                // Same test for the offsetGy target. The blocks run in order, so any neighbour
                // that is an earlier target of this tile already holds its second-sweep value.
                edv = (Math.abs((decoder.pixels[pos0Gy - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0Gy + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Gy + 1] & 0xff) - (decoder.pixels[pos0Gy + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0Gy + 1 + 2 * decoder.pixelStep] & 0xff))));
                edh = (Math.abs((decoder.pixels[pos0Gy - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0Gy + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Gy + 1] & 0xff) - (decoder.pixels[pos0Gy + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0Gy + 1 + 2 * decoder.rowStride] & 0xff))));

                // The sums are whole numbers held in doubles, so exact ties are common, for
                // example edv = edh = 0 in flat areas, and they fall through to the four-way mean.
                if (edv > edh)
                    decoder.pixels[pos0Gy + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Gy - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Gy + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0Gy + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Gy - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Gy + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0Gy + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0Gy - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Gy + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Gy - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Gy + decoder.pixelStep + 1] & 0xff)) / 4.0));

                // Same test for the offsetBy target.
                edv = (Math.abs((decoder.pixels[pos0By - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0By + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0By + 1] & 0xff) - (decoder.pixels[pos0By + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0By + 1 + 2 * decoder.pixelStep] & 0xff))));
                edh = (Math.abs((decoder.pixels[pos0By - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0By + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0By + 1] & 0xff) - (decoder.pixels[pos0By + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0By + 1 + 2 * decoder.rowStride] & 0xff))));

                if (edv > edh)
                    decoder.pixels[pos0By + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0By - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0By + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0By + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0By - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0By + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0By + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0By - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0By + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0By - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0By + decoder.pixelStep + 1] & 0xff)) / 4.0));

                // Same test for the offsetgR target.
                edv = (Math.abs((decoder.pixels[pos0gR - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0gR + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0gR + 1] & 0xff) - (decoder.pixels[pos0gR + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0gR + 1 + 2 * decoder.pixelStep] & 0xff))));
                edh = (Math.abs((decoder.pixels[pos0gR - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0gR + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0gR + 1] & 0xff) - (decoder.pixels[pos0gR + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0gR + 1 + 2 * decoder.rowStride] & 0xff))));

                if (edv > edh)
                    decoder.pixels[pos0gR + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0gR - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0gR + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0gR + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0gR - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0gR + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0gR + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0gR - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0gR + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0gR - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0gR + decoder.pixelStep + 1] & 0xff)) / 4.0));

                ///pos0Gg

                edv = (Math.abs((decoder.pixels[pos0Gg - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0Gg + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Gg + 1] & 0xff) - (decoder.pixels[pos0Gg + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0Gg + 1 + 2 * decoder.pixelStep] & 0xff))));
                // Same test for the offsetGg target, with edv taken along pixelStep and edh along
                // rowStride.
                edh = (Math.abs((decoder.pixels[pos0Gg - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0Gg + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Gg + 1] & 0xff) - (decoder.pixels[pos0Gg + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0Gg + 1 + 2 * decoder.rowStride] & 0xff))));

                if (edv > edh)
                    decoder.pixels[pos0Gg + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Gg - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Gg + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0Gg + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Gg - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Gg + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0Gg + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0Gg - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Gg + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Gg - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Gg + decoder.pixelStep + 1] & 0xff)) / 4.0));

                // Same test for the offsetbB target.
                edv = (Math.abs((decoder.pixels[pos0bB - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0bB + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0bB + 1] & 0xff) - (decoder.pixels[pos0bB + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0bB + 1 + 2 * decoder.pixelStep] & 0xff))));
                edh = (Math.abs((decoder.pixels[pos0bB - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0bB + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0bB + 1] & 0xff) - (decoder.pixels[pos0bB + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0bB + 1 + 2 * decoder.rowStride] & 0xff))));

                if (edv > edh)
                    decoder.pixels[pos0bB + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0bB - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0bB + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0bB + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0bB - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0bB + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0bB + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0bB - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0bB + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0bB - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0bB + decoder.pixelStep + 1] & 0xff)) / 4.0));

                ///pos0gG

                edv = (Math.abs((decoder.pixels[pos0gG - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0gG + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0gG + 1] & 0xff) - (decoder.pixels[pos0gG + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0gG + 1 + 2 * decoder.pixelStep] & 0xff))));
                // Same test for the offsetgG target.
                edh = (Math.abs((decoder.pixels[pos0gG - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0gG + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0gG + 1] & 0xff) - (decoder.pixels[pos0gG + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0gG + 1 + 2 * decoder.rowStride] & 0xff))));

                if (edv > edh)
                    decoder.pixels[pos0gG + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0gG - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0gG + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0gG + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0gG - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0gG + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0gG + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0gG - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0gG + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0gG - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0gG + decoder.pixelStep + 1] & 0xff)) / 4.0));

                // Same test for the offsetBb target, the last +1 target of the tile.
                edv = (Math.abs((decoder.pixels[pos0Bb - decoder.pixelStep + 1] & 0xff) - (decoder.pixels[pos0Bb + decoder.pixelStep + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Bb + 1] & 0xff) - (decoder.pixels[pos0Bb + 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos0Bb + 1 + 2 * decoder.pixelStep] & 0xff))));
                edh = (Math.abs((decoder.pixels[pos0Bb - decoder.rowStride + 1] & 0xff) - (decoder.pixels[pos0Bb + decoder.rowStride + 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos0Bb + 1] & 0xff) - (decoder.pixels[pos0Bb + 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos0Bb + 1 + 2 * decoder.rowStride] & 0xff))));

                if (edv > edh)
                    decoder.pixels[pos0Bb + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Bb - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Bb + decoder.rowStride + 1] & 0xff)) / 2.0);
                else if (edh > edv)
                    decoder.pixels[pos0Bb + 1] = RawDecoder.roundToByte(((decoder.pixels[pos0Bb - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Bb + decoder.pixelStep + 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos0Bb + 1] = RawDecoder.roundToByte((((decoder.pixels[pos0Bb - decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Bb + decoder.rowStride + 1] & 0xff) + (decoder.pixels[pos0Bb - decoder.pixelStep + 1] & 0xff) + (decoder.pixels[pos0Bb + decoder.pixelStep + 1] & 0xff)) / 4.0));

                // The -1 targets use the same test under other names: dg is measured along
                // pixelStep and dd along rowStride. Both read the first-sweep estimate at pos - 1
                // as the centre.
                double dg = (Math.abs((decoder.pixels[pos - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos - 1] & 0xff) - (decoder.pixels[pos - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos - 1 + 2 * decoder.pixelStep] & 0xff))));
                double dd = (Math.abs((decoder.pixels[pos - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos - 1] & 0xff) - (decoder.pixels[pos - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos - 1 + 2 * decoder.rowStride] & 0xff))));

                // A larger dg selects the mean of the pixels above and below, a larger dd the mean
                // of left and right, and a tie the mean of all four, each rounded by roundToByte.
                if (dg > dd)
                    decoder.pixels[pos - 1] = RawDecoder.roundToByte(((decoder.pixels[pos - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos - 1] = RawDecoder.roundToByte(((decoder.pixels[pos - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos - 1] = RawDecoder.roundToByte((((decoder.pixels[pos - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos + decoder.pixelStep - 1] & 0xff)) / 4.0));


                // Same test for the leftOffset2 target.
                dg = (Math.abs((decoder.pixels[pos1 - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos1 + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos1 - 1] & 0xff) - (decoder.pixels[pos1 - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos1 - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos1 - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos1 + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos1 - 1] & 0xff) - (decoder.pixels[pos1 - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos1 - 1 + 2 * decoder.rowStride] & 0xff))));


                if (dg > dd)
                    decoder.pixels[pos1 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos1 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos1 + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos1 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos1 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos1 + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos1 - 1] = RawDecoder.roundToByte((((decoder.pixels[pos1 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos1 + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos1 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos1 + decoder.pixelStep - 1] & 0xff)) / 4.0));


                // Same test for the leftOffset3 target.
                dg = (Math.abs((decoder.pixels[pos2 - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos2 + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos2 - 1] & 0xff) - (decoder.pixels[pos2 - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos2 - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos2 - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos2 + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos2 - 1] & 0xff) - (decoder.pixels[pos2 - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos2 - 1 + 2 * decoder.rowStride] & 0xff))));


                if (dg > dd)
                    decoder.pixels[pos2 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos2 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos2 + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos2 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos2 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos2 + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos2 - 1] = RawDecoder.roundToByte((((decoder.pixels[pos2 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos2 + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos2 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos2 + decoder.pixelStep - 1] & 0xff)) / 4.0));

                // Same test for the leftOffset4 target.
                dg = (Math.abs((decoder.pixels[pos2a - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos2a + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos2a - 1] & 0xff) - (decoder.pixels[pos2a - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos2a - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos2a - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos2a + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos2a - 1] & 0xff) - (decoder.pixels[pos2a - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos2a - 1 + 2 * decoder.rowStride] & 0xff))));

                if (dg > dd)
                    decoder.pixels[pos2a - 1] = RawDecoder.roundToByte(((decoder.pixels[pos2a - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos2a + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos2a - 1] = RawDecoder.roundToByte(((decoder.pixels[pos2a - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos2a + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos2a - 1] = RawDecoder.roundToByte((((decoder.pixels[pos2a - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos2a + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos2a - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos2a + decoder.pixelStep - 1] & 0xff)) / 4.0));

                // Same test for the leftOffset5 target.
                dg = (Math.abs((decoder.pixels[pos3 - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos3 + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos3 - 1] & 0xff) - (decoder.pixels[pos3 - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos3 - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos3 - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos3 + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos3 - 1] & 0xff) - (decoder.pixels[pos3 - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos3 - 1 + 2 * decoder.rowStride] & 0xff))));


                if (dg > dd)
                    decoder.pixels[pos3 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos3 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos3 + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos3 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos3 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos3 + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos3 - 1] = RawDecoder.roundToByte((((decoder.pixels[pos3 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos3 + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos3 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos3 + decoder.pixelStep - 1] & 0xff)) / 4.0));

                // Same test for the leftOffset6 target.
                dg = (Math.abs((decoder.pixels[pos3a - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos3a + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos3a - 1] & 0xff) - (decoder.pixels[pos3a - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos3a - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos3a - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos3a + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos3a - 1] & 0xff) - (decoder.pixels[pos3a - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos3a - 1 + 2 * decoder.rowStride] & 0xff))));


                if (dg > dd)
                    decoder.pixels[pos3a - 1] = RawDecoder.roundToByte(((decoder.pixels[pos3a - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos3a + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos3a - 1] = RawDecoder.roundToByte(((decoder.pixels[pos3a - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos3a + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos3a - 1] = RawDecoder.roundToByte((((decoder.pixels[pos3a - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos3a + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos3a - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos3a + decoder.pixelStep - 1] & 0xff)) / 4.0));

                // Same test for the leftOffset7 target.
                dg = (Math.abs((decoder.pixels[pos4 - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos4 + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos4 - 1] & 0xff) - (decoder.pixels[pos4 - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos4 - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos4 - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos4 + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos4 - 1] & 0xff) - (decoder.pixels[pos4 - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos4 - 1 + 2 * decoder.rowStride] & 0xff))));


                if (dg > dd)
                    decoder.pixels[pos4 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos4 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos4 + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos4 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos4 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos4 + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos4 - 1] = RawDecoder.roundToByte((((decoder.pixels[pos4 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos4 + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos4 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos4 + decoder.pixelStep - 1] & 0xff)) / 4.0));


                // Same test for the leftOffset8 target, the last gradient decision of the tile.
                dg = (Math.abs((decoder.pixels[pos5 - decoder.pixelStep - 1] & 0xff) - (decoder.pixels[pos5 + decoder.pixelStep - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos5 - 1] & 0xff) - (decoder.pixels[pos5 - 1 - 2 * decoder.pixelStep] & 0xff) - (decoder.pixels[pos5 - 1 + 2 * decoder.pixelStep] & 0xff))));
                dd = (Math.abs((decoder.pixels[pos5 - decoder.rowStride - 1] & 0xff) - (decoder.pixels[pos5 + decoder.rowStride - 1] & 0xff)) + Math.abs((2 * (decoder.pixels[pos5 - 1] & 0xff) - (decoder.pixels[pos5 - 1 - 2 * decoder.rowStride] & 0xff) - (decoder.pixels[pos5 - 1 + 2 * decoder.rowStride] & 0xff))));


                if (dg > dd)
                    decoder.pixels[pos5 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos5 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos5 + decoder.rowStride - 1] & 0xff)) / 2.0);
                else if (dd > dg)
                    decoder.pixels[pos5 - 1] = RawDecoder.roundToByte(((decoder.pixels[pos5 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos5 + decoder.pixelStep - 1] & 0xff)) / 2.0);
                else
                    decoder.pixels[pos5 - 1] = RawDecoder.roundToByte((((decoder.pixels[pos5 - decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos5 + decoder.rowStride - 1] & 0xff) + (decoder.pixels[pos5 - decoder.pixelStep - 1] & 0xff) + (decoder.pixels[pos5 + decoder.pixelStep - 1] & 0xff)) / 4.0));


                // In this sweep the bytes two before each leftOffset are set only by two-neighbour
                // means, with integer division and clampToByte, not by the gradient test. The
                // pos2a, pos, pos3 and pos5 targets average the pixels above and below; pos1,
                // pos2, pos4 and pos3a average those to the left and right.
                decoder.pixels[pos2a - 2] = RawDecoder.clampToByte(((decoder.pixels[pos2a - 2 - decoder.rowStride] & 0xff) + (decoder.pixels[pos2a - 2 + decoder.rowStride] & 0xff)) / 2, RawDecoder.clampRange);
                decoder.pixels[pos1 - 2] = RawDecoder.clampToByte(((decoder.pixels[pos1 - 2 - decoder.pixelStep] & 0xff) + (decoder.pixels[pos1 - 2 + decoder.pixelStep] & 0xff)) / 2, RawDecoder.clampRange);

                // Left and right mean; for example 80 and 83 give 163 / 2 = 81.
                decoder.pixels[pos2 - 2] = RawDecoder.clampToByte(((decoder.pixels[pos2 - 2 - decoder.pixelStep] & 0xff) + (decoder.pixels[pos2 - 2 + decoder.pixelStep] & 0xff)) / 2, RawDecoder.clampRange);
                decoder.pixels[pos - 2] = RawDecoder.clampToByte(((decoder.pixels[pos - 2 - decoder.rowStride] & 0xff) + (decoder.pixels[pos - 2 + decoder.rowStride] & 0xff)) / 2, RawDecoder.clampRange);

                decoder.pixels[pos4 - 2] = RawDecoder.clampToByte(((decoder.pixels[pos4 - 2 - decoder.pixelStep] & 0xff) + (decoder.pixels[pos4 - 2 + decoder.pixelStep] & 0xff)) / 2, RawDecoder.clampRange);
                decoder.pixels[pos3a - 2] = RawDecoder.clampToByte(((decoder.pixels[pos3a - 2 - decoder.pixelStep] & 0xff) + (decoder.pixels[pos3a - 2 + decoder.pixelStep] & 0xff)) / 2, RawDecoder.clampRange);

                // Above and below mean, as for pos2a and pos.
                decoder.pixels[pos3 - 2] = RawDecoder.clampToByte(((decoder.pixels[pos3 - 2 - decoder.rowStride] & 0xff) + (decoder.pixels[pos3 - 2 + decoder.rowStride] & 0xff)) / 2, RawDecoder.clampRange);
                decoder.pixels[pos5 - 2] = RawDecoder.clampToByte(((decoder.pixels[pos5 - 2 - decoder.rowStride] & 0xff) + (decoder.pixels[pos5 - 2 + decoder.rowStride] & 0xff)) / 2, RawDecoder.clampRange);

            }

            // Checked once per tile row, as in the first sweep. A cancel here leaves the first
            // sweep complete and the second partly applied.
            if (isCancelled()) return null;

        }

        // Also covers an empty band, where neither loop ran a check.
        if (isCancelled()) return null;

        // Reached only when both sweeps ran to the end without being cancelled.
        setProgress(100);

        return null;
    }

    /**
     * Runs on the SwingWorker background thread. There is no value to return, so the result is
     * always null.
     */
    @Override
    protected Void doInBackground() {
        return demosaic();
    }

    /**
     * Runs on the Swing event dispatch thread once doInBackground has ended or the worker was
     * cancelled. At that point get() returns or throws without waiting.
     */
    @Override
    public void done() {
        // get() rethrows any exception from demosaic wrapped in ExecutionException. Interruption
        // and cancellation are ignored without any report.
        try {
            get();            // just to catch any errors

        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // The wrapped exception is passed to ErrorReporter together with a fixed label string.
            ErrorReporter.report(e, new String("ByteAdaptiveXTransGreenDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

}
