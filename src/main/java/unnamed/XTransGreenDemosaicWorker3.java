/*
 * Fills in one channel byte beside each of sixteen anchor positions in every 6-pixel by 6-row tile
 * of a shared byte image, as a SwingWorker whose doInBackground just calls demosaicGreen. The
 * first pass writes a 2:2:2:1 weighted average of four nearby values of that same channel. The
 * second pass starts only after the first has covered the whole band, and it replaces each written
 * byte with an average taken along the direction whose gradient sum is smaller. The constructor
 * narrows the requested row band, progress is reported as 1 and then 100, and done hands any
 * exception from the background run to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** Demosaics the green channel with 2:1 weighted interpolation, then refines
	each green pixel with edge-sensing interpolation. */
class XTransGreenDemosaicWorker3 extends SwingWorker {

    /**
     * Image shared with the caller. Both passes read and write its pixels array in place, with no
     * locking in this class, and take the pixel size, row stride, height and the sixteen anchor
     * offsets from it.
     */
    final ByteXTransDemosaic image;
    /**
     * First tile row. The row loops visit startRow, startRow+6, startRow+12 and so on, so this
     * value fixes the row each tile begins on; after construction it is never below 6.
     */
    private int startRow;
    /**
     * Exclusive upper bound for tile start rows, never above image.height-6 after construction;
     * the last tile starts at the largest startRow+6k below it.
     */
    private int endRow;

    /**
     * Keeps the image reference and clamps the band so tile starts stay at least 6 rows from the
     * top and bottom, leaving a margin for neighbour reads, which reach two rows and two pixels
     * from each written byte. Example with height 100 and a request of 0 to 120: the band becomes
     * 6 to 94 and tiles start at rows 6, 12, ..., 90. If clamping leaves startRow at or past
     * endRow, both passes do nothing, yet progress still goes to 100.
     */
    XTransGreenDemosaicWorker3(final ByteXTransDemosaic image, final int startRow, final int endRow) {
        this.image = image;
        this.startRow = startRow;
        // Only requests below row 6 are changed. A start of 6 or more is kept as given, even if it
        // is not a multiple of 6, and that shifts every tile of this worker by the same amount.
        if (this.startRow < 6) {
            this.startRow = 6;
        }
        this.endRow = endRow;
        // The bound comes from the image height at construction time, so every tile start lies
        // below height-6.
        if (this.endRow > image.height-6) {
            this.endRow = image.height-6;
        }
    }

