/*
 * Rebuilds sixteen sample slots in every 6-by-6 cell of a band of rows in the decoder's shared
 * pixel array, as a Swing background task. The constructor narrows the requested band so it stays
 * six rows clear of the top and bottom. Calling execute() runs doInBackground on a worker thread,
 * and doInBackground hands off to demosaicRows. That method makes two in-place passes: the first
 * sets each slot to a weighted mean of nearby samples, and the second, begun only after the first
 * has swept the whole band, rebuilds each slot from neighbours chosen by comparing gradients.
 * done() then surfaces any failure.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so doInBackground returns Object and get() yields it untyped. The only result
 * ever produced is null. A caller can observe progress events at 1 and 100 and the done()
 * callback, and can stop the work through cancel(), which the passes poll.
 */
class AdaptiveXTransGreenDemosaicWorker2 extends SwingWorker
{
  /**
   * First row at which cells start, never below 6 after construction. Cells start at startRow,
   * startRow + 6, and so on, so this value also fixes the vertical alignment of every cell the
   * worker touches.
   */
  private int startRow;
  /**
   * Exclusive bound on the rows at which cells start, never above decoder.height - 6. A cell
   * starting just below it can still read and write rows at or past it, through the decoder's
   * offset fields and the two-row taps.
   */
  private int endRow;

  /**
   * Supplies the pixel array that both passes read and write in place, its geometry (height,
   * rowStride, pixelStride) and the sixteen per-cell offsets. The worker keeps no copy, so every
   * write lands directly in decoder.pixels.
   */
  final DoubleXTransDemosaic decoder;

  /**
   * Takes a requested row band and narrows it to [6, height - 6). Example: with height 4000, a
   * request of 0..4000 becomes 6..3994, and cells start at rows 6, 12, ..., 3990. If the narrowed
   * band is empty (endRow <= startRow), neither pass runs its loop, and a full run only reports
   * progress 1 then 100.
   */
  AdaptiveXTransGreenDemosaicWorker2(DoubleXTransDemosaic decoder, int startRow,
		  int endRow)
  {
	this.decoder = decoder;
    this.startRow = startRow;
    // Values below 6 are raised to 6, so no cell starts in the first six rows. Values already
    // inside the band pass unchanged: 12 stays 12, while 0 or 3 become 6, which also moves where
    // every later cell starts.
    if (this.startRow < 6)
    {
      this.startRow = 6;
    }
    this.endRow = endRow;
    // Mirrors the top margin, measured from decoder.height as it stands at construction. The bound
    // is stored, so a later change to the decoder's height is not seen. Example: height 1000 caps
    // endRow at 994.
    if (this.endRow > decoder.height - 6)
    {
      this.endRow = decoder.height - 6;
    }
  }

