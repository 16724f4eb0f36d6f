/*
 * Fills in missing colour samples in place, 6x6 tile by tile, for one band of rows of the
 * interleaved int pixel array held by an IntegerXTransDemosaic. doInBackground runs demosaic on a
 * worker thread. demosaic makes three passes over the band in a fixed order: a two-neighbour
 * average into channel 1, a two-neighbour average into channel 2, then a weighted four-neighbour
 * average into channel 1. Which tile positions each pass writes comes from offset fields read off
 * the image. Progress is set to 1 at the start and 100 at the end, cancellation is polled between
 * rows of tiles, and done passes any exception from the background run to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Demosaics one band of rows of an IntegerXTransDemosaic in place, one 6x6 tile at a time, filling missing
 * values in channels 1 and 2 from neighbours in the same channel.
 */
class BilinearXtransWorker extends SwingWorker <Void, Void> {
  
  /**
   * First tile row processed; the constructor raises it to at least 6.
   */
  private int rowStart;
  /**
   * Exclusive upper bound for tile origins; the constructor lowers it to at most image.height - 6.
   */
  private int rowEnd;
  /**
   * Image whose pixels array, strides and tile offsets every pass reads; its pixels are written in
   * place and never copied.
   */
  final IntegerXTransDemosaic image;
  
  /**
   * Keeps tile origins out of the six-row border at the top and bottom. For example, with height
   * 4000, rowStart 0 and rowEnd 4000, the band becomes 6 to 3994, and the row loops visit 6, 12,
   * ... 3990.
   */
  BilinearXtransWorker (IntegerXTransDemosaic image, int rowStart, int rowEnd) {
    this.image = image;
    this.rowStart = rowStart;
    // Raising rowStart to 6 leaves rows above each tile origin, so reads such as pos - 2 *
    // rowStride start from row 4 or later, not from a negative row.
    if (this.rowStart  < 6) this.rowStart = 6;
    this.rowEnd = rowEnd;
    // Only rowEnd is clamped to the height, and only rowStart to the minimum, so an empty or
    // inverted band simply makes every row loop run zero times.
    if (this.rowEnd > image.height - 6) this.rowEnd = image.height - 6;
  }

