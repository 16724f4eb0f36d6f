/*
 * Fills in missing colour samples of a ByteXTransDemosaic image in place, on a SwingWorker
 * background thread, over one band of rows. The constructor clamps the requested band so that tile
 * rows start no earlier than row 6 and stop before height - 6. doInBackground then calls demosaic,
 * which makes three passes over the band in steps of 6 rows and 6 pixels, each writing mapped
 * neighbour averages into image.pixels. Cancellation is polled after every tile row and leaves any
 * bytes already written in place. Progress is set to 1 at the start and to 100 only on a full run,
 * and done reports a failed run through ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A worker with no result value and no published chunks; the only things it hands back to
 * listeners are the progress property and its final state.
 */
class DemosaicWorker extends SwingWorker<Void, Void> {

    /**
     * First tile row, inclusive, never below 6 after construction; the loops step from here by 6,
     * so a start of 8 visits rows 8, 14, 20 and so on.
     */
    private int startRow;
    /**
     * Tile rows stop before this row, which is exclusive and never above image.height - 6 after
     * construction.
     */
    private int endRow;

	/**
	 * Shared image whose pixels array every pass reads and overwrites in place; its offset fields
	 * fix where each site sits relative to a tile's base index.
	 */
	final ByteXTransDemosaic image;
    DemosaicWorker(ByteXTransDemosaic image, int startRow, int endRow) {
        this.image = image;
        this.startRow = startRow;
        // Clamping keeps a margin of 6 rows at the top, so neighbour reads above a tile stay
        // inside the array; a request of 0 becomes 6.
        if (this.startRow < 6) {
            this.startRow = 6;
        }
        this.endRow = endRow;
        // Example: with height 100 and endRow 100, endRow becomes 94, so tile rows 6, 12, …, 90
        // are visited, because 96 fails i < 94.
        if (this.endRow > image.height - 6) {
            this.endRow = image.height - 6;
        }
    }

