/*
 * Estimates missing colour samples of a repeating 6x6 colour mosaic, in place in the pixels array
 * of a FloatXTransDemosaic, for one band of rows as a SwingWorker background task. doInBackground
 * calls demosaic, which sweeps the band three times in blocks of 6 rows by 6 pixels: four sites
 * per block in the first sweep, eight in the second and sixteen in the third. The third sweep
 * picks its direction from local gradients and also writes a weighted value beside each site. Each
 * sweep covers the whole band before the next starts, so later sweeps see earlier results. done
 * reports any exception the sweeps throw.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * swingworker for X-Trans B and R pixel demosaicing
 */
class FloatAdaptiveXTransRedBlueDemosaicWorker extends SwingWorker {

    /**
     * Holds the pixel array that every pass reads and overwrites in place, and the layout numbers
     * used for indexing. width is the array distance between vertically adjacent samples, and
     * colStep the distance between horizontally adjacent ones, as the neighbour arithmetic below
     * uses them.
     */
    final FloatXTransDemosaic image; // all pixel arrays
    /**
     * First block-origin row of the band. The constructor raises it to 6 when it is lower, and
     * every origin visited is startRow plus a multiple of 6.
     */
    private int startRow; // from start to
    /**
     * Exclusive limit for block-origin rows. The constructor lowers it to image.height - 6 when it
     * is higher, and if it ends at or below startRow no block row runs in any pass.
     */
    private int endRow; // end row

    /**
     * Keeps a six-row margin at the top and bottom of the image, whatever band the caller asks
     * for. Example: height 4000 with startRow 0 and endRow 4000 become 6 and 3994, so the origins
     * run 6, 12, ... 3990, which is 665 block rows per pass.
     */
    FloatAdaptiveXTransRedBlueDemosaicWorker(FloatXTransDemosaic image, int startRow, int endRow) {

        // Only the reference is stored, as Java assigns objects, so every write below lands in the
        // same array that other code holds through this image.
        this.image = image;

        // start and end rows
        this.startRow = startRow;
        // Any startRow below 6, including 0 or a negative value, becomes 6. A larger value is kept
        // as given and so fixes the row phase of every block origin in this band.
        if (this.startRow < 6) this.startRow = 6;
        this.endRow = endRow;
        // If the image has 12 rows or fewer, endRow becomes 6 or less and is never above the
        // clamped startRow, so demosaic only sets progress and returns.
        if (this.endRow > image.height - 6) this.endRow = image.height - 6;
    }

    /**
     * demosaicing, split into three passes
     * complicated due to non-Bayer-layout
     * @return null
     */
    protected Void demosaic() {

        // Scratch values shared by every estimate. Each estimate uses two samples of the wanted
        // colour beside the site (upRight, downRight), plus the known colour at the site (center)
        // and at those same two neighbours (up, down). The names keep their meaning even where the
        // neighbours lie left and right. alpha and beta are set to 0.5 and 1.0 before every use,
        // so each estimate depends only on its five inputs.
        double upRight, downRight, up, center, down, upDown, sum, hi, lo, guess1, guess2, guess, lim_spread, alpha, beta, lim_min, lim_max;

        // A worker cancelled before it starts returns at once, without touching any pixel or the
        // progress value.
        if (this.isCancelled()) return null;
        // Progress is set to 1 here and to 100 only after all three passes. Nothing in between is
        // reported, and a cancelled run never reaches 100.
        setProgress(1);
        // First pass. Every block adds the same offsets (posK, posL, posU, posV) to its origin, so
        // all origins must sit at the same point of the 6-row pattern. Stepping by 6 from startRow
        // keeps this within one band; bands of different workers match only if their startRow
        // values differ by a multiple of 6.
        for (int row = this.startRow; row < this.endRow; row += 6) {
            // Index of the first array entry of this row. It is computed in int, so width times
            // the row number must stay below Integer.MAX_VALUE for the index to be valid.
            int rowIdx = image.width * row; // used in most inner loop
            // Column values are array offsets, so the margin and the step are both 6 * colStep
            // entries, one full block. Example: width 6000 and colStep 3 give 332 block origins
            // per row, from 18 through 5976.
            for (int col = 6 * image.colStep; col < image.width - 6 * image.colStep; col += 6 * image.colStep) {
                // Block origin. Each site index is this plus a fixed offset from the image, so the
                // relative layout of the sites is the same in every block.
                int idx = col + rowIdx; // red
                int atk, atl, atu, atv;

                // BRB GRBRG GBGBG RGR GRBRG GBGBG...

                atk = idx + image.posK; atl = idx + image.posL; atu = idx + image.posU; atv = idx + image.posV;

                // float interpolation for color continuity
                // B
                upRight = (double) image.pixels[atk - image.width + 1];
                // Site K: the known colour is read at atk and the estimate goes in the next slot,
                // atk + 1. Its neighbours are the samples one row above and one row below
                // (±width), read in both slots, so this site is interpolated vertically.
                downRight = (double) image.pixels[atk + image.width + 1];
                up = (double) image.pixels[atk - image.width];
                center = (double) image.pixels[atk];
                down = (double) image.pixels[atk + image.width];
                // Both sums get 0.00025 added. When up and down are both 0 the divisor is 0.00025
                // rather than zero, and for ordinary values the small constant barely changes the
                // ratio sum / upDown.
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                // Each guess takes one neighbour's wanted value and adds the known-colour
                // difference between the site and that same neighbour, scaled by sum / upDown.
                // With alpha 0.5 the blend equals (upRight + downRight) / 2 + (center - (up +
                // down) / 2) * sum / upDown, which is close to the neighbours' wanted average
                // times center divided by their known average.
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                // hi and lo are the larger and smaller of the two wanted neighbours. When the two
                // are equal, hi stays upRight and the spread is 0, so the estimate is forced to
                // that shared value.
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                // Example: upRight 0.4, downRight 0.6, up 0.2, center 0.25 and down 0.3 give
                // upDown 0.50025 and sum 1.00025. guess1 is about 0.49998 and guess2 about
                // 0.50002, so guess is 0.5, already between lo 0.4 and hi 0.6.
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                // With beta 1.0, lim_min comes out as hi and lim_max as lo, so lim_min is the
                // upper bound and lim_max the lower one. The tests below hold the estimate within
                // [lo, hi], so no estimate can leave the range of its two wanted neighbours.
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                // Upper-bound example: upRight 0.4, downRight 0.6, up and down 0.1 and center 0.5
                // give upDown 0.20025 and a guess near 2.498, which becomes hi, 0.6. With up and
                // down both 0 and center above 0, the 0.00025 divisor makes the guess very large,
                // and it is cut to hi the same way.
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    // Lower-bound example: upRight 0.5, downRight 0.3, up and down 0.4 and center
                    // 0.1 give a sum / upDown ratio of 1 and a guess of 0.1, which is raised to
                    // lo, 0.3.
                    guess = lim_max;
                }
                // The bounded estimate is passed through image.clamp and stored one slot after the
                // site. The known value at atk is not changed by this pass.
                image.pixels[atk + 1] = image.clamp(guess); // set blue value
                // R
                upRight = (double) image.pixels[atl - image.colStep + 1];
                // Site L repeats the same estimate along the row: its neighbours are one pixel
                // left and one pixel right (±colStep), the known value is at atl and the result
                // goes to atl + 1.
                downRight = (double) image.pixels[atl + image.colStep + 1];
                up = (double) image.pixels[atl - image.colStep];
                center = (double) image.pixels[atl];
                down = (double) image.pixels[atl + image.colStep];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[atl + 1] = image.clamp(guess); // set red value
                // U
                upRight = (double) image.pixels[atu - image.colStep + 1];
                // Site U, like L, interpolates horizontally from the pixels on either side,
                // reading known values at atu ± colStep and writing atu + 1.
                downRight = (double) image.pixels[atu + image.colStep + 1];
                up = (double) image.pixels[atu - image.colStep];
                center = (double) image.pixels[atu];
                down = (double) image.pixels[atu + image.colStep];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[atu + 1] = image.clamp(guess); // set blue value
                // V
                upRight = (double) image.pixels[atv - image.width + 1];
                // Site V, like K, interpolates vertically from the rows above and below. In this
                // pass, K and V always use vertical neighbours and L and U horizontal ones; the
                // direction is fixed by the site, not by any gradient test.
                downRight = (double) image.pixels[atv + image.width + 1];
                up = (double) image.pixels[atv - image.width];
                center = (double) image.pixels[atv];
                down = (double) image.pixels[atv + image.width];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[atv + 1] = image.clamp(guess); // set B value

            }
            // Cancellation is checked once per block row. A cancel leaves the band partly
            // processed: earlier rows keep their new values and nothing is rolled back.
            if (this.isCancelled()) return null;
        }

