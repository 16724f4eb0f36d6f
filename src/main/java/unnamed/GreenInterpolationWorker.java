/*
 * Estimates the value beside each of sixteen sites in every six-by-six step of a shared
 * interleaved pixel array, working on one band of rows as a Swing background task. The constructor
 * narrows the requested band so tile rows start no earlier than row 6 and stay below height minus
 * 6. doInBackground hands control to interpolateGreen, which makes two passes over the band. The
 * first pass stores a fixed seven-weight average of four neighbours. The second revisits the same
 * targets and replaces each with a directional average, chosen by comparing horizontal and
 * vertical gradient measures computed from the first pass's output. Progress goes from 1 to 100,
 * cancellation is checked after each tile row, and done reports any exception thrown in the
 * background.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Pixel data, strides, site offsets and height are all read from the demosaicer passed in, and
 * results are written back into its pixels array in place. The caller therefore finds the output
 * in the demosaicer itself rather than through get(), which always yields null.
 */
class GreenInterpolationWorker extends SwingWorker {
   /**
    * Inclusive start of the first tile row, raised to 6 by the constructor. Tile rows are
    * startRow, startRow + 6, and so on, so this value sets the vertical phase of the six-row grid
    * that the site offsets are applied to.
    */
   private int startRow;
   /**
    * Exclusive bound on tile-row starts, lowered to height - 6 by the constructor. If it ends up
    * at or below startRow, both loops run zero times and the task only reports progress 1 and then
    * 100.
    */
   private int endRow;
   /**
    * Shared state read by both passes. rowStride is the index distance between vertically adjacent
    * pixels, pixelStride the distance between horizontally adjacent ones, and siteOffset1 to
    * siteOffset16 place the sites inside each step.
    */
   final IntegerXTransDemosaic demosaicer;
   
   /**
    * Stores the shared state and clamps both ends of the band; nothing else is checked. Example:
    * startRow 0 and endRow 100 on a height of 60 become 6 and 54, giving tile rows 6, 12, 18, 24,
    * 30, 36, 42 and 48.
    */
   GreenInterpolationWorker (IntegerXTransDemosaic demosaicer, int startRow, int endRow) {
      super();
      this.demosaicer = demosaicer;
      this.startRow = startRow;
      // Keeps a six-row margin at the top, since the stencils read rows above each site; a request
      // starting at 0 is pulled down to 6.
      if (this.startRow < 6) {
         this.startRow = 6;
      }
      this.endRow = endRow;
      // Keeps a six-row margin at the bottom, using the height the demosaicer has at construction
      // time; reads below a site reach down to two rows past it.
      if (this.endRow > demosaicer.height - 6) {
         this.endRow = demosaicer.height - 6;
      }
   }

