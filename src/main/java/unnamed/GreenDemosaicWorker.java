/*
 * Fills in one byte channel of an interleaved pixel array in two passes over a band of rows,
 * running as a SwingWorker so the work stays off the event thread. The constructor clamps the band
 * to leave a six-row margin, doInBackground hands control to demosaicRows, and done collects the
 * outcome on the event thread. demosaicRows walks the band in blocks of six rows by six pixels. At
 * each of sixteen positions per block, given by filter's offsetA to offsetP, it first writes a
 * weighted neighbour average and then overwrites it with an average taken along the flatter
 * direction. All reads and writes go straight into filter.pixels, so results appear in place as
 * they are computed.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Each instance holds a clamped row band plus the filter whose pixels, stride, step, height and
 * sixteen offsets drive every loop below. As with any SwingWorker, one instance executes at most
 * once, so each band needs its own worker.
 */
class GreenDemosaicWorker extends SwingWorker<Void, Void> {
  /**
   * Row bounds of the band in image rows, not array indices: firstRow is inclusive and lastRow
   * exclusive, because the loops test y < lastRow. yStride later turns a row into an index by
   * multiplying by filter.stride.
   */
  private int firstRow, lastRow;
  /**
   * Supplies both the geometry and the pixels array that this worker reads and writes in place, so
   * any other code holding the same filter sees the changes as they are made.
   */
  final ByteXTransDemosaic filter;

  /**
   * Clamps the requested band so that no block origin falls below row 6 or at or after row height
   * - 6, keeping the two-row neighbour reads of each block inside that margin. Example: height
   * 100, firstRow 0 and lastRow 120 become firstRow 6 and lastRow 94, so blocks start at rows 6,
   * 12, ... 90. A band that ends up empty (firstRow >= lastRow) is accepted; its loops simply
   * never run, but progress still goes from 1 to 100.
   */
  GreenDemosaicWorker(ByteXTransDemosaic filter, int firstRow, int lastRow) {
    super();
    this.filter = filter;
    this.firstRow = firstRow;
    // Block origins step by 6 from firstRow itself, so a firstRow that is not a multiple of 6
    // shifts every block in the band; firstRow 8, for example, gives origins 8, 14, 20.
    if (this.firstRow < 6)
      this.firstRow = 6;
    this.lastRow = lastRow;
    // Compares against filter.height - 6 rather than height, reserving the same six-row margin at
    // the bottom as at the top.
    if (this.lastRow > filter.height - 6)
      this.lastRow = filter.height - 6;
  }

