/*
 * Rewrites, in place, two samples' worth of estimates at sixteen positions of a repeating block of
 * 6 rows by 6 pixels in the shared image.pixels array, as a SwingWorker background task. The
 * constructor narrows the requested row range so that blocks stay six rows away from the top and
 * bottom, and doInBackground calls demosaic. demosaic runs two passes over the same blocks. The
 * first writes a fixed 2-2-2-1 weighted average at each position. The second starts only after the
 * first has covered every block row, and overwrites each of those samples with a two-neighbour or
 * four-neighbour average chosen by comparing gradients along and across the row. Progress is set
 * to 1 and later to 100, cancellation is polled between block rows, and done reports any exception
 * thrown during the work.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker whose useful output is the change to image.pixels; the value produced by doInBackground
 * is null on every path.
 */
class AdaptiveXTransWorker extends SwingWorker {
    final FloatXTransDemosaic image;//  A TYPIQUE OBJET utilisé comme interface pour donner accès à l'image traitée

    /**
     * First block row visited; the constructor keeps it at 6 or more, and blocks start at
     * startRow, startRow + 6, startRow + 12 and so on.
     */
    private int startRow;
    /**
     * Exclusive bound on block start rows; the constructor keeps it at image.height - 6 or less.
     */
    private int endRow;

    /**
     * Bounds are only moved inward, never swapped. Example: height 100, startr 0, endr 100 gives
     * startRow 6 and endRow 94, so blocks start at rows 6, 12, …, 90. If the clamped endRow is at
     * or below startRow, both passes run zero times, yet progress still goes from 1 to 100.
     */
    AdaptiveXTransWorker(FloatXTransDemosaic image, int startr, int endr) {
        this.image = image;
        this.startRow = startr;
        // Any start below 6, including a negative one, becomes 6.
        if (this.startRow < 6) {
            this.startRow = 6;
        }

        this.endRow = endr;
        // An end of image.height or more is pulled back to height - 6; a smaller end is kept as
        // given.
        if (this.endRow > (image.height - 6)) {
            this.endRow = image.height - 6;
        }

    }