  /**
   * Each write reads two or four neighbours as unsigned 32-bit values widened to long, so the sums
   * cannot overflow int. The sum is divided and then passed with IntegerXTransDemosaic.maxValue to
   * clamp before it is stored. The passes must stay in this order, because later passes read cells
   * that earlier ones may already have filled. If cancellation is seen, the method returns at once
   * and leaves the band partly filled.
   */
  protected Void demosaic() {
    // channel 1: average of the two vertical or horizontal neighbours
    if (isCancelled()) return null;
    // SwingWorker accepts progress only in 0..100 and sends property-change events to listeners; 1
    // marks the start of work, and no value is set between here and 100.
    setProgress(1);
    // Steps one tile height at a time, so with rowStart 6 the origins fall on rows 6, 12, 18 and
    // so on.
    for (int row = rowStart; row < rowEnd; row += 6) {
      // Index of the first element of the tile row; pixels is one flat array where rowStride
      // elements make a row and pixelStride elements make a pixel.
      int rowShift = row * image.rowStride;
      // col counts array elements, not pixels, so one step is 6 * pixelStride. With pixelStride 3
      // and rowStride 18000, col runs 18, 36, ... 17964, which skips six pixels at both ends of
      // the row.
      for (int col = 6 * image.pixelStride; col < image.rowStride - 6 * image.pixelStride; col += 6 * image.pixelStride) {
        // Tile origin; each offset field added to it is an element offset to a position inside the
        // tile, and adding 1 or 2 then picks the channel.
        int pos = col + rowShift;
        // These four sums pair each local name with a differently named offset field, for example
        // pos_0x3_s with offset1x0; the written cells are whatever those fields point at.
        int pos_0x3_s = pos + image.offset1x0;
        int pos_1x0_s = pos + image.offset1x1;
        int pos_2x1_s = pos + image.offset3x2;
        int pos_0x2_s = pos + image.offset3x3;
        {
          // Vertical average in channel 1 with truncating division. For example, neighbours 1000
          // above and 3001 below give 4001 / 2 = 2000 before clamping.
          image.pixels[pos_0x3_s + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x3_s - image.rowStride + 1]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_0x3_s + image.rowStride + 1]) & 0xFFFFFFFFL)) / 2L), IntegerXTransDemosaic.maxValue);
          // Same average, but across the left and right pixels, which sit pixelStride elements
          // away.
          image.pixels[pos_1x0_s + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_1x0_s - image.pixelStride + 1]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_1x0_s + image.pixelStride + 1]) & 0xFFFFFFFFL)) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_2x1_s + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_2x1_s - image.pixelStride + 1]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_2x1_s + image.pixelStride + 1]) & 0xFFFFFFFFL)) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x2_s + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x2_s - image.rowStride + 1]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_0x2_s + image.rowStride + 1]) & 0xFFFFFFFFL)) / 2L), IntegerXTransDemosaic.maxValue);
        }
      }
      // Polled once per tile row, so cancelling takes effect within one row of tiles, not one
      // pixel.
      if (isCancelled()) return null;
    }
    
    // channel 2: average of the two vertical or horizontal neighbours
    for (int row = rowStart; row < rowEnd; row += 6) {
      int rowShift = row * image.rowStride;
      for (int col = 6 * image.pixelStride; col < image.rowStride - 6 * image.pixelStride; col += 6 * image.pixelStride) {
        int pos = col + rowShift;
        // Eight tile positions come from the channel2Offset fields of the image, not from the
        // offsets used for channel 1.
        int pos_0x0_s = pos + image.channel2Offset0x0;
        int pos_0x1_s = pos + image.channel2Offset0x1;
        int pos_0x2_s = pos + image.channel2Offset0x2;
        int pos_0x3_s = pos + image.channel2Offset0x3;
        int pos_1x0_s = pos + image.channel2Offset1x0;
        int pos_1x1_s = pos + image.channel2Offset1x1;
        int pos_1x2_s = pos + image.channel2Offset1x2;
        int pos_1x3_s = pos + image.channel2Offset1x3;
        {
          // Each of the eight writes averages one pair, either left and right (pixelStride) or
          // above and below (rowStride). The direction used is fixed per position.
          image.pixels[pos_0x2_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x2_s + 2 - image.pixelStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_0x2_s + 2 + image.pixelStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x1_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x1_s + 2 - image.pixelStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_0x1_s + 2 + image.pixelStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_1x0_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_1x0_s + 2 - image.rowStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_1x0_s + 2 + image.rowStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_1x3_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_1x3_s + 2 - image.rowStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_1x3_s + 2 + image.rowStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x0_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x0_s + 2 - image.rowStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_0x0_s + 2 + image.rowStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x3_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x3_s + 2 - image.rowStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_0x3_s + 2 + image.rowStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_1x1_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_1x1_s + 2 - image.pixelStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_1x1_s + 2 + image.pixelStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_1x2_s + 2] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_1x2_s + 2 - image.pixelStride]) & 0xFFFFFFFFL) 
              + ((((long) image.pixels[pos_1x2_s + 2 + image.pixelStride]) & 0xFFFFFFFFL))) / 2L), IntegerXTransDemosaic.maxValue);
        }
      }
      // A cancel seen here stops the method before the final channel-1 pass, so channel 2 may be
      // partly filled and that last pass not started.
      if (isCancelled()) return null;
    }
    
    // channel 1: weighted average of four neighbours (weights 2, 2, 1, 1)
    for (int row = rowStart; row < rowEnd; row += 6) {
      int rowShift = row * image.rowStride;
      for (int col = 6 * image.pixelStride; col < image.rowStride - 6 * image.pixelStride; col += 6 * image.pixelStride) {
        int pos = col + rowShift;
        // All twenty offset fields are computed, but the writes below use only sixteen of them.
        int pos_0x0_f = pos + image.offset0x0;
        int pos_0x1_f = pos + image.offset0x1;
        int pos_0x2_f = pos + image.offset0x2;
        int pos_0x3_f = pos + image.offset0x3;
        int pos_1x0_f = pos + image.offset1x0;
        int pos_1x1_f = pos + image.offset1x1;
        int pos_1x2_f = pos + image.offset1x2;
        int pos_1x3_f = pos + image.offset1x3;
        int pos_2x0_f = pos + image.offset2x0;
        int pos_2x1_f = pos + image.offset2x1;
        int pos_2x2_f = pos + image.offset2x2;
        int pos_2x3_f = pos + image.offset2x3;
        int pos_3x0_f = pos + image.offset3x0;
        int pos_3x1_f = pos + image.offset3x1;
        int pos_3x2_f = pos + image.offset3x2;
        int pos_3x3_f = pos + image.offset3x3;
        int pos_4x0_f = pos + image.offset4x0;
        int pos_4x1_f = pos + image.offset4x1;
        int pos_4x2_f = pos + image.offset4x2;
        int pos_4x3_f = pos + image.offset4x3;
        {
          // Up one and left one are weighted 2; down two and right two are weighted 1. For
          // example, 100, 200, 400 and 700 give (200 + 400 + 400 + 700) / 6 = 1700 / 6 = 283.
          image.pixels[pos_1x3_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_1x3_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (2L * (((long) image.pixels[pos_1x3_f + 1 - image.pixelStride]) & 0xFFFFFFFFL)) + (((long) image.pixels[pos_1x3_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_1x3_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_4x3_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_4x3_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (2L * (((long) image.pixels[pos_4x3_f + 1 - image.pixelStride]) & 0xFFFFFFFFL)) + (((long) image.pixels[pos_4x3_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_4x3_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_4x1_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_4x1_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (2L * (((long) image.pixels[pos_4x1_f + 1 - image.pixelStride]) & 0xFFFFFFFFL)) + (((long) image.pixels[pos_4x1_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_4x1_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_2x1_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_2x1_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (2L * (((long) image.pixels[pos_2x1_f + 1 - image.pixelStride]) & 0xFFFFFFFFL)) + (((long) image.pixels[pos_2x1_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_2x1_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);

          // The pattern changes here: up two and right two are weighted 1, while left one and down
          // one are weighted 2.
          image.pixels[pos_2x3_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_2x3_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + 2L * (((long) image.pixels[pos_2x3_f + 1 - image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_2x3_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_2x3_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x1_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x1_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + 2L * (((long) image.pixels[pos_0x1_f + 1 - image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_0x1_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_0x1_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x3_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x3_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + 2L * (((long) image.pixels[pos_0x3_f + 1 - image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_0x3_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_0x3_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_3x1_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_3x1_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + 2L * (((long) image.pixels[pos_3x1_f + 1 - image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_3x1_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + (((long) image.pixels[pos_3x1_f + 1 + 2 * image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);

          // Up two and left two are weighted 1, while down one and right one are weighted 2.
          image.pixels[pos_3x0_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_3x0_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + (((long) image.pixels[pos_3x0_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_3x0_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_3x0_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x2_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x2_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + (((long) image.pixels[pos_0x2_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_0x2_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_0x2_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_0x0_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_0x0_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + (((long) image.pixels[pos_0x0_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_0x0_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_0x0_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_2x2_f + 1] = IntegerXTransDemosaic.clamp((((((long) image.pixels[pos_2x2_f + 1 - 2 * image.rowStride]) & 0xFFFFFFFFL) 
              + (((long) image.pixels[pos_2x2_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + 2L * (((long) image.pixels[pos_2x2_f + 1 + image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_2x2_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);

          // Up one and right one are weighted 2, while left two and down two are weighted 1.
          image.pixels[pos_2x0_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_2x0_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (((long) image.pixels[pos_2x0_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + (((long) image.pixels[pos_2x0_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_2x0_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_4x2_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_4x2_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (((long) image.pixels[pos_4x2_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + (((long) image.pixels[pos_4x2_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_4x2_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_1x2_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_1x2_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (((long) image.pixels[pos_1x2_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + (((long) image.pixels[pos_1x2_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_1x2_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
          image.pixels[pos_4x0_f + 1] = IntegerXTransDemosaic.clamp((((2L * (((long) image.pixels[pos_4x0_f + 1 - image.rowStride]) & 0xFFFFFFFFL)) 
              + (((long) image.pixels[pos_4x0_f + 1 - 2 * image.pixelStride]) & 0xFFFFFFFFL) + (((long) image.pixels[pos_4x0_f + 1 + 2 * image.rowStride]) & 0xFFFFFFFFL)
              + 2L * (((long) image.pixels[pos_4x0_f + 1 + image.pixelStride]) & 0xFFFFFFFFL)) / 6L), IntegerXTransDemosaic.maxValue);
        }
      }
      if (isCancelled()) return null;
    }
    // Checked again so that a cancel arriving during the last row does not report 100.
    if (isCancelled()) return null;
    // Reached only when all three passes finish for every tile row in the band.
    setProgress(100);
    return null;
  }

  // override methods
  
  @Override
  protected Void doInBackground() {
    // SwingWorker calls this off the event dispatch thread, so the in-place writes to image.pixels
    // happen there.
    return demosaic();
  }
  
  /**
   * SwingWorker calls done after doInBackground returns or the worker is cancelled, so get() here
   * does not wait.
   */
  @Override
  public void done() {
    // get() rethrows whatever ended the background run. Interruption and cancellation are dropped
    // without a report, so a cancelled band is left as demosaic stopped it.
    try {
      get();
    } catch (InterruptedException e) {
    } catch (java.util.concurrent.ExecutionException e) {
      // An exception thrown inside demosaic arrives wrapped in ExecutionException and is passed to
      // ErrorReporter with a fixed label string.
      ErrorReporter.report(e, new String("IntegerBilinearXtransDemosaicWorker"));
    } catch (CancellationException e) {
    }
  }
}
