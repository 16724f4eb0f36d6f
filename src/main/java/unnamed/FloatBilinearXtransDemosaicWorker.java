/*
 * Fills in missing float samples of an X-Trans mosaic in place, for one band of rows of a
 * FloatXTransDemosaic, on a SwingWorker background thread. The constructor narrows the requested
 * rows so that a six-row margin stays at the top and bottom. doInBackground calls interpolate,
 * which sweeps the band three times in six-pixel steps; each sweep writes chosen elements at block
 * positions in owner.floatPixels from averages of their neighbours. One sweep covers the whole
 * band before the next starts, and cancellation is checked after every block row. done then runs
 * on the event dispatch thread and passes any exception from interpolate to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** This class is the swing-worker implementation of bilinear X-Trans demosaicing of float buffers.<br>
 * It interpolates the float data of an XTransBuffer_ instance in a range of rows, block by block in 6 pixel steps.<br> */
class FloatBilinearXtransDemosaicWorker extends SwingWorker {

    /** The XTransBuffer_ instance to be demosaiced. */
    final FloatXTransDemosaic owner;

    /** The start row in the range from which to interpolate.<br>  */
    private int startRow = 0;

    /** The end row in the range from which to interpolate.<br>  */
    private int endRow = 0;


    /** Creates a worker for the given row range of the image. */
    FloatBilinearXtransDemosaicWorker(FloatXTransDemosaic image, int startRow, int endRow) {
        super();
        // The worker keeps no pixel copy of its own: every pass reads and writes owner.floatPixels
        // directly, so results appear in the owner's array as they are computed.
        owner = image;
        // Restrict interpolation range to the image range,
        // keeping a margin of 6 rows at the top and at the bottom.
        this.startRow = startRow;
        // Example: a requested startRow of 0 becomes 6, and a requested 12 stays 12; the first
        // block row processed is always this adjusted value, so block rows fall on startRow,
        // startRow+6, and so on.
        if(this.startRow < 6) this.startRow = 6;
        this.endRow = endRow;
        // Example: with height 4000 and a requested endRow of 4000, endRow becomes 3994, and
        // starting at row 6 the last block row is 3990, since 3996 is not below 3994. If the
        // clamped endRow is not above startRow, all three loops are skipped and interpolate only
        // sets progress to 1 and then 100.
        if(this.endRow > image.height-6) this.endRow = image.height-6;
    }