    /**
     * Returns null on every path; the result is the side effect on image.pixels. An early return
     * on cancellation leaves the array partly rewritten, because block rows already processed keep
     * their new values, and in that case progress never reaches 100.
     */
    protected Void demosaic() {
        // A worker cancelled before it starts returns without touching pixels or progress.
        if (isCancelled()) {
            return null;
        }
        // Tells any progress listener that work has begun; the only other progress value set is
        // 100, at the end.
        setProgress(1);
        //  Green Interpolation
        for (int r = startRow; r < endRow; r += 6) {
            // lineLen is the array position of the first sample of row r. Adding rowStride moves
            // one row on, and adding channels moves one pixel along the row.
            int lineLen = image.rowStride * r;
            // Columns advance six pixels per block and leave six pixels unvisited at each end.
            // Example: channels 3 and rowStride 300 (100 pixels) give c = 18, 36, …, 270, i.e.
            // block starts at pixels 6 through 90.
            for (int c = 6 * image.channels; c < (image.rowStride - 6 * image.channels); c += 6 * image.channels) {
                // index is the block's base sample. Every read and write in the block is a fixed
                // offset from it, so staying inside the array depends on the row and column
                // margins and on the offset values held by image.
                int index = c + lineLen;
                //  décalages des positions 3 à 18 du motif
                //  1   //2   //3   //4   //5   //6   
                //  7   //8   //9   //10  //11  //12
                //  13  //14  //15  //16  //17  //18
                int index3 = index + image.offset3;
                // Each offsetN from image locates one pattern position relative to the block base;
                // positions 1 and 2 are never addressed in either pass.
                int index4 = index + image.offset4;
                int index5 = index + image.offset5;
                int index6 = index + image.offset6;
                int index7 = index + image.offset7;
                int index8 = index + image.offset8;
                int index9 = index + image.offset9;
                int index10 = index + image.offset10;
                int index11 = index + image.offset11;
                int index12 = index + image.offset12;
                int index13 = index + image.offset13;
                int index14 = index + image.offset14;
                int index15 = index + image.offset15;
                // The statements below write in place in the order 11, 3, 4, 5, 12, 13, 14, 6, 7,
                // 15, 16, 17, 8, 9, 10, 18. A later statement reads any earlier result that falls
                // among its neighbours, so reordering them can change the output.
                int index16 = index + image.offset16;
                // The far neighbour lies two rows up for positions 3, 7, 11 and 15, two pixels
                // back for 4, 8, 12 and 16, two pixels ahead for 5, 9, 13 and 17, and two rows
                // down for 6, 10, 14 and 18.
                int index17 = index + image.offset17;
                // Each statement below writes the sample one after the offset position (+1) for
                // positions 3 to 10, and one before it (-1) for 11 to 18. The new value is (2a +
                // 2b + 2c + d) / 7, where a, b and c are that sample in three adjacent pixels, and
                // d is the sample two steps away on the fourth side in place of the adjacent one.
                // The weights sum to 7, so four equal inputs come back unchanged. Example: 0.4,
                // 0.6, 0.5 and 0.3 give (0.8 + 1.2 + 1.0 + 0.3) / 7 = 3.3 / 7 ≈ 0.471, which then
                // goes through clampTo with limit 1.0.
                int index18 = index + image.offset18;

                //11
                image.pixels[index11 - 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index11 - 1 - image.channels] + 2 * image.pixels[index11 - 1 + image.channels] + 2 * image.pixels[index11 - 1 + image.rowStride] + image.pixels[index11 - 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                //3
                image.pixels[index3 + 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index3 + 1 - image.channels] + 2 * image.pixels[index3 + 1 + image.channels] + 2 * image.pixels[index3 + 1 + image.rowStride] + image.pixels[index3 + 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                //4
                image.pixels[index4 + 1] = FloatXTransDemosaic.clampTo((image.pixels[index4 + 1 - 2 * image.channels] + 2 * image.pixels[index4 + 1 + image.channels] + 2 * image.pixels[index4 + 1 + image.rowStride] + 2 * image.pixels[index4 + 1 - image.rowStride]) / 7.0f, 1.0);
                //5          
                image.pixels[index5 + 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index5 + 1 - image.channels] + image.pixels[index5 + 1 + 2 * image.channels] + 2 * image.pixels[index5 + 1 + image.rowStride] + 2 * image.pixels[index5 + 1 - image.rowStride]) / 7.0f, 1.0);
                //12
                image.pixels[index12 - 1] = FloatXTransDemosaic.clampTo((image.pixels[index12 - 1 - 2 * image.channels] + 2 * image.pixels[index12 - 1 + image.channels] + 2 * image.pixels[index12 - 1 + image.rowStride] + 2 * image.pixels[index12 - 1 - image.rowStride]) / 7.0f, 1.0);
                //13
                image.pixels[index13 - 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index13 - 1 - image.channels] + image.pixels[index13 - 1 + 2 * image.channels] + 2 * image.pixels[index13 - 1 + image.rowStride] + 2 * image.pixels[index13 - 1 - image.rowStride]) / 7.0f, 1.0);
                //14
                image.pixels[index14 - 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index14 - 1 - image.channels] + 2 * image.pixels[index14 - 1 + image.channels] + image.pixels[index14 - 1 + 2 * image.rowStride] + 2 * image.pixels[index14 - 1 - image.rowStride]) / 7.0f, 1.0);
                //6
                image.pixels[index6 + 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index6 + 1 - image.channels] + 2 * image.pixels[index6 + 1 + image.channels] + image.pixels[index6 + 1 + 2 * image.rowStride] + 2 * image.pixels[index6 + 1 - image.rowStride]) / 7.0f, 1.0);
                //7
                image.pixels[index7 + 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index7 + 1 - image.channels] + 2 * image.pixels[index7 + 1 + image.channels] + 2 * image.pixels[index7 + 1 + image.rowStride] + image.pixels[index7 + 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                //15
                image.pixels[index15 - 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index15 - 1 - image.channels] + 2 * image.pixels[index15 - 1 + image.channels] + 2 * image.pixels[index15 - 1 + image.rowStride] + image.pixels[index15 - 1 - 2 * image.rowStride]) / 7.0f, 1.0);
                //16
                image.pixels[index16 - 1] = FloatXTransDemosaic.clampTo((image.pixels[index16 - 1 - 2 * image.channels] + 2 * image.pixels[index16 - 1 + image.channels] + 2 * image.pixels[index16 - 1 + image.rowStride] + 2 * image.pixels[index16 - 1 - image.rowStride]) / 7.0f, 1.0);
                //17
                image.pixels[index17 - 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index17 - 1 - image.channels] + image.pixels[index17 - 1 + 2 * image.channels] + 2 * image.pixels[index17 - 1 + image.rowStride] + 2 * image.pixels[index17 - 1 - image.rowStride]) / 7.0f, 1.0);
                //8
                image.pixels[index8 + 1] = FloatXTransDemosaic.clampTo((image.pixels[index8 + 1 - 2 * image.channels] + 2 * image.pixels[index8 + 1 + image.channels] + 2 * image.pixels[index8 + 1 + image.rowStride] + 2 * image.pixels[index8 + 1 - image.rowStride]) / 7.0f, 1.0);
                //9
                image.pixels[index9 + 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index9 + 1 - image.channels] + image.pixels[index9 + 1 + 2 * image.channels] + 2 * image.pixels[index9 + 1 + image.rowStride] + 2 * image.pixels[index9 + 1 - image.rowStride]) / 7.0f, 1.0);
                //10
                image.pixels[index10 + 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index10 + 1 - image.channels] + 2 * image.pixels[index10 + 1 + image.channels] + image.pixels[index10 + 1 + 2 * image.rowStride] + 2 * image.pixels[index10 + 1 - image.rowStride]) / 7.0f, 1.0);

                //18
                image.pixels[index18 - 1] = FloatXTransDemosaic.clampTo((2 * image.pixels[index18 - 1 - image.channels] + 2 * image.pixels[index18 - 1 + image.channels] + image.pixels[index18 - 1 + 2 * image.rowStride] + 2 * image.pixels[index18 - 1 - image.rowStride]) / 7.0f, 1.0);

            }
            // Cancellation is polled once per block row, so a cancel takes effect only after the
            // current row of blocks is finished.
            if (isCancelled()) {
                return null;
            }
        }

        // Second pass over exactly the same blocks. It begins only after the first pass has
        // finished every block row, so its gradients and averages read first-pass estimates,
        // including those written in neighbouring blocks.
        for (int r = startRow; r < endRow; r += 6) {
            int lineLen = image.rowStride * r;
            // Uses the same column bounds as the first pass, so it rewrites exactly the samples
            // the first pass wrote and no others.
            for (int c = 6 * image.channels; c < (image.rowStride - 6 * image.channels); c += 6 * image.channels) {
                int index = c + lineLen;
                int index3 = index + image.offset3;
                int index4 = index + image.offset4;
                int index5 = index + image.offset5;
                int index6 = index + image.offset6;
                int index7 = index + image.offset7;
                int index8 = index + image.offset8;
                int index9 = index + image.offset9;
                int index10 = index + image.offset10;
                int index11 = index + image.offset11;
                int index12 = index + image.offset12;
                int index13 = index + image.offset13;
                int index14 = index + image.offset14;
                int index15 = index + image.offset15;
                int index16 = index + image.offset16;
                int index17 = index + image.offset17;
                int index18 = index + image.offset18;
                //3
                double gDwnAx = Math.abs(image.pixels[index3 - image.channels + 1] - image.pixels[index3 + image.channels + 1]) + Math.abs(2 * image.pixels[index3 + 1] - image.pixels[index3 + 1 - 2 * image.channels] - image.pixels[index3 + 1 + 2 * image.channels]); //gDwnAx
                // gDwnAx, just above, adds the absolute difference between the two neighbours
                // along the row (±channels) to the absolute second difference 2·centre minus the
                // two samples two pixels away. gRtAx does the same across rows with ±rowStride and
                // ±2·rowStride. Both measure the same +1 sample that is about to be written.
                double gRtAx = Math.abs(image.pixels[index3 - image.rowStride + 1] - image.pixels[index3 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index3 + 1] - image.pixels[index3 + 1 - 2 * image.rowStride] - image.pixels[index3 + 1 + 2 * image.rowStride]); //gRtAx
                // The axis with the smaller gradient supplies the average. A larger gDwnAx
                // averages the neighbours one row up and one row down; a larger gRtAx averages the
                // two neighbours along the row. Example: along the row, 0.2 and 0.8 around centre
                // 0.5, with 0.4 and 0.6 two pixels out, give 0.6 + 0 = 0.6. Across rows, 0.45 and
                // 0.55 with 0.5 and 0.5 give 0.1, so the sample becomes (0.45 + 0.55) / 2 = 0.5.
                if (gDwnAx > gRtAx) {
                    // The writes in this pass use clamp, where the first pass used clampTo with
                    // limit 1.0.
                    image.pixels[index3 + 1] = FloatXTransDemosaic.clamp((image.pixels[index3 - image.rowStride + 1] + image.pixels[index3 + image.rowStride + 1]) / 2);
                } else {
                    // Reached when gDwnAx is not larger. This test separates a larger gRtAx from a
                    // tie.
                    if (gRtAx > gDwnAx) {
                        image.pixels[index3 + 1] = FloatXTransDemosaic.clamp((image.pixels[index3 - image.channels + 1] + image.pixels[index3 + image.channels + 1]) / 2);
                    } else {
                        // An exact tie, such as both gradients being zero in a flat area, takes
                        // the plain mean of all four neighbours. If either gradient is NaN, both
                        // comparisons are false and this branch is taken as well.
                        image.pixels[index3 + 1] = FloatXTransDemosaic.clamp((image.pixels[index3 - image.rowStride + 1] + image.pixels[index3 + image.rowStride + 1] + image.pixels[index3 - image.channels + 1] + image.pixels[index3 + image.channels + 1]) / 4);
                    }
                }
                //4
                gDwnAx = Math.abs(image.pixels[index4 - image.channels + 1] - image.pixels[index4 + image.channels + 1]) + Math.abs(2 * image.pixels[index4 + 1] - image.pixels[index4 + 1 - 2 * image.channels] - image.pixels[index4 + 1 + 2 * image.channels]); //gDwnAx
                // The two gradient variables are reused for every position. Because writes happen
                // in place in the order 3 through 18, a position whose neighbours include an
                // already rewritten position reads that new value, not the first-pass one.
                gRtAx = Math.abs(image.pixels[index4 - image.rowStride + 1] - image.pixels[index4 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index4 + 1] - image.pixels[index4 + 1 - 2 * image.rowStride] - image.pixels[index4 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index4 + 1] = FloatXTransDemosaic.clamp((image.pixels[index4 - image.rowStride + 1] + image.pixels[index4 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index4 + 1] = FloatXTransDemosaic.clamp((image.pixels[index4 - image.channels + 1] + image.pixels[index4 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index4 + 1] = FloatXTransDemosaic.clamp((image.pixels[index4 - image.rowStride + 1] + image.pixels[index4 + image.rowStride + 1] + image.pixels[index4 - image.channels + 1] + image.pixels[index4 + image.channels + 1]) / 4);
                    }
                }
                //5
                gDwnAx = Math.abs(image.pixels[index5 - image.channels + 1] - image.pixels[index5 + image.channels + 1]) + Math.abs(2 * image.pixels[index5 + 1] - image.pixels[index5 + 1 - 2 * image.channels] - image.pixels[index5 + 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index5 - image.rowStride + 1] - image.pixels[index5 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index5 + 1] - image.pixels[index5 + 1 - 2 * image.rowStride] - image.pixels[index5 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index5 + 1] = FloatXTransDemosaic.clamp((image.pixels[index5 - image.rowStride + 1] + image.pixels[index5 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index5 + 1] = FloatXTransDemosaic.clamp((image.pixels[index5 - image.channels + 1] + image.pixels[index5 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index5 + 1] = FloatXTransDemosaic.clamp((image.pixels[index5 - image.rowStride + 1] + image.pixels[index5 + image.rowStride + 1] + image.pixels[index5 - image.channels + 1] + image.pixels[index5 + image.channels + 1]) / 4);
                    }
                }
                //6
                gDwnAx = Math.abs(image.pixels[index6 - image.channels + 1] - image.pixels[index6 + image.channels + 1]) + Math.abs(2 * image.pixels[index6 + 1] - image.pixels[index6 + 1 - 2 * image.channels] - image.pixels[index6 + 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index6 - image.rowStride + 1] - image.pixels[index6 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index6 + 1] - image.pixels[index6 + 1 - 2 * image.rowStride] - image.pixels[index6 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index6 + 1] = FloatXTransDemosaic.clamp((image.pixels[index6 - image.rowStride + 1] + image.pixels[index6 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index6 + 1] = FloatXTransDemosaic.clamp((image.pixels[index6 - image.channels + 1] + image.pixels[index6 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index6 + 1] = FloatXTransDemosaic.clamp((image.pixels[index6 - image.rowStride + 1] + image.pixels[index6 + image.rowStride + 1] + image.pixels[index6 - image.channels + 1] + image.pixels[index6 + image.channels + 1]) / 4);
                    }
                }
                //7
                gDwnAx = Math.abs(image.pixels[index7 - image.channels + 1] - image.pixels[index7 + image.channels + 1]) + Math.abs(2 * image.pixels[index7 + 1] - image.pixels[index7 + 1 - 2 * image.channels] - image.pixels[index7 + 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index7 - image.rowStride + 1] - image.pixels[index7 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index7 + 1] - image.pixels[index7 + 1 - 2 * image.rowStride] - image.pixels[index7 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index7 + 1] = FloatXTransDemosaic.clamp((image.pixels[index7 - image.rowStride + 1] + image.pixels[index7 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index7 + 1] = FloatXTransDemosaic.clamp((image.pixels[index7 - image.channels + 1] + image.pixels[index7 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index7 + 1] = FloatXTransDemosaic.clamp((image.pixels[index7 - image.rowStride + 1] + image.pixels[index7 + image.rowStride + 1] + image.pixels[index7 - image.channels + 1] + image.pixels[index7 + image.channels + 1]) / 4);
                    }
                }
                //8
                gDwnAx = Math.abs(image.pixels[index8 - image.channels + 1] - image.pixels[index8 + image.channels + 1]) + Math.abs(2 * image.pixels[index8 + 1] - image.pixels[index8 + 1 - 2 * image.channels] - image.pixels[index8 + 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index8 - image.rowStride + 1] - image.pixels[index8 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index8 + 1] - image.pixels[index8 + 1 - 2 * image.rowStride] - image.pixels[index8 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index8 + 1] = FloatXTransDemosaic.clamp((image.pixels[index8 - image.rowStride + 1] + image.pixels[index8 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index8 + 1] = FloatXTransDemosaic.clamp((image.pixels[index8 - image.channels + 1] + image.pixels[index8 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index8 + 1] = FloatXTransDemosaic.clamp((image.pixels[index8 - image.rowStride + 1] + image.pixels[index8 + image.rowStride + 1] + image.pixels[index8 - image.channels + 1] + image.pixels[index8 + image.channels + 1]) / 4);
                    }
                }
                //9
                gDwnAx = Math.abs(image.pixels[index9 - image.channels + 1] - image.pixels[index9 + image.channels + 1]) + Math.abs(2 * image.pixels[index9 + 1] - image.pixels[index9 + 1 - 2 * image.channels] - image.pixels[index9 + 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index9 - image.rowStride + 1] - image.pixels[index9 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index9 + 1] - image.pixels[index9 + 1 - 2 * image.rowStride] - image.pixels[index9 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index9 + 1] = FloatXTransDemosaic.clamp((image.pixels[index9 - image.rowStride + 1] + image.pixels[index9 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index9 + 1] = FloatXTransDemosaic.clamp((image.pixels[index9 - image.channels + 1] + image.pixels[index9 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index9 + 1] = FloatXTransDemosaic.clamp((image.pixels[index9 - image.rowStride + 1] + image.pixels[index9 + image.rowStride + 1] + image.pixels[index9 - image.channels + 1] + image.pixels[index9 + image.channels + 1]) / 4);
                    }
                }
                //10
                gDwnAx = Math.abs(image.pixels[index10 - image.channels + 1] - image.pixels[index10 + image.channels + 1]) + Math.abs(2 * image.pixels[index10 + 1] - image.pixels[index10 + 1 - 2 * image.channels] - image.pixels[index10 + 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index10 - image.rowStride + 1] - image.pixels[index10 + image.rowStride + 1]) + Math.abs(2 * image.pixels[index10 + 1] - image.pixels[index10 + 1 - 2 * image.rowStride] - image.pixels[index10 + 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index10 + 1] = FloatXTransDemosaic.clamp((image.pixels[index10 - image.rowStride + 1] + image.pixels[index10 + image.rowStride + 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index10 + 1] = FloatXTransDemosaic.clamp((image.pixels[index10 - image.channels + 1] + image.pixels[index10 + image.channels + 1]) / 2);
                    } else {
                        image.pixels[index10 + 1] = FloatXTransDemosaic.clamp((image.pixels[index10 - image.rowStride + 1] + image.pixels[index10 + image.rowStride + 1] + image.pixels[index10 - image.channels + 1] + image.pixels[index10 + image.channels + 1]) / 4);
                    }
                }
                //11
                gDwnAx = Math.abs(image.pixels[index11 - image.channels - 1] - image.pixels[index11 + image.channels - 1]) + Math.abs(2 * image.pixels[index11 - 1] - image.pixels[index11 - 1 - 2 * image.channels] - image.pixels[index11 - 1 + 2 * image.channels]); //gDwnAx
                // From position 11 on, every read and the write use the sample one before the
                // offset position (-1) instead of one after, matching the samples the first pass
                // wrote for these positions.
                gRtAx = Math.abs(image.pixels[index11 - image.rowStride - 1] - image.pixels[index11 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index11 - 1] - image.pixels[index11 - 1 - 2 * image.rowStride] - image.pixels[index11 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index11 - 1] = FloatXTransDemosaic.clamp((image.pixels[index11 - image.rowStride - 1] + image.pixels[index11 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index11 - 1] = FloatXTransDemosaic.clamp((image.pixels[index11 - image.channels - 1] + image.pixels[index11 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index11 - 1] = FloatXTransDemosaic.clamp((image.pixels[index11 - image.rowStride - 1] + image.pixels[index11 + image.rowStride - 1] + image.pixels[index11 - image.channels - 1] + image.pixels[index11 + image.channels - 1]) / 4);
                    }
                }
                //12
                gDwnAx = Math.abs(image.pixels[index12 - image.channels - 1] - image.pixels[index12 + image.channels - 1]) + Math.abs(2 * image.pixels[index12 - 1] - image.pixels[index12 - 1 - 2 * image.channels] - image.pixels[index12 - 1 + 2 * image.channels]); //gDwnAx
                // The same comparison applies as for positions 3 to 10; only the -1 sample index
                // differs.
                gRtAx = Math.abs(image.pixels[index12 - image.rowStride - 1] - image.pixels[index12 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index12 - 1] - image.pixels[index12 - 1 - 2 * image.rowStride] - image.pixels[index12 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index12 - 1] = FloatXTransDemosaic.clamp((image.pixels[index12 - image.rowStride - 1] + image.pixels[index12 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index12 - 1] = FloatXTransDemosaic.clamp((image.pixels[index12 - image.channels - 1] + image.pixels[index12 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index12 - 1] = FloatXTransDemosaic.clamp((image.pixels[index12 - image.rowStride - 1] + image.pixels[index12 + image.rowStride - 1] + image.pixels[index12 - image.channels - 1] + image.pixels[index12 + image.channels - 1]) / 4);
                    }
                }
                //13
                gDwnAx = Math.abs(image.pixels[index13 - image.channels - 1] - image.pixels[index13 + image.channels - 1]) + Math.abs(2 * image.pixels[index13 - 1] - image.pixels[index13 - 1 - 2 * image.channels] - image.pixels[index13 - 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index13 - image.rowStride - 1] - image.pixels[index13 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index13 - 1] - image.pixels[index13 - 1 - 2 * image.rowStride] - image.pixels[index13 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index13 - 1] = FloatXTransDemosaic.clamp((image.pixels[index13 - image.rowStride - 1] + image.pixels[index13 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index13 - 1] = FloatXTransDemosaic.clamp((image.pixels[index13 - image.channels - 1] + image.pixels[index13 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index13 - 1] = FloatXTransDemosaic.clamp((image.pixels[index13 - image.rowStride - 1] + image.pixels[index13 + image.rowStride - 1] + image.pixels[index13 - image.channels - 1] + image.pixels[index13 + image.channels - 1]) / 4);
                    }
                }
                //14
                gDwnAx = Math.abs(image.pixels[index14 - image.channels - 1] - image.pixels[index14 + image.channels - 1]) + Math.abs(2 * image.pixels[index14 - 1] - image.pixels[index14 - 1 - 2 * image.channels] - image.pixels[index14 - 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index14 - image.rowStride - 1] - image.pixels[index14 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index14 - 1] - image.pixels[index14 - 1 - 2 * image.rowStride] - image.pixels[index14 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index14 - 1] = FloatXTransDemosaic.clamp((image.pixels[index14 - image.rowStride - 1] + image.pixels[index14 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index14 - 1] = FloatXTransDemosaic.clamp((image.pixels[index14 - image.channels - 1] + image.pixels[index14 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index14 - 1] = FloatXTransDemosaic.clamp((image.pixels[index14 - image.rowStride - 1] + image.pixels[index14 + image.rowStride - 1] + image.pixels[index14 - image.channels - 1] + image.pixels[index14 + image.channels - 1]) / 4);
                    }
                }
                //15
                gDwnAx = Math.abs(image.pixels[index15 - image.channels - 1] - image.pixels[index15 + image.channels - 1]) + Math.abs(2 * image.pixels[index15 - 1] - image.pixels[index15 - 1 - 2 * image.channels] - image.pixels[index15 - 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index15 - image.rowStride - 1] - image.pixels[index15 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index15 - 1] - image.pixels[index15 - 1 - 2 * image.rowStride] - image.pixels[index15 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index15 - 1] = FloatXTransDemosaic.clamp((image.pixels[index15 - image.rowStride - 1] + image.pixels[index15 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index15 - 1] = FloatXTransDemosaic.clamp((image.pixels[index15 - image.channels - 1] + image.pixels[index15 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index15 - 1] = FloatXTransDemosaic.clamp((image.pixels[index15 - image.rowStride - 1] + image.pixels[index15 + image.rowStride - 1] + image.pixels[index15 - image.channels - 1] + image.pixels[index15 + image.channels - 1]) / 4);
                    }
                }
                //16
                gDwnAx = Math.abs(image.pixels[index16 - image.channels - 1] - image.pixels[index16 + image.channels - 1]) + Math.abs(2 * image.pixels[index16 - 1] - image.pixels[index16 - 1 - 2 * image.channels] - image.pixels[index16 - 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index16 - image.rowStride - 1] - image.pixels[index16 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index16 - 1] - image.pixels[index16 - 1 - 2 * image.rowStride] - image.pixels[index16 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index16 - 1] = FloatXTransDemosaic.clamp((image.pixels[index16 - image.rowStride - 1] + image.pixels[index16 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index16 - 1] = FloatXTransDemosaic.clamp((image.pixels[index16 - image.channels - 1] + image.pixels[index16 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index16 - 1] = FloatXTransDemosaic.clamp((image.pixels[index16 - image.rowStride - 1] + image.pixels[index16 + image.rowStride - 1] + image.pixels[index16 - image.channels - 1] + image.pixels[index16 + image.channels - 1]) / 4);
                    }
                }
                //17
                gDwnAx = Math.abs(image.pixels[index17 - image.channels - 1] - image.pixels[index17 + image.channels - 1]) + Math.abs(2 * image.pixels[index17 - 1] - image.pixels[index17 - 1 - 2 * image.channels] - image.pixels[index17 - 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index17 - image.rowStride - 1] - image.pixels[index17 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index17 - 1] - image.pixels[index17 - 1 - 2 * image.rowStride] - image.pixels[index17 - 1 + 2 * image.rowStride]); //gRtAx
                if (gDwnAx > gRtAx) {
                    image.pixels[index17 - 1] = FloatXTransDemosaic.clamp((image.pixels[index17 - image.rowStride - 1] + image.pixels[index17 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index17 - 1] = FloatXTransDemosaic.clamp((image.pixels[index17 - image.channels - 1] + image.pixels[index17 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index17 - 1] = FloatXTransDemosaic.clamp((image.pixels[index17 - image.rowStride - 1] + image.pixels[index17 + image.rowStride - 1] + image.pixels[index17 - image.channels - 1] + image.pixels[index17 + image.channels - 1]) / 4);
                    }
                }
                //18
                gDwnAx = Math.abs(image.pixels[index18 - image.channels - 1] - image.pixels[index18 + image.channels - 1]) + Math.abs(2 * image.pixels[index18 - 1] - image.pixels[index18 - 1 - 2 * image.channels] - image.pixels[index18 - 1 + 2 * image.channels]); //gDwnAx
                gRtAx = Math.abs(image.pixels[index18 - image.rowStride - 1] - image.pixels[index18 + image.rowStride - 1]) + Math.abs(2 * image.pixels[index18 - 1] - image.pixels[index18 - 1 - 2 * image.rowStride] - image.pixels[index18 - 1 + 2 * image.rowStride]); //gRtAx
                // Position 18 is the last one rewritten in a block; the next block's base is six
                // pixels further along the row.
                if (gDwnAx > gRtAx) {
                    image.pixels[index18 - 1] = FloatXTransDemosaic.clamp((image.pixels[index18 - image.rowStride - 1] + image.pixels[index18 + image.rowStride - 1]) / 2);
                } else {
                    if (gRtAx > gDwnAx) {
                        image.pixels[index18 - 1] = FloatXTransDemosaic.clamp((image.pixels[index18 - image.channels - 1] + image.pixels[index18 + image.channels - 1]) / 2);
                    } else {
                        image.pixels[index18 - 1] = FloatXTransDemosaic.clamp((image.pixels[index18 - image.rowStride - 1] + image.pixels[index18 + image.rowStride - 1] + image.pixels[index18 - image.channels - 1] + image.pixels[index18 + image.channels - 1]) / 4);
                    }
                }
            }
            // Same once-per-block-row cancellation poll as in the first pass.
            if (isCancelled()) {
                return null;
            }
        }

        // A cancel seen at this point also returns before progress is set to 100.
        if (isCancelled()) {
            return null;
        }
        // Progress goes straight from 1 to 100, with no intermediate updates.
        setProgress(100);
        return null;
    }

    /**
     * SwingWorker calls this once the background work ends, normally or by cancellation.
     */
    @Override
    public void done() {
        // get rethrows anything thrown inside demosaic, wrapped in ExecutionException, and that is
        // handed to ErrorReporter.report with a fixed label. Interruption and cancellation are
        // swallowed, so a cancelled worker ends without a report.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            // The label passed with the exception identifies this worker in the report.
            ErrorReporter.report(e, new String("FloatAdaptiveXTransGreenDemosaicWorker"));
        } catch (CancellationException ignore) {
        }
    }

    /**
     * Runs on the worker thread and only delegates, so the returned Object is always the null from
     * demosaic.
     */
    @Override
    protected Object doInBackground() {
        return demosaic();
    }

}