  /**
   * Runs both passes over the whole band and returns null on every path. The second pass must
   * start only after the first has covered the whole band, because its scores read first-pass
   * values at each position and at the neighbours around it. Cancellation is polled before any
   * work and after each six-row strip of each pass. An early return leaves pixels partly updated,
   * possibly with only the first pass applied to some strips.
   */
  protected Void demosaicRows() {
    // Horizontal (h) and vertical (v) scores for the sixteen positions of the current block,
    // recomputed for every block in the second pass. Each is at most 255 + 510 = 765, because a
    // first difference of two masked bytes is at most 255 and a second difference at most 510.
    double hA, hB, hC, hD, hE, hF, hG, hH, hI, hJ, hK, hL, hM, hN, hO, hP;
    double vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP;

    // Checked before any work, so a worker cancelled before it starts leaves pixels untouched and
    // reports no progress.
    if (isCancelled()) {
      return null;
    }

    // Progress is set only here, to 1, and at the end, to 100, with nothing in between, so
    // listeners learn when the band starts and finishes but not how far it has got.
    setProgress(1);

    // First pass: weighted estimate of the missing green samples from their neighbours.
    for (int y = firstRow; y < lastRow; y += 6) {
      // Array index of the first element of row y; with stride 300, row 12 starts at index 3600.
      int yStride = y * filter.stride;

      // x is an array offset within the row. It advances six pixels (6 * step array units) per
      // block and leaves a six-pixel margin at each end. Example: step 3 and stride 300 give x =
      // 18, 36, ... 270, since 288 is not below 300 - 18 = 282.
      for (int x = 6 * filter.step; x < filter.stride - 6 * filter.step; x += 6 * filter.step) {
        // Array index of the block origin. Each of the sixteen positions is this origin plus one
        // of filter's offsets, so those offsets alone decide which pixels of the block are
        // written.
        int target = x + yStride;
        // Only the neighbours each first-pass formula reads are computed. These are the four
        // one-step neighbours, with one replaced by the neighbour two steps away in that
        // direction: up2 for A, E, I, M; lt2 for B, F, J, N; rt2 for C, G, K, O; dn2 for D, H, L,
        // P. Vertical moves add or subtract stride, horizontal moves add or subtract step.
        int up2A = target + filter.offsetA - 2 * filter.stride;
        int curA = target + filter.offsetA;
        int dn1A = target + filter.offsetA + filter.stride;
        int lt1A = target + filter.offsetA - filter.step;
        int rt1A = target + filter.offsetA + filter.step;
        int up1B = target + filter.offsetB - filter.stride;
        int curB = target + filter.offsetB;
        int dn1B = target + filter.offsetB + filter.stride;
        int lt2B = target + filter.offsetB - 2 * filter.step;
        int rt1B = target + filter.offsetB + filter.step;
        int up1C = target + filter.offsetC - filter.stride;
        int curC = target + filter.offsetC;
        int dn1C = target + filter.offsetC + filter.stride;
        int lt1C = target + filter.offsetC - filter.step;
        int rt2C = target + filter.offsetC + 2 * filter.step;
        int up1D = target + filter.offsetD - filter.stride;
        int curD = target + filter.offsetD;
        int dn2D = target + filter.offsetD + 2 * filter.stride;
        int lt1D = target + filter.offsetD - filter.step;
        int rt1D = target + filter.offsetD + filter.step;
        int up2E = target + filter.offsetE - 2 * filter.stride;
        int curE = target + filter.offsetE;
        int dn1E = target + filter.offsetE + filter.stride;
        int lt1E = target + filter.offsetE - filter.step;
        int rt1E = target + filter.offsetE + filter.step;
        int up1F = target + filter.offsetF - filter.stride;
        int curF = target + filter.offsetF;
        int dn1F = target + filter.offsetF + filter.stride;
        int lt2F = target + filter.offsetF - 2 * filter.step;
        int rt1F = target + filter.offsetF + filter.step;
        int up1G = target + filter.offsetG - filter.stride;
        int curG = target + filter.offsetG;
        int dn1G = target + filter.offsetG + filter.stride;
        int lt1G = target + filter.offsetG - filter.step;
        int rt2G = target + filter.offsetG + 2 * filter.step;
        int up1H = target + filter.offsetH - filter.stride;
        int curH = target + filter.offsetH;
        int dn2H = target + filter.offsetH + 2 * filter.stride;
        int lt1H = target + filter.offsetH - filter.step;
        int rt1H = target + filter.offsetH + filter.step;
        int up2I = target + filter.offsetI - 2 * filter.stride;
        int curI = target + filter.offsetI;
        int dn1I = target + filter.offsetI + filter.stride;
        int lt1I = target + filter.offsetI - filter.step;
        int rt1I = target + filter.offsetI + filter.step;
        int up1J = target + filter.offsetJ - filter.stride;
        int curJ = target + filter.offsetJ;
        int dn1J = target + filter.offsetJ + filter.stride;
        int lt2J = target + filter.offsetJ - 2 * filter.step;
        int rt1J = target + filter.offsetJ + filter.step;
        int up1K = target + filter.offsetK - filter.stride;
        int curK = target + filter.offsetK;
        int dn1K = target + filter.offsetK + filter.stride;
        int lt1K = target + filter.offsetK - filter.step;
        int rt2K = target + filter.offsetK + 2 * filter.step;
        int up1L = target + filter.offsetL - filter.stride;
        int curL = target + filter.offsetL;
        int dn2L = target + filter.offsetL + 2 * filter.stride;
        int lt1L = target + filter.offsetL - filter.step;
        int rt1L = target + filter.offsetL + filter.step;
        int up2M = target + filter.offsetM - 2 * filter.stride;
        int curM = target + filter.offsetM;
        int dn1M = target + filter.offsetM + filter.stride;
        int lt1M = target + filter.offsetM - filter.step;
        int rt1M = target + filter.offsetM + filter.step;
        int up1N = target + filter.offsetN - filter.stride;
        int curN = target + filter.offsetN;
        int dn1N = target + filter.offsetN + filter.stride;
        int lt2N = target + filter.offsetN - 2 * filter.step;
        int rt1N = target + filter.offsetN + filter.step;
        int up1O = target + filter.offsetO - filter.stride;
        int curO = target + filter.offsetO;
        int dn1O = target + filter.offsetO + filter.stride;
        int lt1O = target + filter.offsetO - filter.step;
        int rt2O = target + filter.offsetO + 2 * filter.step;
        int up1P = target + filter.offsetP - filter.stride;
        int curP = target + filter.offsetP;
        int dn2P = target + filter.offsetP + 2 * filter.stride;
        int lt1P = target + filter.offsetP - filter.step;
        int rt1P = target + filter.offsetP + filter.step;

        filter.pixels[curI - 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1I - 1] & 0xff) + 2 * (filter.pixels[rt1I - 1] & 0xff)
                + 2 * (filter.pixels[dn1I - 1] & 0xff) + (filter.pixels[up2I - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        // The & 0xff on each read turns Java's signed byte into its unsigned value, so a stored
        // 200 is summed as 200 and not as -56.
        filter.pixels[curA + 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1A + 1] & 0xff) + 2 * (filter.pixels[rt1A + 1] & 0xff)
                + 2 * (filter.pixels[dn1A + 1] & 0xff) + (filter.pixels[up2A + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        // B is the first position whose far neighbour lies to the left, so lt2B carries weight 1
        // while up, down and right carry weight 2.
        filter.pixels[curB + 1] = ByteXTransDemosaic
            .clamp(((filter.pixels[lt2B + 1] & 0xff) + 2 * (filter.pixels[rt1B + 1] & 0xff)
                + 2 * (filter.pixels[dn1B + 1] & 0xff) + 2 * (filter.pixels[up1B + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        // Writes happen in the order I, A, B, C, J, K, L, D, E, M, N, O, F, G, H, P into the same
        // array. A later estimate therefore reads any earlier one that falls among its neighbours,
        // and reordering these statements can change the output.
        filter.pixels[curC + 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1C + 1] & 0xff) + (filter.pixels[rt2C + 1] & 0xff)
                + 2 * (filter.pixels[dn1C + 1] & 0xff) + 2 * (filter.pixels[up1C + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curJ - 1] = ByteXTransDemosaic
            .clamp(((filter.pixels[lt2J - 1] & 0xff) + 2 * (filter.pixels[rt1J - 1] & 0xff)
                + 2 * (filter.pixels[dn1J - 1] & 0xff) + 2 * (filter.pixels[up1J - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curK - 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1K - 1] & 0xff) + (filter.pixels[rt2K - 1] & 0xff)
                + 2 * (filter.pixels[dn1K - 1] & 0xff) + 2 * (filter.pixels[up1K - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        // L is the first position with its far neighbour below, so the sample two rows down (dn2L)
        // gets weight 1 and the three one-step neighbours get weight 2.
        filter.pixels[curL - 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1L - 1] & 0xff) + 2 * (filter.pixels[rt1L - 1] & 0xff)
                + (filter.pixels[dn2L - 1] & 0xff) + 2 * (filter.pixels[up1L - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curD + 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1D + 1] & 0xff) + 2 * (filter.pixels[rt1D + 1] & 0xff)
                + (filter.pixels[dn2D + 1] & 0xff) + 2 * (filter.pixels[up1D + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curE + 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1E + 1] & 0xff) + 2 * (filter.pixels[rt1E + 1] & 0xff)
                + 2 * (filter.pixels[dn1E + 1] & 0xff) + (filter.pixels[up2E + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curM - 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1M - 1] & 0xff) + 2 * (filter.pixels[rt1M - 1] & 0xff)
                + 2 * (filter.pixels[dn1M - 1] & 0xff) + (filter.pixels[up2M - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curN - 1] = ByteXTransDemosaic
            .clamp(((filter.pixels[lt2N - 1] & 0xff) + 2 * (filter.pixels[rt1N - 1] & 0xff)
                + 2 * (filter.pixels[dn1N - 1] & 0xff) + 2 * (filter.pixels[up1N - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curO - 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1O - 1] & 0xff) + (filter.pixels[rt2O - 1] & 0xff)
                + 2 * (filter.pixels[dn1O - 1] & 0xff) + 2 * (filter.pixels[up1O - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curF + 1] = ByteXTransDemosaic
            .clamp(((filter.pixels[lt2F + 1] & 0xff) + 2 * (filter.pixels[rt1F + 1] & 0xff)
                + 2 * (filter.pixels[dn1F + 1] & 0xff) + 2 * (filter.pixels[up1F + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curG + 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1G + 1] & 0xff) + (filter.pixels[rt2G + 1] & 0xff)
                + 2 * (filter.pixels[dn1G + 1] & 0xff) + 2 * (filter.pixels[up1G + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curH + 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1H + 1] & 0xff) + 2 * (filter.pixels[rt1H + 1] & 0xff)
                + (filter.pixels[dn2H + 1] & 0xff) + 2 * (filter.pixels[up1H + 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
        filter.pixels[curP - 1] = ByteXTransDemosaic
            .clamp((2 * (filter.pixels[lt1P - 1] & 0xff) + 2 * (filter.pixels[rt1P - 1] & 0xff)
                + (filter.pixels[dn2P - 1] & 0xff) + 2 * (filter.pixels[up1P - 1] & 0xff)) / 7,
                ByteXTransDemosaic.maxValue);
      }

      // Polled once per strip, so a cancel takes effect only after every block in the current
      // six-row strip has received all sixteen first-pass writes.
      if (isCancelled())
        return null;
    }

    // Second pass: re-interpolate along the direction with the smaller gradient.
    for (int y = firstRow; y < lastRow; y += 6) {
      // Same block walk as the first pass. Because the first loop has already covered every strip
      // in the band, this pass reads finished first-pass estimates in strips above and below the
      // current one within the band.
      int yStride = y * filter.stride;

      for (int x = 6 * filter.step; x < filter.stride - 6 * filter.step; x += 6 * filter.step) {
        int target = x + yStride;
        // Every position now needs all eight neighbours, one and two steps away in each direction.
        // Both scores combine a first difference across the position with a second difference
        // centred on it.
        int up2A = target + filter.offsetA - 2 * filter.stride;
        int up1A = target + filter.offsetA - filter.stride;
        int curA = target + filter.offsetA;
        int dn1A = target + filter.offsetA + filter.stride;
        int dn2A = target + filter.offsetA + 2 * filter.stride;
        int lt2A = target + filter.offsetA - 2 * filter.step;
        int lt1A = target + filter.offsetA - filter.step;
        int rt1A = target + filter.offsetA + filter.step;
        int rt2A = target + filter.offsetA + 2 * filter.step;
        int up2B = target + filter.offsetB - 2 * filter.stride;
        int up1B = target + filter.offsetB - filter.stride;
        int curB = target + filter.offsetB;
        int dn1B = target + filter.offsetB + filter.stride;
        int dn2B = target + filter.offsetB + 2 * filter.stride;
        int lt2B = target + filter.offsetB - 2 * filter.step;
        int lt1B = target + filter.offsetB - filter.step;
        int rt1B = target + filter.offsetB + filter.step;
        int rt2B = target + filter.offsetB + 2 * filter.step;
        int up2C = target + filter.offsetC - 2 * filter.stride;
        int up1C = target + filter.offsetC - filter.stride;
        int curC = target + filter.offsetC;
        int dn1C = target + filter.offsetC + filter.stride;
        int dn2C = target + filter.offsetC + 2 * filter.stride;
        int lt2C = target + filter.offsetC - 2 * filter.step;
        int lt1C = target + filter.offsetC - filter.step;
        int rt1C = target + filter.offsetC + filter.step;
        int rt2C = target + filter.offsetC + 2 * filter.step;
        int up2D = target + filter.offsetD - 2 * filter.stride;
        int up1D = target + filter.offsetD - filter.stride;
        int curD = target + filter.offsetD;
        int dn1D = target + filter.offsetD + filter.stride;
        int dn2D = target + filter.offsetD + 2 * filter.stride;
        int lt2D = target + filter.offsetD - 2 * filter.step;
        int lt1D = target + filter.offsetD - filter.step;
        int rt1D = target + filter.offsetD + filter.step;
        int rt2D = target + filter.offsetD + 2 * filter.step;
        int up2E = target + filter.offsetE - 2 * filter.stride;
        int up1E = target + filter.offsetE - filter.stride;
        int curE = target + filter.offsetE;
        int dn1E = target + filter.offsetE + filter.stride;
        int dn2E = target + filter.offsetE + 2 * filter.stride;
        int lt2E = target + filter.offsetE - 2 * filter.step;
        int lt1E = target + filter.offsetE - filter.step;
        int rt1E = target + filter.offsetE + filter.step;
        int rt2E = target + filter.offsetE + 2 * filter.step;
        int up2F = target + filter.offsetF - 2 * filter.stride;
        int up1F = target + filter.offsetF - filter.stride;
        int curF = target + filter.offsetF;
        int dn1F = target + filter.offsetF + filter.stride;
        int dn2F = target + filter.offsetF + 2 * filter.stride;
        int lt2F = target + filter.offsetF - 2 * filter.step;
        int lt1F = target + filter.offsetF - filter.step;
        int rt1F = target + filter.offsetF + filter.step;
        int rt2F = target + filter.offsetF + 2 * filter.step;
        int up2G = target + filter.offsetG - 2 * filter.stride;
        int up1G = target + filter.offsetG - filter.stride;
        int curG = target + filter.offsetG;
        int dn1G = target + filter.offsetG + filter.stride;
        int dn2G = target + filter.offsetG + 2 * filter.stride;
        int lt2G = target + filter.offsetG - 2 * filter.step;
        int lt1G = target + filter.offsetG - filter.step;
        int rt1G = target + filter.offsetG + filter.step;
        int rt2G = target + filter.offsetG + 2 * filter.step;
        int up2H = target + filter.offsetH - 2 * filter.stride;
        int up1H = target + filter.offsetH - filter.stride;
        int curH = target + filter.offsetH;
        int dn1H = target + filter.offsetH + filter.stride;
        int dn2H = target + filter.offsetH + 2 * filter.stride;
        int lt2H = target + filter.offsetH - 2 * filter.step;
        int lt1H = target + filter.offsetH - filter.step;
        int rt1H = target + filter.offsetH + filter.step;
        int rt2H = target + filter.offsetH + 2 * filter.step;
        int up2I = target + filter.offsetI - 2 * filter.stride;
        int up1I = target + filter.offsetI - filter.stride;
        int curI = target + filter.offsetI;
        int dn1I = target + filter.offsetI + filter.stride;
        int dn2I = target + filter.offsetI + 2 * filter.stride;
        int lt2I = target + filter.offsetI - 2 * filter.step;
        int lt1I = target + filter.offsetI - filter.step;
        int rt1I = target + filter.offsetI + filter.step;
        int rt2I = target + filter.offsetI + 2 * filter.step;
        int up2J = target + filter.offsetJ - 2 * filter.stride;
        int up1J = target + filter.offsetJ - filter.stride;
        int curJ = target + filter.offsetJ;
        int dn1J = target + filter.offsetJ + filter.stride;
        int dn2J = target + filter.offsetJ + 2 * filter.stride;
        int lt2J = target + filter.offsetJ - 2 * filter.step;
        int lt1J = target + filter.offsetJ - filter.step;
        int rt1J = target + filter.offsetJ + filter.step;
        int rt2J = target + filter.offsetJ + 2 * filter.step;
        int up2K = target + filter.offsetK - 2 * filter.stride;
        int up1K = target + filter.offsetK - filter.stride;
        int curK = target + filter.offsetK;
        int dn1K = target + filter.offsetK + filter.stride;
        int dn2K = target + filter.offsetK + 2 * filter.stride;
        int lt2K = target + filter.offsetK - 2 * filter.step;
        int lt1K = target + filter.offsetK - filter.step;
        int rt1K = target + filter.offsetK + filter.step;
        int rt2K = target + filter.offsetK + 2 * filter.step;
        int up2L = target + filter.offsetL - 2 * filter.stride;
        int up1L = target + filter.offsetL - filter.stride;
        int curL = target + filter.offsetL;
        int dn1L = target + filter.offsetL + filter.stride;
        int dn2L = target + filter.offsetL + 2 * filter.stride;
        int lt2L = target + filter.offsetL - 2 * filter.step;
        int lt1L = target + filter.offsetL - filter.step;
        int rt1L = target + filter.offsetL + filter.step;
        int rt2L = target + filter.offsetL + 2 * filter.step;
        int up2M = target + filter.offsetM - 2 * filter.stride;
        int up1M = target + filter.offsetM - filter.stride;
        int curM = target + filter.offsetM;
        int dn1M = target + filter.offsetM + filter.stride;
        int dn2M = target + filter.offsetM + 2 * filter.stride;
        int lt2M = target + filter.offsetM - 2 * filter.step;
        int lt1M = target + filter.offsetM - filter.step;
        int rt1M = target + filter.offsetM + filter.step;
        int rt2M = target + filter.offsetM + 2 * filter.step;
        int up2N = target + filter.offsetN - 2 * filter.stride;
        int up1N = target + filter.offsetN - filter.stride;
        int curN = target + filter.offsetN;
        int dn1N = target + filter.offsetN + filter.stride;
        int dn2N = target + filter.offsetN + 2 * filter.stride;
        int lt2N = target + filter.offsetN - 2 * filter.step;
        int lt1N = target + filter.offsetN - filter.step;
        int rt1N = target + filter.offsetN + filter.step;
        int rt2N = target + filter.offsetN + 2 * filter.step;
        int up2O = target + filter.offsetO - 2 * filter.stride;
        int up1O = target + filter.offsetO - filter.stride;
        int curO = target + filter.offsetO;
        int dn1O = target + filter.offsetO + filter.stride;
        int dn2O = target + filter.offsetO + 2 * filter.stride;
        int lt2O = target + filter.offsetO - 2 * filter.step;
        int lt1O = target + filter.offsetO - filter.step;
        int rt1O = target + filter.offsetO + filter.step;
        int rt2O = target + filter.offsetO + 2 * filter.step;
        int up2P = target + filter.offsetP - 2 * filter.stride;
        int up1P = target + filter.offsetP - filter.stride;
        int curP = target + filter.offsetP;
        int dn1P = target + filter.offsetP + filter.stride;
        int dn2P = target + filter.offsetP + 2 * filter.stride;
        int lt2P = target + filter.offsetP - 2 * filter.step;
        int lt1P = target + filter.offsetP - filter.step;
        int rt1P = target + filter.offsetP + filter.step;
        int rt2P = target + filter.offsetP + 2 * filter.step;

        // The horizontal score adds the left-right difference to the second difference 2 * cur -
        // lt2 - rt2, which grows where values bend sharply; the vertical score below is built the
        // same way. Example: lt1 100, rt1 120, cur 110, lt2 90, rt2 130 give h = 20 + |220 - 220|
        // = 20. If all four vertical neighbours are 110, v = 0.
        hA = Math.abs((filter.pixels[lt1A + 1] & 0xff) - (filter.pixels[rt1A + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curA + 1] & 0xff) - (filter.pixels[lt2A + 1] & 0xff)
                - (filter.pixels[rt2A + 1] & 0xff));
        // Uses the same scale as hA, so the two scores can be compared directly without weighting.
        vA = Math.abs((filter.pixels[up1A + 1] & 0xff) - (filter.pixels[dn1A + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curA + 1] & 0xff) - (filter.pixels[up2A + 1] & 0xff)
                - (filter.pixels[dn2A + 1] & 0xff));
        // The new value is averaged along the direction with the smaller score: h greater than v
        // picks up and down, v greater than h picks left and right, and a tie averages all four.
        // In the example above, h 20 > v 0 gives (110 + 110) / 2 = 110. The old value at curA
        // feeds only the scores and is then overwritten.
        if (hA > vA)
          filter.pixels[curA + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1A + 1] & 0xff) + (filter.pixels[dn1A + 1] & 0xff))
                  / 2.0);
        else if (vA > hA)
          filter.pixels[curA + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1A + 1] & 0xff) + (filter.pixels[rt1A + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curA + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1A + 1] & 0xff) + (filter.pixels[dn1A + 1] & 0xff)
                  + (filter.pixels[lt1A + 1] & 0xff) + (filter.pixels[rt1A + 1] & 0xff)) / 4.0);

        // In a flat area every difference is 0, so h and v tie at 0 and B becomes the plain mean
        // of its four one-step neighbours: (80 + 80 + 80 + 80) / 4 = 80.
        hB = Math.abs((filter.pixels[lt1B + 1] & 0xff) - (filter.pixels[rt1B + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curB + 1] & 0xff) - (filter.pixels[lt2B + 1] & 0xff)
                - (filter.pixels[rt2B + 1] & 0xff));
        vB = Math.abs((filter.pixels[up1B + 1] & 0xff) - (filter.pixels[dn1B + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curB + 1] & 0xff) - (filter.pixels[up2B + 1] & 0xff)
                - (filter.pixels[dn2B + 1] & 0xff));
        if (hB > vB)
          filter.pixels[curB + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1B + 1] & 0xff) + (filter.pixels[dn1B + 1] & 0xff))
                  / 2.0);
        else if (vB > hB)
          filter.pixels[curB + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1B + 1] & 0xff) + (filter.pixels[rt1B + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curB + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1B + 1] & 0xff) + (filter.pixels[dn1B + 1] & 0xff)
                  + (filter.pixels[lt1B + 1] & 0xff) + (filter.pixels[rt1B + 1] & 0xff)) / 4.0);

        // Corrections run in order A to P, each writing into pixels before the next computes its
        // scores. A position whose neighbourhood includes an earlier-corrected one therefore sees
        // the corrected value, not the first-pass one.
        hC = Math.abs((filter.pixels[lt1C + 1] & 0xff) - (filter.pixels[rt1C + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curC + 1] & 0xff) - (filter.pixels[lt2C + 1] & 0xff)
                - (filter.pixels[rt2C + 1] & 0xff));
        vC = Math.abs((filter.pixels[up1C + 1] & 0xff) - (filter.pixels[dn1C + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curC + 1] & 0xff) - (filter.pixels[up2C + 1] & 0xff)
                - (filter.pixels[dn2C + 1] & 0xff));
        if (hC > vC)
          filter.pixels[curC + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1C + 1] & 0xff) + (filter.pixels[dn1C + 1] & 0xff))
                  / 2.0);
        else if (vC > hC)
          filter.pixels[curC + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1C + 1] & 0xff) + (filter.pixels[rt1C + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curC + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1C + 1] & 0xff) + (filter.pixels[dn1C + 1] & 0xff)
                  + (filter.pixels[lt1C + 1] & 0xff) + (filter.pixels[rt1C + 1] & 0xff)) / 4.0);

        hD = Math.abs((filter.pixels[lt1D + 1] & 0xff) - (filter.pixels[rt1D + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curD + 1] & 0xff) - (filter.pixels[lt2D + 1] & 0xff)
                - (filter.pixels[rt2D + 1] & 0xff));
        vD = Math.abs((filter.pixels[up1D + 1] & 0xff) - (filter.pixels[dn1D + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curD + 1] & 0xff) - (filter.pixels[up2D + 1] & 0xff)
                - (filter.pixels[dn2D + 1] & 0xff));
        // Sums are divided as doubles, so an odd pair such as 101 + 110 gives 105.5; how that
        // fraction becomes a byte is left to toByte.
        if (hD > vD)
          filter.pixels[curD + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1D + 1] & 0xff) + (filter.pixels[dn1D + 1] & 0xff))
                  / 2.0);
        else if (vD > hD)
          filter.pixels[curD + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1D + 1] & 0xff) + (filter.pixels[rt1D + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curD + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1D + 1] & 0xff) + (filter.pixels[dn1D + 1] & 0xff)
                  + (filter.pixels[lt1D + 1] & 0xff) + (filter.pixels[rt1D + 1] & 0xff)) / 4.0);

        hE = Math.abs((filter.pixels[lt1E + 1] & 0xff) - (filter.pixels[rt1E + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curE + 1] & 0xff) - (filter.pixels[lt2E + 1] & 0xff)
                - (filter.pixels[rt2E + 1] & 0xff));
        vE = Math.abs((filter.pixels[up1E + 1] & 0xff) - (filter.pixels[dn1E + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curE + 1] & 0xff) - (filter.pixels[up2E + 1] & 0xff)
                - (filter.pixels[dn2E + 1] & 0xff));
        if (hE > vE)
          filter.pixels[curE + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1E + 1] & 0xff) + (filter.pixels[dn1E + 1] & 0xff))
                  / 2.0);
        else if (vE > hE)
          filter.pixels[curE + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1E + 1] & 0xff) + (filter.pixels[rt1E + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curE + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1E + 1] & 0xff) + (filter.pixels[dn1E + 1] & 0xff)
                  + (filter.pixels[lt1E + 1] & 0xff) + (filter.pixels[rt1E + 1] & 0xff)) / 4.0);

        // Every candidate passed to toByte lies in 0..255: a pair sums to at most 510 and is
        // halved, and four values sum to at most 1020 and are quartered.
        hF = Math.abs((filter.pixels[lt1F + 1] & 0xff) - (filter.pixels[rt1F + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curF + 1] & 0xff) - (filter.pixels[lt2F + 1] & 0xff)
                - (filter.pixels[rt2F + 1] & 0xff));
        vF = Math.abs((filter.pixels[up1F + 1] & 0xff) - (filter.pixels[dn1F + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curF + 1] & 0xff) - (filter.pixels[up2F + 1] & 0xff)
                - (filter.pixels[dn2F + 1] & 0xff));
        if (hF > vF)
          filter.pixels[curF + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1F + 1] & 0xff) + (filter.pixels[dn1F + 1] & 0xff))
                  / 2.0);
        else if (vF > hF)
          filter.pixels[curF + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1F + 1] & 0xff) + (filter.pixels[rt1F + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curF + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1F + 1] & 0xff) + (filter.pixels[dn1F + 1] & 0xff)
                  + (filter.pixels[lt1F + 1] & 0xff) + (filter.pixels[rt1F + 1] & 0xff)) / 4.0);

            hG = Math.abs((filter.pixels[lt1G + 1] & 0xff) - (filter.pixels[rt1G + 1] & 0xff))
                + Math.abs(2 * (filter.pixels[curG + 1] & 0xff) - (filter.pixels[lt2G + 1] & 0xff)
                    - (filter.pixels[rt2G + 1] & 0xff));
            vG = Math.abs((filter.pixels[up1G + 1] & 0xff) - (filter.pixels[dn1G + 1] & 0xff))
                + Math.abs(2 * (filter.pixels[curG + 1] & 0xff) - (filter.pixels[up2G + 1] & 0xff)
                    - (filter.pixels[dn2G + 1] & 0xff));
          if (hG > vG)
            filter.pixels[curG + 1] = ByteXTransDemosaic
                .toByte((double) ((filter.pixels[up1G + 1] & 0xff) + (filter.pixels[dn1G + 1] & 0xff))
                    / 2.0);
          else if (vG > hG)
            filter.pixels[curG + 1] = ByteXTransDemosaic
                .toByte((double) ((filter.pixels[lt1G + 1] & 0xff) + (filter.pixels[rt1G + 1] & 0xff))
                    / 2.0);
          else
            filter.pixels[curG + 1] = ByteXTransDemosaic
                .toByte((double) ((filter.pixels[up1G + 1] & 0xff) + (filter.pixels[dn1G + 1] & 0xff)
                    + (filter.pixels[lt1G + 1] & 0xff) + (filter.pixels[rt1G + 1] & 0xff)) / 4.0);

        // H's vertical score reaches dn2H, the same two-rows-down neighbour the first pass gave
        // weight 1 when it estimated H.
        hH = Math.abs((filter.pixels[lt1H + 1] & 0xff) - (filter.pixels[rt1H + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curH + 1] & 0xff) - (filter.pixels[lt2H + 1] & 0xff)
                - (filter.pixels[rt2H + 1] & 0xff));
        vH = Math.abs((filter.pixels[up1H + 1] & 0xff) - (filter.pixels[dn1H + 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curH + 1] & 0xff) - (filter.pixels[up2H + 1] & 0xff)
                - (filter.pixels[dn2H + 1] & 0xff));
        if (hH > vH)
          filter.pixels[curH + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1H + 1] & 0xff) + (filter.pixels[dn1H + 1] & 0xff))
                  / 2.0);
        else if (vH > hH)
          filter.pixels[curH + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1H + 1] & 0xff) + (filter.pixels[rt1H + 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curH + 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1H + 1] & 0xff) + (filter.pixels[dn1H + 1] & 0xff)
                  + (filter.pixels[lt1H + 1] & 0xff) + (filter.pixels[rt1H + 1] & 0xff)) / 4.0);

        hI = Math.abs((filter.pixels[lt1I - 1] & 0xff) - (filter.pixels[rt1I - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curI - 1] & 0xff) - (filter.pixels[lt2I - 1] & 0xff)
                - (filter.pixels[rt2I - 1] & 0xff));
        vI = Math.abs((filter.pixels[up1I - 1] & 0xff) - (filter.pixels[dn1I - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curI - 1] & 0xff) - (filter.pixels[up2I - 1] & 0xff)
                - (filter.pixels[dn2I - 1] & 0xff));
        if (hI > vI)
          filter.pixels[curI - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1I - 1] & 0xff) + (filter.pixels[dn1I - 1] & 0xff))
                  / 2.0);
        else if (vI > hI)
          filter.pixels[curI - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1I - 1] & 0xff) + (filter.pixels[rt1I - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curI - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1I - 1] & 0xff) + (filter.pixels[dn1I - 1] & 0xff)
                  + (filter.pixels[lt1I - 1] & 0xff) + (filter.pixels[rt1I - 1] & 0xff)) / 4.0);

        hJ = Math.abs((filter.pixels[lt1J - 1] & 0xff) - (filter.pixels[rt1J - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curJ - 1] & 0xff) - (filter.pixels[lt2J - 1] & 0xff)
                - (filter.pixels[rt2J - 1] & 0xff));
        vJ = Math.abs((filter.pixels[up1J - 1] & 0xff) - (filter.pixels[dn1J - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curJ - 1] & 0xff) - (filter.pixels[up2J - 1] & 0xff)
                - (filter.pixels[dn2J - 1] & 0xff));
        if (hJ > vJ)
          filter.pixels[curJ - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1J - 1] & 0xff) + (filter.pixels[dn1J - 1] & 0xff))
                  / 2.0);
        else if (vJ > hJ)
          filter.pixels[curJ - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1J - 1] & 0xff) + (filter.pixels[rt1J - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curJ - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1J - 1] & 0xff) + (filter.pixels[dn1J - 1] & 0xff)
                  + (filter.pixels[lt1J - 1] & 0xff) + (filter.pixels[rt1J - 1] & 0xff)) / 4.0);

        // The first-pass estimate for K influences its final value only through the two scores and
        // through neighbours that are themselves estimates; the stored result is built solely from
        // the four one-step neighbours.
        hK = Math.abs((filter.pixels[lt1K - 1] & 0xff) - (filter.pixels[rt1K - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curK - 1] & 0xff) - (filter.pixels[lt2K - 1] & 0xff)
                - (filter.pixels[rt2K - 1] & 0xff));
        vK = Math.abs((filter.pixels[up1K - 1] & 0xff) - (filter.pixels[dn1K - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curK - 1] & 0xff) - (filter.pixels[up2K - 1] & 0xff)
                - (filter.pixels[dn2K - 1] & 0xff));
        if (hK > vK)
          filter.pixels[curK - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1K - 1] & 0xff) + (filter.pixels[dn1K - 1] & 0xff))
                  / 2.0);
        else if (vK > hK)
          filter.pixels[curK - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1K - 1] & 0xff) + (filter.pixels[rt1K - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curK - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1K - 1] & 0xff) + (filter.pixels[dn1K - 1] & 0xff)
                  + (filter.pixels[lt1K - 1] & 0xff) + (filter.pixels[rt1K - 1] & 0xff)) / 4.0);

        hL = Math.abs((filter.pixels[lt1L - 1] & 0xff) - (filter.pixels[rt1L - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curL - 1] & 0xff) - (filter.pixels[lt2L - 1] & 0xff)
                - (filter.pixels[rt2L - 1] & 0xff));
        vL = Math.abs((filter.pixels[up1L - 1] & 0xff) - (filter.pixels[dn1L - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curL - 1] & 0xff) - (filter.pixels[up2L - 1] & 0xff)
                - (filter.pixels[dn2L - 1] & 0xff));
        if (hL > vL)
          filter.pixels[curL - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1L - 1] & 0xff) + (filter.pixels[dn1L - 1] & 0xff))
                  / 2.0);
        else if (vL > hL)
          filter.pixels[curL - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1L - 1] & 0xff) + (filter.pixels[rt1L - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curL - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1L - 1] & 0xff) + (filter.pixels[dn1L - 1] & 0xff)
                  + (filter.pixels[lt1L - 1] & 0xff) + (filter.pixels[rt1L - 1] & 0xff)) / 4.0);

        hM = Math.abs((filter.pixels[lt1M - 1] & 0xff) - (filter.pixels[rt1M - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curM - 1] & 0xff) - (filter.pixels[lt2M - 1] & 0xff)
                - (filter.pixels[rt2M - 1] & 0xff));
        vM = Math.abs((filter.pixels[up1M - 1] & 0xff) - (filter.pixels[dn1M - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curM - 1] & 0xff) - (filter.pixels[up2M - 1] & 0xff)
                - (filter.pixels[dn2M - 1] & 0xff));
        if (hM > vM)
          filter.pixels[curM - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1M - 1] & 0xff) + (filter.pixels[dn1M - 1] & 0xff))
                  / 2.0);
        else if (vM > hM)
          filter.pixels[curM - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1M - 1] & 0xff) + (filter.pixels[rt1M - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curM - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1M - 1] & 0xff) + (filter.pixels[dn1M - 1] & 0xff)
                  + (filter.pixels[lt1M - 1] & 0xff) + (filter.pixels[rt1M - 1] & 0xff)) / 4.0);

        // Ties use a strict comparison in both directions, so exactly equal scores, not merely
        // close ones, select the four-neighbour mean.
        hN = Math.abs((filter.pixels[lt1N - 1] & 0xff) - (filter.pixels[rt1N - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curN - 1] & 0xff) - (filter.pixels[lt2N - 1] & 0xff)
                - (filter.pixels[rt2N - 1] & 0xff));
        vN = Math.abs((filter.pixels[up1N - 1] & 0xff) - (filter.pixels[dn1N - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curN - 1] & 0xff) - (filter.pixels[up2N - 1] & 0xff)
                - (filter.pixels[dn2N - 1] & 0xff));
        if (hN > vN)
          filter.pixels[curN - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1N - 1] & 0xff) + (filter.pixels[dn1N - 1] & 0xff))
                  / 2.0);
        else if (vN > hN)
          filter.pixels[curN - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1N - 1] & 0xff) + (filter.pixels[rt1N - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curN - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1N - 1] & 0xff) + (filter.pixels[dn1N - 1] & 0xff)
                  + (filter.pixels[lt1N - 1] & 0xff) + (filter.pixels[rt1N - 1] & 0xff)) / 4.0);

        hO = Math.abs((filter.pixels[lt1O - 1] & 0xff) - (filter.pixels[rt1O - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curO - 1] & 0xff) - (filter.pixels[lt2O - 1] & 0xff)
                - (filter.pixels[rt2O - 1] & 0xff));
        vO = Math.abs((filter.pixels[up1O - 1] & 0xff) - (filter.pixels[dn1O - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curO - 1] & 0xff) - (filter.pixels[up2O - 1] & 0xff)
                - (filter.pixels[dn2O - 1] & 0xff));
        if (hO > vO)
          filter.pixels[curO - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1O - 1] & 0xff) + (filter.pixels[dn1O - 1] & 0xff))
                  / 2.0);
        else if (vO > hO)
          filter.pixels[curO - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1O - 1] & 0xff) + (filter.pixels[rt1O - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curO - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1O - 1] & 0xff) + (filter.pixels[dn1O - 1] & 0xff)
                  + (filter.pixels[lt1O - 1] & 0xff) + (filter.pixels[rt1O - 1] & 0xff)) / 4.0);

        // P is the last position corrected in a block; the loop then moves six pixels right, and
        // the next block sees P's corrected value only where its own neighbourhood reaches back
        // into this block.
        hP = Math.abs((filter.pixels[lt1P - 1] & 0xff) - (filter.pixels[rt1P - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curP - 1] & 0xff) - (filter.pixels[lt2P - 1] & 0xff)
                - (filter.pixels[rt2P - 1] & 0xff));
        vP = Math.abs((filter.pixels[up1P - 1] & 0xff) - (filter.pixels[dn1P - 1] & 0xff))
            + Math.abs(2 * (filter.pixels[curP - 1] & 0xff) - (filter.pixels[up2P - 1] & 0xff)
                - (filter.pixels[dn2P - 1] & 0xff));
        if (hP > vP)
          filter.pixels[curP - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1P - 1] & 0xff) + (filter.pixels[dn1P - 1] & 0xff))
                  / 2.0);
        else if (vP > hP)
          filter.pixels[curP - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[lt1P - 1] & 0xff) + (filter.pixels[rt1P - 1] & 0xff))
                  / 2.0);
        else
          filter.pixels[curP - 1] = ByteXTransDemosaic
              .toByte((double) ((filter.pixels[up1P - 1] & 0xff) + (filter.pixels[dn1P - 1] & 0xff)
                  + (filter.pixels[lt1P - 1] & 0xff) + (filter.pixels[rt1P - 1] & 0xff)) / 4.0);
      }

      // A cancel here leaves strips already done in this pass corrected, and strips after them
      // with first-pass values only.
      if (isCancelled())
        return null;
    }

    // Checked again after both passes, so a cancel that arrives after the last strip still holds
    // back the final progress update.
    if (isCancelled()) {
      return null;
    }

    // Fires a progress property change to listeners registered on this worker; SwingWorker accepts
    // only values from 0 to 100.
    setProgress(100);

    // The worker has no result value; its whole output is the in-place change to filter.pixels.
    return null;
  }

  /**
   * Runs on the event dispatch thread after doInBackground returns or the worker is cancelled, so
   * the get() call below finds the task already finished and does not block.
   */
  @Override
  public void done() {
    // get() rethrows any exception from demosaicRows wrapped in ExecutionException, which is
    // passed with a fixed label string to ErrorReporter.report. Cancellation and interruption end
    // silently, so a cancelled band produces no report.
    try {
      get();
    } catch (InterruptedException ignore) {
    } catch (ExecutionException e) {
      ErrorReporter.report(e,
          new String("ByteAdaptiveXTransGreenDemosaicWorker"));
    } catch (CancellationException ignore) {
    }
  }

  /**
   * SwingWorker calls this on a background thread once execute() is invoked. It only delegates, so
   * cancellation checks and progress updates all happen inside demosaicRows.
   */
  @Override
  protected Void doInBackground() {
    return demosaicRows();
  }
}
