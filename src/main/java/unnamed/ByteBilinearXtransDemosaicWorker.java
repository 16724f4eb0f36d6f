/*
 * Fills in missing colour components of a byte-per-component interleaved image held in
 * ByteXTransDemosaic.data, for one band of rows, on a SwingWorker background thread. The band is
 * walked in 6x6 pixel tiles in three passes, and each pass finishes the whole band before the next
 * starts. The first pass sets component 1 at four offsets from two neighbours, the second sets
 * component 2 at eight offsets from two neighbours, and the third sets component 1 at sixteen more
 * offsets from four neighbours weighted 2, 2, 1, 1. Progress is reported as 1 and then 100,
 * cancellation is polled after each tile row, and done() sends failures to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteBilinearXtransDemosaicWorker extends SwingWorker {

    /**
     * Row range of tile origins for this worker: startRow inclusive, endRow exclusive, both
     * clamped in the constructor.
     */
    private int startRow;
    private int endRow;
    /**
     * Supplies data, stride, step, height and the per-tile offsets; results are written back into
     * owner.data in place.
     */
    final ByteXTransDemosaic owner;

    /**
     * Clamps the band to keep a six-row margin at the top and bottom of the image; if the
     * requested band lies wholly inside a margin, startRow ends up >= endRow and every loop is
     * skipped.
     */
    ByteBilinearXtransDemosaicWorker(ByteXTransDemosaic parent, int startRow, int endRow) {
        super();
        owner = parent;
        this.startRow = startRow;
        // Tile origins advance by 6 from startRow, so they stay on multiples of 6 only when
        // startRow is one; the clamp value 6 is.
        if (this.startRow < 6) {
            this.startRow = 6;
        }
        this.endRow = endRow;
        if (this.endRow > parent.height - 6) {
            this.endRow = parent.height - 6;
        }
    }

    /**
     * Runs the three passes over the band and always returns null; on cancel it returns early,
     * leaving the tiles already visited written and the rest untouched.
     */
    protected Void demosaic() {

        if (isCancelled()) {
            return null;
        }
        setProgress(1);

        int coff;

        // channel 1 at the K, L, U, V offsets: average of two neighbours
        for (int i = startRow; i < endRow; i = i + 6) {
            coff = i * owner.stride;
            // j is an element index within a row that starts six pixels in and stops six pixels
            // before the row end, one tile width at a time; with step 3 and stride 72, j takes 18
            // and 36 and stops before 54.
            for (int j = 6 * owner.step; j < owner.stride - 6 * owner.step; j = j + 6 * owner.step) {
                int o = j + coff;
                int a = o + owner.offsetK;
                int b = o + owner.offsetL;
                int c = o + owner.offsetU;
                int d = o + owner.offsetV;
                // Adding 1 addresses component 1 of the pixel; & 0xff reads bytes as 0..255, so
                // two values sum to at most 510 and average to at most 255 before clampByte. K and
                // V use the pixels above and below (±stride), L and U the pixels left and right
                // (±step).
                owner.data[a + 1] = XtransImage.clampByte(((owner.data[a + 1 - owner.stride] & 0xff) + (owner.data[a + 1 + owner.stride] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[b + 1] = XtransImage.clampByte(((owner.data[b + 1 - owner.step] & 0xff) + (owner.data[b + 1 + owner.step] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[c + 1] = XtransImage.clampByte(((owner.data[c + 1 - owner.step] & 0xff) + (owner.data[c + 1 + owner.step] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[d + 1] = XtransImage.clampByte(((owner.data[d + 1 - owner.stride] & 0xff) + (owner.data[d + 1 + owner.stride] & 0xff)) / 2, XtransImage.byteClip);
            }
            if (isCancelled()) {
                return null;
            }
        }

        // channel 2 at the A..H offsets: average of two neighbours
        for (int i = startRow; i < endRow; i = i + 6) {
            coff = i * owner.stride;
            for (int j = 6 * owner.step; j < owner.stride - 6 * owner.step; j = j + 6 * owner.step) {
                int o = j + coff;
                int a = o + owner.offsetA;
                int b = o + owner.offsetB;
                int c = o + owner.offsetC;
                int d = o + owner.offsetD;
                int e = o + owner.offsetE;
                int f = o + owner.offsetF;
                int g = o + owner.offsetGAlt;
                int h = o + owner.offsetHAlt;
                // Same two-neighbour average for component 2: C, B, F and the alternate G use left
                // and right neighbours, while E, the alternate H, A and D use the pixels above and
                // below.
                owner.data[c + 2] = XtransImage.clampByte(((owner.data[c + 2 - owner.step] & 0xff) + (owner.data[c + 2 + owner.step] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[b + 2] = XtransImage.clampByte(((owner.data[b + 2 - owner.step] & 0xff) + (owner.data[b + 2 + owner.step] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[e + 2] = XtransImage.clampByte(((owner.data[e + 2 - owner.stride] & 0xff) + (owner.data[e + 2 + owner.stride] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[h + 2] = XtransImage.clampByte(((owner.data[h + 2 - owner.stride] & 0xff) + (owner.data[h + 2 + owner.stride] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[a + 2] = XtransImage.clampByte(((owner.data[a + 2 - owner.stride] & 0xff) + (owner.data[a + 2 + owner.stride] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[d + 2] = XtransImage.clampByte(((owner.data[d + 2 - owner.stride] & 0xff) + (owner.data[d + 2 + owner.stride] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[f + 2] = XtransImage.clampByte(((owner.data[f + 2 - owner.step] & 0xff) + (owner.data[f + 2 + owner.step] & 0xff)) / 2, XtransImage.byteClip);
                owner.data[g + 2] = XtransImage.clampByte(((owner.data[g + 2 - owner.step] & 0xff) + (owner.data[g + 2 + owner.step] & 0xff)) / 2, XtransImage.byteClip);

            }
            if (isCancelled()) {
                return null;
            }
        }

        // channel 1 at the G..Z offsets: weighted average of four neighbours
        for (int i = startRow; i < endRow; i = i + 6) {
            coff = i * owner.stride;
            for (int j = 6 * owner.step; j < owner.stride - 6 * owner.step; j = j + 6 * owner.step) {
                int o = j + coff;
                int a = o + owner.offsetG;
                int b = o + owner.offsetH;
                int c = o + owner.offsetI;
                int d = o + owner.offsetJ;
                int e = o + owner.offsetK;
                int f = o + owner.offsetL;
                int g = o + owner.offsetM;
                int h = o + owner.offsetN;
                int i1 = o + owner.offsetO;
                int j1 = o + owner.offsetP;
                int k = o + owner.offsetQ;
                int l = o + owner.offsetR;
                int m = o + owner.offsetS;
                int n = o + owner.offsetT;
                int o1 = o + owner.offsetU;
                int p = o + owner.offsetV;
                int q = o + owner.offsetW;
                int r = o + owner.offsetX;
                int s = o + owner.offsetY;
                int t = o + owner.offsetZ;


                // Each of the sixteen targets weights two neighbours one pixel away by 2 and two
                // neighbours two pixels away, in the other directions, by 1; the weights sum to 6,
                // so the result stays in 0..255. This group weights up and left; for example, up
                // 200, left 100, two down 50 and two right 30 give (400 + 200 + 50 + 30) / 6 = 680
                // / 6 = 113 after truncation.
                owner.data[h + 1] = XtransImage.clampByte((2 * (owner.data[h + 1 - owner.stride] & 0xff)
                        + 2 * (owner.data[h + 1 - owner.step] & 0xff)
                        + (owner.data[h + 1 + 2 * owner.stride] & 0xff)
                        + (owner.data[h + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[t + 1] = XtransImage.clampByte((2 * (owner.data[t + 1 - owner.stride] & 0xff)
                        + 2 * (owner.data[t + 1 - owner.step] & 0xff)
                        + (owner.data[t + 1 + 2 * owner.stride] & 0xff)
                        + (owner.data[t + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[r + 1] = XtransImage.clampByte((2 * (owner.data[r + 1 - owner.stride] & 0xff)
                        + 2 * (owner.data[r + 1 - owner.step] & 0xff)
                        + (owner.data[r + 1 + 2 * owner.stride] & 0xff)
                        + (owner.data[r + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[j1 + 1] = XtransImage.clampByte((2 * (owner.data[j1 + 1 - owner.stride] & 0xff)
                        + 2 * (owner.data[j1 + 1 - owner.step] & 0xff)
                        + (owner.data[j1 + 1 + 2 * owner.stride] & 0xff)
                        + (owner.data[j1 + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                // This group weights left and down by 2, and two rows up and two columns right by
                // 1.
                owner.data[l + 1] = XtransImage.clampByte(((owner.data[l + 1 - 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[l + 1 - owner.step] & 0xff)
                        + 2 * (owner.data[l + 1 + owner.stride] & 0xff)
                        + (owner.data[l + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[b + 1] = XtransImage.clampByte(((owner.data[b + 1 - 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[b + 1 - owner.step] & 0xff)
                        + 2 * (owner.data[b + 1 + owner.stride] & 0xff)
                        + (owner.data[b + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[d + 1] = XtransImage.clampByte(((owner.data[d + 1 - 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[d + 1 - owner.step] & 0xff)
                        + 2 * (owner.data[d + 1 + owner.stride] & 0xff)
                        + (owner.data[d + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[n + 1] = XtransImage.clampByte(((owner.data[n + 1 - 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[n + 1 - owner.step] & 0xff)
                        + 2 * (owner.data[n + 1 + owner.stride] & 0xff)
                        + (owner.data[n + 1 + 2 * owner.step] & 0xff)) / 6, XtransImage.byteClip);

                // This group weights down and right by 2, and two rows up and two columns left by
                // 1.
                owner.data[m + 1] = XtransImage.clampByte(((owner.data[m + 1 - 2 * owner.stride] & 0xff)
                        + (owner.data[m + 1 - 2 * owner.step] & 0xff)
                        + 2 * (owner.data[m + 1 + owner.stride] & 0xff)
                        + 2 * (owner.data[m + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[c + 1] = XtransImage.clampByte(((owner.data[c + 1 - 2 * owner.stride] & 0xff)
                        + (owner.data[c + 1 - 2 * owner.step] & 0xff)
                        + 2 * (owner.data[c + 1 + owner.stride] & 0xff)
                        + 2 * (owner.data[c + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[a + 1] = XtransImage.clampByte(((owner.data[a + 1 - 2 * owner.stride] & 0xff)
                        + (owner.data[a + 1 - 2 * owner.step] & 0xff)
                        + 2 * (owner.data[a + 1 + owner.stride] & 0xff)
                        + 2 * (owner.data[a + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[k + 1] = XtransImage.clampByte(((owner.data[k + 1 - 2 * owner.stride] & 0xff)
                        + (owner.data[k + 1 - 2 * owner.step] & 0xff)
                        + 2 * (owner.data[k + 1 + owner.stride] & 0xff)
                        + 2 * (owner.data[k + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);


                // This group weights up and right by 2, and two rows down and two columns left by
                // 1.
                owner.data[i1 + 1] = XtransImage.clampByte((2 * (owner.data[i1 + 1 - owner.stride] & 0xff)
                        + (owner.data[i1 + 1 - 2 * owner.step] & 0xff)
                        + (owner.data[i1 + 1 + 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[i1 + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[s + 1] = XtransImage.clampByte((2 * (owner.data[s + 1 - owner.stride] & 0xff)
                        + (owner.data[s + 1 - 2 * owner.step] & 0xff)
                        + (owner.data[s + 1 + 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[s + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[g + 1] = XtransImage.clampByte((2 * (owner.data[g + 1 - owner.stride] & 0xff)
                        + (owner.data[g + 1 - 2 * owner.step] & 0xff)
                        + (owner.data[g + 1 + 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[g + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

                owner.data[q + 1] = XtransImage.clampByte((2 * (owner.data[q + 1 - owner.stride] & 0xff)
                        + (owner.data[q + 1 - 2 * owner.step] & 0xff)
                        + (owner.data[q + 1 + 2 * owner.stride] & 0xff)
                        + 2 * (owner.data[q + 1 + owner.step] & 0xff)) / 6, XtransImage.byteClip);

            }
            // Cancellation is checked once per tile row in each pass, so a cancel takes effect
            // within one row of tiles.
            if (isCancelled()) {
                return null;
            }
        }

        if (isCancelled()) {
            return null;
        }

        // Reached only when all three passes finished without a cancel.
        setProgress(100);
        return null;
    }

    /**
     * Runs on the event dispatch thread after the background work ends; get() rethrows anything
     * demosaic threw, wrapped in ExecutionException, which is reported with this class name, while
     * interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            ErrorReporter.report(e, new String("ByteBilinearXtransDemosaicWorker"));
        } catch (CancellationException e) {
        }
    }

    /**
     * Background entry point; it delegates to demosaic, whose result is always null.
     */
    @Override
    protected Object doInBackground() {
        return demosaic();
    }

}