    /**
     * Runs the three passes in order on the background thread and always returns null. Each pass
     * makes a full sweep of the band before the next one begins. An early return on cancellation
     * leaves the band partly processed.
     */
    protected Void demosaic() {
        if (isCancelled()) {
            return null;
        }
        // SwingWorker progress must lie in 0..100; setting 1 here lets listeners tell a started
        // run from one that has not begun.
        setProgress(1);
        // pass 1: average of the two horizontal or vertical neighbours, written one byte before each site
        for (int i = this.startRow; i < endRow; i += 6) {
            // Byte index of the first byte of tile row i; each row is rowStride bytes long.
            int jRaw = i * image.rowStride;
            // Skips 6 pixels at each side of a row. Example: with pixelStride 3 and rowStride 300,
            // j runs 18, 36, …, 270, giving 15 tiles, since 288 is not below 282.
            for (int j = 6 * image.pixelStride; j < image.rowStride - 6 * image.pixelStride; j += 6 * image.pixelStride) {
                // Base byte index of the current tile; the image's offset fields are added to it
                // to reach each site.
                int b = j + jRaw;
                final int firstHorizontal = b + image.firstHorizontalOffset;
                final int firstVertical = b + image.firstVerticalOffset;
                final int secondVertical = b + image.secondVerticalOffset;
                final int secondHorizontal = b + image.secondHorizontalOffset;
                // Masking with 0xFF reads the signed bytes as 0..255, so a stored -1 counts as
                // 255. Example: 255 + 101 = 356, and integer division gives 178. The average then
                // goes through BayerImage.mapValue with the shared mapping before it is stored one
                // byte before the site.
                image.pixels[firstHorizontal-1] = BayerImage.mapValue(((image.pixels[firstHorizontal - 1 - image.pixelStride] & 0xFF) + (image.pixels[firstHorizontal - 1 + image.pixelStride] & 0xFF))/2, BayerImage.mapping);
                // Vertical sites average the bytes one row above and one row below (±rowStride).
                // Horizontal sites use the bytes one pixel to the left and right (±pixelStride).
                image.pixels[firstVertical-1] = BayerImage.mapValue(((image.pixels[firstVertical - 1 - image.rowStride] & 0xFF) + (image.pixels[firstVertical - 1 + image.rowStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[secondVertical-1] = BayerImage.mapValue(((image.pixels[secondVertical - 1 - image.rowStride] & 0xFF) + (image.pixels[secondVertical - 1 + image.rowStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[secondHorizontal-1] = BayerImage.mapValue(((image.pixels[secondHorizontal - 1 - image.pixelStride] & 0xFF) + (image.pixels[secondHorizontal - 1 + image.pixelStride] & 0xFF))/2, BayerImage.mapping);
            }
            // Checked once per tile row rather than per tile, so a cancel takes effect only after
            // the current row of tiles is finished.
            if (isCancelled()) {
                return null;
            }
        }

        // pass 2: the same two-neighbour averages, written two bytes before each site
        for (int i = this.startRow; i < endRow; i += 6) {
            int jRaw = i * image.rowStride;
            for (int j = 6 * image.pixelStride; j < image.rowStride - 6 * image.pixelStride; j += 6 * image.pixelStride) {
                int b = j + jRaw;
                final int thirdVertical = b + image.thirdVerticalOffset;
                final int thirdHorizontal = b + image.thirdHorizontalOffset;
                final int fourthHorizontal = b + image.fourthHorizontalOffset;
                final int fourthVertical = b + image.fourthVerticalOffset;
                final int fifthVertical = b + image.fifthVerticalOffset;
                final int fifthHorizontal = b + image.fifthHorizontalOffset;
                final int sixthHorizontal = b + image.sixthHorizontalOffset;
                final int sixthVertical= b + image.sixthVerticalOffset;
                // Same two-neighbour rule as pass 1, but written two bytes before each site.
                // Vertical names take the neighbours at ±rowStride and horizontal names take them
                // at ±pixelStride, each masked, halved with truncation and mapped.
                image.pixels[fourthVertical-2] = BayerImage.mapValue(((image.pixels[fourthVertical - 2 - image.rowStride] & 0xFF) + (image.pixels[fourthVertical - 2 + image.rowStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[thirdHorizontal-2] = BayerImage.mapValue(((image.pixels[thirdHorizontal - 2 - image.pixelStride] & 0xFF) + (image.pixels[thirdHorizontal - 2 + image.pixelStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[fourthHorizontal-2] = BayerImage.mapValue(((image.pixels[fourthHorizontal - 2 - image.pixelStride] & 0xFF) + (image.pixels[fourthHorizontal - 2 + image.pixelStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[thirdVertical-2] = BayerImage.mapValue(((image.pixels[thirdVertical - 2 - image.rowStride] & 0xFF) + (image.pixels[thirdVertical - 2 + image.rowStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[sixthHorizontal-2] = BayerImage.mapValue(((image.pixels[sixthHorizontal - 2 - image.pixelStride] & 0xFF) + (image.pixels[sixthHorizontal - 2 + image.pixelStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[fifthHorizontal-2] = BayerImage.mapValue(((image.pixels[fifthHorizontal - 2 - image.pixelStride] & 0xFF) + (image.pixels[fifthHorizontal - 2 + image.pixelStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[fifthVertical-2] = BayerImage.mapValue(((image.pixels[fifthVertical - 2 - image.rowStride] & 0xFF) + (image.pixels[fifthVertical - 2 + image.rowStride] & 0xFF))/2, BayerImage.mapping);
                image.pixels[sixthVertical-2] = BayerImage.mapValue(((image.pixels[sixthVertical - 2 - image.rowStride] & 0xFF) + (image.pixels[sixthVertical - 2 + image.rowStride] & 0xFF))/2, BayerImage.mapping);
            }
            // Cancelling here leaves pass 1 complete and pass 2 partly done for the band.
            if (isCancelled()) {
                return null;
            }
        }

        // pass 3: weighted average of four neighbours, the two nearer ones counted twice
        for (int i = this.startRow; i < endRow; i += 6) {
            int jRaw = i * image.rowStride;
            for (int j = 6 * image.pixelStride; j < image.rowStride - 6 * image.pixelStride; j += 6 * image.pixelStride) {
                int b = j + jRaw;
                // Only the eight diagonal-named sites are written in this pass. Each takes four
                // neighbours: two at distance 1 with weight 2 and two at distance 2 on the
                // opposite sides with weight 1, so the weights sum to 6.
                final int firstDownRight = b + image.firstDownRightOffset;
                final int firstDownLeft = b + image.firstDownLeftOffset;
                final int secondDownRight = b + image.secondDownRightOffset;
                final int secondDownLeft = b + image.secondDownLeftOffset;
                final int firstHorizontal = b + image.firstHorizontalOffset;
                final int firstVertical = b + image.firstVerticalOffset;
                final int firstUpRight = b + image.firstUpRightOffset;
                final int firstUpLeft = b + image.firstUpLeftOffset;
                final int secondUpRight = b + image.secondUpRightOffset;
                final int secondUpLeft = b + image.secondUpLeftOffset;
                final int thirdDownRight = b + image.thirdDownRightOffset;
                final int thirdDownLeft = b + image.thirdDownLeftOffset;
                final int fourthDownRight = b + image.fourthDownRightOffset;
                final int fourthDownLeft = b + image.fourthDownLeftOffset;
                final int secondVertical = b + image.secondVerticalOffset;
                final int secondHorizontal = b + image.secondHorizontalOffset;
                final int thirdUpRight = b + image.thirdUpRightOffset;
                final int thirdUpLeft = b + image.thirdUpLeftOffset;
                final int fourthUpRight = b + image.fourthUpRightOffset;
                final int fourthUpLeft = b + image.fourthUpLeftOffset;
                // Up-left sites weight the bytes one row up and one pixel left by 2, and the bytes
                // two rows down and two pixels right by 1. Example: 2*100 + 2*110 + 90 + 120 =
                // 630, and 630 / 6 = 105.
                image.pixels[firstUpLeft-1] = BayerImage.mapValue((2*(image.pixels[firstUpLeft - 1 - image.rowStride] & 0xFF) + 2*(image.pixels[firstUpLeft - 1 - image.pixelStride] & 0xFF) + (image.pixels[firstUpLeft - 1 + 2*image.rowStride] & 0xFF) + (image.pixels[firstUpLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[fourthUpLeft-1] = BayerImage.mapValue((2*(image.pixels[fourthUpLeft - 1 - image.rowStride] & 0xFF) + 2*(image.pixels[fourthUpLeft - 1 - image.pixelStride] & 0xFF) + (image.pixels[fourthUpLeft - 1 + 2*image.rowStride] & 0xFF) + (image.pixels[fourthUpLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[thirdUpLeft-1] = BayerImage.mapValue((2*(image.pixels[thirdUpLeft - 1 - image.rowStride] & 0xFF) + 2*(image.pixels[thirdUpLeft - 1 - image.pixelStride] & 0xFF) + (image.pixels[thirdUpLeft - 1 + 2*image.rowStride] & 0xFF) + (image.pixels[thirdUpLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[secondUpLeft-1] = BayerImage.mapValue((2*(image.pixels[secondUpLeft - 1 - image.rowStride] & 0xFF) + 2*(image.pixels[secondUpLeft - 1 - image.pixelStride] & 0xFF) + (image.pixels[secondUpLeft - 1 + 2*image.rowStride] & 0xFF) + (image.pixels[secondUpLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                // Down-left sites double one pixel left and one row down, and add single weights
                // for two rows up and two pixels right.
                image.pixels[thirdDownLeft-1] = BayerImage.mapValue(((image.pixels[thirdDownLeft - 1 - 2*image.rowStride] & 0xFF) + 2*(image.pixels[thirdDownLeft - 1 - image.pixelStride] & 0xFF) + 2*(image.pixels[thirdDownLeft - 1 + image.rowStride] & 0xFF) + (image.pixels[thirdDownLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[firstDownLeft-1] = BayerImage.mapValue(((image.pixels[firstDownLeft - 1 - 2*image.rowStride] & 0xFF) + 2*(image.pixels[firstDownLeft - 1 - image.pixelStride] & 0xFF) + 2*(image.pixels[firstDownLeft - 1 + image.rowStride] & 0xFF) + (image.pixels[firstDownLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[secondDownLeft-1] = BayerImage.mapValue(((image.pixels[secondDownLeft - 1 - 2*image.rowStride] & 0xFF) + 2*(image.pixels[secondDownLeft - 1 - image.pixelStride] & 0xFF) + 2*(image.pixels[secondDownLeft - 1 + image.rowStride] & 0xFF) + (image.pixels[secondDownLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[fourthDownLeft-1] = BayerImage.mapValue(((image.pixels[fourthDownLeft - 1 - 2*image.rowStride] & 0xFF) + 2*(image.pixels[fourthDownLeft - 1 - image.pixelStride] & 0xFF) + 2*(image.pixels[fourthDownLeft - 1 + image.rowStride] & 0xFF) + (image.pixels[fourthDownLeft - 1 + 2*image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                // Down-right sites double one row down and one pixel right, and add single weights
                // for two rows up and two pixels left.
                image.pixels[fourthDownRight-1] = BayerImage.mapValue(((image.pixels[fourthDownRight - 1 - 2*image.rowStride] & 0xFF) + (image.pixels[fourthDownRight - 1 - 2*image.pixelStride] & 0xFF) + 2*(image.pixels[fourthDownRight - 1 + image.rowStride] & 0xFF) + 2*(image.pixels[fourthDownRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[secondDownRight-1] = BayerImage.mapValue(((image.pixels[secondDownRight - 1 - 2*image.rowStride] & 0xFF) + (image.pixels[secondDownRight - 1 - 2*image.pixelStride] & 0xFF) + 2*(image.pixels[secondDownRight - 1 + image.rowStride] & 0xFF) + 2*(image.pixels[secondDownRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[firstDownRight-1] = BayerImage.mapValue(((image.pixels[firstDownRight - 1 - 2*image.rowStride] & 0xFF) + (image.pixels[firstDownRight - 1 - 2*image.pixelStride] & 0xFF) + 2*(image.pixels[firstDownRight - 1 + image.rowStride] & 0xFF) + 2*(image.pixels[firstDownRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[thirdDownRight-1] = BayerImage.mapValue(((image.pixels[thirdDownRight - 1 - 2*image.rowStride] & 0xFF) + (image.pixels[thirdDownRight - 1 - 2*image.pixelStride] & 0xFF) + 2*(image.pixels[thirdDownRight - 1 + image.rowStride] & 0xFF) + 2*(image.pixels[thirdDownRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                // Up-right sites double one row up and one pixel right, and add single weights for
                // two rows down and two pixels left. The largest sum is 6 * 255 = 1530, which int
                // holds without overflow.
                image.pixels[secondUpRight-1] = BayerImage.mapValue((2*(image.pixels[secondUpRight - 1 - image.rowStride] & 0xFF) + (image.pixels[secondUpRight - 1 - 2*image.pixelStride] & 0xFF) + (image.pixels[secondUpRight - 1 + 2*image.rowStride] & 0xFF) + 2*(image.pixels[secondUpRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[fourthUpRight-1] = BayerImage.mapValue((2*(image.pixels[fourthUpRight - 1 - image.rowStride] & 0xFF) + (image.pixels[fourthUpRight - 1 - 2*image.pixelStride] & 0xFF) + (image.pixels[fourthUpRight - 1 + 2*image.rowStride] & 0xFF) + 2*(image.pixels[fourthUpRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[firstUpRight-1] = BayerImage.mapValue((2*(image.pixels[firstUpRight - 1 - image.rowStride] & 0xFF) + (image.pixels[firstUpRight - 1 - 2*image.pixelStride] & 0xFF) + (image.pixels[firstUpRight - 1 + 2*image.rowStride] & 0xFF) + 2*(image.pixels[firstUpRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
                image.pixels[thirdUpRight-1] = BayerImage.mapValue((2*(image.pixels[thirdUpRight - 1 - image.rowStride] & 0xFF) + (image.pixels[thirdUpRight - 1 - 2*image.pixelStride] & 0xFF) + (image.pixels[thirdUpRight - 1 + 2*image.rowStride] & 0xFF) + 2*(image.pixels[thirdUpRight - 1 + image.pixelStride] & 0xFF))/6, BayerImage.mapping);
            }
            // Per-row cancel check for the last pass, as in the two passes before it.
            if (isCancelled()) {
                return null;
            }
        }
        // A run cancelled after the last tile row also returns before progress reaches 100, so 100
        // is set only when every pass has finished.
        if (isCancelled()) {
            return null;
        }
        // Listeners can take 100 to mean that every pass covered the whole clamped band.
        setProgress(100);
        return null;

    }

    /**
     * SwingWorker calls this on the event dispatch thread once doInBackground has ended or the
     * worker has been cancelled. get() is used here only to bring out how the run ended.
     */
    @Override
    public void done() {
        // get() throws CancellationException after cancel, and ExecutionException when demosaic
        // threw; interruption and cancellation are swallowed.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // The ExecutionException wraps whatever demosaic threw, and it is reported with this
            // fixed label.
            ErrorReporter.report(e, new String("ByteHaXTransDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

    /**
     * Runs on a worker thread once execute() is called; all the work, with its progress and cancel
     * handling, is in demosaic.
     */
    @Override
    protected Void doInBackground() {
        return demosaic();
    }
}