        // Second pass. It starts only after the first pass has finished every block row of the
        // band, so values the first pass wrote in later block rows are already present when this
        // pass reads near them.
        for (int row = this.startRow; row < this.endRow; row += 6) {
            int rowIdx = image.width * row; // used in most inner loop
            for (int col = 6 * image.colStep; col < image.width - 6 * image.colStep; col += 6 * image.colStep) {

                int at0 = col + rowIdx;
                // Everything here is shifted one slot later than in the first pass: known values
                // come from slot +1, the slot the first pass fills at its own sites, and estimates
                // go to slot +2.
                int at0A = at0 + image.offA;
                int at0B = at0 + image.offB;
                int at0C = at0 + image.offC;
                int at0D = at0 + image.offD;
                int at0E = at0 + image.offE;
                int at0F = at0 + image.offF;
                int at0G = at0 + image.offG;
                int at0H = at0 + image.offH;

                // B
                upRight = (double) image.pixels[at0C - image.colStep + 2];
                // Site C: horizontal neighbours. Known values are read at at0C + 1 and beside it,
                // and wanted values at slot +2 beside it. With colStep 3, the wanted neighbours
                // are the entries at0C - 1 and at0C + 5, the known ones at0C - 2 and at0C + 4, and
                // the estimate goes to at0C + 2.
                downRight = (double) image.pixels[at0C + image.colStep + 2];
                up = (double) image.pixels[at0C - image.colStep + 1];
                center = (double) image.pixels[at0C + 1];
                down = (double) image.pixels[at0C + image.colStep + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                // Written only after the bounds of the two wanted neighbours are applied. Slot +1
                // at the site, the input, is left as it was read.
                image.pixels[at0C + 2] = image.clamp(guess); // set B value
                // R
                upRight = (double) image.pixels[at0B - image.colStep + 2];
                // Site B uses the same horizontal form as C around at0B. Ratio example: upRight
                // 0.2, downRight 0.4, up 0.5, down 0.7 and center 0.66 give sum / upDown about
                // 0.5001 and an estimate near 0.33, which matches 0.3 * 0.66 / 0.6 and lies inside
                // [0.2, 0.4].
                downRight = (double) image.pixels[at0B + image.colStep + 2];
                up = (double) image.pixels[at0B - image.colStep + 1];
                center = (double) image.pixels[at0B + 1];
                down = (double) image.pixels[at0B + image.colStep + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0B + 2] = image.clamp(guess); // set R value

                // R
                upRight = (double) image.pixels[at0E - image.width + 2];
                // Site E: vertical neighbours one row above and one below (±width), with known
                // values in slot +1 and the estimate in slot +2 at at0E.
                downRight = (double) image.pixels[at0E + image.width + 2];
                up = (double) image.pixels[at0E - image.width + 1];
                center = (double) image.pixels[at0E + 1];
                down = (double) image.pixels[at0E + image.width + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0E + 2] = image.clamp(guess); // set R value
                // B
                upRight = (double) image.pixels[at0H - image.width + 2];
                // Site H is vertical like E. With width 6000, its wanted neighbours are the
                // entries at0H - 5998 and at0H + 6002, and its known ones are at0H - 5999 and at0H
                // + 6001.
                downRight = (double) image.pixels[at0H + image.width + 2];
                up = (double) image.pixels[at0H - image.width + 1];
                center = (double) image.pixels[at0H + 1];
                down = (double) image.pixels[at0H + image.width + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0H + 2] = image.clamp(guess); // set B value

                // B
                upRight = (double) image.pixels[at0A - image.width + 2];
                // Site A: vertical, from the rows directly above and below.
                downRight = (double) image.pixels[at0A + image.width + 2];
                up = (double) image.pixels[at0A - image.width + 1];
                center = (double) image.pixels[at0A + 1];
                down = (double) image.pixels[at0A + image.width + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0A + 2] = image.clamp(guess); // set R value

                // B
                upRight = (double) image.pixels[at0D - image.width + 2];
                // Site D: vertical, the same form as A, E and H.
                downRight = (double) image.pixels[at0D + image.width + 2];
                up = (double) image.pixels[at0D - image.width + 1];
                center = (double) image.pixels[at0D + 1];
                down = (double) image.pixels[at0D + image.width + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0D + 2] = image.clamp(guess); // set B value

                // R
                upRight = (double) image.pixels[at0F - image.colStep + 2];
                // Site F: horizontal, from the pixels directly left and right.
                downRight = (double) image.pixels[at0F + image.colStep + 2];
                up = (double) image.pixels[at0F - image.colStep + 1];
                center = (double) image.pixels[at0F + 1];
                down = (double) image.pixels[at0F + image.colStep + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0F + 2] = image.clamp(guess); // set b value

                // R
                upRight = (double) image.pixels[at0G - image.colStep + 2];
                // Site G: horizontal like F. In this pass B, C, F and G use left and right
                // neighbours and A, D, E and H the rows above and below, each fixed by its site.
                // Within a block the order is C, B, E, H, A, D, F, G.
                downRight = (double) image.pixels[at0G + image.colStep + 2];
                up = (double) image.pixels[at0G - image.colStep + 1];
                center = (double) image.pixels[at0G + 1];
                down = (double) image.pixels[at0G + image.colStep + 1];
                upDown = up + down + 0.00025;
                sum = upRight + downRight + 0.00025;
                guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                hi = upRight;
                lo = downRight;
                if (downRight > hi) { hi = downRight; lo = upRight; }
                lim_spread = hi - lo;
                alpha = 0.5;
                guess = alpha * guess1 + (1 -alpha) * guess2;
                beta = 1.0;
                lim_min = lo + beta * lim_spread;
                lim_max = lo + (1-beta) * lim_spread;
                if (guess > lim_min) {
                    guess = lim_min;
                } else if (guess < lim_max) {
                    guess = lim_max;
                }
                image.pixels[at0G + 2] = image.clamp(guess); // set b value

            }
            // Per-block-row cancellation, as in the first pass. A cancel here leaves first-pass
            // results for the whole band, but second-pass results only for the finished block
            // rows.
            if (this.isCancelled()) return null;
        }

        // Third pass, after the second has covered the whole band. At each of sixteen sites it
        // compares a horizontal and a vertical gradient of the known slot, then interpolates along
        // the direction of smaller change, or averages both directions when the gradients are
        // equal.
        for (int row = this.startRow; row < this.endRow; row += 6) {
            int rowIdx = image.width * row; // used in most inner loop
            for (int col = 6 * image.colStep; col < image.width - 6 * image.colStep; col += 6 * image.colStep) {
                // Same origin arithmetic as in the first two passes, so every block has the same
                // site layout.
                int idx = col + rowIdx; // red
                // GB GRB GRB GBG GBG BGB BGR

                int at0A = idx + image.offA; int at0B = idx + image.offB; int at0C = idx + image.offC; int at0D = idx + image.offD;
                int at0E = idx + image.offE; int at0F = idx + image.offF; int at0G = idx + image.offG; int at0H = idx + image.offH;
                // The sites handled below, in order, are n, z, x, p, r, h, j, t, s, i, g, q, o, y,
                // m and w. Each reads the known value at its index and writes one slot later.
                // Blocks go left to right and then down, so a neighbour's slot +1 read here
                // already holds this pass's estimate if that neighbour is a site visited earlier;
                // reordering sites can change results.
                int atg = idx + image.posG; int ath = idx + image.posH; int ati = idx + image.posI; int atj = idx + image.posJ;
                int atk = idx + image.posK; int atl = idx + image.posL; int atm = idx + image.posM; int atn = idx + image.posN;
                int ato = idx + image.posO; int atp = idx + image.posP; int atq = idx + image.posQ; int atr = idx + image.posR;
                int ats = idx + image.posS; int att = idx + image.posT; int atu = idx + image.posU; int atv = idx + image.posV;
                int atw = idx + image.posW; int atx = idx + image.posX; int aty = idx + image.posY; int atz = idx + image.posZ;

                // c: horizontal gradient, d: vertical gradient
                double c = Math.abs(image.pixels[atn - image.colStep] - image.pixels[atn + image.colStep]) + Math.abs(2F * image.pixels[atn] - image.pixels[atn - 2*image.colStep] - image.pixels[atn + 2*image.colStep]);
                // c, computed just above, and d each add the absolute difference between the two
                // nearest samples on one axis to the absolute second difference over two steps,
                // using the known slot only. The arithmetic is done in float (2F) and then widened
                // to double. Example for d: above 0.2, below 0.6, site 0.4, two above 0.3 and two
                // below 0.3 give 0.4 + |0.8 - 0.6| = 0.6.
                double d = Math.abs(image.pixels[atn - image.width] - image.pixels[atn + image.width]) + Math.abs(2F * image.pixels[atn] - image.pixels[atn - 2*image.width] - image.pixels[atn + 2*image.width]);

                // More change along the row (c > d) sends the estimate to the rows above and
                // below, and more change down the column sends it to the pixels either side, so
                // the estimate follows the direction of smaller change. If c or d is NaN, both
                // tests fail and the tie branch runs; in a flat area both are 0 and the tie branch
                // also runs.
                if (c > d) {
                    // make average for X
                    upRight = (double) image.pixels[atn - image.width + 1];
                    // For n, the vertical neighbours are uneven: one row above and two rows below
                    // (-width, +2 * width). Each still gets weight 0.5 in the blend, so the nearer
                    // sample counts no more than the farther one.
                    downRight = (double) image.pixels[atn + 2*image.width + 1];
                    up = (double) image.pixels[atn - image.width];
                    center = (double) image.pixels[atn];
                    down = (double) image.pixels[atn + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Stored one slot after n, as in the first pass; the known value at n itself
                    // stays as it was.
                    image.pixels[atn + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[atn - image.colStep + 1];
                    // Horizontal choice for n: one pixel left and two pixels right (-colStep, +2 *
                    // colStep), again weighted equally.
                    downRight = (double) image.pixels[atn + 2*image.colStep + 1];
                    up = (double) image.pixels[atn - image.colStep];
                    center = (double) image.pixels[atn];
                    down = (double) image.pixels[atn + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atn + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for X, no preference
                    upRight = (double) image.pixels[atn - image.colStep + 1];
                    // Tie branch: the horizontal estimate is built and bounded first, and it is
                    // kept in guess while the vertical one is computed.
                    downRight = (double) image.pixels[atn + 2*image.colStep + 1];
                    up = (double) image.pixels[atn - image.colStep];
                    center = (double) image.pixels[atn];
                    down = (double) image.pixels[atn + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of the tie, with the same neighbours as the c > d branch. The
                    // scratch values are reused, so the horizontal result survives only in guess.
                    upRight = (double) image.pixels[atn - image.width + 1];
                    downRight = (double) image.pixels[atn + 2*image.width + 1];
                    up = (double) image.pixels[atn - image.width];
                    center = (double) image.pixels[atn];
                    down = (double) image.pixels[atn + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    // The blend goes into guess2 rather than guess, because guess still holds the
                    // bounded horizontal estimate. guess2 is then bounded by the vertical
                    // neighbours' own hi and lo.
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of the two bounded estimates. Example: horizontal 0.5 and vertical 0.7
                    // give 0.6. Each half lies within its own neighbour pair, so the mean lies
                    // between the smallest and largest of the four wanted neighbours.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atn + 1] = image.clamp(guess); // set X value
                }

                // B AND R

                c = Math.abs(image.pixels[atz - image.colStep] - image.pixels[atz + image.colStep]) + Math.abs(2F * image.pixels[atz] - image.pixels[atz - 2*image.colStep] - image.pixels[atz + 2*image.colStep]);
                // Gradients for site z, reusing c and d. With width 6000 and colStep 3, c reads
                // the entries 3 and 6 before and after z, and d reads the entries 6000 and 12000
                // before and after it.
                d = Math.abs(image.pixels[atz - image.width] - image.pixels[atz + image.width]) + Math.abs(2F * image.pixels[atz] - image.pixels[atz - 2*image.width] - image.pixels[atz + 2*image.width]);

                // z uses the same neighbour pattern as n: vertically one row up and two rows down,
                // horizontally one pixel left and two pixels right.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atz - image.width + 1];
                    downRight = (double) image.pixels[atz + 2*image.width + 1];
                    up = (double) image.pixels[atz - image.width];
                    center = (double) image.pixels[atz];
                    down = (double) image.pixels[atz + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Only slot z + 1 is written; the known value at z is kept for any later
                    // gradient that reads it.
                    image.pixels[atz + 1] = image.clamp(guess); // set B value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[atz - image.colStep + 1];
                    // Horizontal branch for z, taken when the column changes more than the row;
                    // for example c 0.1 against d 0.3.
                    downRight = (double) image.pixels[atz + 2*image.colStep + 1];
                    up = (double) image.pixels[atz - image.colStep];
                    center = (double) image.pixels[atz];
                    down = (double) image.pixels[atz + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atz + 1] = image.clamp(guess); // set B value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atz - image.colStep + 1];
                    // Tie for z: both directions are estimated, each bounded by its own pair, and
                    // then averaged, exactly as for n.
                    downRight = (double) image.pixels[atz + 2*image.colStep + 1];
                    up = (double) image.pixels[atz - image.colStep];
                    center = (double) image.pixels[atz];
                    down = (double) image.pixels[atz + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    upRight = (double) image.pixels[atz - image.width + 1];
                    downRight = (double) image.pixels[atz + 2*image.width + 1];
                    up = (double) image.pixels[atz - image.width];
                    center = (double) image.pixels[atz];
                    down = (double) image.pixels[atz + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Example: a horizontal estimate cut to its hi of 0.45 and a vertical one of
                    // 0.35 average to 0.4.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atz + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[atx - image.colStep] - image.pixels[atx + image.colStep]) + Math.abs(2F * image.pixels[atx] - image.pixels[atx - 2*image.colStep] - image.pixels[atx + 2*image.colStep]);
                // Site x uses the same uneven pattern as n and z: one step toward the top or the
                // left and two steps toward the bottom or the right.
                d = Math.abs(image.pixels[atx - image.width] - image.pixels[atx + image.width]) + Math.abs(2F * image.pixels[atx] - image.pixels[atx - 2*image.width] - image.pixels[atx + 2*image.width]);

                // Example: c 0.6 and d 0.2 take the c > d branch, so x is estimated from the
                // samples one row above and two rows below.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atx - image.width + 1];
                    // Worked estimate for x: wanted 0.3 above and 0.5 two rows below, known 0.3
                    // and 0.5 at the same places, and known 0.45 at x. sum / upDown is 1, so the
                    // estimate is 0.4 + (0.45 - 0.4) = 0.45, inside [0.3, 0.5].
                    downRight = (double) image.pixels[atx + 2*image.width + 1];
                    up = (double) image.pixels[atx - image.width];
                    center = (double) image.pixels[atx];
                    down = (double) image.pixels[atx + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atx + 1] = image.clamp(guess); // set B value
                }
                else if (d > c) {
                    // Horizontal branch for x: neighbours at -colStep and +2 * colStep.
                    upRight = (double) image.pixels[atx - image.colStep + 1];
                    downRight = (double) image.pixels[atx + 2*image.colStep + 1];
                    up = (double) image.pixels[atx - image.colStep];
                    center = (double) image.pixels[atx];
                    down = (double) image.pixels[atx + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atx + 1] = image.clamp(guess); // set B value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atx - image.colStep + 1];
                    // Tie for x. Neither half is weighted by its gradient, so with equal gradients
                    // a horizontal 0.3 and a vertical 0.5 always give 0.4.
                    downRight = (double) image.pixels[atx + 2*image.colStep + 1];
                    up = (double) image.pixels[atx - image.colStep];
                    center = (double) image.pixels[atx];
                    down = (double) image.pixels[atx + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    upRight = (double) image.pixels[atx - image.width + 1];
                    downRight = (double) image.pixels[atx + 2*image.width + 1];
                    up = (double) image.pixels[atx - image.width];
                    center = (double) image.pixels[atx];
                    down = (double) image.pixels[atx + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average of the two bounded halves for x, then image.clamp before storing at
                    // x + 1.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atx + 1] = image.clamp(guess); // set B value
                }

                // R

                c = Math.abs(image.pixels[atp - image.colStep] - image.pixels[atp + image.colStep]) + Math.abs(2F * image.pixels[atp] - image.pixels[atp - 2*image.colStep] - image.pixels[atp + 2*image.colStep]);
                // Site p is the last of the four sites whose nearer neighbours lie above and to
                // the left.
                d = Math.abs(image.pixels[atp - image.width] - image.pixels[atp + image.width]) + Math.abs(2F * image.pixels[atp] - image.pixels[atp - 2*image.width] - image.pixels[atp + 2*image.width]);

                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atp - image.width + 1];
                    // For p the c > d branch also reads -width and +2 * width; with width 6000
                    // that is 6000 entries back and 12000 forward.
                    downRight = (double) image.pixels[atp + 2*image.width + 1];
                    up = (double) image.pixels[atp - image.width];
                    center = (double) image.pixels[atp];
                    down = (double) image.pixels[atp + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atp + 1] = image.clamp(guess); // set R value
                }
                else if (d > c) {
                    // The d > c branch for p uses -colStep and +2 * colStep, the same as n, z and
                    // x.
                    upRight = (double) image.pixels[atp - image.colStep + 1];
                    downRight = (double) image.pixels[atp + 2*image.colStep + 1];
                    up = (double) image.pixels[atp - image.colStep];
                    center = (double) image.pixels[atp];
                    down = (double) image.pixels[atp + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atp + 1] = image.clamp(guess); // set R value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atp - image.colStep + 1];
                    // Tie for p: the horizontal half first, then the vertical half in guess2
                    // below.
                    downRight = (double) image.pixels[atp + 2*image.colStep + 1];
                    up = (double) image.pixels[atp - image.colStep];
                    center = (double) image.pixels[atp];
                    down = (double) image.pixels[atp + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    upRight = (double) image.pixels[atp - image.width + 1];
                    downRight = (double) image.pixels[atp + 2*image.width + 1];
                    up = (double) image.pixels[atp - image.width];
                    center = (double) image.pixels[atp];
                    down = (double) image.pixels[atp + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for p; like every tie result, it stays within the range
                    // of the four wanted neighbours.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atp + 1] = image.clamp(guess); // set B value
                }

                // R

                c = Math.abs(image.pixels[atr - image.colStep] - image.pixels[atr + image.colStep]) + Math.abs(2F * image.pixels[atr] - image.pixels[atr - 2*image.colStep] - image.pixels[atr + 2*image.colStep]);
                // Sites r, h, j and t flip the vertical pattern: their rows are two above and one
                // below, while their horizontal neighbours stay one left and two right.
                d = Math.abs(image.pixels[atr - image.width] - image.pixels[atr + image.width]) + Math.abs(2F * image.pixels[atr] - image.pixels[atr - 2*image.width] - image.pixels[atr + 2*image.width]);

                // For r, c > d reads two rows up and one row down (-2 * width, +width).
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atr - 2*image.width + 1];
                    // Here upRight is the far sample two rows up and downRight the near one below.
                    // hi and lo are still chosen by value, not by distance, and both get weight
                    // 0.5.
                    downRight = (double) image.pixels[atr + image.width + 1];
                    up = (double) image.pixels[atr - 2*image.width];
                    center = (double) image.pixels[atr];
                    down = (double) image.pixels[atr + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atr + 1] = image.clamp(guess); // set R value
                }
                else if (d > c) {
                    upRight = (double) image.pixels[atr - image.colStep + 1];
                    // d > c for r uses one pixel left and two pixels right, as for n.
                    downRight = (double) image.pixels[atr + 2* image.colStep + 1];
                    up = (double) image.pixels[atr - image.colStep];
                    center = (double) image.pixels[atr];
                    down = (double) image.pixels[atr + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atr + 1] = image.clamp(guess); // set R value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atr - image.colStep + 1];
                    // Tie for r: the horizontal half uses the same neighbours as its d > c branch.
                    downRight = (double) image.pixels[atr + 2*image.colStep + 1];
                    up = (double) image.pixels[atr - image.colStep];
                    center = (double) image.pixels[atr];
                    down = (double) image.pixels[atr + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // The vertical half of r's tie uses the same two-up, one-down rows as its c >
                    // d branch.
                    upRight = (double) image.pixels[atr - 2*image.width + 1];
                    downRight = (double) image.pixels[atr + image.width + 1];
                    up = (double) image.pixels[atr - 2*image.width];
                    center = (double) image.pixels[atr];
                    down = (double) image.pixels[atr + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average for r; example: halves of 0.2 and 0.26 give 0.23.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atr + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[ath - image.colStep] - image.pixels[ath + image.colStep]) + Math.abs(2F * image.pixels[ath] - image.pixels[ath - 2*image.colStep] - image.pixels[ath + 2*image.colStep]);
                // Site h has the same layout as r: two rows up and one down vertically, one left
                // and two right horizontally.
                d = Math.abs(image.pixels[ath - image.width] - image.pixels[ath + image.width]) + Math.abs(2F * image.pixels[ath] - image.pixels[ath - 2* image.width] - image.pixels[ath + 2* image.width]);

                // Equality of c and d needs an exact match, for example both 0 in a flat patch.
                // Any other difference, however small, selects a single direction.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[ath - 2*image.width + 1];
                    // Vertical estimate for h. Example: wanted 0.2 two rows up and 0.4 one row
                    // down, known 0.5 and 0.7 at the same places, and known 0.6 at h. The estimate
                    // is 0.3, the wanted average, because center equals the known average.
                    downRight = (double) image.pixels[ath + image.width + 1];
                    up = (double) image.pixels[ath - 2*image.width];
                    center = (double) image.pixels[ath];
                    down = (double) image.pixels[ath + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ath + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[ath - image.colStep + 1];
                    // d > c for h: one pixel left (-colStep) and two pixels right (+2 * colStep).
                    downRight = (double) image.pixels[ath + 2* image.colStep + 1];
                    up = (double) image.pixels[ath - image.colStep];
                    center = (double) image.pixels[ath];
                    down = (double) image.pixels[ath + 2* image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ath + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[ath - image.colStep + 1];
                    // Tie for h, the horizontal half first.
                    downRight = (double) image.pixels[ath + 2*image.colStep + 1];
                    up = (double) image.pixels[ath - image.colStep];
                    center = (double) image.pixels[ath];
                    down = (double) image.pixels[ath + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of h's tie: two rows up, one row down.
                    upRight = (double) image.pixels[ath - 2* image.width + 1];
                    downRight = (double) image.pixels[ath + image.width + 1];
                    up = (double) image.pixels[ath - 2* image.width];
                    center = (double) image.pixels[ath];
                    down = (double) image.pixels[ath + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for h.
                    guess = (guess + guess2) / 2D;
                    image.pixels[ath + 1] = image.clamp(guess); // set B value
                }

                // G

                c = Math.abs(image.pixels[atj - image.colStep] - image.pixels[atj + image.colStep]) + Math.abs(2F * image.pixels[atj] - image.pixels[atj - 2*image.colStep] - image.pixels[atj + 2*image.colStep]);
                // Site j uses the layout of r and h. Its gradients are measured with the symmetric
                // ±1 and ±2 steps, even though its interpolation neighbours are not symmetric.
                d = Math.abs(image.pixels[atj - image.width] - image.pixels[atj + image.width]) + Math.abs(2F * image.pixels[atj] - image.pixels[atj - 2* image.width] - image.pixels[atj + 2* image.width]);

                // c > d for j: the rows two above and one below.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atj - 2*image.width + 1];
                    // If the wanted samples two rows up and one row down are equal, spread is 0
                    // and j gets that value whatever the known values say.
                    downRight = (double) image.pixels[atj + image.width + 1];
                    up = (double) image.pixels[atj - 2*image.width];
                    center = (double) image.pixels[atj];
                    down = (double) image.pixels[atj + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atj + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[atj - image.colStep + 1];
                    // d > c for j: one pixel left and two pixels right.
                    downRight = (double) image.pixels[atj + 2* image.colStep + 1];
                    up = (double) image.pixels[atj - image.colStep];
                    center = (double) image.pixels[atj];
                    down = (double) image.pixels[atj + 2* image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atj + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atj - image.colStep + 1];
                    // Tie for j: horizontal half.
                    downRight = (double) image.pixels[atj + 2*image.colStep + 1];
                    up = (double) image.pixels[atj - image.colStep];
                    center = (double) image.pixels[atj];
                    down = (double) image.pixels[atj + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of j's tie.
                    upRight = (double) image.pixels[atj - 2* image.width + 1];
                    downRight = (double) image.pixels[atj + image.width + 1];
                    up = (double) image.pixels[atj - 2* image.width];
                    center = (double) image.pixels[atj];
                    down = (double) image.pixels[atj + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average of the two halves for j.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atj + 1] = image.clamp(guess); // set B value
                }


                // R

                c = Math.abs(image.pixels[att - image.colStep] - image.pixels[att + image.colStep]) + Math.abs(2F * image.pixels[att] - image.pixels[att - 2*image.colStep] - image.pixels[att + 2*image.colStep]);
                // Site t, the last with two rows up, one row down, one pixel left and two pixels
                // right.
                d = Math.abs(image.pixels[att - image.width] - image.pixels[att + image.width]) + Math.abs(2F * image.pixels[att] - image.pixels[att - 2* image.width] - image.pixels[att + 2* image.width]);

                // c > d for t: vertical, from -2 * width and +width.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[att - 2*image.width + 1];
                    // With width 6000, t's wanted neighbours here are the entries t - 11999 and t
                    // + 6001, and its known ones t - 12000 and t + 6000.
                    downRight = (double) image.pixels[att + image.width + 1];
                    up = (double) image.pixels[att - 2*image.width];
                    center = (double) image.pixels[att];
                    down = (double) image.pixels[att + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[att + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[att - image.colStep + 1];
                    // d > c for t: horizontal, from -colStep and +2 * colStep.
                    downRight = (double) image.pixels[att + 2* image.colStep + 1];
                    up = (double) image.pixels[att - image.colStep];
                    center = (double) image.pixels[att];
                    down = (double) image.pixels[att + 2* image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[att + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[att - image.colStep + 1];
                    // Tie for t: horizontal half, as in t's d > c branch.
                    downRight = (double) image.pixels[att + 2*image.colStep + 1];
                    up = (double) image.pixels[att - image.colStep];
                    center = (double) image.pixels[att];
                    down = (double) image.pixels[att + 2*image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of t's tie, as in its c > d branch.
                    upRight = (double) image.pixels[att - 2* image.width + 1];
                    downRight = (double) image.pixels[att + image.width + 1];
                    up = (double) image.pixels[att - 2* image.width];
                    center = (double) image.pixels[att];
                    down = (double) image.pixels[att + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for t.
                    guess = (guess + guess2) / 2D;
                    image.pixels[att + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[ats - image.colStep] - image.pixels[ats + image.colStep]) + Math.abs(2F * image.pixels[ats] - image.pixels[ats - 2*image.colStep] - image.pixels[ats + 2*image.colStep]);
                // Sites s, i, g and q use two rows up and one down, and two pixels left and one
                // right, so both of their nearer neighbours lie below and to the right.
                d = Math.abs(image.pixels[ats - image.width] - image.pixels[ats + image.width]) + Math.abs(2F * image.pixels[ats] - image.pixels[ats - 2* image.width] - image.pixels[ats + 2* image.width]);

                // c > d for s: vertical, from -2 * width and +width.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[ats - 2*image.width + 1];
                    // Vertical estimate for s, read and bounded like every other site; only the
                    // neighbour indices differ.
                    downRight = (double) image.pixels[ats + image.width + 1];
                    up = (double) image.pixels[ats - 2*image.width];
                    center = (double) image.pixels[ats];
                    down = (double) image.pixels[ats + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ats + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[ats - 2* image.colStep + 1];
                    // d > c for s uses -2 * colStep and +colStep. With colStep 3, the wanted
                    // neighbours are the entries s - 5 and s + 4, and the known ones s - 6 and s +
                    // 3.
                    downRight = (double) image.pixels[ats + image.colStep + 1];
                    up = (double) image.pixels[ats - 2* image.colStep];
                    center = (double) image.pixels[ats];
                    down = (double) image.pixels[ats + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ats + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[ats - 2*image.colStep + 1];
                    // Tie for s: the horizontal half also uses two pixels left and one right.
                    downRight = (double) image.pixels[ats + image.colStep + 1];
                    up = (double) image.pixels[ats - 2*image.colStep];
                    center = (double) image.pixels[ats];
                    down = (double) image.pixels[ats + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of s's tie: two rows up, one row down.
                    upRight = (double) image.pixels[ats - 2* image.width + 1];
                    downRight = (double) image.pixels[ats + image.width + 1];
                    up = (double) image.pixels[ats - 2* image.width];
                    center = (double) image.pixels[ats];
                    down = (double) image.pixels[ats + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average for s; for example halves of 0.6 and 0.64 give 0.62.
                    guess = (guess + guess2) / 2D;
                    image.pixels[ats + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[ati - image.colStep] - image.pixels[ati + image.colStep]) + Math.abs(2F * image.pixels[ati] - image.pixels[ati - 2*image.colStep] - image.pixels[ati + 2*image.colStep]);
                // Site i has the same layout as s.
                d = Math.abs(image.pixels[ati - image.width] - image.pixels[ati + image.width]) + Math.abs(2F * image.pixels[ati] - image.pixels[ati - 2* image.width] - image.pixels[ati + 2* image.width]);

                // c > d for i: vertical, two rows up and one down.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[ati - 2*image.width + 1];
                    // Example for i: wanted 0.5 and 0.3, known 0.4 and 0.4, and known 0.1 at i
                    // give a guess of 0.1, which is raised to lo 0.3.
                    downRight = (double) image.pixels[ati + image.width + 1];
                    up = (double) image.pixels[ati - 2*image.width];
                    center = (double) image.pixels[ati];
                    down = (double) image.pixels[ati + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ati + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[ati - 2* image.colStep + 1];
                    // d > c for i: two pixels left and one right.
                    downRight = (double) image.pixels[ati + image.colStep + 1];
                    up = (double) image.pixels[ati - 2* image.colStep];
                    center = (double) image.pixels[ati];
                    down = (double) image.pixels[ati + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ati + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[ati - 2*image.colStep + 1];
                    // Tie for i: horizontal half.
                    downRight = (double) image.pixels[ati + image.colStep + 1];
                    up = (double) image.pixels[ati - 2*image.colStep];
                    center = (double) image.pixels[ati];
                    down = (double) image.pixels[ati + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of i's tie.
                    upRight = (double) image.pixels[ati - 2* image.width + 1];
                    downRight = (double) image.pixels[ati + image.width + 1];
                    up = (double) image.pixels[ati - 2* image.width];
                    center = (double) image.pixels[ati];
                    down = (double) image.pixels[ati + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for i.
                    guess = (guess + guess2) / 2D;
                    image.pixels[ati + 1] = image.clamp(guess); // set B value
                }

                // G

                c = Math.abs(image.pixels[atg - image.colStep] - image.pixels[atg + image.colStep]) + Math.abs(2F * image.pixels[atg] - image.pixels[atg - 2*image.colStep] - image.pixels[atg + 2*image.colStep]);
                // Site g uses the same pattern as s and i.
                d = Math.abs(image.pixels[atg - image.width] - image.pixels[atg + image.width]) + Math.abs(2F * image.pixels[atg] - image.pixels[atg - 2* image.width] - image.pixels[atg + 2* image.width]);

                // c > d for g: vertical neighbours at -2 * width and +width.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atg - 2*image.width + 1];
                    // Vertical estimate for g, bounded to the range of its two wanted samples.
                    downRight = (double) image.pixels[atg + image.width + 1];
                    up = (double) image.pixels[atg - 2*image.width];
                    center = (double) image.pixels[atg];
                    down = (double) image.pixels[atg + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atg + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[atg - 2* image.colStep + 1];
                    // d > c for g: horizontal neighbours at -2 * colStep and +colStep.
                    downRight = (double) image.pixels[atg + image.colStep + 1];
                    up = (double) image.pixels[atg - 2* image.colStep];
                    center = (double) image.pixels[atg];
                    down = (double) image.pixels[atg + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atg + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atg - 2*image.colStep + 1];
                    // Tie for g: horizontal half first.
                    downRight = (double) image.pixels[atg + image.colStep + 1];
                    up = (double) image.pixels[atg - 2*image.colStep];
                    center = (double) image.pixels[atg];
                    down = (double) image.pixels[atg + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of g's tie.
                    upRight = (double) image.pixels[atg - 2* image.width + 1];
                    downRight = (double) image.pixels[atg + image.width + 1];
                    up = (double) image.pixels[atg - 2* image.width];
                    center = (double) image.pixels[atg];
                    down = (double) image.pixels[atg + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average for g.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atg + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[atq - image.colStep] - image.pixels[atq + image.colStep]) + Math.abs(2F * image.pixels[atq] - image.pixels[atq - 2*image.colStep] - image.pixels[atq + 2*image.colStep]);
                // Site q is the last with two rows up, one row down, two pixels left and one pixel
                // right.
                d = Math.abs(image.pixels[atq - image.width] - image.pixels[atq + image.width]) + Math.abs(2F * image.pixels[atq] - image.pixels[atq - 2* image.width] - image.pixels[atq + 2* image.width]);

                // c > d for q: vertical.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atq - 2*image.width + 1];
                    // Vertical estimate for q from the rows two above and one below.
                    downRight = (double) image.pixels[atq + image.width + 1];
                    up = (double) image.pixels[atq - 2*image.width];
                    center = (double) image.pixels[atq];
                    down = (double) image.pixels[atq + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atq + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // d > c for q: two pixels left and one pixel right.
                    upRight = (double) image.pixels[atq - 2 * image.colStep + 1];
                    downRight = (double) image.pixels[atq + image.colStep + 1];
                    up = (double) image.pixels[atq - 2 * image.colStep];
                    center = (double) image.pixels[atq];
                    down = (double) image.pixels[atq + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atq + 1] = image.clamp(guess); // set B value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atq - 2*image.colStep + 1];
                    // Tie for q: horizontal half.
                    downRight = (double) image.pixels[atq + image.colStep + 1];
                    up = (double) image.pixels[atq - 2*image.colStep];
                    center = (double) image.pixels[atq];
                    down = (double) image.pixels[atq + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of q's tie.
                    upRight = (double) image.pixels[atq - 2*image.width + 1];
                    downRight = (double) image.pixels[atq + image.width + 1];
                    up = (double) image.pixels[atq - 2*image.width];
                    center = (double) image.pixels[atq];
                    down = (double) image.pixels[atq + image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for q.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atq + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[ato - image.colStep] - image.pixels[ato + image.colStep]) + Math.abs(2F * image.pixels[ato] - image.pixels[ato - 2*image.colStep] - image.pixels[ato + 2*image.colStep]);
                // Sites o, y, m and w use one row up and two rows down, and two pixels left and
                // one right, so their nearer neighbours lie above and to the right.
                d = Math.abs(image.pixels[ato - image.width] - image.pixels[ato + image.width]) + Math.abs(2F * image.pixels[ato] - image.pixels[ato - 2* image.width] - image.pixels[ato + 2* image.width]);

                // c > d for o: vertical, from -width and +2 * width.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[ato - image.width + 1];
                    // Vertical estimate for o. With width 6000, the wanted neighbours are the
                    // entries o - 5999 and o + 12001.
                    downRight = (double) image.pixels[ato + 2*image.width + 1];
                    up = (double) image.pixels[ato - image.width];
                    center = (double) image.pixels[ato];
                    down = (double) image.pixels[ato + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ato + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[ato - 2* image.colStep + 1];
                    // d > c for o: two pixels left and one right.
                    downRight = (double) image.pixels[ato + image.colStep + 1];
                    up = (double) image.pixels[ato - 2* image.colStep];
                    center = (double) image.pixels[ato];
                    down = (double) image.pixels[ato + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[ato + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[ato - 2 * image.colStep + 1];
                    // Tie for o: horizontal half from two pixels left and one right.
                    downRight = (double) image.pixels[ato + image.colStep + 1];
                    up = (double) image.pixels[ato - 2 * image.colStep];
                    center = (double) image.pixels[ato];
                    down = (double) image.pixels[ato + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of o's tie: one row up, two rows down.
                    upRight = (double) image.pixels[ato - image.width + 1];
                    downRight = (double) image.pixels[ato + 2 * image.width + 1];
                    up = (double) image.pixels[ato - image.width];
                    center = (double) image.pixels[ato];
                    down = (double) image.pixels[ato + 2 * image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for o.
                    guess = (guess + guess2) / 2D;
                    image.pixels[ato + 1] = image.clamp(guess); // set B value
                }

                // G

                c = Math.abs(image.pixels[aty - image.colStep] - image.pixels[aty + image.colStep]) + Math.abs(2F * image.pixels[aty] - image.pixels[aty - 2*image.colStep] - image.pixels[aty + 2*image.colStep]);
                // Site y has the same layout as o.
                d = Math.abs(image.pixels[aty - image.width] - image.pixels[aty + image.width]) + Math.abs(2F * image.pixels[aty] - image.pixels[aty - 2* image.width] - image.pixels[aty + 2* image.width]);

                // c > d for y: vertical.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[aty - image.width + 1];
                    // Vertical estimate for y, one row above and two below.
                    downRight = (double) image.pixels[aty + 2*image.width + 1];
                    up = (double) image.pixels[aty - image.width];
                    center = (double) image.pixels[aty];
                    down = (double) image.pixels[aty + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[aty + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[aty - 2* image.colStep + 1];
                    // d > c for y: two pixels left and one pixel right.
                    downRight = (double) image.pixels[aty + image.colStep + 1];
                    up = (double) image.pixels[aty - 2* image.colStep];
                    center = (double) image.pixels[aty];
                    down = (double) image.pixels[aty + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[aty + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[aty - 2*image.colStep + 1];
                    // Tie for y: horizontal half.
                    downRight = (double) image.pixels[aty + image.colStep + 1];
                    up = (double) image.pixels[aty - 2*image.colStep];
                    center = (double) image.pixels[aty];
                    down = (double) image.pixels[aty + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of y's tie.
                    upRight = (double) image.pixels[aty - image.width + 1];
                    downRight = (double) image.pixels[aty + 2* image.width + 1];
                    up = (double) image.pixels[aty - image.width];
                    center = (double) image.pixels[aty];
                    down = (double) image.pixels[aty + 2* image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average for y.
                    guess = (guess + guess2) / 2D;
                    image.pixels[aty + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[atm - image.colStep] - image.pixels[atm + image.colStep]) + Math.abs(2F * image.pixels[atm] - image.pixels[atm - 2*image.colStep] - image.pixels[atm + 2*image.colStep]);
                // Site m has the same layout as o and y.
                d = Math.abs(image.pixels[atm - image.width] - image.pixels[atm + image.width]) + Math.abs(2F * image.pixels[atm] - image.pixels[atm - 2* image.width] - image.pixels[atm + 2* image.width]);

                // c > d for m: vertical.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atm - image.width + 1];
                    // Vertical estimate for m from -width and +2 * width.
                    downRight = (double) image.pixels[atm + 2*image.width + 1];
                    up = (double) image.pixels[atm - image.width];
                    center = (double) image.pixels[atm];
                    down = (double) image.pixels[atm + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atm + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[atm - 2* image.colStep + 1];
                    // d > c for m: horizontal, from -2 * colStep and +colStep.
                    downRight = (double) image.pixels[atm + image.colStep + 1];
                    up = (double) image.pixels[atm - 2* image.colStep];
                    center = (double) image.pixels[atm];
                    down = (double) image.pixels[atm + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atm + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atm - 2*image.colStep + 1];
                    // Tie for m: horizontal half.
                    downRight = (double) image.pixels[atm + image.colStep + 1];
                    up = (double) image.pixels[atm - 2*image.colStep];
                    center = (double) image.pixels[atm];
                    down = (double) image.pixels[atm + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of m's tie.
                    upRight = (double) image.pixels[atm - image.width + 1];
                    downRight = (double) image.pixels[atm + 2* image.width + 1];
                    up = (double) image.pixels[atm - image.width];
                    center = (double) image.pixels[atm];
                    down = (double) image.pixels[atm + 2* image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Mean of both halves for m.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atm + 1] = image.clamp(guess); // set B value
                }

                // B

                c = Math.abs(image.pixels[atw - image.colStep] - image.pixels[atw + image.colStep]) + Math.abs(2F * image.pixels[atw] - image.pixels[atw - 2*image.colStep] - image.pixels[atw + 2*image.colStep]);
                // Site w, the last of the sixteen estimates in each block, with the same layout as
                // o, y and m.
                d = Math.abs(image.pixels[atw - image.width] - image.pixels[atw + image.width]) + Math.abs(2F * image.pixels[atw] - image.pixels[atw - 2* image.width] - image.pixels[atw + 2* image.width]);

                // c > d for w: vertical.
                if (c > d) {
                    // make average for Z from first and second brick (B)
                    upRight = (double) image.pixels[atw - image.width + 1];
                    // Vertical estimate for w from one row above and two below.
                    downRight = (double) image.pixels[atw + 2*image.width + 1];
                    up = (double) image.pixels[atw - image.width];
                    center = (double) image.pixels[atw];
                    down = (double) image.pixels[atw + 2*image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atw + 1] = image.clamp(guess); // set X value
                }
                else if (d > c) {
                    // make avg from the first and the second brick
                    upRight = (double) image.pixels[atw - 2* image.colStep + 1];
                    // d > c for w: two pixels left and one right.
                    downRight = (double) image.pixels[atw + image.colStep + 1];
                    up = (double) image.pixels[atw - 2* image.colStep];
                    center = (double) image.pixels[atw];
                    down = (double) image.pixels[atw + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    image.pixels[atw + 1] = image.clamp(guess); // set X value
                }
                else {
                    // make average for B, no preference
                    upRight = (double) image.pixels[atw - 2*image.colStep + 1];
                    // Tie for w: horizontal half.
                    downRight = (double) image.pixels[atw + image.colStep + 1];
                    up = (double) image.pixels[atw - 2*image.colStep];
                    center = (double) image.pixels[atw];
                    down = (double) image.pixels[atw + image.colStep];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess > lim_min) {
                        guess = lim_min;
                    } else if (guess < lim_max) {
                        guess = lim_max;
                    }
                    // Vertical half of w's tie.
                    upRight = (double) image.pixels[atw - image.width + 1];
                    downRight = (double) image.pixels[atw + 2* image.width + 1];
                    up = (double) image.pixels[atw - image.width];
                    center = (double) image.pixels[atw];
                    down = (double) image.pixels[atw + 2* image.width];
                    upDown = up + down + 0.00025;
                    sum = upRight + downRight + 0.00025;
                    guess1 = upRight + 1.0 * (center - up) / upDown * sum;
                    guess2 = downRight + 1.0 * (center - down) / upDown * sum;
                    hi = upRight;
                    lo = downRight;
                    if (downRight > hi) { hi = downRight; lo = upRight; }
                    lim_spread = hi - lo;
                    alpha = 0.5;
                    guess2 = alpha * guess1 + (1 -alpha) * guess2;
                    beta = 1.0;
                    lim_min = lo + beta * lim_spread;
                    lim_max = lo + (1-beta) * lim_spread;
                    if (guess2 > lim_min) {
                        guess2 = lim_min;
                    } else if (guess2 < lim_max) {
                        guess2 = lim_max;
                    }
                    // Average for w, after which every site of this block has its slot +1
                    // estimate.
                    guess = (guess + guess2) / 2D;
                    image.pixels[atw + 1] = image.clamp(guess); // set B value
                }

                // borders....
                image.pixels[atn - 1] = image.fillEdge((2F * image.pixels[atn - 1 - image.width] + 2F * image.pixels[atn - 1 - image.colStep] + image.pixels[atn - 1 + 2* image.width] + image.pixels[atn - 1 + 2* image.colStep]) / 6F, 1.0);
                // Each site then gets a value in the slot before it (index - 1), taken from that
                // same slot at four neighbours. The two one step away weigh 2 and the two two
                // steps away weigh 1, over a total weight of 6, and the nearer ones match the
                // site's nearer interpolation neighbours. For n, z, x and p the nearer ones are
                // above and to the left. Example: near 0.6 and 0.6 and far 0.3 and 0.3 give 3.0 /
                // 6 = 0.5, which is passed to image.fillEdge with 1.0.
                image.pixels[atz - 1] = image.fillEdge((2F * image.pixels[atz - 1 - image.width] + 2F * image.pixels[atz - 1 - image.colStep] + image.pixels[atz - 1 + 2* image.width] + image.pixels[atz - 1 + 2* image.colStep]) / 6F, 1.0);
                image.pixels[atx - 1] = image.fillEdge((2F * image.pixels[atx - 1 - image.width] + 2F * image.pixels[atx - 1 - image.colStep] + image.pixels[atx - 1 + 2* image.width] + image.pixels[atx - 1 + 2* image.colStep]) / 6F, 1.0);
                image.pixels[atp - 1] = image.fillEdge((2F * image.pixels[atp - 1 - image.width] + 2F * image.pixels[atp - 1 - image.colStep] + image.pixels[atp - 1 + 2* image.width] + image.pixels[atp - 1 + 2* image.colStep]) / 6F, 1.0);
                // For r, h, j and t, the nearer neighbours (weight 2) are to the left and below,
                // and the far ones are two rows up and two pixels right.
                image.pixels[atr - 1] = image.fillEdge((image.pixels[atr - 1 - 2* image.width] + 2F * image.pixels[atr - 1 - image.colStep] + 2F * image.pixels[atr - 1 + image.width] + image.pixels[atr - 1 + 2* image.colStep]) / 6F, 1.0);
                image.pixels[ath - 1] = image.fillEdge((image.pixels[ath - 1 - 2* image.width] + 2F * image.pixels[ath - 1 - image.colStep] + 2F * image.pixels[ath - 1 + image.width] + image.pixels[ath - 1 + 2* image.colStep]) / 6F, 1.0);
                image.pixels[atj - 1] = image.fillEdge((image.pixels[atj - 1 - 2* image.width] + 2F * image.pixels[atj - 1 - image.colStep] + 2F * image.pixels[atj - 1 + image.width] + image.pixels[atj - 1 + 2* image.colStep]) / 6F, 1.0);
                image.pixels[att - 1] = image.fillEdge((image.pixels[att - 1 - 2* image.width] + 2F * image.pixels[att - 1 - image.colStep] + 2F * image.pixels[att - 1 + image.width] + image.pixels[att - 1 + 2* image.colStep]) / 6F, 1.0);
                // For s, i, g and q, the nearer neighbours (weight 2) are below and to the right,
                // and the far ones are two rows up and two pixels left.
                image.pixels[ats - 1] = image.fillEdge((image.pixels[ats - 1 - 2* image.width] + image.pixels[ats - 1 - 2* image.colStep] + 2F * image.pixels[ats - 1 + image.width] + 2F * image.pixels[ats - 1 + image.colStep]) / 6F, 1.0);
                image.pixels[ati - 1] = image.fillEdge((image.pixels[ati - 1 - 2* image.width] + image.pixels[ati - 1 - 2* image.colStep] + 2F * image.pixels[ati - 1 + image.width] + 2F * image.pixels[ati - 1 + image.colStep]) / 6F, 1.0);
                image.pixels[atg - 1] = image.fillEdge((image.pixels[atg - 1 - 2* image.width] + image.pixels[atg - 1 - 2* image.colStep] + 2F * image.pixels[atg - 1 + image.width] + 2F * image.pixels[atg - 1 + image.colStep]) / 6F, 1.0);
                image.pixels[atq - 1] = image.fillEdge((image.pixels[atq - 1 - 2* image.width] + image.pixels[atq - 1 - 2* image.colStep] + 2F * image.pixels[atq - 1 + image.width] + 2F * image.pixels[atq - 1 + image.colStep]) / 6F, 1.0);
                // For o, y, m and w, the nearer neighbours (weight 2) are above and to the right,
                // and the far ones are two pixels left and two rows down.
                image.pixels[ato - 1] = image.fillEdge((2F * image.pixels[ato - 1 - image.width] + image.pixels[ato - 1 - 2* image.colStep] + image.pixels[ato - 1 + 2* image.width] + 2F * image.pixels[ato - 1 + image.colStep]) / 6F, 1.0);
                image.pixels[aty - 1] = image.fillEdge((2F * image.pixels[aty - 1 - image.width] + image.pixels[aty - 1 - 2* image.colStep] + image.pixels[aty - 1 + 2* image.width] + 2F * image.pixels[aty - 1 + image.colStep]) / 6F, 1.0);
                image.pixels[atm - 1] = image.fillEdge((2F * image.pixels[atm - 1 - image.width] + image.pixels[atm - 1 - 2* image.colStep] + image.pixels[atm - 1 + 2* image.width] + 2F * image.pixels[atm - 1 + image.colStep]) / 6F, 1.0);
                // These writes run after all sixteen estimates of the block and are computed in
                // float (6F) before fillEdge receives them.
                image.pixels[atw - 1] = image.fillEdge((2F * image.pixels[atw - 1 - image.width] + image.pixels[atw - 1 - 2* image.colStep] + image.pixels[atw - 1 + 2* image.width] + 2F * image.pixels[atw - 1 + image.colStep]) / 6F, 1.0);

            }
            // Per-block-row cancellation for the third pass; a cancel here leaves the first two
            // passes complete for the band.
            if (this.isCancelled()) return null;
        }

        // A cancel arriving during the last block row is caught here, so a cancelled run never
        // reports 100.
        if (this.isCancelled()) return null;
        // Completion is reported only when all three passes have covered the whole band.
        setProgress(100);
        // demosaic returns null on every path, so callers learn the outcome from progress,
        // cancellation and exceptions, not from a value.
        return null;

    }



    /**
     * SwingWorker calls this once the background work has ended, on the Swing event thread.
     */
    @Override
    public void done() {
        // Because the work has already ended, get() returns at once. An exception thrown inside
        // demosaic comes back wrapped in ExecutionException and is reported. Interruption and
        // cancellation are ignored, so a cancelled worker ends with no report.
        try {
            get();
        } catch (InterruptedException e) {
            // suppressed
        } catch (ExecutionException e) {
            // The exception goes to ErrorReporter together with this class's name as a string.
            ErrorReporter.report(e, new String("FloatAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException e) {
            // suppressed
        }
    }

    /**
     * Runs on the worker thread that SwingWorker supplies, not on the event thread.
     */
    @Override
    protected Object doInBackground() {
        // Returns demosaic's null, which done() collects through get().
        return demosaic();
    }
}