  /**
   * Does the whole job for this band and returns null, whether it finishes or stops early on
   * cancellation. Progress goes to 1 at the start and to 100 only on a full run. A run cancelled
   * after it has started leaves progress at 1.
   */
  protected Void demosaicRows()
  {
    // Checked before any write, so a worker cancelled before it starts leaves decoder.pixels
    // untouched.
    if (isCancelled()) {
      return null;
    }
    // Marks that work has begun. SwingWorker accepts 0 to 100 here and reports changes to progress
    // listeners.
    setProgress(1);

    // First pass: weighted average of the neighbouring samples for each green position of the 6x6 tile
    for (int y = startRow; y < this.endRow; y += 6)
    {
      // Array index of the first element of row y. Like every index below it is computed in int,
      // as Java array indices are ints.
      int offset = decoder.rowStride * y;
      // Steps one cell width at a time (six pixels of pixelStride elements each) and leaves one
      // cell clear at the left and right. Example: with pixelStride 3 and rowStride 1800, x runs
      // 18, 36, ..., 1764, the last value below 1782.
      for (int x = 6 * decoder.pixelStride; x < decoder.rowStride - 6 * decoder.pixelStride; x += 6 * decoder.pixelStride)
      {
        // Base index of the cell. The sixteen decoder offsets are added to it to name the slots
        // this cell updates.
        int offsetNSRow = x + offset;
        // Each decoder offset is a fixed displacement inside the cell. The same sixteen are
        // recomputed in the same way in the second pass, so both passes address identical slots.
        int offsetINSRow = offsetNSRow + decoder.insOffset;
        int offsetNERow = offsetNSRow + decoder.neOffset;
        int offsetINERow = offsetNSRow + decoder.ineOffset;
        int offsetERow = offsetNSRow + decoder.eOffset;
        int offsetISERow = offsetNSRow + decoder.iseOffset;
        int offsetSERow = offsetNSRow + decoder.seOffset;
        int offsetSEERow = offsetNSRow + decoder.seeOffset;
        int offsetEERow = offsetNSRow + decoder.eeOffset;
        int offsetWRow = offsetNSRow + decoder.wOffset;
        int offsetWWRow = offsetNSRow + decoder.wwOffset;
        int offsetNWWRow = offsetNSRow + decoder.nwwOffset;
        int offsetNWRow = offsetNSRow + decoder.nwOffset;
        int offsetNNWRow = offsetNSRow + decoder.nnwOffset;
        int offsetNNERow = offsetNSRow + decoder.nneOffset;
        int offsetNNRow = offsetNSRow + decoder.nnOffset;
        int offsetSSWRow = offsetNSRow + decoder.sswOffset;

        // Each update is a weighted mean with weights 2, 2, 2 and 1, summing to 7. Three direct
        // neighbours, one pixel or one row away, count double; on the fourth side the direct
        // neighbour is skipped and the sample two steps out is used. Here the skipped side is
        // above. Example: left 0.4, right 0.6, below 0.5 and two rows above 0.3 give (0.8 + 1.2 +
        // 1.0 + 0.3) / 7 = 0.471..., which is then passed to DemosaicState.clamp.
        decoder.pixels[(offsetWRow - 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetWRow - 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetWRow - 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetWRow - 1 + decoder.rowStride)] + decoder.pixels[(offsetWRow - 1 - 2 * decoder.rowStride)]) / 7.0D, 1.0D);

        // Slots built with +1 sit one element after their offset, and those built with -1 sit one
        // element before it. Each formula takes its taps around that shifted index. All writes go
        // straight into decoder.pixels, so a tap that lands on a slot already rewritten in this
        // pass reads the new value.
        decoder.pixels[(offsetINSRow + 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetINSRow + 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetINSRow + 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetINSRow + 1 + decoder.rowStride)] + decoder.pixels[(offsetINSRow + 1 - 2 * decoder.rowStride)]) / 7.0D, 1.0D);

        // Here the far tap is two pixels to the left; right, below and above are the direct taps.
        decoder.pixels[(offsetNERow + 1)] = 
          DemosaicState.clamp((decoder.pixels[(offsetNERow + 1 - 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNERow + 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNERow + 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetNERow + 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two pixels to the right; left, below and above are the direct taps.
        decoder.pixels[(offsetINERow + 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetINERow + 1 - decoder.pixelStride)] + decoder.pixels[(offsetINERow + 1 + 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetINERow + 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetINERow + 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two pixels to the left, the same shape as the update two steps back.
        decoder.pixels[(offsetWWRow - 1)] = 
          DemosaicState.clamp((decoder.pixels[(offsetWWRow - 1 - 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetWWRow - 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetWWRow - 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetWWRow - 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two pixels to the right.
        decoder.pixels[(offsetNWWRow - 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetNWWRow - 1 - decoder.pixelStride)] + decoder.pixels[(offsetNWWRow - 1 + 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNWWRow - 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetNWWRow - 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two rows below, so the neighbour directly beneath is left out; left, right and
        // above carry weight 2.
        decoder.pixels[(offsetNWRow - 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetNWRow - 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNWRow - 1 + decoder.pixelStride)] + decoder.pixels[(offsetNWRow - 1 + 2 * decoder.rowStride)] + 2.0D * decoder.pixels[(offsetNWRow - 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two rows below.
        decoder.pixels[(offsetERow + 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetERow + 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetERow + 1 + decoder.pixelStride)] + decoder.pixels[(offsetERow + 1 + 2 * decoder.rowStride)] + 2.0D * decoder.pixels[(offsetERow + 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two rows above, the same shape as the first update in this pass.
        decoder.pixels[(offsetISERow + 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetISERow + 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetISERow + 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetISERow + 1 + decoder.rowStride)] + decoder.pixels[(offsetISERow + 1 - 2 * decoder.rowStride)]) / 7.0D, 1.0D);

        decoder.pixels[(offsetNNWRow - 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetNNWRow - 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNNWRow - 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNNWRow - 1 + decoder.rowStride)] + decoder.pixels[(offsetNNWRow - 1 - 2 * decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two pixels to the left.
        decoder.pixels[(offsetNNERow - 1)] = 
          DemosaicState.clamp((decoder.pixels[(offsetNNERow - 1 - 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNNERow - 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNNERow - 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetNNERow - 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        decoder.pixels[(offsetNNRow - 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetNNRow - 1 - decoder.pixelStride)] + decoder.pixels[(offsetNNRow - 1 + 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetNNRow - 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetNNRow - 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two pixels to the left.
        decoder.pixels[(offsetSERow + 1)] = 
          DemosaicState.clamp((decoder.pixels[(offsetSERow + 1 - 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetSERow + 1 + decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetSERow + 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetSERow + 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        decoder.pixels[(offsetSEERow + 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetSEERow + 1 - decoder.pixelStride)] + decoder.pixels[(offsetSEERow + 1 + 2 * decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetSEERow + 1 + decoder.rowStride)] + 2.0D * decoder.pixels[(offsetSEERow + 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Far tap two rows below.
        decoder.pixels[(offsetEERow + 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetEERow + 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetEERow + 1 + decoder.pixelStride)] + decoder.pixels[(offsetEERow + 1 + 2 * decoder.rowStride)] + 2.0D * decoder.pixels[(offsetEERow + 1 - decoder.rowStride)]) / 7.0D, 1.0D);

        // Last of the sixteen updates, with its far tap two rows below. Once it is written, the
        // cell is finished and the loop moves one cell to the right.
        decoder.pixels[(offsetSSWRow - 1)] = 
          DemosaicState.clamp((2.0D * decoder.pixels[(offsetSSWRow - 1 - decoder.pixelStride)] + 2.0D * decoder.pixels[(offsetSSWRow - 1 + decoder.pixelStride)] + decoder.pixels[(offsetSSWRow - 1 + 2 * decoder.rowStride)] + 2.0D * decoder.pixels[(offsetSSWRow - 1 - decoder.rowStride)]) / 7.0D, 1.0D);
      }
      // Cancellation is checked once per row of cells, not per cell, so a cancel takes effect only
      // after the current row of cells is done. Rows already processed keep their new values.
      if (isCancelled()) {
        return null;
      }
    }

    // Second pass: interpolate along the direction with the smaller gradient
    for (int y = startRow; y < this.endRow; y += 6)
    {
      // This pass begins only after the first has swept the whole band. Every gradient below
      // therefore sees first-pass values wherever a tap lands on a slot the first pass wrote,
      // including slots in neighbouring cells of the band.
      int offset = decoder.rowStride * y;
      for (int x = 6 * decoder.pixelStride; x < decoder.rowStride - 6 * decoder.pixelStride; x += 6 * decoder.pixelStride) {
        // Same cell layout and offsets as the first pass, so the same sixteen slots are revisited,
        // though in a different order.
        int offsetNSRow = x + offset;
        int offsetINSRow = offsetNSRow + decoder.insOffset;
        int offsetNERow = offsetNSRow + decoder.neOffset;
        int offsetINERow = offsetNSRow + decoder.ineOffset;
        int offsetERow = offsetNSRow + decoder.eOffset;
        int offsetISERow = offsetNSRow + decoder.iseOffset;
        int offsetSERow = offsetNSRow + decoder.seOffset;
        int offsetSEERow = offsetNSRow + decoder.seeOffset;
        int offsetEERow = offsetNSRow + decoder.eeOffset;
        int offsetWRow = offsetNSRow + decoder.wOffset;
        int offsetWWRow = offsetNSRow + decoder.wwOffset;
        int offsetNWWRow = offsetNSRow + decoder.nwwOffset;
        int offsetNWRow = offsetNSRow + decoder.nwOffset;
        int offsetNNWRow = offsetNSRow + decoder.nnwOffset;
        int offsetNNERow = offsetNSRow + decoder.nneOffset;
        int offsetNNRow = offsetNSRow + decoder.nnOffset;
        int offsetSSWRow = offsetNSRow + decoder.sswOffset;

        // Horizontal gradient: the absolute difference of the left and right neighbours, plus the
        // absolute second difference 2*centre - two-left - two-right. The centre is this slot's
        // first-pass value. Example: left 0.2, right 0.8, centre 0.5, two-left 0.2 and two-right
        // 0.8 give 0.6 + |1.0 - 1.0| = 0.6.
        double gradHorizontal = 
          Math.abs(decoder.pixels[(offsetINSRow - decoder.pixelStride + 1)] - decoder.pixels[(offsetINSRow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetINSRow + 1)] - decoder.pixels[(offsetINSRow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetINSRow + 1 + 2 * decoder.pixelStride)]);

        // The same measure down the column, using the rows above and below. Example: a flat column
        // with every tap at 0.5 gives 0 + 0 = 0.
        double gradVertical = 
          Math.abs(decoder.pixels[(offsetINSRow - decoder.rowStride + 1)] - decoder.pixels[(offsetINSRow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetINSRow + 1)] - decoder.pixels[(offsetINSRow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetINSRow + 1 + 2 * decoder.rowStride)]);

        // A larger horizontal gradient selects the samples above and below. With the example
        // values (0.6 against 0) the slot becomes (0.5 + 0.5) / 2 = 0.5. The test is strict, so
        // equal gradients, including both zero, fall through to the last branch.
        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetINSRow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetINSRow - decoder.rowStride + 1)] + decoder.pixels[(offsetINSRow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetINSRow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetINSRow - decoder.pixelStride + 1)] + decoder.pixels[(offsetINSRow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          // On a tie the four direct neighbours are averaged. Example: above 0.4, below 0.6, left
          // 0.5 and right 0.5 give 2.0 / 4 = 0.5. Results from all three branches go through
          // DemosaicState.limit.
          decoder.pixels[(offsetINSRow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetINSRow - decoder.rowStride + 1)] + decoder.pixels[(offsetINSRow + decoder.rowStride + 1)] + decoder.pixels[(offsetINSRow - decoder.pixelStride + 1)] + decoder.pixels[(offsetINSRow + decoder.pixelStride + 1)]) / 4.0D);
        }


        // Each later slot repeats the same measure, compare and average steps around its own
        // index. A slot rewritten earlier in this pass feeds any later gradient or average whose
        // taps land on it, so reordering these blocks can change results when taps overlap.
        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetNERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetNERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNERow + 1)] - decoder.pixels[(offsetNERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetNERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetNERow - decoder.rowStride + 1)] - decoder.pixels[(offsetNERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNERow + 1)] - decoder.pixels[(offsetNERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetNERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetNERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNERow - decoder.rowStride + 1)] + decoder.pixels[(offsetNERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetNERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetNERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetNERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNERow - decoder.rowStride + 1)] + decoder.pixels[(offsetNERow + decoder.rowStride + 1)] + decoder.pixels[(offsetNERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetNERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetINERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetINERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetINERow + 1)] - decoder.pixels[(offsetINERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetINERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetINERow - decoder.rowStride + 1)] - decoder.pixels[(offsetINERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetINERow + 1)] - decoder.pixels[(offsetINERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetINERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetINERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetINERow - decoder.rowStride + 1)] + decoder.pixels[(offsetINERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetINERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetINERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetINERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetINERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetINERow - decoder.rowStride + 1)] + decoder.pixels[(offsetINERow + decoder.rowStride + 1)] + decoder.pixels[(offsetINERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetINERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetERow + 1)] - decoder.pixels[(offsetERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetERow - decoder.rowStride + 1)] - decoder.pixels[(offsetERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetERow + 1)] - decoder.pixels[(offsetERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetERow - decoder.rowStride + 1)] + decoder.pixels[(offsetERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetERow - decoder.rowStride + 1)] + decoder.pixels[(offsetERow + decoder.rowStride + 1)] + decoder.pixels[(offsetERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetISERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetISERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetISERow + 1)] - decoder.pixels[(offsetISERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetISERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetISERow - decoder.rowStride + 1)] - decoder.pixels[(offsetISERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetISERow + 1)] - decoder.pixels[(offsetISERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetISERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetISERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetISERow - decoder.rowStride + 1)] + decoder.pixels[(offsetISERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetISERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetISERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetISERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetISERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetISERow - decoder.rowStride + 1)] + decoder.pixels[(offsetISERow + decoder.rowStride + 1)] + decoder.pixels[(offsetISERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetISERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetSERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetSERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetSERow + 1)] - decoder.pixels[(offsetSERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetSERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetSERow - decoder.rowStride + 1)] - decoder.pixels[(offsetSERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetSERow + 1)] - decoder.pixels[(offsetSERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetSERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetSERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSERow - decoder.rowStride + 1)] + decoder.pixels[(offsetSERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetSERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetSERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetSERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSERow - decoder.rowStride + 1)] + decoder.pixels[(offsetSERow + decoder.rowStride + 1)] + decoder.pixels[(offsetSERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetSERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetSEERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetSEERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetSEERow + 1)] - decoder.pixels[(offsetSEERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetSEERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetSEERow - decoder.rowStride + 1)] - decoder.pixels[(offsetSEERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetSEERow + 1)] - decoder.pixels[(offsetSEERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetSEERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetSEERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSEERow - decoder.rowStride + 1)] + decoder.pixels[(offsetSEERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetSEERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSEERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetSEERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetSEERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSEERow - decoder.rowStride + 1)] + decoder.pixels[(offsetSEERow + decoder.rowStride + 1)] + decoder.pixels[(offsetSEERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetSEERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetEERow - decoder.pixelStride + 1)] - decoder.pixels[(offsetEERow + decoder.pixelStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetEERow + 1)] - decoder.pixels[(offsetEERow + 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetEERow + 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetEERow - decoder.rowStride + 1)] - decoder.pixels[(offsetEERow + decoder.rowStride + 1)]) + Math.abs(2.0D * decoder.pixels[(offsetEERow + 1)] - decoder.pixels[(offsetEERow + 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetEERow + 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetEERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetEERow - decoder.rowStride + 1)] + decoder.pixels[(offsetEERow + decoder.rowStride + 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetEERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetEERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetEERow + decoder.pixelStride + 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetEERow + 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetEERow - decoder.rowStride + 1)] + decoder.pixels[(offsetEERow + decoder.rowStride + 1)] + decoder.pixels[(offsetEERow - decoder.pixelStride + 1)] + decoder.pixels[(offsetEERow + decoder.pixelStride + 1)]) / 4.0D);
        }


        // From here on the slots use the -1 shift, matching where the first pass wrote them. The
        // taps are taken around offset - 1, so they stay centred on the slot being rebuilt.
        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetWRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetWRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetWRow - 1)] - decoder.pixels[(offsetWRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetWRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetWRow - decoder.rowStride - 1)] - decoder.pixels[(offsetWRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetWRow - 1)] - decoder.pixels[(offsetWRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetWRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetWRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetWRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetWRow + decoder.rowStride - 1)] + decoder.pixels[(offsetWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetWRow + decoder.pixelStride - 1)]) / 4.0D);
        }


        // Same steps for the next -1 slot; its gradients read the value the first pass wrote for
        // it, not the value it had before this worker ran.
        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetWWRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetWWRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetWWRow - 1)] - decoder.pixels[(offsetWWRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetWWRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetWWRow - decoder.rowStride - 1)] - decoder.pixels[(offsetWWRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetWWRow - 1)] - decoder.pixels[(offsetWWRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetWWRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetWWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetWWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetWWRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetWWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetWWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetWWRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetWWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetWWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetWWRow + decoder.rowStride - 1)] + decoder.pixels[(offsetWWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetWWRow + decoder.pixelStride - 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetNWWRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetNWWRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNWWRow - 1)] - decoder.pixels[(offsetNWWRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetNWWRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetNWWRow - decoder.rowStride - 1)] - decoder.pixels[(offsetNWWRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNWWRow - 1)] - decoder.pixels[(offsetNWWRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetNWWRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetNWWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNWWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNWWRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetNWWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNWWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNWWRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetNWWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNWWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNWWRow + decoder.rowStride - 1)] + decoder.pixels[(offsetNWWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNWWRow + decoder.pixelStride - 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetNWRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetNWRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNWRow - 1)] - decoder.pixels[(offsetNWRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetNWRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetNWRow - decoder.rowStride - 1)] - decoder.pixels[(offsetNWRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNWRow - 1)] - decoder.pixels[(offsetNWRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetNWRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetNWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNWRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetNWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNWRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetNWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNWRow + decoder.rowStride - 1)] + decoder.pixels[(offsetNWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNWRow + decoder.pixelStride - 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetNNWRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetNNWRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNNWRow - 1)] - decoder.pixels[(offsetNNWRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetNNWRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetNNWRow - decoder.rowStride - 1)] - decoder.pixels[(offsetNNWRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNNWRow - 1)] - decoder.pixels[(offsetNNWRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetNNWRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetNNWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNNWRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetNNWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNNWRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetNNWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNNWRow + decoder.rowStride - 1)] + decoder.pixels[(offsetNNWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNNWRow + decoder.pixelStride - 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetNNERow - decoder.pixelStride - 1)] - decoder.pixels[(offsetNNERow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNNERow - 1)] - decoder.pixels[(offsetNNERow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetNNERow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetNNERow - decoder.rowStride - 1)] - decoder.pixels[(offsetNNERow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNNERow - 1)] - decoder.pixels[(offsetNNERow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetNNERow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetNNERow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNERow - decoder.rowStride - 1)] + decoder.pixels[(offsetNNERow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetNNERow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNERow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNNERow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetNNERow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNERow - decoder.rowStride - 1)] + decoder.pixels[(offsetNNERow + decoder.rowStride - 1)] + decoder.pixels[(offsetNNERow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNNERow + decoder.pixelStride - 1)]) / 4.0D);
        }


        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetNNRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetNNRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNNRow - 1)] - decoder.pixels[(offsetNNRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetNNRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetNNRow - decoder.rowStride - 1)] - decoder.pixels[(offsetNNRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetNNRow - 1)] - decoder.pixels[(offsetNNRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetNNRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetNNRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNNRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetNNRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNNRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetNNRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetNNRow - decoder.rowStride - 1)] + decoder.pixels[(offsetNNRow + decoder.rowStride - 1)] + decoder.pixels[(offsetNNRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetNNRow + decoder.pixelStride - 1)]) / 4.0D);
        }


        // Last slot of the cell. Like the first pass, this pass writes only these sixteen indices
        // per cell and nothing else in the array.
        gradHorizontal = 
          Math.abs(decoder.pixels[(offsetSSWRow - decoder.pixelStride - 1)] - decoder.pixels[(offsetSSWRow + decoder.pixelStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetSSWRow - 1)] - decoder.pixels[(offsetSSWRow - 1 - 2 * decoder.pixelStride)] - decoder.pixels[(offsetSSWRow - 1 + 2 * decoder.pixelStride)]);

        gradVertical = 
          Math.abs(decoder.pixels[(offsetSSWRow - decoder.rowStride - 1)] - decoder.pixels[(offsetSSWRow + decoder.rowStride - 1)]) + Math.abs(2.0D * decoder.pixels[(offsetSSWRow - 1)] - decoder.pixels[(offsetSSWRow - 1 - 2 * decoder.rowStride)] - decoder.pixels[(offsetSSWRow - 1 + 2 * decoder.rowStride)]);

        if (gradHorizontal > gradVertical)
        {
          decoder.pixels[(offsetSSWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSSWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetSSWRow + decoder.rowStride - 1)]) / 2.0D);
        }
        else if (gradVertical > gradHorizontal)
        {
          decoder.pixels[(offsetSSWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSSWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetSSWRow + decoder.pixelStride - 1)]) / 2.0D);
        }
        else
        {
          decoder.pixels[(offsetSSWRow - 1)] = 
            DemosaicState.limit((decoder.pixels[(offsetSSWRow - decoder.rowStride - 1)] + decoder.pixels[(offsetSSWRow + decoder.rowStride - 1)] + decoder.pixels[(offsetSSWRow - decoder.pixelStride - 1)] + decoder.pixels[(offsetSSWRow + decoder.pixelStride - 1)]) / 4.0D);
        }
      }
      // Same per-row cancellation check. Stopping here leaves the first pass complete over the
      // band but the second pass only partly applied.
      if (isCancelled()) {
        return null;
      }
    }
    // Also covers an empty band, where neither loop body runs and the per-row checks never
    // execute.
    if (isCancelled()) {
      return null;
    }
    // Reached only after both passes have covered the band, so listeners can treat progress 100 as
    // completion.
    setProgress(100);
    return null;
  }

  /**
   * Runs on the event dispatch thread once the background work ends, whether it finished, threw an
   * exception or was cancelled.
   */
  @Override
  public void done()
  {
    // get() returns at once here because the work is over. Its job is to rethrow anything
    // demosaicRows threw, wrapped in ExecutionException, and to throw CancellationException if the
    // worker was cancelled.
    try
    {
      get();
    }
    catch (InterruptedException e) {}
    catch (ExecutionException e)
    {
		// Only failures of the background computation reach ErrorReporter, labelled with a fixed
		// name string. Interruption and cancellation are swallowed with no report.
		ErrorReporter.report(e, new String("DoubleAdaptiveXTransGreenDemosaicWorker"));
    }
    catch (CancellationException e) {}
  }

  /**
   * Entry point that SwingWorker calls on its worker thread after execute(). It returns null, the
   * only value demosaicRows produces.
   */
  @Override
  protected Object doInBackground()
  {
    // Any runtime exception from the passes, such as an index outside decoder.pixels, propagates
    // out of here and reaches done() through get().
    return demosaicRows();
  }
}