    /**
     * @see javax.swing.SwingWorker#doInBackground()
     */
    protected Void demosaicGreen() {


        // Runs the two passes over the band and returns null in every case. A cancel seen here,
        // after any tile row, or just before finishing returns early without setting progress to
        // 100, and leaves whatever bytes were already written.
        if (isCancelled()) { return null; }
        // Progress 1 marks the start. No value between 1 and 100 is ever reported, so listeners
        // see only the start and the finish.
        setProgress(1);

        // Byte distance between horizontally adjacent pixels. Adding or subtracting it moves one
        // pixel right or left while staying on the same channel byte.
        int step = image.bytesPerPixel;
        // Byte distance between vertically adjacent rows. Adding or subtracting it moves one row
        // down or up.
        int stride = image.rowStride;

        // Walks the band one 6-row tile height at a time. Cancellation is checked only after each
        // full tile row, so a tile row that has started always completes.
        for(int m=startRow; m<endRow; m+=6){
            // Byte offset of the first row of this tile row.
            int offset = m * stride;
            // Walks tiles across the row 6 pixels at a time, starting 6 pixels in and stopping
            // before the last 6 pixels of the stride. Example with 3 bytes per pixel and a stride
            // of 1800: i runs 18, 36, ..., 1764 and stops because 1782 is not below 1782, so tiles
            // start at pixels 6 through 588.
            for (int i=6 * image.bytesPerPixel; i<stride-6 * step; i+=6*step) {
                int A = i + offset + image.offsetA;
                int B = i + offset + image.offsetB;
                int C = i + offset + image.offsetC;
                int D = i + offset + image.offsetD;
                int E = i + offset + image.offsetE;
                int F = i + offset + image.offsetF;
                int G = i + offset + image.offsetG;
                int H = i + offset + image.offsetH;
                int I = i + offset + image.offsetI;
                int J = i + offset + image.offsetJ;
                int K = i + offset + image.offsetK;
                int L = i + offset + image.offsetL;
                int M = i + offset + image.offsetM;
                int N = i + offset + image.offsetN;
                int O = i + offset + image.offsetO;
                int P = i + offset + image.offsetP;
                // First-pass estimate for the byte before I. The left, right and lower neighbours
                // count at weight 2 and the value two rows above at weight 1; the sum is divided
                // by 7 with integer truncation. Example: 100, 100, 100 and 30 give 630/7 = 90. The
                // weights total 7, so inputs in 0..255 give a quotient in 0..255 before intToByte
                // converts it.
                image.pixels[I-1] = XTransImage.intToByte(((2 * (image.pixels[I-1-step] & 0xff) +2 * (image.pixels[I-1+step] & 0xff)+ 2 * (image.pixels[I-1+stride] & 0xff) + (image.pixels[I-1-2*stride] & 0xff)))/7, XTransImage.byteConversion);
                // Writes go straight into pixels in this order. If one written byte lies among
                // another's neighbours, the later line reads the new estimate, so reordering these
                // lines can change the output.
                image.pixels[A+1] = XTransImage.intToByte(((2 * (image.pixels[A+1-step] & 0xff) +2 * (image.pixels[A+1+step] & 0xff)+ 2 * (image.pixels[A+1+stride] & 0xff) + (image.pixels[A+1-2*stride] & 0xff)))/7, XTransImage.byteConversion);
                // Same 2:2:2:1 scheme with the weight-1 term moved to two pixels left, and the
                // right, lower and upper neighbours at weight 2. Each line here uses three
                // immediate neighbours plus one value two steps away in the remaining direction.
                image.pixels[B+1] = XTransImage.intToByte((((image.pixels[B+1-2*step] & 0xff) + 2 * (image.pixels[B+1+step] & 0xff) + 2 * (image.pixels[B+1+stride] & 0xff) + 2 * (image.pixels[B+1-stride] & 0xff)))/7, XTransImage.byteConversion);
                // Weight-1 term two pixels right, with the left, lower and upper neighbours at
                // weight 2.
                image.pixels[C+1] = XTransImage.intToByte(((2 * (image.pixels[C+1-step] & 0xff) + (image.pixels[C+1+2*step] & 0xff) + 2 * (image.pixels[C+1+stride] & 0xff) + 2 * (image.pixels[C+1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[J-1] = XTransImage.intToByte((((image.pixels[J-1-2*step] & 0xff) + 2 * (image.pixels[J-1+step] & 0xff) + 2 * (image.pixels[J-1+stride] & 0xff) + 2 * (image.pixels[J-1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[K-1] = XTransImage.intToByte(((2 * (image.pixels[K-1-step] & 0xff) + (image.pixels[K-1+2*step] & 0xff) + 2 * (image.pixels[K-1+stride] & 0xff) + 2 * (image.pixels[K-1-stride] & 0xff)))/7, XTransImage.byteConversion);
                // Weight-1 term two rows below, with the left, right and upper neighbours at
                // weight 2.
                image.pixels[L-1] = XTransImage.intToByte(((2 * (image.pixels[L-1-step] & 0xff) + 2 * (image.pixels[L-1+step] & 0xff) + (image.pixels[L-1+2*stride] & 0xff) + 2 * (image.pixels[L-1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[D+1] = XTransImage.intToByte(((2 * (image.pixels[D+1-step] & 0xff) + 2 * (image.pixels[D+1+step] & 0xff) + (image.pixels[D+1+2*stride] & 0xff) + 2 * (image.pixels[D+1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[E+1] = XTransImage.intToByte(((2 * (image.pixels[E+1-step] & 0xff) + 2 * (image.pixels[E+1+step] & 0xff) + 2 * (image.pixels[E+1+stride] & 0xff) + (image.pixels[E+1-2*stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[M-1] = XTransImage.intToByte(((2 * (image.pixels[M-1-step] & 0xff) + 2 * (image.pixels[M-1+step] & 0xff) + 2 * (image.pixels[M-1+stride] & 0xff) + (image.pixels[M-1-2*stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[N-1] = XTransImage.intToByte((((image.pixels[N-1-2*step] & 0xff) + 2 * (image.pixels[N-1+step] & 0xff) + 2 * (image.pixels[N-1+stride] & 0xff) + 2 * (image.pixels[N-1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[O-1] = XTransImage.intToByte(((2 * (image.pixels[O-1-step] & 0xff) + (image.pixels[O-1+2*step] & 0xff) + 2 * (image.pixels[O-1+stride] & 0xff) + 2 * (image.pixels[O-1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[F+1] = XTransImage.intToByte((((image.pixels[F+1-2*step] & 0xff) + 2 * (image.pixels[F+1+step] & 0xff) + 2 * (image.pixels[F+1+stride] & 0xff) + 2 * (image.pixels[F+1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[G+1] = XTransImage.intToByte(((2 * (image.pixels[G+1-step] & 0xff) + (image.pixels[G+1+2*step] & 0xff) + 2 * (image.pixels[G+1+stride] & 0xff) + 2 * (image.pixels[G+1-stride] & 0xff)))/7, XTransImage.byteConversion);
                image.pixels[H+1] = XTransImage.intToByte(((2 * (image.pixels[H+1-step] & 0xff) + 2 * (image.pixels[H+1+step] & 0xff) + (image.pixels[H+1+2*stride] & 0xff) + 2 * (image.pixels[H+1-stride] & 0xff)))/7, XTransImage.byteConversion);
                // Last write of the tile. The next tile starts 6 pixels further right, and no
                // cancel check happens until the whole tile row is done.
                image.pixels[P-1] = XTransImage.intToByte(((2 * (image.pixels[P-1-step] & 0xff) + 2 * (image.pixels[P-1+step] & 0xff) + (image.pixels[P-1+2*stride] & 0xff) + 2 * (image.pixels[P-1-stride] & 0xff)))/7, XTransImage.byteConversion);
            }
            // A cancel here stops the first pass between tile rows, leaving the rows above
            // estimated and the rest untouched; the second pass then never runs.
            if (isCancelled()) { return null; }
        }

        // Second pass: edge-sensing interpolation along the smoother direction

        for(int m=startRow; m<endRow; m+=6){
            // Second pass repeats the same tile walk over the same band. It therefore starts only
            // after every first-pass byte in the band is written, and its second-difference terms
            // read those estimates.
            int offset = m * stride;
            // Same column bounds as the first pass, so both passes touch exactly the same bytes.
            for (int i=6 * step; i<stride-6 * step; i+=6*step) {
                int A = i + offset + image.offsetA;
                int B = i + offset + image.offsetB;
                int C = i + offset + image.offsetC;
                int D = i + offset + image.offsetD;
                int E = i + offset + image.offsetE;
                int F = i + offset + image.offsetF;
                int G = i + offset + image.offsetG;
                int H = i + offset + image.offsetH;
                int I = i + offset + image.offsetI;
                int J = i + offset + image.offsetJ;
                int K = i + offset + image.offsetK;
                int L = i + offset + image.offsetL;
                int M = i + offset + image.offsetM;
                int N = i + offset + image.offsetN;
                int O = i + offset + image.offsetO;
                int P = i + offset + image.offsetP;

                // Horizontal first difference: the absolute difference of the same channel byte in
                // the pixels just left and right of A's byte.
                double ACE = Math.abs((image.pixels[A-step+1] & 0xff) - (image.pixels[A+step+1] & 0xff));
                // Horizontal second difference at the centre, |2·centre − two-left − two-right|,
                // using the first-pass value now stored at the centre.
                double ACG = Math.abs(2 * (image.pixels[A+1] & 0xff) - (image.pixels[A+1-2*step] & 0xff) - (image.pixels[A+1+2*step] & 0xff));
                // Vertical first difference between the rows just above and below.
                double ACI = Math.abs((image.pixels[A-stride+1] & 0xff) - (image.pixels[A+stride+1] & 0xff));
                // Vertical second difference, using the values two rows above and two rows below.
                double ACK = Math.abs(2 * (image.pixels[A+1] & 0xff) - (image.pixels[A+1-2*stride] & 0xff) - (image.pixels[A+1+2*stride] & 0xff));
                // Combined horizontal gradient; the next line builds the vertical one the same
                // way.
                double AEM = ACE+ACG;
                double AIO = ACI+ACK;

                // Interpolates across the weaker gradient: a larger horizontal sum averages the
                // vertical pair, and a larger vertical sum averages the horizontal pair. Example:
                // left 100, right 120, two-left 90, two-right 130 and centre 110 give 20 + 0 = 20
                // horizontally. Up 105, down 107, two-up 100 and two-down 110 give 2 + 10 = 12
                // vertically, so the byte becomes (105+107)/2 = 106.0 before doubleToByte.
                if(AEM > AIO){
                    // Division by 2.0 keeps the half, so 105 and 108 give 106.5, and doubleToByte
                    // decides how that becomes a byte.
                    image.pixels[A+1] = XTransImage.doubleToByte(((image.pixels[A-stride+1] & 0xff)+(image.pixels[A+stride+1] & 0xff))/2.0);
                }else if	(AIO > AEM){
                    image.pixels[A+1] = XTransImage.doubleToByte(((image.pixels[A-step+1] & 0xff)+(image.pixels[A+step+1] & 0xff))/2.0);
                }else{
                    // Equal sums, including both being 0 in flat areas, take the plain mean of all
                    // four immediate neighbours. The centre's own first-pass value enters only the
                    // gradient test, never the result.
                    image.pixels[A+1] = XTransImage.doubleToByte(((image.pixels[A-stride+1] & 0xff)+(image.pixels[A+stride+1] & 0xff)+(image.pixels[A-step+1] & 0xff)+(image.pixels[A+step+1] & 0xff))/4.0);
                }

                // Same test for B's byte. Each block reads pixels already updated by earlier
                // blocks of this tile, or by earlier tiles, whenever they fall within its
                // two-pixel or two-row reach.
                double BCE = Math.abs((image.pixels[B-step+1] & 0xff) - (image.pixels[B+step+1] & 0xff));
                double BCG = Math.abs(2 * (image.pixels[B+1] & 0xff) - (image.pixels[B+1-2*step] & 0xff) - (image.pixels[B+1+2*step] & 0xff));
                double BCI = Math.abs((image.pixels[B-stride+1] & 0xff) - (image.pixels[B+stride+1] & 0xff));
                double BCK = Math.abs(2 * (image.pixels[B+1] & 0xff) - (image.pixels[B+1-2*stride] & 0xff) - (image.pixels[B+1+2*stride] & 0xff));
                double BEM = BCE+BCG;
                double BIO = BCI+BCK;

                if(BEM > BIO){
                    image.pixels[B+1] = XTransImage.doubleToByte(((image.pixels[B-stride+1] & 0xff)+(image.pixels[B+stride+1] & 0xff))/2.0);
                }else if (BIO > BEM){
                    image.pixels[B+1] = XTransImage.doubleToByte(((image.pixels[B-step+1] & 0xff)+(image.pixels[B+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[B+1] = XTransImage.doubleToByte(((image.pixels[B-stride+1] & 0xff)+(image.pixels[B+stride+1] & 0xff)+(image.pixels[B-step+1] & 0xff)+(image.pixels[B+step+1] & 0xff))/4.0);
                }

                // Blocks C through H repeat the A pattern on the byte after their anchor, so a
                // change to the rule has to be made in every block alike.
                double CCE = Math.abs((image.pixels[C-step+1] & 0xff) - (image.pixels[C+step+1] & 0xff));
                double CCG = Math.abs(2 * (image.pixels[C+1] & 0xff) - (image.pixels[C+1-2*step] & 0xff) - (image.pixels[C+1+2*step] & 0xff));
                double CCI = Math.abs((image.pixels[C-stride+1] & 0xff) - (image.pixels[C+stride+1] & 0xff));
                double CCK = Math.abs(2 * (image.pixels[C+1] & 0xff) - (image.pixels[C+1-2*stride] & 0xff) - (image.pixels[C+1+2*stride] & 0xff));
                double CEM = CCE+CCG;
                double CIO = CCI+CCK;

                if(CEM > CIO){
                    image.pixels[C+1] = XTransImage.doubleToByte(((image.pixels[C-stride+1] & 0xff)+(image.pixels[C+stride+1] & 0xff))/2.0);
                }else if	(CIO > CEM){
                    image.pixels[C+1] = XTransImage.doubleToByte(((image.pixels[C-step+1] & 0xff)+(image.pixels[C+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[C+1] = XTransImage.doubleToByte(((image.pixels[C-stride+1] & 0xff)+(image.pixels[C+stride+1] & 0xff)+(image.pixels[C-step+1] & 0xff)+(image.pixels[C+step+1] & 0xff))/4.0);

                }

                double DCE = Math.abs((image.pixels[D-step+1] & 0xff) - (image.pixels[D+step+1] & 0xff));
                double DCG = Math.abs(2 * (image.pixels[D+1] & 0xff) - (image.pixels[D+1-2*step] & 0xff) - (image.pixels[D+1+2*step] & 0xff));
                double DCI = Math.abs((image.pixels[D-stride+1] & 0xff) - (image.pixels[D+stride+1] & 0xff));
                double DCK = Math.abs(2 * (image.pixels[D+1] & 0xff) - (image.pixels[D+1-2*stride] & 0xff) - (image.pixels[D+1+2*stride] & 0xff));
                double DEM = DCE+DCG;
                double DIO = DCI+DCK;

                if(DEM > DIO){
                    image.pixels[D+1] = XTransImage.doubleToByte(((image.pixels[D-stride+1] & 0xff)+(image.pixels[D+stride+1] & 0xff))/2.0);
                }else if	(DIO > DEM){
                    image.pixels[D+1] = XTransImage.doubleToByte(((image.pixels[D-step+1] & 0xff)+(image.pixels[D+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[D+1] = XTransImage.doubleToByte(((image.pixels[D-stride+1] & 0xff)+(image.pixels[D+stride+1] & 0xff)+(image.pixels[D-step+1] & 0xff)+(image.pixels[D+step+1] & 0xff))/4.0);
                }

                double ECE = Math.abs((image.pixels[E-step+1] & 0xff) - (image.pixels[E+step+1] & 0xff));
                double ECG = Math.abs(2 * (image.pixels[E+1] & 0xff) - (image.pixels[E+1-2*step] & 0xff) - (image.pixels[E+1+2*step] & 0xff));
                double ECI = Math.abs((image.pixels[E-stride+1] & 0xff) - (image.pixels[E+stride+1] & 0xff));
                double ECK = Math.abs(2 * (image.pixels[E+1] & 0xff) - (image.pixels[E+1-2*stride] & 0xff) - (image.pixels[E+1+2*stride] & 0xff));
                double EEM = ECE+ECG;
                double EIO = ECI+ECK;

                if(EEM > EIO){
                    image.pixels[E+1] = XTransImage.doubleToByte(((image.pixels[E-stride+1] & 0xff)+(image.pixels[E+stride+1] & 0xff))/2.0);
                }else if	(EIO > EEM){
                    image.pixels[E+1] = XTransImage.doubleToByte(((image.pixels[E-step+1] & 0xff)+(image.pixels[E+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[E+1] = XTransImage.doubleToByte(((image.pixels[E-stride+1] & 0xff)+(image.pixels[E+stride+1] & 0xff)+(image.pixels[E-step+1] & 0xff)+(image.pixels[E+step+1] & 0xff))/4.0);
                }

                double FCE = Math.abs((image.pixels[F-step+1] & 0xff) - (image.pixels[F+step+1] & 0xff));
                double FCG = Math.abs(2 * (image.pixels[F+1] & 0xff) - (image.pixels[F+1-2*step] & 0xff) - (image.pixels[F+1+2*step] & 0xff));
                double FCI = Math.abs((image.pixels[F-stride+1] & 0xff) - (image.pixels[F+stride+1] & 0xff));
                double FCK = Math.abs(2 * (image.pixels[F+1] & 0xff) - (image.pixels[F+1-2*stride] & 0xff) - (image.pixels[F+1+2*stride] & 0xff));
                double FEM = FCE+FCG;
                double FIO = FCI+FCK;

                if(FEM > FIO){
                    image.pixels[F+1] = XTransImage.doubleToByte(((image.pixels[F-stride+1] & 0xff)+(image.pixels[F+stride+1] & 0xff))/2.0);
                }else if	(FIO > FEM){
                    image.pixels[F+1] = XTransImage.doubleToByte(((image.pixels[F-step+1] & 0xff)+(image.pixels[F+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[F+1] = XTransImage.doubleToByte(((image.pixels[F-stride+1] & 0xff)+(image.pixels[F+stride+1] & 0xff)+(image.pixels[F-step+1] & 0xff)+(image.pixels[F+step+1] & 0xff))/4.0);
                }

                double GCE = Math.abs((image.pixels[G-step+1] & 0xff) - (image.pixels[G+step+1] & 0xff));
                double GCG = Math.abs(2 * (image.pixels[G+1] & 0xff) - (image.pixels[G+1-2*step] & 0xff) - (image.pixels[G+1+2*step] & 0xff));
                double GCI = Math.abs((image.pixels[G-stride+1] & 0xff) - (image.pixels[G+stride+1] & 0xff));
                double GCK = Math.abs(2 * (image.pixels[G+1] & 0xff) - (image.pixels[G+1-2*stride] & 0xff) - (image.pixels[G+1+2*stride] & 0xff));
                double GEM = GCE+GCG;
                double GIO = GCI+GCK;

                if(GEM > GIO){
                    image.pixels[G+1] = XTransImage.doubleToByte(((image.pixels[G-stride+1] & 0xff)+(image.pixels[G+stride+1] & 0xff))/2.0);
                }else if	(GIO > GEM){
                    image.pixels[G+1] = XTransImage.doubleToByte(((image.pixels[G-step+1] & 0xff)+(image.pixels[G+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[G+1] = XTransImage.doubleToByte(((image.pixels[G-stride+1] & 0xff)+(image.pixels[G+stride+1] & 0xff)+(image.pixels[G-step+1] & 0xff)+(image.pixels[G+step+1] & 0xff))/4.0);
                }

                double HCE = Math.abs((image.pixels[H-step+1] & 0xff) - (image.pixels[H+step+1] & 0xff));
                double HCG = Math.abs(2 * (image.pixels[H+1] & 0xff) - (image.pixels[H+1-2*step] & 0xff) - (image.pixels[H+1+2*step] & 0xff));
                double HCI = Math.abs((image.pixels[H-stride+1] & 0xff) - (image.pixels[H+stride+1] & 0xff));
                double HCK = Math.abs(2 * (image.pixels[H+1] & 0xff) - (image.pixels[H+1-2*stride] & 0xff) - (image.pixels[H+1+2*stride] & 0xff));
                double HEM = HCE+HCG;
                double HIO = HCI+HCK;

                if(HEM > HIO){
                    image.pixels[H+1] = XTransImage.doubleToByte(((image.pixels[H-stride+1] & 0xff)+(image.pixels[H+stride+1] & 0xff))/2.0);
                }else if	(HIO > HEM){
                    image.pixels[H+1] = XTransImage.doubleToByte(((image.pixels[H-step+1] & 0xff)+(image.pixels[H+step+1] & 0xff))/2.0);
                }else{
                    image.pixels[H+1] = XTransImage.doubleToByte(((image.pixels[H-stride+1] & 0xff)+(image.pixels[H+stride+1] & 0xff)+(image.pixels[H-step+1] & 0xff)+(image.pixels[H+step+1] & 0xff))/4.0);
                }

                double ICE = Math.abs((image.pixels[I-step-1] & 0xff) - (image.pixels[I+step-1] & 0xff));
                double ICG = Math.abs(2 * (image.pixels[I-1] & 0xff) - (image.pixels[I-1-2*step] & 0xff) - (image.pixels[I-1+2*step] & 0xff));
                double ICI = Math.abs((image.pixels[I-stride-1] & 0xff) - (image.pixels[I+stride-1] & 0xff));
                double ICK = Math.abs(2 * (image.pixels[I-1] & 0xff) - (image.pixels[I-1-2*stride] & 0xff) - (image.pixels[I-1+2*stride] & 0xff));
                double IEM = ICE+ICG;
                double IIO = ICI+ICK;

                if(IEM > IIO){
                    image.pixels[I-1] = XTransImage.doubleToByte(((image.pixels[I-stride-1] & 0xff)+(image.pixels[I+stride-1] & 0xff))/2.0);
                }else if	(IIO > IEM){
                    image.pixels[I-1] = XTransImage.doubleToByte(((image.pixels[I-step-1] & 0xff)+(image.pixels[I+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[I-1] = XTransImage.doubleToByte(((image.pixels[I-stride-1] & 0xff)+(image.pixels[I+stride-1] & 0xff)+(image.pixels[I-step-1] & 0xff)+(image.pixels[I+step-1] & 0xff))/4.0);
                }

                double JCE = Math.abs((image.pixels[J-step-1] & 0xff) - (image.pixels[J+step-1] & 0xff));
                double JCG = Math.abs(2 * (image.pixels[J-1] & 0xff) - (image.pixels[J-1-2*step] & 0xff) - (image.pixels[J-1+2*step] & 0xff));
                double JCI = Math.abs((image.pixels[J-stride-1] & 0xff) - (image.pixels[J+stride-1] & 0xff));
                double JCK = Math.abs(2 * (image.pixels[J-1] & 0xff) - (image.pixels[J-1-2*stride] & 0xff) - (image.pixels[J-1+2*stride] & 0xff));
                double JEM = JCE+JCG;
                double JIO = JCI+JCK;

                if(JEM > JIO){
                    image.pixels[J-1] = XTransImage.doubleToByte(((image.pixels[J-stride-1] & 0xff)+(image.pixels[J+stride-1] & 0xff))/2.0);
                }else if	(JIO > JEM){
                    image.pixels[J-1] = XTransImage.doubleToByte(((image.pixels[J-step-1] & 0xff)+(image.pixels[J+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[J-1] = XTransImage.doubleToByte(((image.pixels[J-stride-1] & 0xff)+(image.pixels[J+stride-1] & 0xff)+(image.pixels[J-step-1] & 0xff)+(image.pixels[J+step-1] & 0xff))/4.0);
                }

                double KCE = Math.abs((image.pixels[K-step-1] & 0xff) - (image.pixels[K+step-1] & 0xff));
                double KCG = Math.abs(2 * (image.pixels[K-1] & 0xff) - (image.pixels[K-1-2*step] & 0xff) - (image.pixels[K-1+2*step] & 0xff));
                double KCI = Math.abs((image.pixels[K-stride-1] & 0xff) - (image.pixels[K+stride-1] & 0xff));
                double KCK = Math.abs(2 * (image.pixels[K-1] & 0xff) - (image.pixels[K-1-2*stride] & 0xff) - (image.pixels[K-1+2*stride] & 0xff));
                double KEM = KCE+KCG;
                double KIO = KCI+KCK;

                if(KEM > KIO){
                    image.pixels[K-1] = XTransImage.doubleToByte(((image.pixels[K-stride-1] & 0xff)+(image.pixels[K+stride-1] & 0xff))/2.0);
                }else if	(KIO > KEM){
                    image.pixels[K-1] = XTransImage.doubleToByte(((image.pixels[K-step-1] & 0xff)+(image.pixels[K+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[K-1] = XTransImage.doubleToByte(((image.pixels[K-stride-1] & 0xff)+(image.pixels[K+stride-1] & 0xff)+(image.pixels[K-step-1] & 0xff)+(image.pixels[K+step-1] & 0xff))/4.0);
                }

                double LCE = Math.abs((image.pixels[L-step-1] & 0xff) - (image.pixels[L+step-1] & 0xff));
                double LCG = Math.abs(2 * (image.pixels[L-1] & 0xff) - (image.pixels[L-1-2*step] & 0xff) - (image.pixels[L-1+2*step] & 0xff));
                double LCI = Math.abs((image.pixels[L-stride-1] & 0xff) - (image.pixels[L+stride-1] & 0xff));
                double LCK = Math.abs(2 * (image.pixels[L-1] & 0xff) - (image.pixels[L-1-2*stride] & 0xff) - (image.pixels[L-1+2*stride] & 0xff));
                double LEM = LCE+LCG;
                double LIO = LCI+LCK;

                if(LEM > LIO){
                    image.pixels[L-1] = XTransImage.doubleToByte(((image.pixels[L-stride-1] & 0xff)+(image.pixels[L+stride-1] & 0xff))/2.0);
                }else if	(LIO > LEM){
                    image.pixels[L-1] = XTransImage.doubleToByte(((image.pixels[L-step-1] & 0xff)+(image.pixels[L+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[L-1] = XTransImage.doubleToByte(((image.pixels[L-stride-1] & 0xff)+(image.pixels[L+stride-1] & 0xff)+(image.pixels[L-step-1] & 0xff)+(image.pixels[L+step-1] & 0xff))/4.0);
                }

                double MCE = Math.abs((image.pixels[M-step-1] & 0xff) - (image.pixels[M+step-1] & 0xff));
                double MCG = Math.abs(2 * (image.pixels[M-1] & 0xff) - (image.pixels[M-1-2*step] & 0xff) - (image.pixels[M-1+2*step] & 0xff));
                double MCI = Math.abs((image.pixels[M-stride-1] & 0xff) - (image.pixels[M+stride-1] & 0xff));
                double MCK = Math.abs(2 * (image.pixels[M-1] & 0xff) - (image.pixels[M-1-2*stride] & 0xff) - (image.pixels[M-1+2*stride] & 0xff));
                double MEM = MCE+MCG;
                double MIO = MCI+MCK;

                if(MEM > MIO){
                    image.pixels[M-1] = XTransImage.doubleToByte(((image.pixels[M-stride-1] & 0xff)+(image.pixels[M+stride-1] & 0xff))/2.0);
                }else if	(MIO > MEM){
                    image.pixels[M-1] = XTransImage.doubleToByte(((image.pixels[M-step-1] & 0xff)+(image.pixels[M+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[M-1] = XTransImage.doubleToByte(((image.pixels[M-stride-1] & 0xff)+(image.pixels[M+stride-1] & 0xff)+(image.pixels[M-step-1] & 0xff)+(image.pixels[M+step-1] & 0xff))/4.0);
                }

                double NCE = Math.abs((image.pixels[N-step-1] & 0xff) - (image.pixels[N+step-1] & 0xff));
                double NCG = Math.abs(2 * (image.pixels[N-1] & 0xff) - (image.pixels[N-1-2*step] & 0xff) - (image.pixels[N-1+2*step] & 0xff));
                double NCI = Math.abs((image.pixels[N-stride-1] & 0xff) - (image.pixels[N+stride-1] & 0xff));
                double NCK = Math.abs(2 * (image.pixels[N-1] & 0xff) - (image.pixels[N-1-2*stride] & 0xff) - (image.pixels[N-1+2*stride] & 0xff));
                double NEM = NCE+NCG;
                double NIO = NCI+NCK;

                if(NEM > NIO){
                    image.pixels[N-1] = XTransImage.doubleToByte(((image.pixels[N-stride-1] & 0xff)+(image.pixels[N+stride-1] & 0xff))/2.0);
                }else if	(NIO > NEM){
                    image.pixels[N-1] = XTransImage.doubleToByte(((image.pixels[N-step-1] & 0xff)+(image.pixels[N+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[N-1] = XTransImage.doubleToByte(((image.pixels[N-stride-1] & 0xff)+(image.pixels[N+stride-1] & 0xff)+(image.pixels[N-step-1] & 0xff)+(image.pixels[N+step-1] & 0xff))/4.0);
                }

                double OCE = Math.abs((image.pixels[O-step-1] & 0xff) - (image.pixels[O+step-1] & 0xff));
                double OCG = Math.abs(2 * (image.pixels[O-1] & 0xff) - (image.pixels[O-1-2*step] & 0xff) - (image.pixels[O-1+2*step] & 0xff));
                double OCI = Math.abs((image.pixels[O-stride-1] & 0xff) - (image.pixels[O+stride-1] & 0xff));
                double OCK = Math.abs(2 * (image.pixels[O-1] & 0xff) - (image.pixels[O-1-2*stride] & 0xff) - (image.pixels[O-1+2*stride] & 0xff));
                double OEM = OCE+OCG;
                double OIO = OCI+OCK;

                if(OEM > OIO){
                    image.pixels[O-1] = XTransImage.doubleToByte(((image.pixels[O-stride-1] & 0xff)+(image.pixels[O+stride-1] & 0xff))/2.0);
                }else if	(OIO > OEM){
                    image.pixels[O-1] = XTransImage.doubleToByte(((image.pixels[O-step-1] & 0xff)+(image.pixels[O+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[O-1] = XTransImage.doubleToByte(((image.pixels[O-stride-1] & 0xff)+(image.pixels[O+stride-1] & 0xff)+(image.pixels[O-step-1] & 0xff)+(image.pixels[O+step-1] & 0xff))/4.0);
                }

                double PCE = Math.abs((image.pixels[P-step-1] & 0xff) - (image.pixels[P+step-1] & 0xff));
                double PCG = Math.abs(2 * (image.pixels[P-1] & 0xff) - (image.pixels[P-1-2*step] & 0xff) - (image.pixels[P-1+2*step] & 0xff));
                double PCI = Math.abs((image.pixels[P-stride-1] & 0xff) - (image.pixels[P+stride-1] & 0xff));
                double PCK = Math.abs(2 * (image.pixels[P-1] & 0xff) - (image.pixels[P-1-2*stride] & 0xff) - (image.pixels[P-1+2*stride] & 0xff));
                double PEM = PCE+PCG;
                double PIO = PCI+PCK;

                if(PEM > PIO){
                    image.pixels[P-1] = XTransImage.doubleToByte(((image.pixels[P-stride-1] & 0xff)+(image.pixels[P+stride-1] & 0xff))/2.0);
                }else if	(PIO > PEM){
                    image.pixels[P-1] = XTransImage.doubleToByte(((image.pixels[P-step-1] & 0xff)+(image.pixels[P+step-1] & 0xff))/2.0);
                }else{
                    image.pixels[P-1] = XTransImage.doubleToByte(((image.pixels[P-stride-1] & 0xff)+(image.pixels[P+stride-1] & 0xff)+(image.pixels[P-step-1] & 0xff)+(image.pixels[P+step-1] & 0xff))/4.0);
                }

            }
            // Cancellation is checked after each tile row of the second pass. An early return
            // leaves the upper rows refined and the lower rows holding only first-pass estimates.
            if (isCancelled()) { return null; }
        }

        // Final check catches a cancel that arrives after the last tile row, so progress 100 is
        // set only when no cancel has been seen.
        if (isCancelled()) { return null; }

        // Progress 100 marks completion; SwingWorker delivers progress changes to listeners as
        // property-change events.
        setProgress(100);
        // The return value is always null; the result of the work is the modified image.pixels,
        // not this value.
        return null;
    }

    /**
     * Reports any error from the background work; interruption and cancellation are ignored.
     * @see javax.swing.SwingWorker#done()
     */
    @Override
    public void done() {
        // get() rethrows any exception from the background run wrapped in ExecutionException, and
        // throws CancellationException if the worker was cancelled; the null result itself is
        // discarded.
        try { get(); }
        catch (InterruptedException e) { /* CANCELED */ }
        catch (ExecutionException e) {
            // The ExecutionException is passed whole, wrapper included, together with a fixed
            // label string.
            ErrorReporter.report(e, new String("ByteAdaptiveXTransGreenDemosaicWorker"));
        } catch (CancellationException e) { /* CANCELED */ }
    }

    /**
     * SwingWorker runs this on a background thread after execute(). It delegates to demosaicGreen
     * so both passes run off the event dispatch thread, and done runs afterwards on that thread.
     */
    @Override
    protected Object doInBackground() {
        // The raw SwingWorker type makes the Object return type legal, and the null from
        // demosaicGreen becomes the worker's result.
        return demosaicGreen();
    }
}
