/*
 * Fills the missing 16-bit colour samples of a ShortXTransDemosaic in place for one band of rows,
 * running as a SwingWorker whose doInBackground calls demosaic on a background thread. demosaic
 * walks the band's 6x6 cells three times, reading neighbours from image.pixels and writing each
 * estimate straight back into that same array, so each pass sees what the passes before it stored.
 * Slot +1 and slot +2 estimates blend a neighbour pair with a ratio-scaled guide difference and
 * are clamped to that pair; slot -1 values come from a fixed 2:2:1:1 weighted average. Progress
 * goes from 1 to 100, cancellation is polled after each row of cells, and done reports failures of
 * the background run.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fills the missing samples of an ShortXTransDemosaic in place, one band of rows per worker, working in
 * 6x6 cells. Three passes run in order. The first fills slot +1 at the k, l, u and v sites. The
 * second fills slot +2 at the eight ring sites. The third fills slot +1 at sixteen more sites,
 * choosing the direction by gradient, and then slot -1 at those sites from a weighted average.
 * Each pass covers the whole band before the next one starts, because later passes read what
 * earlier ones wrote.
 */
class ShortAdaptiveXTransDemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * First row used as a cell origin. The constructor raises it to 6 when lower, and every pass
     * visits origins startRow, startRow + 6, startRow + 12 and so on, so the band's cell grid is
     * anchored here. A band that starts on row 10 puts its origins on rows 10, 16 and 22, while a
     * band requested from row 0 uses rows 6, 12 and 18.
     */
    private int startRow;
    /**
     * Exclusive limit for cell origins, lowered to height - 6 by the constructor. An origin must
     * be below it, so with height 4000 and startRow 6 the limit is 3994 and the last origin
     * visited is 3990, because 3996 is not below 3994.
     */
    private int endRow;
    /**
     * The image whose pixels array this worker reads and overwrites in place; no copy is taken, so
     * all three passes see one another's writes. rowStride, colStride, height and the site offsets
     * are read from it on every use rather than cached in the worker.
     */
    final ShortXTransDemosaic image;

    /**
     * Stores the image and clamps the requested band so that no cell origin falls in the first or
     * last six rows. After clamping the band can be empty: for a 10-row image the limits become 6
     * and 4, the row loops in demosaic never run, and the worker only reports progress 1 and then
     * 100.
     */
    ShortAdaptiveXTransDemosaicWorker(ShortXTransDemosaic image, int startRow, int endRow) {
        this.image = image;
        this.startRow = startRow;
        // A requested start below 6, including 0 or a negative value, becomes 6; a start of 6 or
        // more is kept as given, even when it is not a multiple of 6.
        if (this.startRow < 6) {
            this.startRow = 6;
        }
        this.endRow = endRow;
        // The end is only ever lowered: a request of 4000 on a 4000-row image becomes 3994, while
        // a request already below height - 6 is kept. If the result is at or below startRow, every
        // pass in demosaic skips its loop body entirely.
        if (this.endRow > image.height - 6) {
            this.endRow = image.height - 6;
        }
    }

    /**
     * Runs the three passes over the band and returns null on every path, so callers learn of
     * completion through done, the progress property or the pixel array itself. It takes no lock
     * while writing image.pixels, and each step reads samples from the same array that the earlier
     * steps of this call have just written.
     */
    protected Void demosaic() {
        // Checked before anything is written, so a worker cancelled before it starts leaves the
        // band untouched and never moves progress off its initial 0.
        if (isCancelled()) {
            return null;
        }
        // SwingWorker fires a progress property change only when the value changes; moving from 0
        // to 1 lets listeners see that this band has started. No value between 1 and 100 is ever
        // set, so listeners see 100 only once every pass has finished.
        setProgress(1);

        // Step 1: fill channel +1 at the k, l, u and v positions of each 6x6 cell
        for (int y = startRow; y < this.endRow; y += 6) {
            // Array index of the first element of row y; rowStride counts array elements per row,
            // which is why pixel-column steps below are multiplied by colStride.
            int pos = y * image.rowStride;
            // Cell columns start 6 pixel columns in and stop before the last 6, stepping one cell,
            // 6 * colStride elements, at a time. With colStride 3 and rowStride 600, x takes 18,
            // 36, ... 564, so cell origins sit on pixel columns 6 to 188 and the last cell ends on
            // column 193.
            for (int x = 6 * image.colStride; x < image.rowStride - 6 * image.colStride; x += 6 * image.colStride) {
                // Index of the cell origin; every site in the cell is found by adding one of the
                // image's fixed offsets to it, so the same offsets serve every cell in every band.
                int center = pos + x;

                // Step 1 touches only these four sites; each gets its slot +1, the element one
                // past the site index, written once per cell.
                int k_center = center + image.offsetK;
                int l_center = center + image.offsetL;
                int u_center = center + image.offsetU;
                int v_center = center + image.offsetV;

                // Stencil for k: k_N and k_S are slot +1 of the pixels one row above and one row
                // below k, k_W and k_E are slot 0 of those same two pixels, and k_C is slot 0 of k
                // itself. Slot 0 acts as the guide whose local step is carried onto the slot +1
                // pair. Masking with 0xffff reads each element as an unsigned value from 0 to
                // 65535 before it is widened to double.
                double k_N = image.pixels[k_center - image.rowStride + 1] & 0xffff;
                double k_S = image.pixels[k_center + image.rowStride + 1] & 0xffff;
                double k_W = image.pixels[k_center - image.rowStride] & 0xffff;
                double k_C = image.pixels[k_center] & 0xffff;
                double k_E = image.pixels[k_center + image.rowStride] & 0xffff;

                // Both sums have 16 added, so each is at least 16 and the divisions below never
                // divide by zero; where all four samples are 0 the scale factor dlv / drv is 16 /
                // 16 = 1. drv sums the guide pair and dlv the target pair.
                double drv = 16d + k_W + k_E;
                double dlv = 16d + k_N + k_S;
                // Upper estimate: the upper neighbour's target value plus the guide step from that
                // neighbour to k, scaled by dlv / drv; evaluation runs left to right as ((k_C -
                // k_W) / drv) * dlv. With k_N 1000, k_S 1200, k_W 500, k_E 700 and k_C 650, drv is
                // 1216, dlv is 2216 and Rprv = 1000 + 150 * 2216 / 1216, about 1273.36.
                double Rprv = k_N + 1d * (k_C - k_W) / drv * dlv;
                // Lower estimate from the other neighbour with the same scale; in the example 1200
                // + (650 - 700) * 2216 / 1216, about 1108.88. When k_C equals the mean of k_W and
                // k_E the two corrections cancel in the average, and the result is simply the mean
                // of k_N and k_S.
                double Rplv = k_S + 1d * (k_C - k_E) / drv * dlv;
                double Gmrv = k_N;
                double Gmlv = k_S;
                // Orders the target pair so Gmrv holds the larger and Gmlv the smaller value. On
                // equal values the first assignment stands and the range below is 0, which pins
                // the result to that shared value.
                if (k_S > k_N) {
                    Gmrv = k_S;
                    Gmlv = k_N;
                }
                // Width of the allowed interval, never negative, so Gmlv + 0 * Gavr and Gmlv + 1 *
                // Gavr in the clamp are exactly the smaller and the larger neighbour.
                double Gavr = (Gmrv - Gmlv);
                // Mean of the two directional estimates; in the example (1273.36 + 1108.88) / 2 is
                // about 1191.12, which lies inside 1000..1200 and is kept unchanged.
                double Rplm1 = (Rprv + Rplv) * 0.5d;
                // Clamp between the two neighbouring samples
                if (Rplm1 > Gmlv + 1d * Gavr) {
                    // Reached when the mean overshoots the larger neighbour: raising k_C to 900 in
                    // the example gives about 1728.95 and 1564.47, mean 1646.71, which is cut to
                    // 1200. A steep guide step therefore never yields a value brighter than both
                    // real neighbours.
                    Rplm1 = Gmlv + 1d * Gavr;
                } else if (Rplm1 < Gmlv + 0d * Gavr) {
                    // Mirror of the branch above: a mean under the smaller neighbour, as happens
                    // when k_C lies well below both guide values, is raised to that neighbour.
                    Rplm1 = Gmlv + 0d * Gavr;
                }
                // Stores the clamped value through toSample into slot +1 of k. The write is in
                // place, so any later block or pass that reads this element sees the new value.
                image.pixels[k_center + 1] = ShortXTransDemosaic.toSample(Rplm1);

                // l repeats the k computation on a horizontal stencil: the pair comes from the
                // pixels one column left and one column right, colStride elements away, with N, S,
                // W, E and C playing the same roles as in the k block.
                double l_N = image.pixels[l_center - image.colStride + 1] & 0xffff;
                double l_S = image.pixels[l_center + image.colStride + 1] & 0xffff;
                double l_W = image.pixels[l_center - image.colStride] & 0xffff;
                double l_C = image.pixels[l_center] & 0xffff;
                double l_E = image.pixels[l_center + image.colStride] & 0xffff;

                // dlh is the guide sum and dlb the target sum here; the names differ from the k
                // block, but the scale factor is again target sum over guide sum, each offset by
                // 16.
                double dlh = 16d + l_W + l_E;
                double dlb = 16d + l_N + l_S;
                double Rprh = l_N + 1d * (l_C - l_W) / dlh * dlb;
                double Rplh = l_S + 1d * (l_C - l_E) / dlh * dlb;
                double Gmrh = l_N;
                double Gmlh = l_S;
                if (l_S > l_N) {
                    Gmrh = l_S;
                    Gmlh = l_N;
                }
                double Gavh = (Gmrh - Gmlh);
                // If l_N and l_S are equal, say both 2000, Gavh is 0 and the clamp below sets
                // Rplm2 to 2000 whatever the mean was, because the upper and lower bounds
                // coincide.
                double Rplm2 = (Rprh + Rplh) * 0.5d;
                // Clamp between the two neighbouring samples
                if (Rplm2 > Gmlh + 1d * Gavh) {
                    Rplm2 = Gmlh + 1d * Gavh;
                } else if (Rplm2 < Gmlh + 0d * Gavh) {
                    Rplm2 = Gmlh + 0d * Gavh;
                }
                // Writes slot +1 of l; any later block in this pass whose stencil reaches this
                // element reads the new value rather than the one present before step 1 began.
                image.pixels[l_center + 1] = ShortXTransDemosaic.toSample(Rplm2);

                // u uses the same horizontal stencil as l, one column on each side of the site.
                double u_N = image.pixels[u_center - image.colStride + 1] & 0xffff;
                double u_S = image.pixels[u_center + image.colStride + 1] & 0xffff;
                double u_W = image.pixels[u_center - image.colStride] & 0xffff;
                double u_C = image.pixels[u_center] & 0xffff;
                double u_E = image.pixels[u_center + image.colStride] & 0xffff;

                // Example of the lower clamp: u_N 300, u_S 500, u_W 900, u_E 1100 and u_C 400 give
                // duh 2016, dub 816 and estimates of about 97.62 and 216.67; their mean, about
                // 157.14, is below u_N and is raised to 300.
                double duh = 16d + u_W + u_E;
                double dub = 16d + u_N + u_S;
                double Rpruh = u_N + 1d * (u_C - u_W) / duh * dub;
                double Rpluh = u_S + 1d * (u_C - u_E) / duh * dub;
                double Gmruh = u_N;
                double Gmluh = u_S;
                if (u_S > u_N) {
                    Gmruh = u_S;
                    Gmluh = u_N;
                }
                double Gavuh = (Gmruh - Gmluh);
                double Rplm3 = (Rpruh + Rpluh) * 0.5d;
                // Clamp between the two neighbouring samples
                if (Rplm3 > Gmluh + 1d * Gavuh) {
                    Rplm3 = Gmluh + 1d * Gavuh;
                } else if (Rplm3 < Gmluh + 0d * Gavuh) {
                    Rplm3 = Gmluh + 0d * Gavuh;
                }
                // Slot +1 of u is written two blocks after l's and before v's; within a cell the
                // order is k, l, u, v.
                image.pixels[u_center + 1] = ShortXTransDemosaic.toSample(Rplm3);

                // v returns to the vertical stencil used for k, the rows directly above and below;
                // in this pass k and v look along columns while l and u look along rows.
                double v_N = image.pixels[v_center - image.rowStride + 1] & 0xffff;
                double v_S = image.pixels[v_center + image.rowStride + 1] & 0xffff;
                double v_W = image.pixels[v_center - image.rowStride] & 0xffff;
                double v_C = image.pixels[v_center] & 0xffff;
                double v_E = image.pixels[v_center + image.rowStride] & 0xffff;

                // Same construction as in the k block: the guide pair v_W and v_E are slot 0
                // values, the target pair v_N and v_S are slot +1 values, and both sums carry the
                // offset of 16.
                double dvd = 16d + v_W + v_E;
                double dvf = 16d + v_N + v_S;
                double Rprvf = v_N + 1d * (v_C - v_W) / dvd * dvf;
                double Rplvf = v_S + 1d * (v_C - v_E) / dvd * dvf;
                double Gmrvf = v_N;
                double Gmlvf = v_S;
                if (v_S > v_N) {
                    Gmrvf = v_S;
                    Gmlvf = v_N;
                }
                double Gavvf = (Gmrvf - Gmlvf);
                double Rplm4 = (Rprvf + Rplvf) * 0.5d;
                // Clamp between the two neighbouring samples
                if (Rplm4 > Gmlvf + 1d * Gavvf) {
                    Rplm4 = Gmlvf + 1d * Gavvf;
                } else if (Rplm4 < Gmlvf + 0d * Gavvf) {
                    Rplm4 = Gmlvf + 0d * Gavvf;
                }
                // Last write of the cell for step 1; after it, the loop moves one cell to the
                // right.
                image.pixels[v_center + 1] = ShortXTransDemosaic.toSample(Rplm4);
            }
            // Polled once per row of cells. Returning here leaves every cell row already visited
            // filled with slot +1 at k, l, u and v and the rest of the band untouched; steps 2 and
            // 3 are skipped and progress stays at 1.
            if (isCancelled()) {
                return null;
            }
        }

        // Step 2: fill channel +2 at the ring positions A to H
        for (int y = startRow; y < this.endRow; y += 6) {
            int pos = y * image.rowStride;
            for (int x = 6 * image.colStride; x < image.rowStride - 6 * image.colStride; x += 6 * image.colStride) {
                int center = pos + x;

                // The eight ring offsets are added to the cell origin in the same way as the site
                // offsets of step 1.
                int a_center = center + image.ringA;
                int b_center = center + image.ringB;
                int c_center = center + image.ringC;
                int d_center = center + image.ringD;
                int e_center = center + image.ringE;
                int f_center = center + image.ringF;
                int g_center = center + image.ringG;
                int h_center = center + image.ringH;

                // Stencil for c, shifted one slot along from step 1: the target pair is slot +2 of
                // the pixels one column left and right, and the guide is slot +1 of those two
                // pixels and slot +1 of c itself. This pass therefore depends on what slot +1
                // holds, including anything step 1 wrote there.
                double c_N = image.pixels[c_center - image.colStride + 2] & 0xffff;
                double c_S = image.pixels[c_center + image.colStride + 2] & 0xffff;
                double c_W = image.pixels[c_center - image.colStride + 1] & 0xffff;
                double c_C = image.pixels[c_center + 1] & 0xffff;
                double c_E = image.pixels[c_center + image.colStride + 1] & 0xffff;

                // Example of the lower clamp here: c_N 300, c_S 320, c_W 800, c_E 820 and c_C 600
                // give dru 1636 and dlu 636, so the scale is about 0.3888 and the estimates are
                // about 222.25 and 234.47.
                double dru = 16d + c_W + c_E;
                double dlu = 16d + c_N + c_S;
                double Rprvu = c_N + 1d * (c_C - c_W) / dru * dlu;
                double Rplvu = c_S + 1d * (c_C - c_E) / dru * dlu;
                double Rvmru = c_N;
                double Rvmlu = c_S;
                if (c_S > c_N) {
                    Rvmru = c_S;
                    Rvmlu = c_N;
                }
                double Rvavu = (Rvmru - Rvmlu);
                double R2plm1 = (Rprvu + Rplvu) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm1 > Rvmlu + 1d * Rvavu) {
                    R2plm1 = Rvmlu + 1d * Rvavu;
                } else if (R2plm1 < Rvmlu + 0d * Rvavu) {
                    // In the example above the mean of about 228.36 is below the smaller
                    // neighbour, 300, so this branch raises the result to 300.
                    R2plm1 = Rvmlu + 0d * Rvavu;
                }
                // Slot +2 of c is written two elements past c's index; its own slot +1, used as
                // the guide, is left as it was.
                image.pixels[c_center + 2] = ShortXTransDemosaic.toSample(R2plm1);

                // b uses the horizontal stencil like c, one column on each side, with slot +2 as
                // target and slot +1 as guide.
                double b_N = image.pixels[b_center - image.colStride + 2] & 0xffff;
                double b_S = image.pixels[b_center + image.colStride + 2] & 0xffff;
                double b_W = image.pixels[b_center - image.colStride + 1] & 0xffff;
                double b_C = image.pixels[b_center + 1] & 0xffff;
                double b_E = image.pixels[b_center + image.colStride + 1] & 0xffff;

                // drk is the guide sum and dlk the target sum; the scale dlk / drk is 1 when all
                // four of these samples are 0.
                double drk = 16d + b_W + b_E;
                double dlk = 16d + b_N + b_S;
                double Rprvk = b_N + 1d * (b_C - b_W) / drk * dlk;
                double Rplvk = b_S + 1d * (b_C - b_E) / drk * dlk;
                double Rvmrk = b_N;
                double Rvmlk = b_S;
                if (b_S > b_N) {
                    Rvmrk = b_S;
                    Rvmlk = b_N;
                }
                double Rvavk = (Rvmrk - Rvmlk);
                double R2plm2 = (Rprvk + Rplvk) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm2 > Rvmlk + 1d * Rvavk) {
                    R2plm2 = Rvmlk + 1d * Rvavk;
                } else if (R2plm2 < Rvmlk + 0d * Rvavk) {
                    R2plm2 = Rvmlk + 0d * Rvavk;
                }
                // Within a cell this pass writes in the order c, b, e, h, a, d, f, g; if a later
                // block reads a neighbour written earlier in the pass, it gets the new value.
                image.pixels[b_center + 2] = ShortXTransDemosaic.toSample(R2plm2);

                // e switches to the vertical stencil, one row above and below; in this pass c, b,
                // f and g look along rows and e, h, a and d look along columns.
                double e_N = image.pixels[e_center - image.rowStride + 2] & 0xffff;
                double e_S = image.pixels[e_center + image.rowStride + 2] & 0xffff;
                double e_W = image.pixels[e_center - image.rowStride + 1] & 0xffff;
                double e_C = image.pixels[e_center + 1] & 0xffff;
                double e_E = image.pixels[e_center + image.rowStride + 1] & 0xffff;

                double dce = 16d + e_W + e_E;
                double dcs = 16d + e_N + e_S;
                double Rprce = e_N + 1d * (e_C - e_W) / dce * dcs;
                double Rplce = e_S + 1d * (e_C - e_E) / dce * dcs;
                double Rvmrc = e_N;
                double Rvmlc = e_S;
                if (e_S > e_N) {
                    Rvmrc = e_S;
                    Rvmlc = e_N;
                }
                double Rvavc = (Rvmrc - Rvmlc);
                // When e_C equals the mean of e_W and e_E the two corrections cancel, so with
                // targets 600 and 640 the result is their mean, 620.
                double R2plm3 = (Rprce + Rplce) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm3 > Rvmlc + 1d * Rvavc) {
                    R2plm3 = Rvmlc + 1d * Rvavc;
                } else if (R2plm3 < Rvmlc + 0d * Rvavc) {
                    R2plm3 = Rvmlc + 0d * Rvavc;
                }
                image.pixels[e_center + 2] = ShortXTransDemosaic.toSample(R2plm3);

                // h uses the vertical stencil like e; note that this h_center is a ring site and
                // is unrelated to the h_pos site of step 3.
                double h_N = image.pixels[h_center - image.rowStride + 2] & 0xffff;
                double h_S = image.pixels[h_center + image.rowStride + 2] & 0xffff;
                double h_W = image.pixels[h_center - image.rowStride + 1] & 0xffff;
                double h_C = image.pixels[h_center + 1] & 0xffff;
                double h_E = image.pixels[h_center + image.rowStride + 1] & 0xffff;

                double drc = 16d + h_W + h_E;
                double dlc = 16d + h_N + h_S;
                double Rprrc = h_N + 1d * (h_C - h_W) / drc * dlc;
                double Rplrc = h_S + 1d * (h_C - h_E) / drc * dlc;
                double Rvmrr = h_N;
                double Rvmlr = h_S;
                if (h_S > h_N) {
                    Rvmrr = h_S;
                    Rvmlr = h_N;
                }
                double Rvavr = (Rvmrr - Rvmlr);
                double R2plm4 = (Rprrc + Rplrc) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm4 > Rvmlr + 1d * Rvavr) {
                    R2plm4 = Rvmlr + 1d * Rvavr;
                } else if (R2plm4 < Rvmlr + 0d * Rvavr) {
                    R2plm4 = Rvmlr + 0d * Rvavr;
                }
                image.pixels[h_center + 2] = ShortXTransDemosaic.toSample(R2plm4);

                // a also uses the vertical stencil: target slot +2 and guide slot +1 of the pixels
                // one row above and one row below, plus slot +1 of a itself.
                double a_N = image.pixels[a_center - image.rowStride + 2] & 0xffff;
                double a_S = image.pixels[a_center + image.rowStride + 2] & 0xffff;
                double a_W = image.pixels[a_center - image.rowStride + 1] & 0xffff;
                double a_C = image.pixels[a_center + 1] & 0xffff;
                double a_E = image.pixels[a_center + image.rowStride + 1] & 0xffff;

                double drf = 16d + a_W + a_E;
                double dli = 16d + a_N + a_S;
                double Rprri = a_N + 1d * (a_C - a_W) / drf * dli;
                double Rplri = a_S + 1d * (a_C - a_E) / drf * dli;
                double Rvmrh = a_N;
                double Rvmlh = a_S;
                if (a_S > a_N) {
                    Rvmrh = a_S;
                    Rvmlh = a_N;
                }
                double Rvavh = (Rvmrh - Rvmlh);
                double R2plm5 = (Rprri + Rplri) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm5 > Rvmlh + 1d * Rvavh) {
                    R2plm5 = Rvmlh + 1d * Rvavh;
                } else if (R2plm5 < Rvmlh + 0d * Rvavh) {
                    R2plm5 = Rvmlh + 0d * Rvavh;
                }
                image.pixels[a_center + 2] = ShortXTransDemosaic.toSample(R2plm5);

                // d completes the four vertical ring sites; its estimate is clamped between d_N
                // and d_S like every other estimate in this pass.
                double d_N = image.pixels[d_center - image.rowStride + 2] & 0xffff;
                double d_S = image.pixels[d_center + image.rowStride + 2] & 0xffff;
                double d_W = image.pixels[d_center - image.rowStride + 1] & 0xffff;
                double d_C = image.pixels[d_center + 1] & 0xffff;
                double d_E = image.pixels[d_center + image.rowStride + 1] & 0xffff;

                double drl = 16d + d_W + d_E;
                double dlj = 16d + d_N + d_S;
                double Rprrh = d_N + 1d * (d_C - d_W) / drl * dlj;
                double Rplrh = d_S + 1d * (d_C - d_E) / drl * dlj;
                double Rvmrm = d_N;
                double Rvmlm = d_S;
                if (d_S > d_N) {
                    Rvmrm = d_S;
                    Rvmlm = d_N;
                }
                double Rvavm = (Rvmrm - Rvmlm);
                double R2plm6 = (Rprrh + Rplrh) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm6 > Rvmlm + 1d * Rvavm) {
                    R2plm6 = Rvmlm + 1d * Rvavm;
                } else if (R2plm6 < Rvmlm + 0d * Rvavm) {
                    R2plm6 = Rvmlm + 0d * Rvavm;
                }
                image.pixels[d_center + 2] = ShortXTransDemosaic.toSample(R2plm6);

                // f returns to the horizontal stencil, one column left and one column right.
                double f_N = image.pixels[f_center - image.colStride + 2] & 0xffff;
                double f_S = image.pixels[f_center + image.colStride + 2] & 0xffff;
                double f_W = image.pixels[f_center - image.colStride + 1] & 0xffff;
                double f_C = image.pixels[f_center + 1] & 0xffff;
                double f_E = image.pixels[f_center + image.colStride + 1] & 0xffff;

                double dru1 = 16d + f_W + f_E;
                double dld = 16d + f_N + f_S;
                double Rprrd = f_N + 1d * (f_C - f_W) / dru1 * dld;
                double Rplrd = f_S + 1d * (f_C - f_E) / dru1 * dld;
                double Rvmrl = f_N;
                double Rvmll = f_S;
                if (f_S > f_N) {
                    Rvmrl = f_S;
                    Rvmll = f_N;
                }
                double Rvavl = (Rvmrl - Rvmll);
                double R2plm7 = (Rprrd + Rplrd) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm7 > Rvmll + 1d * Rvavl) {
                    R2plm7 = Rvmll + 1d * Rvavl;
                } else if (R2plm7 < Rvmll + 0d * Rvavl) {
                    R2plm7 = Rvmll + 0d * Rvavl;
                }
                image.pixels[f_center + 2] = ShortXTransDemosaic.toSample(R2plm7);

                // g uses the horizontal stencil; here dlf is the guide sum and dr6 the target sum,
                // with the same scale dr6 / dlf as elsewhere.
                double g_N = image.pixels[g_center - image.colStride + 2] & 0xffff;
                double g_S = image.pixels[g_center + image.colStride + 2] & 0xffff;
                double g_W = image.pixels[g_center - image.colStride + 1] & 0xffff;
                double g_C = image.pixels[g_center + 1] & 0xffff;
                double g_E = image.pixels[g_center + image.colStride + 1] & 0xffff;

                double dlf = 16d + g_W + g_E;
                double dr6 = 16d + g_N + g_S;
                double Rprs6 = g_N + 1d * (g_C - g_W) / dlf * dr6;
                double Rpls6 = g_S + 1d * (g_C - g_E) / dlf * dr6;
                double Rvmr7 = g_N;
                double Rvml7 = g_S;
                if (g_S > g_N) {
                    Rvmr7 = g_S;
                    Rvml7 = g_N;
                }
                double Rval7 = (Rvmr7 - Rvml7);
                double R2plm8 = (Rprs6 + Rpls6) * 0.5d;
                // Clamp between the two neighbouring samples
                if (R2plm8 > Rvml7 + 1d * Rval7) {
                    R2plm8 = Rvml7 + 1d * Rval7;
                } else if (R2plm8 < Rvml7 + 0d * Rval7) {
                    R2plm8 = Rvml7 + 0d * Rval7;
                }
                // Final write of the cell for step 2.
                image.pixels[g_center + 2] = ShortXTransDemosaic.toSample(R2plm8);
            }
            // Returning here leaves step 1 complete over the whole band, step 2 complete only for
            // the cell rows already visited, and step 3 not started.
            if (isCancelled()) {
                return null;
            }
        }

        // Step 3: fill channel +1 at the remaining positions, choosing the direction by gradient,
        // then fill the sample before each of them from its neighbours
        for (int v = startRow; v < this.endRow; v += 6) { // where we are vertically
            int lineHead = v * image.rowStride; // offset of row v start
            // Same column range and step as in steps 1 and 2, six pixel columns kept clear on each
            // side.
            for (int h = 6 * image.colStride; h < image.rowStride - 6 * image.colStride; h += 6 * image.colStride) { // h=horizontal loop
                // p_center is the cell origin here, distinct from p_pos, which is the site p.
                int p_center = lineHead + h;
                int a_center = p_center + image.ringA;
                int b_center = p_center + image.ringB;
                int c_center = p_center + image.ringC;
                int d_center = p_center + image.ringD;
                int e_center = p_center + image.ringE;
                int f_center = p_center + image.ringF;
                int g_center = p_center + image.ringG;
                int h_center = p_center + image.ringH;
                // Indices of the sixteen sites handled in this pass; the blocks below fill slot +1
                // in the order n, z, x, p, r, h, j, t, s, i, g, q, o, y, m, w and then fill slot
                // -1 for all sixteen in the same order.
                int g_pos = p_center + image.offsetG;
                int h_pos = p_center + image.offsetH;
                int i_pos = p_center + image.offsetI;
                int j_pos = p_center + image.offsetJ;
                int k_pos = p_center + image.offsetK;
                int l_pos = p_center + image.offsetL;
                int m_pos = p_center + image.offsetM;
                int n_pos = p_center + image.offsetN;
                int o_pos = p_center + image.offsetO;
                int p_pos = p_center + image.offsetP;
                int q_pos = p_center + image.offsetQ;
                int r_pos = p_center + image.offsetR;
                int s_pos = p_center + image.offsetS;
                int t_pos = p_center + image.offsetT;
                int u_pos = p_center + image.offsetU;
                int v_pos = p_center + image.offsetV;
                int w_pos = p_center + image.offsetW;
                int x_pos = p_center + image.offsetX;
                int y_pos = p_center + image.offsetY;
                int z_pos = p_center + image.offsetZ;

                /* Horizontal and vertical gradients: first difference plus second difference */

                // pixel n
                double delh = Math.abs((image.pixels[n_pos - image.colStride] & 0xffff) - (image.pixels[n_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[n_pos] & 0xffff) - (image.pixels[n_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[n_pos + (2 * image.colStride)] & 0xffff));
                // delh, just above, adds the absolute slot 0 difference between the pixels one
                // column left and right of n to the absolute second difference 2 * C - left2 -
                // right2 over two columns; delv does the same down the column. Example: left 500,
                // right 700, n 650, two left 600 and two right 640 give delh = 200 + |1300 - 1240|
                // = 260. The sums are ints, and at most 196605 for 16-bit samples, so they cannot
                // overflow.
                double delv = Math.abs((image.pixels[n_pos - image.rowStride] & 0xffff) - (image.pixels[n_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[n_pos] & 0xffff) - (image.pixels[n_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[n_pos + (2 * image.rowStride)] & 0xffff));
                // Uses the direction with the smaller change: a larger horizontal gradient selects
                // the vertical neighbours and vice versa. Equal gradients, including the flat case
                // where both are 0, fall through to the last branch, which averages both
                // directions.
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[n_pos - image.rowStride + 1] & 0xffff;
                    // The vertical stencil for n is lopsided: RplmNW and RplmNC are slot +1 and
                    // slot 0 one row above, RplmSW and RplmNE are slot +1 and slot 0 two rows
                    // below, and RplmSC is slot 0 of n. Both ends carry equal weight in the mean
                    // although one is twice as far away.
                    double RplmSW = image.pixels[n_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[n_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[n_pos] & 0xffff;
                    double RplmNE = image.pixels[n_pos + image.rowStride * 2] & 0xffff;

                    // Same ratio scaling as in steps 1 and 2, with dru2 the guide sum and dlk1 the
                    // target sum. Example: target 800 above, 900 two below, guide 400 above, 460
                    // two below and 430 at n give dru2 876 and dlk1 1716, estimates of about
                    // 858.77 and 841.23 and a mean of 850.00, inside 800..900.
                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    // The mean is kept only if it lies between RplmNW and RplmSW; otherwise the
                    // clamp replaces it with the nearer of the two.
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stored through toSample at n's slot +1, where later blocks of this cell may
                    // read it as a neighbour.
                    image.pixels[n_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[n_pos - image.colStride + 1] & 0xffff;
                    // The horizontal stencil mirrors the vertical one: slot +1 and slot 0 of the
                    // pixel one column left and of the pixel two columns right, with RplmSC still
                    // slot 0 of n.
                    double RplmSW = image.pixels[n_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[n_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[n_pos] & 0xffff;
                    double RplmNE = image.pixels[n_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[n_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[n_pos - image.colStride + 1] & 0xffff;
                    // Tie branch: first computes the horizontal estimate exactly as the branch
                    // above does and keeps it, already clamped, in Rpplus1.
                    double RplmSW = image.pixels[n_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[n_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[n_pos] & 0xffff;
                    double RplmNE = image.pixels[n_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    // Held back rather than written, because the stored value is the mean of this
                    // and the vertical estimate below.
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[n_pos - image.rowStride + 1] & 0xffff;
                    // Second estimate down the column, reusing the same local variables; each is
                    // reassigned before use, so nothing from the horizontal estimate leaks in.
                    RplmSW = image.pixels[n_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[n_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[n_pos] & 0xffff;
                    RplmNE = image.pixels[n_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of the two clamped estimates. Each lies between its own
                    // neighbour pair, so the mean lies between the smallest and largest of the
                    // four neighbours; with 850 horizontally and 910 vertically it is 880.
                    image.pixels[n_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel z
                delh = Math.abs((image.pixels[z_pos - image.colStride] & 0xffff) - (image.pixels[z_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[z_pos] & 0xffff) - (image.pixels[z_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[z_pos + (2 * image.colStride)] & 0xffff));
                // delh and delv are reused: every site recomputes both before its test, so nothing
                // carries over from n. For z, slot 0 left 500, right 520, z 510, two left 505 and
                // two right 515 give delh 20 + 0 = 20; above 300, below 700, two above 200 and two
                // below 800 give delv 400 + 20 = 420, so z is estimated along its row.
                delv = Math.abs((image.pixels[z_pos - image.rowStride] & 0xffff) - (image.pixels[z_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[z_pos] & 0xffff) - (image.pixels[z_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[z_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[z_pos - image.rowStride + 1] & 0xffff;
                    // z uses the same lopsided stencils as n: one row above and two rows below
                    // vertically, one column left and two columns right horizontally.
                    double RplmSW = image.pixels[z_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[z_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[z_pos] & 0xffff;
                    double RplmNE = image.pixels[z_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[z_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[z_pos - image.colStride + 1] & 0xffff;
                    // Example for the row estimate: target 1000 one column left and 1400 two
                    // columns right, guide 500 and 505 at those pixels and 510 at z give dru2 1021
                    // and dlk1 2416, estimates of about 1023.66 and 1411.83, and a mean of about
                    // 1217.75, inside 1000..1400.
                    double RplmSW = image.pixels[z_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[z_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[z_pos] & 0xffff;
                    double RplmNE = image.pixels[z_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    // Written as z's slot +1; the slot 0 values used for the gradient and the
                    // guide are only read.
                    image.pixels[z_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[z_pos - image.colStride + 1] & 0xffff;
                    // Tie branch for z, reached only when delh equals delv exactly, since both
                    // strict comparisons above failed.
                    double RplmSW = image.pixels[z_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[z_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[z_pos] & 0xffff;
                    double RplmNE = image.pixels[z_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[z_pos - image.rowStride + 1] & 0xffff;
                    RplmSW = image.pixels[z_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[z_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[z_pos] & 0xffff;
                    RplmNE = image.pixels[z_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of z's horizontal and vertical clamped estimates.
                    image.pixels[z_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel x
                delh = Math.abs((image.pixels[x_pos - image.colStride] & 0xffff) - (image.pixels[x_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[x_pos] & 0xffff) - (image.pixels[x_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[x_pos + (2 * image.colStride)] & 0xffff));
                // x goes through the same five-point test. In a flat patch where every nearby slot
                // 0 value is 700, both terms of delh and delv are 0, neither strict comparison
                // holds, and x takes the tie branch.
                delv = Math.abs((image.pixels[x_pos - image.rowStride] & 0xffff) - (image.pixels[x_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[x_pos] & 0xffff) - (image.pixels[x_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[x_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[x_pos - image.rowStride + 1] & 0xffff;
                    // x belongs to the same stencil group as n and z: one row above and two rows
                    // below; in this branch the clamp keeps the result between those two slot +1
                    // values.
                    double RplmSW = image.pixels[x_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[x_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[x_pos] & 0xffff;
                    double RplmNE = image.pixels[x_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[x_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[x_pos - image.colStride + 1] & 0xffff;
                    // Horizontally x uses one column left and two columns right; the tie branch
                    // below repeats this stencil, so the two copies must change together.
                    double RplmSW = image.pixels[x_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[x_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[x_pos] & 0xffff;
                    double RplmNE = image.pixels[x_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[x_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[x_pos - image.colStride + 1] & 0xffff;
                    // Horizontal half of x's tie estimate, identical in stencil and arithmetic to
                    // the branch above.
                    double RplmSW = image.pixels[x_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[x_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[x_pos] & 0xffff;
                    double RplmNE = image.pixels[x_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[x_pos - image.rowStride + 1] & 0xffff;
                    // Vertical half of x's tie estimate, one row above and two rows below as in
                    // x's vertical branch.
                    RplmSW = image.pixels[x_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[x_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[x_pos] & 0xffff;
                    RplmNE = image.pixels[x_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of x's two estimates.
                    image.pixels[x_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel p
                delh = Math.abs((image.pixels[p_pos - image.colStride] & 0xffff) - (image.pixels[p_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[p_pos] & 0xffff) - (image.pixels[p_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[p_pos + (2 * image.colStride)] & 0xffff));
                // Example for p: left 900, right 300, p 600, two left 1000 and two right 200 give
                // delh = 600 + |1200 - 1200| = 600; above 610, below 590, two above 620 and two
                // below 580 give delv = 20 + 0 = 20, so p takes the vertical branch.
                delv = Math.abs((image.pixels[p_pos - image.rowStride] & 0xffff) - (image.pixels[p_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[p_pos] & 0xffff) - (image.pixels[p_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[p_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[p_pos - image.rowStride + 1] & 0xffff;
                    // p is the last site of the group sharing n's stencils: one row above with two
                    // rows below, and one column left with two columns right.
                    double RplmSW = image.pixels[p_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[p_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[p_pos] & 0xffff;
                    double RplmNE = image.pixels[p_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[p_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[p_pos - image.colStride + 1] & 0xffff;
                    // Horizontal estimate for p, taken when the vertical gradient is the larger
                    // one.
                    double RplmSW = image.pixels[p_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[p_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[p_pos] & 0xffff;
                    double RplmNE = image.pixels[p_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[p_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[p_pos - image.colStride + 1] & 0xffff;
                    // Horizontal half of p's tie estimate.
                    double RplmSW = image.pixels[p_pos + (image.colStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[p_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[p_pos] & 0xffff;
                    double RplmNE = image.pixels[p_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[p_pos - image.rowStride + 1] & 0xffff;
                    // Vertical half of p's tie estimate, using the pixels one row above and two
                    // rows below.
                    RplmSW = image.pixels[p_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[p_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[p_pos] & 0xffff;
                    RplmNE = image.pixels[p_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of p's two estimates.
                    image.pixels[p_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel r
                delh = Math.abs((image.pixels[r_pos - image.colStride] & 0xffff) - (image.pixels[r_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[r_pos] & 0xffff) - (image.pixels[r_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[r_pos + (2 * image.colStride)] & 0xffff));
                // r starts the second stencil group, r, h, j and t: the gradient test is
                // unchanged, but the vertical estimate reaches two rows up and one row down
                // instead of one up and two down.
                delv = Math.abs((image.pixels[r_pos - image.rowStride] & 0xffff) - (image.pixels[r_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[r_pos] & 0xffff) - (image.pixels[r_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[r_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[r_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Example: target 1200 two rows above and 1000 one row below, guide 600 and
                    // 560 at those pixels and 580 at r give dru2 1176 and dlk1 2216; the estimates
                    // are about 1162.31 and 1037.69 and the mean is 1100.00, inside 1000..1200.
                    double RplmSW = image.pixels[r_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[r_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[r_pos] & 0xffff;
                    double RplmNE = image.pixels[r_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[r_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[r_pos - image.colStride + 1] & 0xffff;
                    // r's horizontal stencil is the same as n's, one column left and two columns
                    // right; only the vertical one is flipped in this group.
                    double RplmSW = image.pixels[r_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[r_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[r_pos] & 0xffff;
                    double RplmNE = image.pixels[r_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[r_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[r_pos - image.colStride + 1] & 0xffff;
                    // Horizontal half of r's tie estimate, with the same one-left, two-right
                    // stencil.
                    double RplmSW = image.pixels[r_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[r_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[r_pos] & 0xffff;
                    double RplmNE = image.pixels[r_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[r_pos - image.rowStride * 2 + 1] & 0xffff;
                    // The vertical half of the tie uses the flipped stencil, two rows above and
                    // one below, matching r's vertical branch.
                    RplmSW = image.pixels[r_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[r_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[r_pos] & 0xffff;
                    RplmNE = image.pixels[r_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of r's two estimates.
                    image.pixels[r_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel h
                delh = Math.abs((image.pixels[h_pos - image.colStride] & 0xffff) - (image.pixels[h_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[h_pos] & 0xffff) - (image.pixels[h_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[h_pos + (2 * image.colStride)] & 0xffff));
                // h follows r's pattern; this h is the site at offsetH, while the column loop
                // variable h only serves to form p_center.
                delv = Math.abs((image.pixels[h_pos - image.rowStride] & 0xffff) - (image.pixels[h_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[h_pos] & 0xffff) - (image.pixels[h_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[h_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[h_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical estimate for h from the pixels two rows above and one row below.
                    double RplmSW = image.pixels[h_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[h_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[h_pos] & 0xffff;
                    double RplmNE = image.pixels[h_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[h_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[h_pos - image.colStride + 1] & 0xffff;
                    // Horizontal estimate for h from the pixels one column left and two columns
                    // right.
                    double RplmSW = image.pixels[h_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[h_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[h_pos] & 0xffff;
                    double RplmNE = image.pixels[h_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[h_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[h_pos - image.colStride + 1] & 0xffff;
                    // Horizontal half of h's tie estimate.
                    double RplmSW = image.pixels[h_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[h_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[h_pos] & 0xffff;
                    double RplmNE = image.pixels[h_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[h_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of h's tie estimate, again two rows above and one row below.
                    RplmSW = image.pixels[h_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[h_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[h_pos] & 0xffff;
                    RplmNE = image.pixels[h_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of h's two estimates.
                    image.pixels[h_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel j
                delh = Math.abs((image.pixels[j_pos - image.colStride] & 0xffff) - (image.pixels[j_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[j_pos] & 0xffff) - (image.pixels[j_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[j_pos + (2 * image.colStride)] & 0xffff));
                // j's gradients read slot 0 up to two rows and two columns away, so the cell's
                // site offsets must leave room for those reads inside the array.
                delv = Math.abs((image.pixels[j_pos - image.rowStride] & 0xffff) - (image.pixels[j_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[j_pos] & 0xffff) - (image.pixels[j_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[j_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[j_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Example: target 2000 two rows above and 2400 one row below, with guide 1000
                    // at both of those pixels and at j, make both corrections 0, so the estimates
                    // are 2000 and 2400 and the stored value is their mean, 2200.
                    double RplmSW = image.pixels[j_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[j_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[j_pos] & 0xffff;
                    double RplmNE = image.pixels[j_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[j_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[j_pos - image.colStride + 1] & 0xffff;
                    // Horizontal estimate for j, one column left and two columns right.
                    double RplmSW = image.pixels[j_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[j_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[j_pos] & 0xffff;
                    double RplmNE = image.pixels[j_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[j_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[j_pos - image.colStride + 1] & 0xffff;
                    // Horizontal half of j's tie estimate.
                    double RplmSW = image.pixels[j_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[j_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[j_pos] & 0xffff;
                    double RplmNE = image.pixels[j_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[j_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of j's tie estimate.
                    RplmSW = image.pixels[j_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[j_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[j_pos] & 0xffff;
                    RplmNE = image.pixels[j_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of j's two estimates.
                    image.pixels[j_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel t
                delh = Math.abs((image.pixels[t_pos - image.colStride] & 0xffff) - (image.pixels[t_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[t_pos] & 0xffff) - (image.pixels[t_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[t_pos + (2 * image.colStride)] & 0xffff));
                // t is the last site of the r group: two rows above with one row below vertically,
                // one column left with two columns right horizontally.
                delv = Math.abs((image.pixels[t_pos - image.rowStride] & 0xffff) - (image.pixels[t_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[t_pos] & 0xffff) - (image.pixels[t_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[t_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[t_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Example of the upper clamp: target 500 two rows above and 700 one row below,
                    // guide 300 and 320 there and 900 at t give estimates of about 1647.17 and
                    // 1808.93; their mean, about 1728.05, is cut to 700.
                    double RplmSW = image.pixels[t_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[t_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[t_pos] & 0xffff;
                    double RplmNE = image.pixels[t_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[t_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[t_pos - image.colStride + 1] & 0xffff;
                    // Horizontal estimate for t.
                    double RplmSW = image.pixels[t_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[t_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[t_pos] & 0xffff;
                    double RplmNE = image.pixels[t_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[t_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[t_pos - image.colStride + 1] & 0xffff;
                    // Horizontal half of t's tie estimate.
                    double RplmSW = image.pixels[t_pos + image.colStride * 2 + 1] & 0xffff;
                    double RplmNC = image.pixels[t_pos - image.colStride] & 0xffff;
                    double RplmSC = image.pixels[t_pos] & 0xffff;
                    double RplmNE = image.pixels[t_pos + image.colStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[t_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of t's tie estimate.
                    RplmSW = image.pixels[t_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[t_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[t_pos] & 0xffff;
                    RplmNE = image.pixels[t_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of t's two estimates.
                    image.pixels[t_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel s
                delh = Math.abs((image.pixels[s_pos - image.colStride] & 0xffff) - (image.pixels[s_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[s_pos] & 0xffff) - (image.pixels[s_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[s_pos + (2 * image.colStride)] & 0xffff));
                // s starts the third group, s, i, g and q. Example of the second-difference term:
                // left 400, right 400, s 800, two left 400 and two right 400 give delh = 0 + |1600
                // - 800| = 800, while above 790, below 810, two above 780 and two below 820 give
                // delv = 20. The first difference alone would favour the row; the second term
                // selects the column.
                delv = Math.abs((image.pixels[s_pos - image.rowStride] & 0xffff) - (image.pixels[s_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[s_pos] & 0xffff) - (image.pixels[s_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[s_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[s_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical stencil for s: two rows above and one row below, as in the r group.
                    double RplmSW = image.pixels[s_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[s_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[s_pos] & 0xffff;
                    double RplmNE = image.pixels[s_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[s_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[s_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal stencil flips too in this group: two columns left and one column
                    // right.
                    double RplmSW = image.pixels[s_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[s_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[s_pos] & 0xffff;
                    double RplmNE = image.pixels[s_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[s_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[s_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of s's tie estimate, two columns left and one right.
                    double RplmSW = image.pixels[s_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[s_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[s_pos] & 0xffff;
                    double RplmNE = image.pixels[s_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[s_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of s's tie estimate, two rows above and one below.
                    RplmSW = image.pixels[s_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[s_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[s_pos] & 0xffff;
                    RplmNE = image.pixels[s_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of s's two estimates.
                    image.pixels[s_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel i
                delh = Math.abs((image.pixels[i_pos - image.colStride] & 0xffff) - (image.pixels[i_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[i_pos] & 0xffff) - (image.pixels[i_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[i_pos + (2 * image.colStride)] & 0xffff));
                // i uses the same test; each gradient term is an int absolute value widened to
                // double only on assignment.
                delv = Math.abs((image.pixels[i_pos - image.rowStride] & 0xffff) - (image.pixels[i_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[i_pos] & 0xffff) - (image.pixels[i_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[i_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[i_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical estimate for i from the pixels two rows above and one row below.
                    double RplmSW = image.pixels[i_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[i_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[i_pos] & 0xffff;
                    double RplmNE = image.pixels[i_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[i_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[i_pos - image.colStride * 2 + 1] & 0xffff;
                    // Example: target 3000 two columns left and 3100 one column right, guide 1500
                    // and 1550 there and 1525 at i give dru2 3066 and dlk1 6116; the estimates are
                    // about 3049.87 and 3050.13 and the mean is 3050.00.
                    double RplmSW = image.pixels[i_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[i_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[i_pos] & 0xffff;
                    double RplmNE = image.pixels[i_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[i_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[i_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of i's tie estimate.
                    double RplmSW = image.pixels[i_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[i_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[i_pos] & 0xffff;
                    double RplmNE = image.pixels[i_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[i_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of i's tie estimate.
                    RplmSW = image.pixels[i_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[i_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[i_pos] & 0xffff;
                    RplmNE = image.pixels[i_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of i's two estimates.
                    image.pixels[i_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel g
                delh = Math.abs((image.pixels[g_pos - image.colStride] & 0xffff) - (image.pixels[g_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[g_pos] & 0xffff) - (image.pixels[g_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[g_pos + (2 * image.colStride)] & 0xffff));
                // g shows that a tie need not mean a flat patch: delh and delv can both come to
                // 150, for instance, and g then takes the averaging branch.
                delv = Math.abs((image.pixels[g_pos - image.rowStride] & 0xffff) - (image.pixels[g_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[g_pos] & 0xffff) - (image.pixels[g_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[g_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[g_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical estimate for g, two rows above and one row below.
                    double RplmSW = image.pixels[g_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[g_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[g_pos] & 0xffff;
                    double RplmNE = image.pixels[g_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[g_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[g_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal estimate for g, two columns left and one column right.
                    double RplmSW = image.pixels[g_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[g_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[g_pos] & 0xffff;
                    double RplmNE = image.pixels[g_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[g_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[g_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of g's tie estimate.
                    double RplmSW = image.pixels[g_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[g_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[g_pos] & 0xffff;
                    double RplmNE = image.pixels[g_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[g_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of g's tie estimate.
                    RplmSW = image.pixels[g_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[g_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[g_pos] & 0xffff;
                    RplmNE = image.pixels[g_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of g's two estimates.
                    image.pixels[g_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel q
                delh = Math.abs((image.pixels[q_pos - image.colStride] & 0xffff) - (image.pixels[q_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[q_pos] & 0xffff) - (image.pixels[q_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[q_pos + (2 * image.colStride)] & 0xffff));
                // q is the last site of the s group, with both stencils reaching two pixels back
                // and one pixel forward.
                delv = Math.abs((image.pixels[q_pos - image.rowStride] & 0xffff) - (image.pixels[q_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[q_pos] & 0xffff) - (image.pixels[q_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[q_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[q_pos - image.rowStride * 2 + 1] & 0xffff;
                    // In an all-zero patch both sums are 16, the scale is 1, both estimates are 0
                    // and the clamp keeps 0, so dark areas stay at 0.
                    double RplmSW = image.pixels[q_pos + image.rowStride + 1] & 0xffff;
                    double RplmNC = image.pixels[q_pos - image.rowStride * 2] & 0xffff;
                    double RplmSC = image.pixels[q_pos] & 0xffff;
                    double RplmNE = image.pixels[q_pos + image.rowStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[q_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[q_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal estimate for q, two columns left and one right.
                    double RplmSW = image.pixels[q_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[q_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[q_pos] & 0xffff;
                    double RplmNE = image.pixels[q_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[q_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[q_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of q's tie estimate.
                    double RplmSW = image.pixels[q_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[q_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[q_pos] & 0xffff;
                    double RplmNE = image.pixels[q_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[q_pos - image.rowStride * 2 + 1] & 0xffff;
                    // Vertical half of q's tie estimate.
                    RplmSW = image.pixels[q_pos + image.rowStride + 1] & 0xffff;
                    RplmNC = image.pixels[q_pos - image.rowStride * 2] & 0xffff;
                    RplmSC = image.pixels[q_pos] & 0xffff;
                    RplmNE = image.pixels[q_pos + image.rowStride] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of q's two estimates.
                    image.pixels[q_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel o
                delh = Math.abs((image.pixels[o_pos - image.colStride] & 0xffff) - (image.pixels[o_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[o_pos] & 0xffff) - (image.pixels[o_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[o_pos + (2 * image.colStride)] & 0xffff));
                // o starts the fourth group, o, y, m and w, the remaining combination: near above
                // with far below vertically, and far left with near right horizontally.
                delv = Math.abs((image.pixels[o_pos - image.rowStride] & 0xffff) - (image.pixels[o_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[o_pos] & 0xffff) - (image.pixels[o_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[o_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[o_pos - image.rowStride + 1] & 0xffff;
                    // Vertical stencil for o: one row above and two rows below, as in the n group.
                    double RplmSW = image.pixels[o_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[o_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[o_pos] & 0xffff;
                    double RplmNE = image.pixels[o_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[o_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[o_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal stencil for o: two columns left and one column right, as in the s
                    // group.
                    double RplmSW = image.pixels[o_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[o_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[o_pos] & 0xffff;
                    double RplmNE = image.pixels[o_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[o_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[o_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of o's tie estimate.
                    double RplmSW = image.pixels[o_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[o_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[o_pos] & 0xffff;
                    double RplmNE = image.pixels[o_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[o_pos - image.rowStride + 1] & 0xffff;
                    // Vertical half of o's tie estimate, one row above and two rows below.
                    RplmSW = image.pixels[o_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[o_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[o_pos] & 0xffff;
                    RplmNE = image.pixels[o_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of o's two estimates.
                    image.pixels[o_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel y
                delh = Math.abs((image.pixels[y_pos - image.colStride] & 0xffff) - (image.pixels[y_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[y_pos] & 0xffff) - (image.pixels[y_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[y_pos + (2 * image.colStride)] & 0xffff));
                // y is tested like every other site; gradients are recomputed from slot 0 only,
                // which this pass never writes at these sixteen sites.
                delv = Math.abs((image.pixels[y_pos - image.rowStride] & 0xffff) - (image.pixels[y_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[y_pos] & 0xffff) - (image.pixels[y_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[y_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[y_pos - image.rowStride + 1] & 0xffff;
                    // Vertical estimate for y, one row above and two rows below.
                    double RplmSW = image.pixels[y_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[y_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[y_pos] & 0xffff;
                    double RplmNE = image.pixels[y_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[y_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[y_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal estimate for y, two columns left and one column right.
                    double RplmSW = image.pixels[y_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[y_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[y_pos] & 0xffff;
                    double RplmNE = image.pixels[y_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[y_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[y_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of y's tie estimate.
                    double RplmSW = image.pixels[y_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[y_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[y_pos] & 0xffff;
                    double RplmNE = image.pixels[y_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[y_pos - image.rowStride + 1] & 0xffff;
                    // Vertical half of y's tie estimate.
                    RplmSW = image.pixels[y_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[y_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[y_pos] & 0xffff;
                    RplmNE = image.pixels[y_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of y's two estimates.
                    image.pixels[y_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel m
                delh = Math.abs((image.pixels[m_pos - image.colStride] & 0xffff) - (image.pixels[m_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[m_pos] & 0xffff) - (image.pixels[m_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[m_pos + (2 * image.colStride)] & 0xffff));
                // m belongs to the o group; its gradient and branch choice use the same rules as
                // the other fifteen sites.
                delv = Math.abs((image.pixels[m_pos - image.rowStride] & 0xffff) - (image.pixels[m_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[m_pos] & 0xffff) - (image.pixels[m_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[m_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[m_pos - image.rowStride + 1] & 0xffff;
                    // Vertical estimate for m, one row above and two rows below.
                    double RplmSW = image.pixels[m_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[m_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[m_pos] & 0xffff;
                    double RplmNE = image.pixels[m_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[m_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[m_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal estimate for m, two columns left and one column right.
                    double RplmSW = image.pixels[m_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[m_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[m_pos] & 0xffff;
                    double RplmNE = image.pixels[m_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[m_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[m_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of m's tie estimate.
                    double RplmSW = image.pixels[m_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[m_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[m_pos] & 0xffff;
                    double RplmNE = image.pixels[m_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[m_pos - image.rowStride + 1] & 0xffff;
                    // Vertical half of m's tie estimate.
                    RplmSW = image.pixels[m_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[m_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[m_pos] & 0xffff;
                    RplmNE = image.pixels[m_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of m's two estimates.
                    image.pixels[m_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                // pixel w
                delh = Math.abs((image.pixels[w_pos - image.colStride] & 0xffff) - (image.pixels[w_pos + image.colStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[w_pos] & 0xffff) - (image.pixels[w_pos - (2 * image.colStride)] & 0xffff)
                                - (image.pixels[w_pos + (2 * image.colStride)] & 0xffff));
                // w is the last slot +1 site of the cell; the slot -1 fills that follow begin only
                // after all sixteen slot +1 writes are done.
                delv = Math.abs((image.pixels[w_pos - image.rowStride] & 0xffff) - (image.pixels[w_pos + image.rowStride] & 0xffff))
                        + Math.abs(2 * (image.pixels[w_pos] & 0xffff) - (image.pixels[w_pos - (2 * image.rowStride)] & 0xffff)
                                - (image.pixels[w_pos + (2 * image.rowStride)] & 0xffff));
                if (delh > delv) {
                    // interpolate vertically
                    double RplmNW = image.pixels[w_pos - image.rowStride + 1] & 0xffff;
                    // Vertical estimate for w, one row above and two rows below.
                    double RplmSW = image.pixels[w_pos + (image.rowStride * 2) + 1] & 0xffff;
                    double RplmNC = image.pixels[w_pos - image.rowStride] & 0xffff;
                    double RplmSC = image.pixels[w_pos] & 0xffff;
                    double RplmNE = image.pixels[w_pos + image.rowStride * 2] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[w_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else if (delv > delh) {
                    // interpolate horizontally
                    double RplmNW = image.pixels[w_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal estimate for w, two columns left and one column right.
                    double RplmSW = image.pixels[w_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[w_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[w_pos] & 0xffff;
                    double RplmNE = image.pixels[w_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus > Rvmav2 + 1d * Rpvav1) {
                        Rpplus = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus < Rvmav2 + 0d * Rpvav1) {
                        Rpplus = Rvmav2 + 0d * Rpvav1;
                    }
                    image.pixels[w_pos + 1] = ShortXTransDemosaic.toSample(Rpplus);
                } else {
                    // horizontal estimate
                    double RplmNW = image.pixels[w_pos - image.colStride * 2 + 1] & 0xffff;
                    // Horizontal half of w's tie estimate.
                    double RplmSW = image.pixels[w_pos + image.colStride + 1] & 0xffff;
                    double RplmNC = image.pixels[w_pos - image.colStride * 2] & 0xffff;
                    double RplmSC = image.pixels[w_pos] & 0xffff;
                    double RplmNE = image.pixels[w_pos + image.colStride] & 0xffff;

                    double dru2 = 16d + RplmNC + RplmNE;
                    double dlk1 = 16d + RplmNW + RplmSW;
                    double Rup2 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow2 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    double Rvmav1 = RplmNW;
                    double Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    double Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus1 = (Rup2 + Rlow2) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus1 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus1 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus1 = Rvmav2 + 0d * Rpvav1;
                    }
                    // vertical estimate, second value of 2
                    RplmNW = image.pixels[w_pos - image.rowStride + 1] & 0xffff;
                    // Vertical half of w's tie estimate.
                    RplmSW = image.pixels[w_pos + (image.rowStride * 2) + 1] & 0xffff;
                    RplmNC = image.pixels[w_pos - image.rowStride] & 0xffff;
                    RplmSC = image.pixels[w_pos] & 0xffff;
                    RplmNE = image.pixels[w_pos + image.rowStride * 2] & 0xffff;

                    dru2 = 16d + RplmNC + RplmNE;
                    dlk1 = 16d + RplmNW + RplmSW;
                    double Rup3 = RplmNW + 1d * (RplmSC - RplmNC) / dru2 * dlk1;
                    double Rlow3 = RplmSW + 1d * (RplmSC - RplmNE) / dru2 * dlk1;
                    Rvmav1 = RplmNW;
                    Rvmav2 = RplmSW;
                    if (RplmSW > RplmNW) {
                        Rvmav1 = RplmSW;
                        Rvmav2 = RplmNW;
                    }
                    Rpvav1 = (Rvmav1 - Rvmav2);
                    double Rpplus2 = (Rup3 + Rlow3) * 0.5d;
                    // Clamp between the two neighbouring samples
                    if (Rpplus2 > Rvmav2 + 1d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 1d * Rpvav1;
                    } else if (Rpplus2 < Rvmav2 + 0d * Rpvav1) {
                        Rpplus2 = Rvmav2 + 0d * Rpvav1;
                    }
                    // Stores the mean of w's two estimates.
                    image.pixels[w_pos + 1] = ShortXTransDemosaic.toSample(0.5d * (Rpplus1 + Rpplus2));
                }

                /* Fill the sample before each pixel from a weighted average of its neighbours */
                image.pixels[n_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[n_pos - 1 - image.rowStride] & 0xffff)
                        + 2 * (image.pixels[n_pos - 1 - image.colStride] & 0xffff) + (image.pixels[n_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + (image.pixels[n_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // Each slot -1 fill reads slot -1 of four neighbours of the site, gives weight 2
                // to the two one pixel away and weight 1 to the two two pixels away, and divides
                // by 6 in int arithmetic, truncating. For n, above 400, left 420, two below 500
                // and two right 460 give (800 + 840 + 500 + 460) / 6 = 433; the int average and
                // filterMode are passed to filterValue, whose result is stored. z uses the same
                // weights as n.
                image.pixels[z_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[z_pos - 1 - image.rowStride] & 0xffff)
                        + 2 * (image.pixels[z_pos - 1 - image.colStride] & 0xffff) + (image.pixels[z_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + (image.pixels[z_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // x uses n's weights: weight 2 on the pixels one row above and one column left,
                // weight 1 on those two rows below and two columns right.
                image.pixels[x_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[x_pos - 1 - image.rowStride] & 0xffff)
                        + 2 * (image.pixels[x_pos - 1 - image.colStride] & 0xffff) + (image.pixels[x_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + (image.pixels[x_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // p uses the same weights as n; the largest possible sum, 6 * 65535, fits easily
                // in an int.
                image.pixels[p_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[p_pos - 1 - image.rowStride] & 0xffff)
                        + 2 * (image.pixels[p_pos - 1 - image.colStride] & 0xffff) + (image.pixels[p_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + (image.pixels[p_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // The r group flips the vertical weights: weight 1 two rows above, weight 2 one
                // column left, weight 2 one row below, weight 1 two columns right. Example: 300,
                // 330, 360 and 390 give (300 + 660 + 720 + 390) / 6 = 345.
                image.pixels[r_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[r_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[r_pos - 1 - image.colStride] & 0xffff) + 2 * (image.pixels[r_pos - 1 + image.rowStride] & 0xffff)
                        + (image.pixels[r_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // h uses r's weights.
                image.pixels[h_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[h_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[h_pos - 1 - image.colStride] & 0xffff) + 2 * (image.pixels[h_pos - 1 + image.rowStride] & 0xffff)
                        + (image.pixels[h_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // j uses r's weights, reading slot -1 of the same four neighbour positions
                // relative to j.
                image.pixels[j_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[j_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[j_pos - 1 - image.colStride] & 0xffff) + 2 * (image.pixels[j_pos - 1 + image.rowStride] & 0xffff)
                        + (image.pixels[j_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // t uses r's weights; like every fill here it reads only slot -1 values, never the
                // slot +1 values written above.
                image.pixels[t_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[t_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[t_pos - 1 - image.colStride] & 0xffff) + 2 * (image.pixels[t_pos - 1 + image.rowStride] & 0xffff)
                        + (image.pixels[t_pos - 1 + 2 * image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // The s group puts weight 1 on the far pixels two rows above and two columns left
                // and weight 2 on the near pixels one row below and one column right. Example:
                // 600, 620, 640 and 660 give (600 + 620 + 1280 + 1320) / 6 = 3820 / 6, truncated
                // to 636.
                image.pixels[s_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[s_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + (image.pixels[s_pos - 1 - 2 * image.colStride] & 0xffff) + 2 * (image.pixels[s_pos - 1 + image.rowStride] & 0xffff)
                        + 2 * (image.pixels[s_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // i uses s's weights.
                image.pixels[i_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[i_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + (image.pixels[i_pos - 1 - 2 * image.colStride] & 0xffff) + 2 * (image.pixels[i_pos - 1 + image.rowStride] & 0xffff)
                        + 2 * (image.pixels[i_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // g uses s's weights.
                image.pixels[g_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[g_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + (image.pixels[g_pos - 1 - 2 * image.colStride] & 0xffff) + 2 * (image.pixels[g_pos - 1 + image.rowStride] & 0xffff)
                        + 2 * (image.pixels[g_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // q uses s's weights.
                image.pixels[q_pos - 1] = ShortXTransDemosaic.filterValue(((image.pixels[q_pos - 1 - 2 * image.rowStride] & 0xffff)
                        + (image.pixels[q_pos - 1 - 2 * image.colStride] & 0xffff) + 2 * (image.pixels[q_pos - 1 + image.rowStride] & 0xffff)
                        + 2 * (image.pixels[q_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // The o group uses weight 2 one row above, weight 1 two columns left, weight 1 two
                // rows below and weight 2 one column right, matching its near and far stencil
                // sides.
                image.pixels[o_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[o_pos - 1 - image.rowStride] & 0xffff)
                        + (image.pixels[o_pos - 1 - 2 * image.colStride] & 0xffff) + (image.pixels[o_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[o_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // y uses o's weights.
                image.pixels[y_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[y_pos - 1 - image.rowStride] & 0xffff)
                        + (image.pixels[y_pos - 1 - 2 * image.colStride] & 0xffff) + (image.pixels[y_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[y_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // m uses o's weights.
                image.pixels[m_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[m_pos - 1 - image.rowStride] & 0xffff)
                        + (image.pixels[m_pos - 1 - 2 * image.colStride] & 0xffff) + (image.pixels[m_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[m_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
                // w uses o's weights and is the last write of the cell in step 3.
                image.pixels[w_pos - 1] = ShortXTransDemosaic.filterValue((2 * (image.pixels[w_pos - 1 - image.rowStride] & 0xffff)
                        + (image.pixels[w_pos - 1 - 2 * image.colStride] & 0xffff) + (image.pixels[w_pos - 1 + 2 * image.rowStride] & 0xffff)
                        + 2 * (image.pixels[w_pos - 1 + image.colStride] & 0xffff)) / 6,
                        ShortXTransDemosaic.filterMode);
            }
            // Returning here leaves steps 1 and 2 complete over the whole band and step 3 complete
            // only for the cell rows already visited.
            if (isCancelled()) {
                return null;
            }
        }
        // Final check after all three passes; a cancel that arrives after the last cell row still
        // suppresses progress 100, although every cell of the band has been filled by then.
        if (isCancelled()) {
            return null;
        }
        // Reaching 100 fires the last progress change for this worker.
        setProgress(100);
        return null;
    }

    /**
     * SwingWorker calls done on the event dispatch thread once doInBackground has ended, whether
     * it finished, threw or was cancelled.
     */
    @Override
    public void done() {
        try {
            // get returns at once here because the background work has already ended; it is called
            // only to surface the outcome, and a normal finish yields null with nothing further
            // done.
            this.get();
        } catch (InterruptedException e) {
            // An interrupt while waiting in get is ignored and nothing is reported.
            return;
        } catch (ExecutionException e) {
            // Any exception thrown inside demosaic arrives wrapped in ExecutionException and is
            // handed to ErrorReporter.report together with a fixed label string.
            ErrorReporter.report(e, new String("ShortAdaptiveXTransRedBlueDemosaicWorker"));
        } catch (CancellationException e) {
            // A cancelled worker makes get throw CancellationException, which is treated as a
            // normal outcome, so cancelling never produces an error report.
            return;
        }
    }

    /**
     * Entry point that SwingWorker runs on its background thread.
     */
    @Override
    protected Void doInBackground() {
        // All work happens in demosaic; its loops check isCancelled but never the thread's
        // interrupt flag, so only isCancelled stops them early.
        return demosaic();
    }
}
