/*
 * Runs a two-pass green interpolation over a horizontal band of a FloatXTransDemosaic's pixel
 * array on a SwingWorker background thread. The constructor trims the requested row range so a
 * six-row margin stays untouched at the top and bottom. doInBackground calls demosaicGreen, and
 * done reports any failure that escaped it. Both passes walk the band in 6x6 tiles and locate each
 * site through the image's red, green and blue offset fields. They write their results straight
 * back into image.pixels, and the second pass starts only after the first has covered the whole
 * band, so it reads the first pass's values as its input.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Extends the raw SwingWorker type, so doInBackground returns Object and a successful get() yields
 * null. Progress is reported only as 1 at the start and 100 at the end, never in between.
 */
class XTransGreenDemosaicWorker2
        extends SwingWorker {
    /**
     * First tile row visited. The constructor raises it to at least 6, so the top tiles sit six
     * rows below row 0 and their reads two rows upward stay inside the image.
     */
    private int startRow;
    /**
     * Exclusive bound on the starting row of tiles, lowered to height - 6. Tile starts therefore
     * stay at least six rows above the bottom, giving room for reads two rows downward.
     */
    private int endRow;
    /**
     * Image whose pixels array is both read and overwritten in place. Its rowStride and
     * pixelStride are element counts, and every index below is built from them.
     */
    final FloatXTransDemosaic image;

    /**
     * Only clamps the range and does no work. For example, with height 4000 a request for rows 0
     * to 4000 becomes 6 to 3994, so tiles start at rows 6, 12, ... 3990.
     */
    XTransGreenDemosaicWorker2(FloatXTransDemosaic image, int startRow, int endRow) {
        this.image = image;
        this.startRow = startRow;
        // Clamps upward only: a caller value above 6 is kept as given and is not rounded to a
        // multiple of 6, so tiles start at startRow plus multiples of 6.
        if (this.startRow < 6) this.startRow = 6;
        this.endRow = endRow;
        // If clamping leaves startRow at or above endRow, for instance when the image is 12 rows
        // high or less, both passes run zero iterations and the worker only sets progress.
        if (this.endRow > image.height - 6) this.endRow = image.height - 6;
    }

    /**
     * Always returns null. Any result lives in image.pixels. Pass one fills 20 sites per tile with
     * weighted or two-point means. Pass two re-estimates 16 of those sites by choosing between the
     * horizontal and vertical direction using gradients, then fills 8 more sites with two-point
     * means. Because pass two reads values written by pass one, the passes cannot be swapped or
     * merged into one loop.
     */
    protected Void demosaicGreen() {
        // Checked before any work, so a worker cancelled before it starts leaves the pixels
        // untouched and never reports progress.
        if (isCancelled()) return null;
        // Nonzero progress at the start lets listeners of the progress property see that the
        // background work has begun.
        setProgress(1);
        // First pass: weighted average of the neighbouring greens at every site of each 6x6 tile.
        for (int i = startRow; i < endRow; i += 6) {
            int j;
            // j is the array index of the first element of tile row i: row i times the number of
            // elements per row.
            j = image.rowStride * i;
            // Steps one tile (6 pixels) at a time and leaves a six-pixel margin at each side. For
            // example, with pixelStride 3 and rowStride 300, k runs 18, 36, ... 270, because 288
            // fails k < 282.
            for (int k = 6 * image.pixelStride; k < image.rowStride - 6 * image.pixelStride; k += 6 * image.pixelStride) {
                // l is the index of the tile's top-left element. Every site below is l plus one of
                // the image's per-tile offsets.
                int l = k + j;
                // Eight red offsets, four green offsets and eight blue offsets. Each write targets
                // the element one after a red offset or one before a blue or green offset, giving
                // the 20 elements this pass fills per tile.
                int m = l + image.redSiteOffset1;
                int n = l + image.redSiteOffset2;
                int o = l + image.redSiteOffset3;
                int p = l + image.redSiteOffset4;
                int q = l + image.redSiteOffset5;
                int r = l + image.redSiteOffset6;
                int s = l + image.redSiteOffset7;
                int t = l + image.redSiteOffset8;
                int ii = l + image.greenSiteOffset1;
                int jj = l + image.greenSiteOffset2;
                int kk = l + image.greenSiteOffset3;
                int ll = l + image.greenSiteOffset4;
                int mm = l + image.blueSiteOffset1;
                int nn = l + image.blueSiteOffset2;
                int oo = l + image.blueSiteOffset3;
                int pp = l + image.blueSiteOffset4;
                int qq = l + image.blueSiteOffset5;
                int rr = l + image.blueSiteOffset6;
                int ss = l + image.blueSiteOffset7;
                int tt = l + image.blueSiteOffset8;
                // Each of these sixteen estimates uses three adjacent neighbours at weight 2. A
                // fourth value, at weight 1, lies two steps away in the one direction whose
                // adjacent neighbour is left out. The weights total 7, so dividing by 7 gives a
                // weighted mean. For example, left 0.4, right 0.5 and below 0.6 with the value two
                // rows up at 0.3 give (0.8 + 1.0 + 1.2 + 0.3) / 7 ≈ 0.471.
                image.pixels[mm - 1] = XTransImage.clampTo((2.0f * image.pixels[mm - 1 - image.pixelStride] + 2.0f * image.pixels[mm - 1 + image.pixelStride] + 2.0f * image.pixels[mm - 1 + image.rowStride] + image.pixels[mm - 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                image.pixels[m + 1] = XTransImage.clampTo((2.0f * image.pixels[m + 1 - image.pixelStride] + 2.0f * image.pixels[m + 1 + image.pixelStride] + 2.0f * image.pixels[m + 1 + image.rowStride] + image.pixels[m + 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                // Here the omitted side is left: the value two pixels left gets weight 1, while
                // right, below and above get weight 2.
                image.pixels[n + 1] = XTransImage.clampTo((image.pixels[n + 1 - 2 * image.pixelStride] + 2.0f * image.pixels[n + 1 + image.pixelStride] + 2.0f * image.pixels[n + 1 + image.rowStride] + 2.0f * image.pixels[n + 1 - image.rowStride]) / 7.0f, 1.0);
                // The omitted side is right, so the value two pixels to the right carries weight
                // 1.
                image.pixels[o + 1] = XTransImage.clampTo((2.0f * image.pixels[o + 1 - image.pixelStride] + image.pixels[o + 1 + 2 * image.pixelStride] + 2.0f * image.pixels[o + 1 + image.rowStride] + 2.0f * image.pixels[o + 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[nn - 1] = XTransImage.clampTo((image.pixels[nn - 1 - 2 * image.pixelStride] + 2.0f * image.pixels[nn - 1 + image.pixelStride] + 2.0f * image.pixels[nn - 1 + image.rowStride] + 2.0f * image.pixels[nn - 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[oo - 1] = XTransImage.clampTo((2.0f * image.pixels[oo - 1 - image.pixelStride] + image.pixels[oo - 1 + 2 * image.pixelStride] + 2.0f * image.pixels[oo - 1 + image.rowStride] + 2.0f * image.pixels[oo - 1 - image.rowStride]) / 7.0f, 1.0);
                // The omitted side is below, so the value two rows down carries weight 1 and the
                // row above is used at weight 2.
                image.pixels[pp - 1] = XTransImage.clampTo((2.0f * image.pixels[pp - 1 - image.pixelStride] + 2.0f * image.pixels[pp - 1 + image.pixelStride] + image.pixels[pp - 1 + 2 * image.rowStride] + 2.0f * image.pixels[pp - 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[p + 1] = XTransImage.clampTo((2.0f * image.pixels[p + 1 - image.pixelStride] + 2.0f * image.pixels[p + 1 + image.pixelStride] + image.pixels[p + 1 + 2 * image.rowStride] + 2.0f * image.pixels[p + 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[q + 1] = XTransImage.clampTo((2.0f * image.pixels[q + 1 - image.pixelStride] + 2.0f * image.pixels[q + 1 + image.pixelStride] + 2.0f * image.pixels[q + 1 + image.rowStride] + image.pixels[q + 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                image.pixels[qq - 1] = XTransImage.clampTo((2.0f * image.pixels[qq - 1 - image.pixelStride] + 2.0f * image.pixels[qq - 1 + image.pixelStride] + 2.0f * image.pixels[qq - 1 + image.rowStride] + image.pixels[qq - 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                image.pixels[rr - 1] = XTransImage.clampTo((image.pixels[rr - 1 - 2 * image.pixelStride] + 2.0f * image.pixels[rr - 1 + image.pixelStride] + 2.0f * image.pixels[rr - 1 + image.rowStride] + 2.0f * image.pixels[rr - 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[ss - 1] = XTransImage.clampTo((2.0f * image.pixels[ss - 1 - image.pixelStride] + image.pixels[ss - 1 + 2 * image.pixelStride] + 2.0f * image.pixels[ss - 1 + image.rowStride] + 2.0f * image.pixels[ss - 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[r + 1] = XTransImage.clampTo((image.pixels[r + 1 - 2 * image.pixelStride] + 2.0f * image.pixels[r + 1 + image.pixelStride] + 2.0f * image.pixels[r + 1 + image.rowStride] + 2.0f * image.pixels[r + 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[s + 1] = XTransImage.clampTo((2.0f * image.pixels[s + 1 - image.pixelStride] + image.pixels[s + 1 + 2 * image.pixelStride] + 2.0f * image.pixels[s + 1 + image.rowStride] + 2.0f * image.pixels[s + 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[t + 1] = XTransImage.clampTo((2.0f * image.pixels[t + 1 - image.pixelStride] + 2.0f * image.pixels[t + 1 + image.pixelStride] + image.pixels[t + 1 + 2 * image.rowStride] + 2.0f * image.pixels[t + 1 - image.rowStride]) / 7.0f, 1.0);
                image.pixels[tt - 1] = XTransImage.clampTo((2.0f * image.pixels[tt - 1 - image.pixelStride] + 2.0f * image.pixels[tt - 1 + image.pixelStride] + image.pixels[tt - 1 + 2 * image.rowStride] + 2.0f * image.pixels[tt - 1 - image.rowStride]) / 7.0f, 1.0);
                // The four green-offset estimates are plain two-point means: horizontal for the
                // first and last, vertical for the middle two. For example, neighbours 0.3 and 0.5
                // give 0.4.
                image.pixels[ii - 1] = XTransImage.clampTo((image.pixels[ii - image.pixelStride - 1] + image.pixels[ii + image.pixelStride - 1]) / 2.0f, 1.0);
                image.pixels[jj - 1] = XTransImage.clampTo((image.pixels[jj - image.rowStride - 1] + image.pixels[jj + image.rowStride - 1]) / 2.0f, 1.0);
                image.pixels[kk - 1] = XTransImage.clampTo((image.pixels[kk - image.rowStride - 1] + image.pixels[kk + image.rowStride - 1]) / 2.0f, 1.0);
                image.pixels[ll - 1] = XTransImage.clampTo((image.pixels[ll - image.pixelStride - 1] + image.pixels[ll + image.pixelStride - 1]) / 2.0f, 1.0);
            }
            // Polled once per tile row. Cancellation therefore takes effect within one row of
            // tiles and can leave the band only partly processed by the first pass, with the
            // second pass never run.
            if (isCancelled()) return null;
        } // strong green data is in place.
        // Second pass: interpolate green along the direction with the smaller gradient.
        for (int i = startRow; i < endRow; i += 6) {
            int j;
            j = image.rowStride * i;
            // Same tile geometry as the first pass. The green offsets are not needed here because
            // their sites are not revisited.
            for (int k = 6 * image.pixelStride; k < image.rowStride - 6 * image.pixelStride; k += 6 * image.pixelStride) {
                int l = k + j;
                int m = l + image.redSiteOffset1;
                int n = l + image.redSiteOffset2;
                int o = l + image.redSiteOffset3;
                int p = l + image.redSiteOffset4;
                int q = l + image.redSiteOffset5;
                int r = l + image.redSiteOffset6;
                int s = l + image.redSiteOffset7;
                int t = l + image.redSiteOffset8;
                int mm = l + image.blueSiteOffset1;
                int nn = l + image.blueSiteOffset2;
                int oo = l + image.blueSiteOffset3;
                int pp = l + image.blueSiteOffset4;
                int qq = l + image.blueSiteOffset5;
                int rr = l + image.blueSiteOffset6;
                int ss = l + image.blueSiteOffset7;
                int tt = l + image.blueSiteOffset8;

                // Horizontal gradient: the difference between the left and right neighbours, plus
                // the second difference of the site's own first-pass value against the values two
                // pixels either side. For example, left 0.2, right 0.8, centre 0.5, and 0.4 and
                // 0.6 two pixels out give 0.6 + |1.0 - 1.0| = 0.6.
                double uh_a = Math.abs(image.pixels[m - image.pixelStride + 1] - image.pixels[m + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[m + 1] - image.pixels[m + 1 - 2 * image.pixelStride] - image.pixels[m + 1 + 2 * image.pixelStride]);
                // The vertical gradient is built the same way from the rows above and below. For
                // instance, if all four vertical values equal 0.5 and the centre is 0.5, it is 0.
                double uv_a = Math.abs(image.pixels[m - image.rowStride + 1] - image.pixels[m + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[m + 1] - image.pixels[m + 1 - 2 * image.rowStride] - image.pixels[m + 1 + 2 * image.rowStride]);
                // The stronger change lies across the weaker one, so the site is averaged along
                // the smoother direction. In the example above, 0.6 > 0 selects the vertical mean
                // (0.5 + 0.5) / 2 = 0.5.
                if (uh_a > uv_a) {
                    // Unlike the first pass, these directional results go through
                    // XTransImage.clamp rather than clampTo with a limit of 1.0.
                    image.pixels[m + 1] = XTransImage.clamp((image.pixels[m - image.rowStride + 1] + image.pixels[m + image.rowStride + 1]) / 2.0f);
                } else if (uv_a > uh_a) {
                    // The vertical gradient is larger, so the mean is taken along the row instead.
                    image.pixels[m + 1] = XTransImage.clamp((image.pixels[m - image.pixelStride + 1] + image.pixels[m + image.pixelStride + 1]) / 2.0f);
                } else {
                    // Equal gradients, including a flat area where both are 0, fall back to the
                    // mean of all four adjacent neighbours.
                    image.pixels[m + 1] = XTransImage.clamp((image.pixels[m - image.rowStride + 1] + image.pixels[m + image.rowStride + 1] + image.pixels[m - image.pixelStride + 1] + image.pixels[m + image.pixelStride + 1]) / 4.0f);
                }
                // The same test is repeated for each remaining red site. Writes happen in place,
                // so if a later site's neighbourhood includes an element already rewritten in this
                // tile, it reads the new value rather than the first-pass one.
                double uh_b = Math.abs(image.pixels[n - image.pixelStride + 1] - image.pixels[n + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[n + 1] - image.pixels[n + 1 - 2 * image.pixelStride] - image.pixels[n + 1 + 2 * image.pixelStride]);
                double uv_b = Math.abs(image.pixels[n - image.rowStride + 1] - image.pixels[n + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[n + 1] - image.pixels[n + 1 - 2 * image.rowStride] - image.pixels[n + 1 + 2 * image.rowStride]);
                if (uh_b > uv_b) {
                    image.pixels[n + 1] = XTransImage.clamp((image.pixels[n - image.rowStride + 1] + image.pixels[n + image.rowStride + 1]) / 2.0f);
                } else if (uv_b > uh_b) {
                    image.pixels[n + 1] = XTransImage.clamp((image.pixels[n - image.pixelStride + 1] + image.pixels[n + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[n + 1] = XTransImage.clamp((image.pixels[n - image.rowStride + 1] + image.pixels[n + image.rowStride + 1] + image.pixels[n - image.pixelStride + 1] + image.pixels[n + image.pixelStride + 1]) / 4.0f);
                }
                double uh_c = Math.abs(image.pixels[o - image.pixelStride + 1] - image.pixels[o + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[o + 1] - image.pixels[o + 1 - 2 * image.pixelStride] - image.pixels[o + 1 + 2 * image.pixelStride]);
                double uv_c = Math.abs(image.pixels[o - image.rowStride + 1] - image.pixels[o + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[o + 1] - image.pixels[o + 1 - 2 * image.rowStride] - image.pixels[o + 1 + 2 * image.rowStride]);
                if (uh_c > uv_c) {
                    image.pixels[o + 1] = XTransImage.clamp((image.pixels[o - image.rowStride + 1] + image.pixels[o + image.rowStride + 1]) / 2.0f);
                } else if (uv_c > uh_c) {
                    image.pixels[o + 1] = XTransImage.clamp((image.pixels[o - image.pixelStride + 1] + image.pixels[o + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[o + 1] = XTransImage.clamp((image.pixels[o - image.rowStride + 1] + image.pixels[o + image.rowStride + 1] + image.pixels[o - image.pixelStride + 1] + image.pixels[o + image.pixelStride + 1]) / 4.0f);
                }
                double uh_d = Math.abs(image.pixels[p - image.pixelStride + 1] - image.pixels[p + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[p + 1] - image.pixels[p + 1 - 2 * image.pixelStride] - image.pixels[p + 1 + 2 * image.pixelStride]);
                double uv_d = Math.abs(image.pixels[p - image.rowStride + 1] - image.pixels[p + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[p + 1] - image.pixels[p + 1 - 2 * image.rowStride] - image.pixels[p + 1 + 2 * image.rowStride]);
                if (uh_d > uv_d) {
                    image.pixels[p + 1] = XTransImage.clamp((image.pixels[p - image.rowStride + 1] + image.pixels[p + image.rowStride + 1]) / 2.0f);
                } else if (uv_d > uh_d) {
                    image.pixels[p + 1] = XTransImage.clamp((image.pixels[p - image.pixelStride + 1] + image.pixels[p + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[p + 1] = XTransImage.clamp((image.pixels[p - image.rowStride + 1] + image.pixels[p + image.rowStride + 1] + image.pixels[p - image.pixelStride + 1] + image.pixels[p + image.pixelStride + 1]) / 4.0f);
                }
                double uh_e = Math.abs(image.pixels[q - image.pixelStride + 1] - image.pixels[q + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[q + 1] - image.pixels[q + 1 - 2 * image.pixelStride] - image.pixels[q + 1 + 2 * image.pixelStride]);
                double uv_e = Math.abs(image.pixels[q - image.rowStride + 1] - image.pixels[q + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[q + 1] - image.pixels[q + 1 - 2 * image.rowStride] - image.pixels[q + 1 + 2 * image.rowStride]);
                if (uh_e > uv_e) {
                    image.pixels[q + 1] = XTransImage.clamp((image.pixels[q - image.rowStride + 1] + image.pixels[q + image.rowStride + 1]) / 2.0f);
                } else if (uv_e > uh_e) {
                    image.pixels[q + 1] = XTransImage.clamp((image.pixels[q - image.pixelStride + 1] + image.pixels[q + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[q + 1] = XTransImage.clamp((image.pixels[q - image.rowStride + 1] + image.pixels[q + image.rowStride + 1] + image.pixels[q - image.pixelStride + 1] + image.pixels[q + image.pixelStride + 1]) / 4.0f);
                }
                double uh_f = Math.abs(image.pixels[r - image.pixelStride + 1] - image.pixels[r + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[r + 1] - image.pixels[r + 1 - 2 * image.pixelStride] - image.pixels[r + 1 + 2 * image.pixelStride]);
                double uv_f = Math.abs(image.pixels[r - image.rowStride + 1] - image.pixels[r + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[r + 1] - image.pixels[r + 1 - 2 * image.rowStride] - image.pixels[r + 1 + 2 * image.rowStride]);
                if (uh_f > uv_f) {
                    image.pixels[r + 1] = XTransImage.clamp((image.pixels[r - image.rowStride + 1] + image.pixels[r + image.rowStride + 1]) / 2.0f);
                } else if (uv_f > uh_f) {
                    image.pixels[r + 1] = XTransImage.clamp((image.pixels[r - image.pixelStride + 1] + image.pixels[r + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[r + 1] = XTransImage.clamp((image.pixels[r - image.rowStride + 1] + image.pixels[r + image.rowStride + 1] + image.pixels[r - image.pixelStride + 1] + image.pixels[r + image.pixelStride + 1]) / 4.0f);
                }
                double uh_g = Math.abs(image.pixels[s - image.pixelStride + 1] - image.pixels[s + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[s + 1] - image.pixels[s + 1 - 2 * image.pixelStride] - image.pixels[s + 1 + 2 * image.pixelStride]);
                double uv_g = Math.abs(image.pixels[s - image.rowStride + 1] - image.pixels[s + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[s + 1] - image.pixels[s + 1 - 2 * image.rowStride] - image.pixels[s + 1 + 2 * image.rowStride]);
                if (uh_g > uv_g) {
                    image.pixels[s + 1] = XTransImage.clamp((image.pixels[s - image.rowStride + 1] + image.pixels[s + image.rowStride + 1]) / 2.0f);
                } else if (uv_g > uh_g) {
                    image.pixels[s + 1] = XTransImage.clamp((image.pixels[s - image.pixelStride + 1] + image.pixels[s + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[s + 1] = XTransImage.clamp((image.pixels[s - image.rowStride + 1] + image.pixels[s + image.rowStride + 1] + image.pixels[s - image.pixelStride + 1] + image.pixels[s + image.pixelStride + 1]) / 4.0f);
                }
                double uh_h = Math.abs(image.pixels[t - image.pixelStride + 1] - image.pixels[t + image.pixelStride + 1]) + Math.abs(2.0f * image.pixels[t + 1] - image.pixels[t + 1 - 2 * image.pixelStride] - image.pixels[t + 1 + 2 * image.pixelStride]);
                double uv_h = Math.abs(image.pixels[t - image.rowStride + 1] - image.pixels[t + image.rowStride + 1]) + Math.abs(2.0f * image.pixels[t + 1] - image.pixels[t + 1 - 2 * image.rowStride] - image.pixels[t + 1 + 2 * image.rowStride]);
                if (uh_h > uv_h) {
                    image.pixels[t + 1] = XTransImage.clamp((image.pixels[t - image.rowStride + 1] + image.pixels[t + image.rowStride + 1]) / 2.0f);
                } else if (uv_h > uh_h) {
                    image.pixels[t + 1] = XTransImage.clamp((image.pixels[t - image.pixelStride + 1] + image.pixels[t + image.pixelStride + 1]) / 2.0f);
                } else {
                    image.pixels[t + 1] = XTransImage.clamp((image.pixels[t - image.rowStride + 1] + image.pixels[t + image.rowStride + 1] + image.pixels[t - image.pixelStride + 1] + image.pixels[t + image.pixelStride + 1]) / 4.0f);
                }
                // Blue-offset sites use the element one before the offset, the same element the
                // first pass wrote for them, so the centre term compares against that earlier
                // estimate.
                double uh_ii = Math.abs(image.pixels[mm - image.pixelStride - 1] - image.pixels[mm + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[mm - 1] - image.pixels[mm - 1 - 2 * image.pixelStride] - image.pixels[mm - 1 + 2 * image.pixelStride]);
                double uv_ii = Math.abs(image.pixels[mm - image.rowStride - 1] - image.pixels[mm + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[mm - 1] - image.pixels[mm - 1 - 2 * image.rowStride] - image.pixels[mm - 1 + 2 * image.rowStride]);
                if (uh_ii > uv_ii) {
                    image.pixels[mm - 1] = XTransImage.clamp((image.pixels[mm - image.rowStride - 1] + image.pixels[mm + image.rowStride - 1]) / 2.0f);
                } else if (uv_ii > uh_ii) {
                    image.pixels[mm - 1] = XTransImage.clamp((image.pixels[mm - image.pixelStride - 1] + image.pixels[mm + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[mm - 1] = XTransImage.clamp((image.pixels[mm - image.rowStride - 1] + image.pixels[mm + image.rowStride - 1] + image.pixels[mm - image.pixelStride - 1] + image.pixels[mm + image.pixelStride - 1]) / 4.0f);
                }
                double uh_jj = Math.abs(image.pixels[nn - image.pixelStride - 1] - image.pixels[nn + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[nn - 1] - image.pixels[nn - 1 - 2 * image.pixelStride] - image.pixels[nn - 1 + 2 * image.pixelStride]);
                double uv_jj = Math.abs(image.pixels[nn - image.rowStride - 1] - image.pixels[nn + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[nn - 1] - image.pixels[nn - 1 - 2 * image.rowStride] - image.pixels[nn - 1 + 2 * image.rowStride]);
                if (uh_jj > uv_jj) {
                    image.pixels[nn - 1] = XTransImage.clamp((image.pixels[nn - image.rowStride - 1] + image.pixels[nn + image.rowStride - 1]) / 2.0f);
                } else if (uv_jj > uh_jj) {
                    image.pixels[nn - 1] = XTransImage.clamp((image.pixels[nn - image.pixelStride - 1] + image.pixels[nn + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[nn - 1] = XTransImage.clamp((image.pixels[nn - image.rowStride - 1] + image.pixels[nn + image.rowStride - 1] + image.pixels[nn - image.pixelStride - 1] + image.pixels[nn + image.pixelStride - 1]) / 4.0f);
                }
                double uh_kk = Math.abs(image.pixels[oo - image.pixelStride - 1] - image.pixels[oo + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[oo - 1] - image.pixels[oo - 1 - 2 * image.pixelStride] - image.pixels[oo - 1 + 2 * image.pixelStride]);
                double uv_kk = Math.abs(image.pixels[oo - image.rowStride - 1] - image.pixels[oo + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[oo - 1] - image.pixels[oo - 1 - 2 * image.rowStride] - image.pixels[oo - 1 + 2 * image.rowStride]);
                if (uh_kk > uv_kk) {
                    image.pixels[oo - 1] = XTransImage.clamp((image.pixels[oo - image.rowStride - 1] + image.pixels[oo + image.rowStride - 1]) / 2.0f);
                } else if (uv_kk > uh_kk) {
                    image.pixels[oo - 1] = XTransImage.clamp((image.pixels[oo - image.pixelStride - 1] + image.pixels[oo + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[oo - 1] = XTransImage.clamp((image.pixels[oo - image.rowStride - 1] + image.pixels[oo + image.rowStride - 1] + image.pixels[oo - image.pixelStride - 1] + image.pixels[oo + image.pixelStride - 1]) / 4.0f);
                }
                double uh_ll = Math.abs(image.pixels[pp - image.pixelStride - 1] - image.pixels[pp + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[pp - 1] - image.pixels[pp - 1 - 2 * image.pixelStride] - image.pixels[pp - 1 + 2 * image.pixelStride]);
                double uv_ll = Math.abs(image.pixels[pp - image.rowStride - 1] - image.pixels[pp + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[pp - 1] - image.pixels[pp - 1 - 2 * image.rowStride] - image.pixels[pp - 1 + 2 * image.rowStride]);
                if (uh_ll > uv_ll) {
                    image.pixels[pp - 1] = XTransImage.clamp((image.pixels[pp - image.rowStride - 1] + image.pixels[pp + image.rowStride - 1]) / 2.0f);
                } else if (uv_ll > uh_ll) {
                    image.pixels[pp - 1] = XTransImage.clamp((image.pixels[pp - image.pixelStride - 1] + image.pixels[pp + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[pp - 1] = XTransImage.clamp((image.pixels[pp - image.rowStride - 1] + image.pixels[pp + image.rowStride - 1] + image.pixels[pp - image.pixelStride - 1] + image.pixels[pp + image.pixelStride - 1]) / 4.0f);
                }
                double uh_mm = Math.abs(image.pixels[qq - image.pixelStride - 1] - image.pixels[qq + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[qq - 1] - image.pixels[qq - 1 - 2 * image.pixelStride] - image.pixels[qq - 1 + 2 * image.pixelStride]);
                double uv_mm = Math.abs(image.pixels[qq - image.rowStride - 1] - image.pixels[qq + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[qq - 1] - image.pixels[qq - 1 - 2 * image.rowStride] - image.pixels[qq - 1 + 2 * image.rowStride]);
                if (uh_mm > uv_mm) {
                    image.pixels[qq - 1] = XTransImage.clamp((image.pixels[qq - image.rowStride - 1] + image.pixels[qq + image.rowStride - 1]) / 2.0f);
                } else if (uv_mm > uh_mm) {
                    image.pixels[qq - 1] = XTransImage.clamp((image.pixels[qq - image.pixelStride - 1] + image.pixels[qq + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[qq - 1] = XTransImage.clamp((image.pixels[qq - image.rowStride - 1] + image.pixels[qq + image.rowStride - 1] + image.pixels[qq - image.pixelStride - 1] + image.pixels[qq + image.pixelStride - 1]) / 4.0f);
                }
                double uh_nn = Math.abs(image.pixels[rr - image.pixelStride - 1] - image.pixels[rr + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[rr - 1] - image.pixels[rr - 1 - 2 * image.pixelStride] - image.pixels[rr - 1 + 2 * image.pixelStride]);
                double uv_nn = Math.abs(image.pixels[rr - image.rowStride - 1] - image.pixels[rr + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[rr - 1] - image.pixels[rr - 1 - 2 * image.rowStride] - image.pixels[rr - 1 + 2 * image.rowStride]);
                if (uh_nn > uv_nn) {
                    image.pixels[rr - 1] = XTransImage.clamp((image.pixels[rr - image.rowStride - 1] + image.pixels[rr + image.rowStride - 1]) / 2.0f);
                } else if (uv_nn > uh_nn) {
                    image.pixels[rr - 1] = XTransImage.clamp((image.pixels[rr - image.pixelStride - 1] + image.pixels[rr + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[rr - 1] = XTransImage.clamp((image.pixels[rr - image.rowStride - 1] + image.pixels[rr + image.rowStride - 1] + image.pixels[rr - image.pixelStride - 1] + image.pixels[rr + image.pixelStride - 1]) / 4.0f);
                }
                double uh_oo = Math.abs(image.pixels[ss - image.pixelStride - 1] - image.pixels[ss + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[ss - 1] - image.pixels[ss - 1 - 2 * image.pixelStride] - image.pixels[ss - 1 + 2 * image.pixelStride]);
                double uv_oo = Math.abs(image.pixels[ss - image.rowStride - 1] - image.pixels[ss + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[ss - 1] - image.pixels[ss - 1 - 2 * image.rowStride] - image.pixels[ss - 1 + 2 * image.rowStride]);
                if (uh_oo > uv_oo) {
                    image.pixels[ss - 1] = XTransImage.clamp((image.pixels[ss - image.rowStride - 1] + image.pixels[ss + image.rowStride - 1]) / 2.0f);
                } else if (uv_oo > uh_oo) {
                    image.pixels[ss - 1] = XTransImage.clamp((image.pixels[ss - image.pixelStride - 1] + image.pixels[ss + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[ss - 1] = XTransImage.clamp((image.pixels[ss - image.rowStride - 1] + image.pixels[ss + image.rowStride - 1] + image.pixels[ss - image.pixelStride - 1] + image.pixels[ss + image.pixelStride - 1]) / 4.0f);
                }
                double uh_pp = Math.abs(image.pixels[tt - image.pixelStride - 1] - image.pixels[tt + image.pixelStride - 1]) + Math.abs(2.0f * image.pixels[tt - 1] - image.pixels[tt - 1 - 2 * image.pixelStride] - image.pixels[tt - 1 + 2 * image.pixelStride]);
                double uv_pp = Math.abs(image.pixels[tt - image.rowStride - 1] - image.pixels[tt + image.rowStride - 1]) + Math.abs(2.0f * image.pixels[tt - 1] - image.pixels[tt - 1 - 2 * image.rowStride] - image.pixels[tt - 1 + 2 * image.rowStride]);
                if (uh_pp > uv_pp) {
                    image.pixels[tt - 1] = XTransImage.clamp((image.pixels[tt - image.rowStride - 1] + image.pixels[tt + image.rowStride - 1]) / 2.0f);
                } else if (uv_pp > uh_pp) {
                    image.pixels[tt - 1] = XTransImage.clamp((image.pixels[tt - image.pixelStride - 1] + image.pixels[tt + image.pixelStride - 1]) / 2.0f);
                } else {
                    image.pixels[tt - 1] = XTransImage.clamp((image.pixels[tt - image.rowStride - 1] + image.pixels[tt + image.rowStride - 1] + image.pixels[tt - image.pixelStride - 1] + image.pixels[tt + image.pixelStride - 1]) / 4.0f);
                }
                // The last eight writes fill the element two before each blue offset with a
                // two-point mean. The mean is vertical for pp, mm, qq and tt and horizontal for
                // nn, oo, ss and rr. They run after the directional updates, so any neighbour
                // rewritten above in this tile is read in its new value.
                image.pixels[pp - 2] = XTransImage.clampTo((image.pixels[pp - 2 - image.rowStride] + image.pixels[pp - 2 + image.rowStride]) / 2.0f, 1.0);
                image.pixels[nn - 2] = XTransImage.clampTo((image.pixels[nn - 2 - image.pixelStride] + image.pixels[nn - 2 + image.pixelStride]) / 2.0f, 1.0);
                image.pixels[oo - 2] = XTransImage.clampTo((image.pixels[oo - 2 - image.pixelStride] + image.pixels[oo - 2 + image.pixelStride]) / 2.0f, 1.0);
                image.pixels[mm - 2] = XTransImage.clampTo((image.pixels[mm - 2 - image.rowStride] + image.pixels[mm - 2 + image.rowStride]) / 2.0f, 1.0);
                image.pixels[ss - 2] = XTransImage.clampTo((image.pixels[ss - 2 - image.pixelStride] + image.pixels[ss - 2 + image.pixelStride]) / 2.0f, 1.0);
                image.pixels[rr - 2] = XTransImage.clampTo((image.pixels[rr - 2 - image.pixelStride] + image.pixels[rr - 2 + image.pixelStride]) / 2.0f, 1.0);
                image.pixels[qq - 2] = XTransImage.clampTo((image.pixels[qq - 2 - image.rowStride] + image.pixels[qq - 2 + image.rowStride]) / 2.0f, 1.0);
                image.pixels[tt - 2] = XTransImage.clampTo((image.pixels[tt - 2 - image.rowStride] + image.pixels[tt - 2 + image.rowStride]) / 2.0f, 1.0);

            }
            // As in the first pass, cancellation is noticed only between tile rows.
            if (isCancelled()) return null;
        }
        // Catches a cancellation that arrives after the last row's check, so progress reaches 100
        // only when both passes have finished every tile row.
        if (isCancelled()) return null;
        setProgress(100);
        // The Void return carries no data. The result is the modified image.pixels.
        return null;
    }

    /**
     * Called once the background work finishes or the worker is cancelled. In the SwingWorker
     * contract it runs on the Event Dispatch Thread. get() does not block here and serves only to
     * surface how the work ended.
     */
    @Override
    public void done() {
        // get() rethrows any exception thrown inside demosaicGreen wrapped in ExecutionException,
        // and throws CancellationException if cancel was called.
        try {
            get();
        } catch (InterruptedException e) {
            //Do nothing, operation not completed
        } catch (ExecutionException e) {
            // Failures are passed to ErrorReporter with a fixed label string. Interruption and
            // cancellation are ignored, so a cancelled run produces no report.
            ErrorReporter.report(e, new String("FloatAdaptiveXTransGreenDemosaicWorker"));
        } catch (CancellationException e) {
            //Do nothing
        }
    }

    /**
     * Runs on a SwingWorker background thread. The pixel array is therefore modified off the Event
     * Dispatch Thread while the worker runs.
     */
    @Override
    protected Object doInBackground() {
        // Returns demosaicGreen's null, which get() later hands back on success.
        return demosaicGreen();
    }
}