   /**
    * Runs both passes over the band and returns null in every case; its only effect is the writes
    * into demosaicer.pixels. The first pass finishes over the whole band before the second begins,
    * so every centre value the second pass reads is the first pass's estimate for that position.
    */
   protected Void interpolateGreen() {
      // A cancel before work begins returns before any pixel is touched and before any progress is
      // set.
      if (this.isCancelled()) {
         return null;
      }
      // Marks that work has started. SwingWorker delivers progress changes to listeners as
      // property change events on the event dispatch thread and accepts only values from 0 to 100.
      super.setProgress(1);
      // First pass: weighted average of four neighbours
      for (int i = this.startRow; i < this.endRow; i += 6) {
         // Flat index of the first element of row i; adding a column offset in elements gives the
         // index of any pixel in that row.
         int i2d = i * this.demosaicer.rowStride;
         // Column offsets are in array elements and step by six pixels. In pixel terms the scan
         // starts at column 6 and takes base columns below rowStride / pixelStride - 6, leaving a
         // six-pixel margin at each side. Example: rowStride 300 and pixelStride 3 give ef = 18,
         // 36, …, 270, which are columns 6 to 90.
         for (int ef = 6 * this.demosaicer.pixelStride; ef < this.demosaicer.rowStride - 6 * this.demosaicer.pixelStride; ef += 6 * this.demosaicer.pixelStride) {
            // Base index of this six-by-six step; each site below is an offset from it, so the
            // same sixteen relative positions repeat in every step.
            int ei = ef + i2d;
            // The sites fall into two groups by which element is written. Targets r1 to r6, b1 and
            // b2 are the element after the site index, and b3 to b6 and g1 to g4 are the element
            // before it.
            int r1 = ei + this.demosaicer.siteOffset1;
            int r2 = ei + this.demosaicer.siteOffset2;
            int r3 = ei + this.demosaicer.siteOffset3;
            int r4 = ei + this.demosaicer.siteOffset4;
            int r5 = ei + this.demosaicer.siteOffset5;
            int r6 = ei + this.demosaicer.siteOffset6;
            int b1 = ei + this.demosaicer.siteOffset7;
            int b2 = ei + this.demosaicer.siteOffset8;
            int b3 = ei + this.demosaicer.siteOffset9;
            int b4 = ei + this.demosaicer.siteOffset10;
            int b5 = ei + this.demosaicer.siteOffset11;
            int b6 = ei + this.demosaicer.siteOffset12;
            int g1 = ei + this.demosaicer.siteOffset13;
            int g2 = ei + this.demosaicer.siteOffset14;
            int g3 = ei + this.demosaicer.siteOffset15;
            int g4 = ei + this.demosaicer.siteOffset16;
			// The estimate sums three adjacent neighbours at weight 2 and one neighbour two steps
			// away at weight 1, then divides by the total weight 7. Which direction uses the far
			// sample differs per site; here it is the one two rows up, in place of the pixel
			// directly above. Each int is masked with 0xFFFFFFFFL so it is read as an unsigned
			// 32-bit value, and seven times the largest such value still fits a long. Example:
			// left 100, right 110, below 120 and two-up 90 give (200 + 220 + 240 + 90) / 7 = 750 /
			// 7 = 107, truncated, which is then clamped against maxValue.
			this.demosaicer.pixels[b3 - 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[b3 - 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b3 - 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b3 - 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b3 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // Same stencil shape as b3, with the far sample two rows up, but the target is the
            // element after r1's index.
            this.demosaicer.pixels[r1 + 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[r1 + 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r1 + 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r1 + 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r1 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // For r2 the far sample is two pixels to the left; right, below and above are the
            // weight-2 neighbours.
            this.demosaicer.pixels[r2 + 1] = DemosaicState.clamp(((this.demosaicer.pixels[r2 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r2 + 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r2 + 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r2 + 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // For r3 the far sample is two pixels to the right; left, below and above carry weight
            // 2.
            this.demosaicer.pixels[r3 + 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[r3 + 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r3 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r3 + 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r3 + 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // b4 mirrors r2: far sample two pixels left, target one element before the site.
            this.demosaicer.pixels[b4 - 1] = DemosaicState.clamp(((this.demosaicer.pixels[b4 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b4 - 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b4 - 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b4 - 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // b5 mirrors r3: far sample two pixels right.
            this.demosaicer.pixels[b5 - 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[b5 - 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b5 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b5 - 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b5 - 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // For b6 the far sample is two rows down, and left, right and the pixel above carry
            // weight 2.
            this.demosaicer.pixels[b6 - 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[b6 - 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b6 - 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b6 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b6 - 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // r4 uses the same downward far sample as b6, on the element after its site.
            this.demosaicer.pixels[r4 + 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[r4 + 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r4 + 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r4 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r4 + 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // r5 uses the far sample two rows up, like r1.
            this.demosaicer.pixels[r5 + 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[r5 + 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r5 + 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r5 + 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r5 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // g1 uses the far sample two rows up, writing the element before its site.
            this.demosaicer.pixels[g1 - 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[g1 - 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g1 - 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g1 - 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g1 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // g2 takes its far sample two pixels left.
            this.demosaicer.pixels[g2 - 1] = DemosaicState.clamp(((this.demosaicer.pixels[g2 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g2 - 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g2 - 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g2 - 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // g3 takes its far sample two pixels right.
            this.demosaicer.pixels[g3 - 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[g3 - 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g3 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g3 - 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g3 - 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // r6 takes its far sample two pixels left, like r2.
            this.demosaicer.pixels[r6 + 1] = DemosaicState.clamp(((this.demosaicer.pixels[r6 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r6 + 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r6 + 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[r6 + 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // b1 takes its far sample two pixels right, writing the element after its site.
            this.demosaicer.pixels[b1 + 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[b1 + 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b1 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b1 + 1 + this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b1 + 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // b2 takes its far sample two rows down.
            this.demosaicer.pixels[b2 + 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[b2 + 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b2 + 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b2 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[b2 + 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
            // g4 takes its far sample two rows down, the last first-pass estimate in this step.
            this.demosaicer.pixels[g4 - 1] = DemosaicState.clamp((2L * (this.demosaicer.pixels[g4 - 1 - this.demosaicer.pixelStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g4 - 1 + this.demosaicer.pixelStride] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g4 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) + 2L * (this.demosaicer.pixels[g4 - 1 - this.demosaicer.rowStride] & 0xFFFFFFFFL)) / 7L, DemosaicState.maxValue);
         }
         // Cancellation is checked once per tile row. A cancel here stops the first pass after the
         // current row and skips the second pass entirely, while rows already processed keep their
         // first-pass values.
         if (this.isCancelled()) {
            return null;
         }
      }
      // Second pass: re-interpolate along the direction with the lower gradient
      for (int i = this.startRow; i < this.endRow; i += 6) {
         // Same band, step and column range as the first pass, so every target estimated there is
         // revisited here.
         int i2d = i * this.demosaicer.rowStride;
         for (int ef = 6 * this.demosaicer.pixelStride; ef < this.demosaicer.rowStride - 6 * this.demosaicer.pixelStride; ef += 6 * this.demosaicer.pixelStride) {
            int ei = ef + i2d;
            int r1 = ei + this.demosaicer.siteOffset1;
            int r2 = ei + this.demosaicer.siteOffset2;
            int r3 = ei + this.demosaicer.siteOffset3;
            int r4 = ei + this.demosaicer.siteOffset4;
            int r5 = ei + this.demosaicer.siteOffset5;
            int r6 = ei + this.demosaicer.siteOffset6;
            int b1 = ei + this.demosaicer.siteOffset7;
            int b2 = ei + this.demosaicer.siteOffset8;
            int b3 = ei + this.demosaicer.siteOffset9;
            int b4 = ei + this.demosaicer.siteOffset10;
            int b5 = ei + this.demosaicer.siteOffset11;
            int b6 = ei + this.demosaicer.siteOffset12;
            int g1 = ei + this.demosaicer.siteOffset13;
            int g2 = ei + this.demosaicer.siteOffset14;
            int g3 = ei + this.demosaicer.siteOffset15;
            int g4 = ei + this.demosaicer.siteOffset16;
			// dh measures horizontal change at r1's target. It adds the difference between the
			// left and right neighbours to a second-difference term: twice the centre minus the
			// values two pixels left and right. The centre is the estimate the first pass just
			// stored. Both terms are computed in long before abs, so unsigned inputs cannot
			// overflow, and the sum is then widened to double.
			double dh = Math.abs((this.demosaicer.pixels[r1 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r1 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r1 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r1 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r1 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            // dv is the same measure taken vertically, with rowStride in place of pixelStride: up
            // against down, plus twice the centre minus the values two rows up and two rows down.
            double dv = Math.abs((this.demosaicer.pixels[r1 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r1 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r1 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r1 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r1 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            // When dh exceeds dv the vertical pair is averaged, when dv exceeds dh the horizontal
            // pair is, and a tie takes all four. Example: left 100, right 140, two-left 90,
            // two-right 150 and centre 120 give dh = 40 + |240 - 240| = 40. Up 118, down 122,
            // two-up 116 and two-down 124 give dv = 4 + 0 = 4. So dh > dv and the result is (118 +
            // 122) / 2 = 120.0 before roundToPixel.
            if (dh > dv) {
               this.demosaicer.pixels[r1 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r1 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r1 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               // Lower horizontal change wins, so only the left and right neighbours are averaged.
               this.demosaicer.pixels[r1 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r1 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r1 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               // Equal measures, including both zero in a flat area, fall through to the four-way
               // mean divided by 4.0. Each branch produces a double that roundToPixel turns back
               // into a stored int.
               this.demosaicer.pixels[r1 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r1 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r1 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r1 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r1 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            // r2 to r6 repeat the r1 test on the element after each site index, overwriting their
            // first-pass estimates in place.
            dh = Math.abs((this.demosaicer.pixels[r2 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r2 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r2 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r2 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r2 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[r2 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r2 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r2 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r2 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r2 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[r2 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r2 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r2 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[r2 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r2 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r2 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[r2 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r2 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r2 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r2 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r2 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[r3 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r3 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r3 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r3 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r3 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[r3 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r3 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r3 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r3 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r3 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[r3 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r3 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r3 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[r3 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r3 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r3 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[r3 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r3 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r3 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r3 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r3 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[r4 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r4 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r4 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r4 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r4 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[r4 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r4 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r4 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r4 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r4 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[r4 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r4 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r4 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[r4 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r4 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r4 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[r4 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r4 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r4 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r4 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r4 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[r5 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r5 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r5 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r5 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r5 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[r5 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r5 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r5 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r5 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r5 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[r5 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r5 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r5 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[r5 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r5 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r5 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[r5 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r5 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r5 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r5 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r5 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[r6 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r6 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r6 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r6 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r6 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[r6 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r6 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[r6 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r6 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[r6 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[r6 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r6 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r6 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[r6 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r6 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r6 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[r6 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[r6 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r6 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r6 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[r6 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            // b1 and b2 also target the element after their site index, so they use the same +1
            // reads as the r sites.
            dh = Math.abs((this.demosaicer.pixels[b1 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b1 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b1 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b1 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b1 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[b1 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b1 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b1 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b1 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b1 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[b1 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b1 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b1 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[b1 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b1 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b1 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[b1 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b1 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b1 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b1 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b1 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[b2 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b2 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b2 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b2 + 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b2 + 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[b2 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b2 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b2 + 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b2 + 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b2 + 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[b2 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b2 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b2 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[b2 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b2 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b2 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[b2 + 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b2 - this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b2 + this.demosaicer.rowStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b2 - this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b2 + this.demosaicer.pixelStride + 1] & 0xFFFFFFFFL)) / 4.0);
            }
            // From b3 onward the target is the element before the site index, so every read shifts
            // by -1 instead of +1 while the gradient rule and branch order stay the same.
            dh = Math.abs((this.demosaicer.pixels[b3 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b3 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b3 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b3 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b3 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[b3 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b3 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b3 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b3 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b3 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[b3 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b3 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b3 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[b3 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b3 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b3 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[b3 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b3 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b3 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b3 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b3 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            // b4 to b6 follow b3: gradients and averages all read around the element before the
            // site.
            dh = Math.abs((this.demosaicer.pixels[b4 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b4 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b4 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b4 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b4 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[b4 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b4 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b4 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b4 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b4 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[b4 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b4 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b4 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[b4 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b4 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b4 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[b4 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b4 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b4 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b4 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b4 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[b5 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b5 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b5 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b5 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b5 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[b5 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b5 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b5 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b5 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b5 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[b5 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b5 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b5 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[b5 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b5 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b5 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[b5 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b5 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b5 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b5 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b5 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[b6 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b6 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b6 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b6 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b6 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[b6 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b6 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[b6 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b6 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[b6 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[b6 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b6 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b6 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[b6 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b6 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b6 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[b6 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[b6 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b6 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b6 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[b6 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            // g1 to g4 use the same -1 targeting as b3 to b6.
            dh = Math.abs((this.demosaicer.pixels[g1 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g1 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g1 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g1 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g1 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[g1 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g1 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g1 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g1 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g1 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[g1 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g1 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g1 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[g1 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g1 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g1 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[g1 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g1 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g1 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g1 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g1 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[g2 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g2 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g2 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g2 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g2 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[g2 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g2 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g2 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g2 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g2 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[g2 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g2 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g2 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[g2 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g2 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g2 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[g2 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g2 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g2 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g2 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g2 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            dh = Math.abs((this.demosaicer.pixels[g3 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g3 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g3 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g3 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g3 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[g3 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g3 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g3 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g3 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g3 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[g3 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g3 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g3 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[g3 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g3 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g3 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[g3 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g3 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g3 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g3 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g3 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
            // Last site of the step; after it the column loop moves six pixels right and starts
            // the sixteen tests again.
            dh = Math.abs((this.demosaicer.pixels[g4 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g4 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g4 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g4 - 1 - 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g4 - 1 + 2 * this.demosaicer.pixelStride] & 0xFFFFFFFFL));
            dv = Math.abs((this.demosaicer.pixels[g4 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g4 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) + Math.abs(2L * (this.demosaicer.pixels[g4 - 1] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g4 - 1 - 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL) - (this.demosaicer.pixels[g4 - 1 + 2 * this.demosaicer.rowStride] & 0xFFFFFFFFL));
            if (dh > dv) {
               this.demosaicer.pixels[g4 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g4 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g4 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else if (dv > dh) {
               this.demosaicer.pixels[g4 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g4 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g4 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 2.0);
            } else {
               this.demosaicer.pixels[g4 - 1] = DemosaicState.roundToPixel(((this.demosaicer.pixels[g4 - this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g4 + this.demosaicer.rowStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g4 - this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL) + (this.demosaicer.pixels[g4 + this.demosaicer.pixelStride - 1] & 0xFFFFFFFFL)) / 4.0);
            }
         }
         // Per-row cancel check for the second pass. Cancelling here leaves earlier rows with
         // second-pass values and later rows with only first-pass values.
         if (this.isCancelled()) {
            return null;
         }
      }
      // A final check so that a cancel arriving after the last row skips reporting completion.
      if (this.isCancelled()) {
         return null;
      }
      // Progress jumps from 1 straight to 100; no values in between are reported, so a progress
      // bar shows no movement during the passes.
      super.setProgress(100);
      // The null result carries nothing; the output lives in demosaicer.pixels.
      return null;
   }

   /**
    * SwingWorker calls this on the event dispatch thread once the background work ends, whether it
    * completed, failed or was cancelled.
    */
   @Override
   public void done() {
       // The task has already finished, so get() returns or throws at once rather than waiting; it
       // is used here only to surface the outcome.
       try {
           // get() rethrows any exception from interpolateGreen wrapped in ExecutionException, and
           // throws CancellationException if the task was cancelled.
           this.get();
       } catch (InterruptedException ignore) {
       } catch (ExecutionException e1) {
           // Only background failures are reported, tagged with a fixed label. Interrupts and
           // cancellations are dropped silently, so a cancelled band produces no notice from this
           // method.
           ErrorReporter.report(e1, new String("IntegerAdaptiveXTransGreenDemosaicWorker"));
       } catch (CancellationException ignore) {
       }
   }

   /**
    * SwingWorker runs this on a worker thread after execute(); all work is handed to
    * interpolateGreen.
    */
   @Override
   protected Object doInBackground() {
      // Always null, so get() in done() yields nothing useful beyond whether an exception
      // occurred.
      return this.interpolateGreen();
   }
}