    /** Performs the interpolation in one worker thread.<br> */
    protected Void interpolate() {
        // Check if this thread already has been cancelled
        if (isCancelled()) {return null;}
        // SwingWorker progress must lie in 0 to 100; setting 1 here and 100 at the end gives
        // listeners a start and a finish signal, with no values in between.
        setProgress(1);
        // Each pass walks over the image in 6x6 blocks; pos1..pos36 are the element indices
        // of the block positions given by the offsets of the buffer.
        // First pass: weighted average (2:2:2:1) of four neighbours, then
        // plain average of two neighbours for four positions.
        for(int r = startRow; r < endRow; r+=6) { //image rows
            // rmF is the element index of the first element of image row r, because rows are
            // rowStride elements apart in the flat array.
            int rmF = r*owner.rowStride;
            // Columns are counted in array elements rather than pixels: c starts six pixels in,
            // advances six pixels at a time and stops six pixels before the row end. Example: with
            // pixelStride 3 and rowStride 3000, c takes 18, 36, up to 2970, which is 165 blocks
            // per block row, and 2988 is rejected because it is not below 2982.
            for(int c=6*owner.pixelStride; c < owner.rowStride-6*owner.pixelStride; c+=6*owner.pixelStride) { //image cols
                // base is the element index of the pixel at row r and element column c. The
                // owner's offsets are added to it to reach the 36 positions of the block.
                int base = c + rmF;
                // These 36 index computations are repeated identically at the top of each of the
                // three passes, so a change to how positions are formed has to be made in every
                // copy.
                int pos1 = base + owner.offset1;
                int pos2 = base + owner.offset2;
                int pos3 = base + owner.offset3;
                int pos4 = base + owner.offset4;
                int pos5 = base + owner.offset5;
                int pos6 = base + owner.offset6;
                int pos7 = base + owner.offset7;
                int pos8 = base + owner.offset8;
                int pos9 = base + owner.offset9;
                int pos10 = base + owner.offset10;
                int pos11 = base + owner.offset11;
                int pos12 = base + owner.offset12;
                int pos13 = base + owner.offset13;
                int pos14 = base + owner.offset14;
                int pos15 = base + owner.offset15;
                int pos16 = base + owner.offset16;
                int pos17 = base + owner.offset17;
                int pos18 = base + owner.offset18;
                int pos19 = base + owner.offset19;
                int pos20 = base + owner.offset20;
                int pos21 = base + owner.offset21;
                int pos22 = base + owner.offset22;
                int pos23 = base + owner.offset23;
                int pos24 = base + owner.offset24;
                int pos25 = base + owner.offset25;
                int pos26 = base + owner.offset26;
                int pos27 = base + owner.offset27;
                int pos28 = base + owner.offset28;
                int pos29 = base + owner.offset29;
                int pos30 = base + owner.offset30;
                int pos31 = base + owner.offset31;
                int pos32 = base + owner.offset32;
                int pos33 = base + owner.offset33;
                int pos34 = base + owner.offset34;
                int pos35 = base + owner.offset35;
                int pos36 = base + owner.offset36;
                // The element just before pos9 gets a 2:2:2:1 weighted mean of the same element in
                // the pixels to its left, to its right and one row below, plus the pixel two rows
                // above at weight 1; the total weight of 7 is the divisor. Example: 0.4, 0.4, 0.4
                // and 0.8 give 3.2 / 7, about 0.457. Each result is passed through
                // XTransBuffer_.clamp with 1.0 before it is stored.
                owner.floatPixels[pos9-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos9-1-owner.pixelStride]+2*owner.floatPixels[pos9-1+owner.pixelStride]+2*owner.floatPixels[pos9-1+owner.rowStride]+owner.floatPixels[pos9-1-2*owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos1+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos1+1-owner.pixelStride]+2*owner.floatPixels[pos1+1+owner.pixelStride]+2*owner.floatPixels[pos1+1+owner.rowStride]+owner.floatPixels[pos1+1-2*owner.rowStride])/7.f, 1.0);
                // Here the single-weight neighbour lies two pixels to the left, and the weight-2
                // neighbours are one pixel right, one row below and one row above. The lines that
                // follow use one of four such layouts, with the far neighbour two pixels left, two
                // pixels right, two rows above or two rows below.
                owner.floatPixels[pos2+1] = XTransBuffer_.clamp((owner.floatPixels[pos2+1-2*owner.pixelStride]+2*owner.floatPixels[pos2+1+owner.pixelStride]+2*owner.floatPixels[pos2+1+owner.rowStride]+2*owner.floatPixels[pos2+1-owner.rowStride])/7.f, 1.0);
                // Far neighbour two pixels to the right; near neighbours left, below and above.
                owner.floatPixels[pos3+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos3+1-owner.pixelStride]+owner.floatPixels[pos3+1+2*owner.pixelStride]+2*owner.floatPixels[pos3+1+owner.rowStride]+2*owner.floatPixels[pos3+1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos10-1] = XTransBuffer_.clamp((owner.floatPixels[pos10-1-2*owner.pixelStride]+2*owner.floatPixels[pos10-1+owner.pixelStride]+2*owner.floatPixels[pos10-1+owner.rowStride]+2*owner.floatPixels[pos10-1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos11-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos11-1-owner.pixelStride]+owner.floatPixels[pos11-1+2*owner.pixelStride]+2*owner.floatPixels[pos11-1+owner.rowStride]+2*owner.floatPixels[pos11-1-owner.rowStride])/7.f, 1.0);
                // Far neighbour two rows below; near neighbours left, right and above. Across this
                // step the farthest element read is two rows or two pixels from a position.
                owner.floatPixels[pos12-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos12-1-owner.pixelStride]+2*owner.floatPixels[pos12-1+owner.pixelStride]+owner.floatPixels[pos12-1+2*owner.rowStride]+2*owner.floatPixels[pos12-1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos4+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos4+1-owner.pixelStride]+2*owner.floatPixels[pos4+1+owner.pixelStride]+owner.floatPixels[pos4+1+2*owner.rowStride]+2*owner.floatPixels[pos4+1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos5+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos5+1-owner.pixelStride]+2*owner.floatPixels[pos5+1+owner.pixelStride]+2*owner.floatPixels[pos5+1+owner.rowStride]+owner.floatPixels[pos5+1-2*owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos13-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos13-1-owner.pixelStride]+2*owner.floatPixels[pos13-1+owner.pixelStride]+2*owner.floatPixels[pos13-1+owner.rowStride]+owner.floatPixels[pos13-1-2*owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos14-1] = XTransBuffer_.clamp((owner.floatPixels[pos14-1-2*owner.pixelStride]+2*owner.floatPixels[pos14-1+owner.pixelStride]+2*owner.floatPixels[pos14-1+owner.rowStride]+2*owner.floatPixels[pos14-1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos15-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos15-1-owner.pixelStride]+owner.floatPixels[pos15-1+2*owner.pixelStride]+2*owner.floatPixels[pos15-1+owner.rowStride]+2*owner.floatPixels[pos15-1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos6+1] = XTransBuffer_.clamp((owner.floatPixels[pos6+1-2*owner.pixelStride]+2*owner.floatPixels[pos6+1+owner.pixelStride]+2*owner.floatPixels[pos6+1+owner.rowStride]+2*owner.floatPixels[pos6+1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos7+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos7+1-owner.pixelStride]+owner.floatPixels[pos7+1+2*owner.pixelStride]+2*owner.floatPixels[pos7+1+owner.rowStride]+2*owner.floatPixels[pos7+1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos8+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos8+1-owner.pixelStride]+2*owner.floatPixels[pos8+1+owner.pixelStride]+owner.floatPixels[pos8+1+2*owner.rowStride]+2*owner.floatPixels[pos8+1-owner.rowStride])/7.f, 1.0);
                owner.floatPixels[pos16-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos16-1-owner.pixelStride]+2*owner.floatPixels[pos16-1+owner.pixelStride]+owner.floatPixels[pos16-1+2*owner.rowStride]+2*owner.floatPixels[pos16-1-owner.rowStride])/7.f, 1.0);
                // Positions filled from the average of two neighbours
                owner.floatPixels[pos21-1] = XTransBuffer_.clamp((owner.floatPixels[pos21-owner.pixelStride-1]+owner.floatPixels[pos21+owner.pixelStride-1])/2.f, 1.0);
                owner.floatPixels[pos22-1] = XTransBuffer_.clamp((owner.floatPixels[pos22-owner.rowStride-1]+owner.floatPixels[pos22+owner.rowStride-1])/2.f, 1.0);
                owner.floatPixels[pos31-1] = XTransBuffer_.clamp((owner.floatPixels[pos31-owner.rowStride-1]+owner.floatPixels[pos31+owner.rowStride-1])/2.f, 1.0);
                owner.floatPixels[pos32-1] = XTransBuffer_.clamp((owner.floatPixels[pos32-owner.pixelStride-1]+owner.floatPixels[pos32+owner.pixelStride-1])/2.f, 1.0);
                
                // For the element after each of the same four positions the axis is swapped. pos21
                // and pos32 now use above and below, and pos22 and pos31 use left and right, so
                // the two elements of one position never draw on the same pair of neighbours.
                owner.floatPixels[pos21+1] = XTransBuffer_.clamp((owner.floatPixels[pos21-owner.rowStride+1]+owner.floatPixels[pos21+owner.rowStride+1])/2.f, 1.0);
                owner.floatPixels[pos22+1] = XTransBuffer_.clamp((owner.floatPixels[pos22-owner.pixelStride+1]+owner.floatPixels[pos22+owner.pixelStride+1])/2.f, 1.0);
                owner.floatPixels[pos31+1] = XTransBuffer_.clamp((owner.floatPixels[pos31-owner.pixelStride+1]+owner.floatPixels[pos31+owner.pixelStride+1])/2.f, 1.0);
                owner.floatPixels[pos32+1] = XTransBuffer_.clamp((owner.floatPixels[pos32-owner.rowStride+1]+owner.floatPixels[pos32+owner.rowStride+1])/2.f, 1.0);
            }
            // Cancellation is polled once per block row, so a cancel takes effect after at most
            // one more row of blocks. Returning here leaves the earlier block rows of this pass
            // updated and the later ones and later passes untouched.
            if (isCancelled()) {return null;}
        }
        
        // Second pass: average of the two neighbours in the same row or in the same column
        for(int r = startRow; r < endRow; r+=6) { //rows
            // The second pass starts only after the first has run over every block of the band. A
            // value that it reads from any block in the band therefore already holds whatever the
            // first pass stored there.
            int rmF = r*owner.rowStride;
            for(int c=6*owner.pixelStride; c < owner.rowStride-6*owner.pixelStride; c+=6*owner.pixelStride) { //cols
                int base = c + rmF;
                int pos1 = base + owner.offset1;
                int pos2 = base + owner.offset2;
                int pos3 = base + owner.offset3;
                int pos4 = base + owner.offset4;
                int pos5 = base + owner.offset5;
                int pos6 = base + owner.offset6;
                int pos7 = base + owner.offset7;
                int pos8 = base + owner.offset8;
                int pos9 = base + owner.offset9;
                int pos10 = base + owner.offset10;
                int pos11 = base + owner.offset11;
                int pos12 = base + owner.offset12;
                int pos13 = base + owner.offset13;
                int pos14 = base + owner.offset14;
                int pos15 = base + owner.offset15;
                int pos16 = base + owner.offset16;
                int pos17 = base + owner.offset17;
                int pos18 = base + owner.offset18;
                int pos19 = base + owner.offset19;
                int pos20 = base + owner.offset20;
                int pos21 = base + owner.offset21;
                int pos22 = base + owner.offset22;
                int pos23 = base + owner.offset23;
                int pos24 = base + owner.offset24;
                int pos25 = base + owner.offset25;
                int pos26 = base + owner.offset26;
                int pos27 = base + owner.offset27;
                int pos28 = base + owner.offset28;
                int pos29 = base + owner.offset29;
                int pos30 = base + owner.offset30;
                int pos31 = base + owner.offset31;
                int pos32 = base + owner.offset32;
                int pos33 = base + owner.offset33;
                int pos34 = base + owner.offset34;
                int pos35 = base + owner.offset35;
                int pos36 = base + owner.offset36;
                // The element two before each of eight positions, pos9 to pos16, becomes the mean
                // of the same element in the two neighbours on one axis. pos12, pos9, pos13 and
                // pos16 use the pixels above and below; pos10, pos11, pos15 and pos14 use left and
                // right. Example: 0.2 and 0.6 give 0.4.
                owner.floatPixels[pos12-2] = XTransBuffer_.clamp((owner.floatPixels[pos12-2-owner.rowStride]+owner.floatPixels[pos12-2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos10-2] = XTransBuffer_.clamp((owner.floatPixels[pos10-2-owner.pixelStride]+owner.floatPixels[pos10-2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos11-2] = XTransBuffer_.clamp((owner.floatPixels[pos11-2-owner.pixelStride]+owner.floatPixels[pos11-2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos9-2] = XTransBuffer_.clamp((owner.floatPixels[pos9-2-owner.rowStride]+owner.floatPixels[pos9-2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos15-2] = XTransBuffer_.clamp((owner.floatPixels[pos15-2-owner.pixelStride]+owner.floatPixels[pos15-2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos14-2] = XTransBuffer_.clamp((owner.floatPixels[pos14-2-owner.pixelStride]+owner.floatPixels[pos14-2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos13-2] = XTransBuffer_.clamp((owner.floatPixels[pos13-2-owner.rowStride]+owner.floatPixels[pos13-2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos16-2] = XTransBuffer_.clamp((owner.floatPixels[pos16-2-owner.rowStride]+owner.floatPixels[pos16-2+owner.rowStride])/2.f,1.0);
                
                // The element two after each of pos1 to pos8 is filled the same way. pos3, pos2,
                // pos6 and pos7 average left and right, while pos5, pos8, pos1 and pos4 average
                // above and below.
                owner.floatPixels[pos3+2] = XTransBuffer_.clamp((owner.floatPixels[pos3+2-owner.pixelStride]+owner.floatPixels[pos3+2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos2+2] = XTransBuffer_.clamp((owner.floatPixels[pos2+2-owner.pixelStride]+owner.floatPixels[pos2+2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos5+2] = XTransBuffer_.clamp((owner.floatPixels[pos5+2-owner.rowStride]+owner.floatPixels[pos5+2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos8+2] = XTransBuffer_.clamp((owner.floatPixels[pos8+2-owner.rowStride]+owner.floatPixels[pos8+2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos1+2] = XTransBuffer_.clamp((owner.floatPixels[pos1+2-owner.rowStride]+owner.floatPixels[pos1+2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos4+2] = XTransBuffer_.clamp((owner.floatPixels[pos4+2-owner.rowStride]+owner.floatPixels[pos4+2+owner.rowStride])/2.f,1.0);
                owner.floatPixels[pos6+2] = XTransBuffer_.clamp((owner.floatPixels[pos6+2-owner.pixelStride]+owner.floatPixels[pos6+2+owner.pixelStride])/2.f,1.0);
                owner.floatPixels[pos7+2] = XTransBuffer_.clamp((owner.floatPixels[pos7+2-owner.pixelStride]+owner.floatPixels[pos7+2+owner.pixelStride])/2.f,1.0);
            }
            // Same per-block-row cancellation check as in the first pass; returning here keeps all
            // first-pass results.
            if (isCancelled()) {return null;}
        }
        
        // Third pass: weighted average (2:2:1:1) of four neighbours
        for(int r = startRow; r < endRow; r+=6) { //rows
            // The third pass likewise begins only after the whole band has finished the second
            // pass. It writes the element before and after each of sixteen positions among pos17
            // to pos36, skipping pos21, pos22, pos31 and pos32, which the first pass handled.
            int rmF = r*owner.rowStride;
            for(int c=6*owner.pixelStride; c < owner.rowStride-6*owner.pixelStride; c+=6*owner.pixelStride) { //cols
                int base = c + rmF;
                int pos1 = base + owner.offset1;
                int pos2 = base + owner.offset2;
                int pos3 = base + owner.offset3;
                int pos4 = base + owner.offset4;
                int pos5 = base + owner.offset5;
                int pos6 = base + owner.offset6;
                int pos7 = base + owner.offset7;
                int pos8 = base + owner.offset8;
                int pos9 = base + owner.offset9;
                int pos10 = base + owner.offset10;
                int pos11 = base + owner.offset11;
                int pos12 = base + owner.offset12;
                int pos13 = base + owner.offset13;
                int pos14 = base + owner.offset14;
                int pos15 = base + owner.offset15;
                int pos16 = base + owner.offset16;
                int pos17 = base + owner.offset17;
                int pos18 = base + owner.offset18;
                int pos19 = base + owner.offset19;
                int pos20 = base + owner.offset20;
                int pos21 = base + owner.offset21;
                int pos22 = base + owner.offset22;
                int pos23 = base + owner.offset23;
                int pos24 = base + owner.offset24;
                int pos25 = base + owner.offset25;
                int pos26 = base + owner.offset26;
                int pos27 = base + owner.offset27;
                int pos28 = base + owner.offset28;
                int pos29 = base + owner.offset29;
                int pos30 = base + owner.offset30;
                int pos31 = base + owner.offset31;
                int pos32 = base + owner.offset32;
                int pos33 = base + owner.offset33;
                int pos34 = base + owner.offset34;
                int pos35 = base + owner.offset35;
                int pos36 = base + owner.offset36;
                // Weights are 2:2:1:1 over four sides, with a divisor of 6: two adjacent sides are
                // read one step away at weight 2, and the opposite two sides two steps away at
                // weight 1. In this group the near sides are above and left, and the far sides are
                // below and right. Example: near values 0.6 and 0.6 and far values 0.3 and 0.3
                // give 3.0 / 6 = 0.5.
                owner.floatPixels[pos24-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos24-1-owner.rowStride]+2*owner.floatPixels[pos24-1-owner.pixelStride]+owner.floatPixels[pos24-1+2*owner.rowStride]+owner.floatPixels[pos24-1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos36-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos36-1-owner.rowStride]+2*owner.floatPixels[pos36-1-owner.pixelStride]+owner.floatPixels[pos36-1+2*owner.rowStride]+owner.floatPixels[pos36-1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos34-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos34-1-owner.rowStride]+2*owner.floatPixels[pos34-1-owner.pixelStride]+owner.floatPixels[pos34-1+2*owner.rowStride]+owner.floatPixels[pos34-1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos26-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos26-1-owner.rowStride]+2*owner.floatPixels[pos26-1-owner.pixelStride]+owner.floatPixels[pos26-1+2*owner.rowStride]+owner.floatPixels[pos26-1+2*owner.pixelStride])/6.f,1.0);
                // In this group the near sides are left and one row below, and the far sides are
                // two rows above and two pixels right.
                owner.floatPixels[pos28-1] = XTransBuffer_.clamp((owner.floatPixels[pos28-1-2*owner.rowStride]+2*owner.floatPixels[pos28-1-owner.pixelStride]+2*owner.floatPixels[pos28-1+owner.rowStride]+owner.floatPixels[pos28-1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos18-1] = XTransBuffer_.clamp((owner.floatPixels[pos18-1-2*owner.rowStride]+2*owner.floatPixels[pos18-1-owner.pixelStride]+2*owner.floatPixels[pos18-1+owner.rowStride]+owner.floatPixels[pos18-1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos20-1] = XTransBuffer_.clamp((owner.floatPixels[pos20-1-2*owner.rowStride]+2*owner.floatPixels[pos20-1-owner.pixelStride]+2*owner.floatPixels[pos20-1+owner.rowStride]+owner.floatPixels[pos20-1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos30-1] = XTransBuffer_.clamp((owner.floatPixels[pos30-1-2*owner.rowStride]+2*owner.floatPixels[pos30-1-owner.pixelStride]+2*owner.floatPixels[pos30-1+owner.rowStride]+owner.floatPixels[pos30-1+2*owner.pixelStride])/6.f,1.0);
                // In this group the near sides are below and right, and the far sides are two rows
                // above and two pixels left.
                owner.floatPixels[pos29-1] = XTransBuffer_.clamp((owner.floatPixels[pos29-1-2*owner.rowStride]+owner.floatPixels[pos29-1-2*owner.pixelStride]+2*owner.floatPixels[pos29-1+owner.rowStride]+2*owner.floatPixels[pos29-1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos19-1] = XTransBuffer_.clamp((owner.floatPixels[pos19-1-2*owner.rowStride]+owner.floatPixels[pos19-1-2*owner.pixelStride]+2*owner.floatPixels[pos19-1+owner.rowStride]+2*owner.floatPixels[pos19-1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos17-1] = XTransBuffer_.clamp((owner.floatPixels[pos17-1-2*owner.rowStride]+owner.floatPixels[pos17-1-2*owner.pixelStride]+2*owner.floatPixels[pos17-1+owner.rowStride]+2*owner.floatPixels[pos17-1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos27-1] = XTransBuffer_.clamp((owner.floatPixels[pos27-1-2*owner.rowStride]+owner.floatPixels[pos27-1-2*owner.pixelStride]+2*owner.floatPixels[pos27-1+owner.rowStride]+2*owner.floatPixels[pos27-1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos25-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos25-1-owner.rowStride]+owner.floatPixels[pos25-1-2*owner.pixelStride]+owner.floatPixels[pos25-1+2*owner.rowStride]+2*owner.floatPixels[pos25-1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos35-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos35-1-owner.rowStride]+owner.floatPixels[pos35-1-2*owner.pixelStride]+owner.floatPixels[pos35-1+2*owner.rowStride]+2*owner.floatPixels[pos35-1+owner.pixelStride])/6.f,1.0);
                // The 2.f literal here and the integer 2 in the neighbouring lines weight the term
                // the same way, since the product is a floating-point value either way.
                owner.floatPixels[pos23-1] = XTransBuffer_.clamp((2.f*owner.floatPixels[pos23-1-owner.rowStride]+owner.floatPixels[pos23-1-2*owner.pixelStride]+owner.floatPixels[pos23-1+2*owner.rowStride]+2*owner.floatPixels[pos23-1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos33-1] = XTransBuffer_.clamp((2*owner.floatPixels[pos33-1-owner.rowStride]+owner.floatPixels[pos33-1-2*owner.pixelStride]+owner.floatPixels[pos33-1+2*owner.rowStride]+2*owner.floatPixels[pos33-1+owner.pixelStride])/6.f,1.0);
                
                // The element after each of the same sixteen positions uses exactly the same
                // neighbour layout as its element-before counterpart above. This differs from the
                // first pass's two-neighbour step, where the axis was swapped.
                owner.floatPixels[pos24+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos24+1-owner.rowStride]+2*owner.floatPixels[pos24+1-owner.pixelStride]+owner.floatPixels[pos24+1+2*owner.rowStride]+owner.floatPixels[pos24+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos36+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos36+1-owner.rowStride]+2*owner.floatPixels[pos36+1-owner.pixelStride]+owner.floatPixels[pos36+1+2*owner.rowStride]+owner.floatPixels[pos36+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos34+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos34+1-owner.rowStride]+2*owner.floatPixels[pos34+1-owner.pixelStride]+owner.floatPixels[pos34+1+2*owner.rowStride]+owner.floatPixels[pos34+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos26+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos26+1-owner.rowStride]+2*owner.floatPixels[pos26+1-owner.pixelStride]+owner.floatPixels[pos26+1+2*owner.rowStride]+owner.floatPixels[pos26+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos28+1] = XTransBuffer_.clamp((owner.floatPixels[pos28+1-2*owner.rowStride]+2*owner.floatPixels[pos28+1-owner.pixelStride]+2*owner.floatPixels[pos28+1+owner.rowStride]+owner.floatPixels[pos28+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos18+1] = XTransBuffer_.clamp((owner.floatPixels[pos18+1-2*owner.rowStride]+2*owner.floatPixels[pos18+1-owner.pixelStride]+2*owner.floatPixels[pos18+1+owner.rowStride]+owner.floatPixels[pos18+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos20+1] = XTransBuffer_.clamp((owner.floatPixels[pos20+1-2*owner.rowStride]+2*owner.floatPixels[pos20+1-owner.pixelStride]+2*owner.floatPixels[pos20+1+owner.rowStride]+owner.floatPixels[pos20+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos30+1] = XTransBuffer_.clamp((owner.floatPixels[pos30+1-2*owner.rowStride]+2*owner.floatPixels[pos30+1-owner.pixelStride]+2*owner.floatPixels[pos30+1+owner.rowStride]+owner.floatPixels[pos30+1+2*owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos29+1] = XTransBuffer_.clamp((owner.floatPixels[pos29+1-2*owner.rowStride]+owner.floatPixels[pos29+1-2*owner.pixelStride]+2*owner.floatPixels[pos29+1+owner.rowStride]+2*owner.floatPixels[pos29+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos19+1] = XTransBuffer_.clamp((owner.floatPixels[pos19+1-2*owner.rowStride]+owner.floatPixels[pos19+1-2*owner.pixelStride]+2*owner.floatPixels[pos19+1+owner.rowStride]+2*owner.floatPixels[pos19+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos17+1] = XTransBuffer_.clamp((owner.floatPixels[pos17+1-2*owner.rowStride]+owner.floatPixels[pos17+1-2*owner.pixelStride]+2*owner.floatPixels[pos17+1+owner.rowStride]+2*owner.floatPixels[pos17+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos27+1] = XTransBuffer_.clamp((owner.floatPixels[pos27+1-2*owner.rowStride]+owner.floatPixels[pos27+1-2*owner.pixelStride]+2*owner.floatPixels[pos27+1+owner.rowStride]+2*owner.floatPixels[pos27+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos25+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos25+1-owner.rowStride]+owner.floatPixels[pos25+1-2*owner.pixelStride]+owner.floatPixels[pos25+1+2*owner.rowStride]+2*owner.floatPixels[pos25+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos35+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos35+1-owner.rowStride]+owner.floatPixels[pos35+1-2*owner.pixelStride]+owner.floatPixels[pos35+1+2*owner.rowStride]+2*owner.floatPixels[pos35+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos23+1] = XTransBuffer_.clamp((2.f*owner.floatPixels[pos23+1-owner.rowStride]+owner.floatPixels[pos23+1-2*owner.pixelStride]+owner.floatPixels[pos23+1+2*owner.rowStride]+2*owner.floatPixels[pos23+1+owner.pixelStride])/6.f,1.0);
                owner.floatPixels[pos33+1] = XTransBuffer_.clamp((2*owner.floatPixels[pos33+1-owner.rowStride]+owner.floatPixels[pos33+1-2*owner.pixelStride]+owner.floatPixels[pos33+1+2*owner.rowStride]+2*owner.floatPixels[pos33+1+owner.pixelStride])/6.f,1.0);
            }
            // Last per-block-row cancellation check; a cancel here keeps the first two passes
            // complete and part of the third.
            if (isCancelled()) {return null;}
        }
        
        // A final check stops a cancelled worker from reporting 100 percent progress even though
        // all passes finished.
        if (isCancelled()) {return null;}
        // Progress 100 is reached only when all three passes ran over the whole band without
        // cancellation.
        setProgress(100);
        // The return value carries no data; the results live only in owner.floatPixels.
        return null;
    }
    
    /** Executed in event dispatching thread */
    @Override
    public void done() {
        // get() here cannot block, because done runs only after doInBackground has returned or the
        // worker was cancelled.
        try {
            get(); // rethrows an exception raised in the background computation
        } catch (InterruptedException ignore){}
        catch (ExecutionException e) {
            // An ExecutionException wraps whatever interpolate threw, for example an out-of-range
            // array index. It is handed to ErrorReporter together with this class's name, and the
            // pixels written before the failure remain in the owner's array.
            ErrorReporter.report(e, new String("FloatBilinearXtransDemosaicWorker") );
        } catch (CancellationException e) {
            // empty Catch
        }
    }
    
    /**
     * SwingWorker runs this on a background thread after execute() is called and then schedules
     * done on the event dispatch thread.
     */
    @Override
    protected Object doInBackground() {
        // interpolate returns null in every case, so get() in done yields null; its only purpose
        // there is to surface exceptions or cancellation.
        return interpolate();
    }
    
}
