/*
 * Rewrites fixed slots of a shared int pixel array in place with integer averages of nearby
 * samples, working over tiles of 6 rows by 6*colStep elements inside a band of rows. The
 * constructor narrows the requested band to keep a six-row margin, and doInBackground runs
 * runDemosaic on a SwingWorker background thread. runDemosaic makes three complete sweeps over the
 * band, each in its own loop, so every tile finishes one kind of average before any tile starts
 * the next. It checks for cancellation after each band of six rows. done runs after the work ends
 * and reports any exception thrown by the background work.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker can be executed only once, so each run over a band needs a new instance. It
 * produces no result value and publishes no chunks (Void, Void). Its only outputs are the writes
 * into buffer.pixels and the progress property.
 */
class IntegerBilinearXtransDemosaicWorker extends SwingWorker<Void, Void> {
   
   /**
    * Holds the array that every sweep reads and writes, plus rowStride, colStep, height,
    * outputLimit and the per-tile offsets. Results go back into the same pixels array the
    * neighbours are read from, so other code reading it during a run can see partly updated
    * values.
    */
   final IntegerXTransDemosaic buffer;
   
   /**
    * First tile row of the band, inclusive, after being raised to at least 6. Tiles begin at
    * startRow, startRow+6 and so on, whether or not startRow is a multiple of 6.
    */
   private int startRow;
   /**
    * Exclusive bound on tile start rows, lowered to at most buffer.height - 6. Only rows whose
    * index is below this value start a tile.
    */
   private int endRow;
   
   /**
    * Requested bounds outside the margin are narrowed, not rejected. A band that ends up empty
    * (startRow >= endRow) makes every sweep skip its loops, and the run goes straight from
    * progress 1 to 100.
    */
   IntegerBilinearXtransDemosaicWorker(IntegerXTransDemosaic buffer,
         int startRow, int endRow) {
      this.buffer = buffer;
      
      this.startRow = startRow;
      // Tiles never start in the first six rows, whatever the caller asks for.
      if (this.startRow < 6) {
         this.startRow = 6;
      }
      
      this.endRow = endRow;
      // Example: with height 100 and a request of 0 to 100, the band becomes 6 to 94. The sweeps
      // then use tile rows 6, 12, ..., 90, fifteen in all, since 96 is not below 94.
      if (this.endRow > buffer.height - 6) {
         this.endRow = buffer.height - 6;
      }
   }

   /**
    * Performs three sweeps over the band and returns null in every case. Cancellation shows only
    * as an early return, which leaves pixels holding whatever the finished part of the sweeps
    * wrote.
    */
   protected Void runDemosaic() {
      // A worker cancelled before it starts writes nothing, and its progress never leaves
      // SwingWorker's initial 0.
      if (this.isCancelled()) {
         return null;
      }
      
      // Progress takes only the values 1 and 100 here. There are no intermediate updates during
      // the sweeps, so a progress listener sees only a start and a finish.
      this.setProgress(1);
      
      // First sweep: sixteen four-neighbour weighted averages in the slot just before or just
      // after a tile position, then eight two-neighbour averages.
      for (int row = this.startRow; row < this.endRow; row+=6) {
         // Index of the start of this row. rowStride is the index distance between vertically
         // adjacent samples, as the ±rowStride neighbour reads below use it.
         final int rowOfs = buffer.rowStride * row;
         
         // Columns are counted in array elements: the loop starts 6*colStep in, steps 6*colStep
         // per tile and stops 6*colStep before the row end. Example: with rowStride 300 and
         // colStep 3, the tile columns are 18, 36, ..., 270, fifteen tiles, because 288 is not
         // below 282.
         for (int col = 6 * buffer.colStep; col < buffer.rowStride - 6 * buffer.colStep;
               col+=(6 * buffer.colStep)) {

            // Array index of the tile origin. Every other tile position is this value plus one of
            // the buffer's fixed offsets.
            int ofs1 = col + rowOfs;
            // The offsets come from the buffer and are the same for every tile, so the pattern of
            // written slots repeats every six rows and every 6*colStep elements.
            int ofs2 = ofs1 + buffer.offA;
            int ofs3 = ofs1 + buffer.offB;
            int ofs4 = ofs1 + buffer.offC;
            int ofs5 = ofs1 + buffer.offD;
            int ofs6 = ofs1 + buffer.offE;
            int ofs7 = ofs1 + buffer.offF;
            int ofs8 = ofs1 + buffer.offG;
            int ofs9 = ofs1 + buffer.offH;
            int ofs10 = ofs1 + buffer.offI;
            int ofs11 = ofs1 + buffer.offJ;
            int ofs12 = ofs1 + buffer.offK;
            int ofs13 = ofs1 + buffer.offL;
            int ofs14 = ofs1 + buffer.offM;
            int ofs15 = ofs1 + buffer.offN;
            int ofs16 = ofs1 + buffer.offO;
            int ofs17 = ofs1 + buffer.offP;
            int ofs18 = ofs1 + buffer.offg;
            int ofs19 = ofs1 + buffer.offh;
            int ofs20 = ofs1 + buffer.offi;
            int ofs21 = ofs1 + buffer.offj;
            int ofs22 = ofs1 + buffer.offk;
            int ofs23 = ofs1 + buffer.offl;
            int ofs24 = ofs1 + buffer.offm;
            int ofs25 = ofs1 + buffer.offn;
            int ofs26 = ofs1 + buffer.offo;
            int ofs27 = ofs1 + buffer.offp;
            int ofs28 = ofs1 + buffer.offq;
            int ofs29 = ofs1 + buffer.offr;
            int ofs30 = ofs1 + buffer.offs;
            int ofs31 = ofs1 + buffer.offt;
            int ofs32 = ofs1 + buffer.offu;
            int ofs33 = ofs1 + buffer.offv;
            int ofs34 = ofs1 + buffer.offw;
            int ofs35 = ofs1 + buffer.offx;
            int ofs36 = ofs1 + buffer.offy;
            int ofs37 = ofs1 + buffer.offz;

            // weighted average of four neighbours
            buffer.pixels[ofs10-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs10-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs10-1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs10-1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs10-1-2*buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            // Each sample is masked with 0xffffffffL, which reads the int as an unsigned 32-bit
            // value widened to long; a stored -1 counts as 4294967295, and the weighted sum cannot
            // overflow. The weights 2+2+2+1 make 7, so dividing by 7 gives a weighted mean:
            // neighbours 100, 100, 100 and a far 30 give (200+200+200+30)/7 = 630/7 = 90. The long
            // result passes through XTransBuffer.limit with buffer.outputLimit before being stored
            // as an int.
            buffer.pixels[ofs2+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs2+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs2+1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs2+1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs2+1-2*buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            // Every target in this group uses three neighbours one step away with weight 2 and one
            // neighbour two steps away, with weight 1, on the fourth side. Here the far neighbour
            // is two columns to the left, while for ofs10-1 it is two rows up. Changing a weight
            // without changing the divisor 7 would stop the result being a mean.
            buffer.pixels[ofs3+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs3+1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs3+1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs3+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs3+1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs4+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs4+1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs4+1+2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs4+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs4+1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            // The division is integer division and, since every term is non-negative, it truncates
            // downward. A sum of 636 gives 90, not 90.86.
            buffer.pixels[ofs11-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs11-1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs11-1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs11-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs11-1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs12-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs12-1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs12-1+2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs12-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs12-1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            // Here the far neighbour is two rows down (+2*rowStride), and the near ones are left,
            // right and one row up.
            buffer.pixels[ofs13-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs13-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs13-1+buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs13-1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs13-1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs5+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs5+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs5+1+buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs5+1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs5+1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs6+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs6+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs6+1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs6+1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs6+1-2*buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs14-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs14-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs14-1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs14-1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs14-1-2*buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs15-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs15-1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs15-1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs15-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs15-1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs16-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs16-1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs16-1+2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs16-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs16-1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs7+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs7+1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs7+1+buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs7+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs7+1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs8+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs8+1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs8+1+2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs8+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs8+1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            buffer.pixels[ofs9+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs9+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs9+1+buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs9+1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs9+1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);
            // Last of the sixteen. The group writes the slot before each of ofs10 to ofs17 and the
            // slot after each of ofs2 to ofs9.
            buffer.pixels[ofs17-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs17-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs17-1+buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs17-1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs17-1-buffer.rowStride]&0xffffffffL)
                  )/7, buffer.outputLimit);

            // average of two neighbours
            buffer.pixels[ofs22-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs22-buffer.colStep-1]&0xffffffffL)+
                  (buffer.pixels[ofs22+buffer.colStep-1]&0xffffffffL)
                  )/2, buffer.outputLimit);
            // Each two-neighbour average takes either the left/right pair (±colStep) or the
            // up/down pair (±rowStride), never both. For example, 101 and 104 give 205/2 = 102
            // after truncation.
            buffer.pixels[ofs23-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs23-buffer.rowStride-1]&0xffffffffL)+
                  (buffer.pixels[ofs23+buffer.rowStride-1]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs32-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs32-buffer.rowStride-1]&0xffffffffL)+
                  (buffer.pixels[ofs32+buffer.rowStride-1]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs33-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs33-buffer.colStep-1]&0xffffffffL)+
                  (buffer.pixels[ofs33+buffer.colStep-1]&0xffffffffL)
                  )/2, buffer.outputLimit);

            // The same four positions also get their following slot (+1). Each uses the opposite
            // axis from its preceding slot: ofs22-1 averages left and right, ofs22+1 above and
            // below, and likewise for ofs23, ofs32 and ofs33.
            buffer.pixels[ofs22+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs22-buffer.rowStride+1]&0xffffffffL)+
                  (buffer.pixels[ofs22+buffer.rowStride+1]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs23+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs23-buffer.colStep+1]&0xffffffffL)+
                  (buffer.pixels[ofs23+buffer.colStep+1]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs32+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs32-buffer.colStep+1]&0xffffffffL)+
                  (buffer.pixels[ofs32+buffer.colStep+1]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs33+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs33-buffer.rowStride+1]&0xffffffffL)+
                  (buffer.pixels[ofs33+buffer.rowStride+1]&0xffffffffL)
                  )/2, buffer.outputLimit);
           }

         // Cancellation is checked once per band of six rows, so a cancel takes effect within one
         // band. Rows already swept keep their new values, and the later sweeps never run.
         if (this.isCancelled()) {
            return null;
         }
      }
      
      // Second sweep over the same band, started only after the first has covered every tile.
      // Where a neighbour read here is a slot the first sweep wrote, it sees the new value, so
      // merging the sweeps into one loop could change results.
      for (int row = this.startRow; row < this.endRow; row+=6) {
         final int rowOfs = buffer.rowStride * row;
         
         for (int col = 6 * buffer.colStep; col < buffer.rowStride - 6 * buffer.colStep;
               col+=(6 * buffer.colStep)) {

            // Tile origins and offsets are computed exactly as in the first sweep, so both sweeps
            // address the same positions.
            int ofs1 = col + rowOfs;
            int ofs2 = ofs1 + buffer.offA;
            int ofs3 = ofs1 + buffer.offB;
            int ofs4 = ofs1 + buffer.offC;
            int ofs5 = ofs1 + buffer.offD;
            int ofs6 = ofs1 + buffer.offE;
            int ofs7 = ofs1 + buffer.offF;
            int ofs8 = ofs1 + buffer.offG;
            int ofs9 = ofs1 + buffer.offH;
            int ofs10 = ofs1 + buffer.offI;
            int ofs11 = ofs1 + buffer.offJ;
            int ofs12 = ofs1 + buffer.offK;
            int ofs13 = ofs1 + buffer.offL;
            int ofs14 = ofs1 + buffer.offM;
            int ofs15 = ofs1 + buffer.offN;
            int ofs16 = ofs1 + buffer.offO;
            int ofs17 = ofs1 + buffer.offP;
            int ofs18 = ofs1 + buffer.offg;
            int ofs19 = ofs1 + buffer.offh;
            int ofs20 = ofs1 + buffer.offi;
            int ofs21 = ofs1 + buffer.offj;
            int ofs22 = ofs1 + buffer.offk;
            int ofs23 = ofs1 + buffer.offl;
            int ofs24 = ofs1 + buffer.offm;
            int ofs25 = ofs1 + buffer.offn;
            int ofs26 = ofs1 + buffer.offo;
            int ofs27 = ofs1 + buffer.offp;
            int ofs28 = ofs1 + buffer.offq;
            int ofs29 = ofs1 + buffer.offr;
            int ofs30 = ofs1 + buffer.offs;
            int ofs31 = ofs1 + buffer.offt;
            int ofs32 = ofs1 + buffer.offu;
            int ofs33 = ofs1 + buffer.offv;
            int ofs34 = ofs1 + buffer.offw;
            int ofs35 = ofs1 + buffer.offx;
            int ofs36 = ofs1 + buffer.offy;
            int ofs37 = ofs1 + buffer.offz;

            // average of two neighbours
            buffer.pixels[ofs13-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs13-2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs13-2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            
            // This sweep writes the slot two elements before (-2) each of ofs10 to ofs17 and two
            // elements after (+2) each of ofs2 to ofs9, each from one pair of neighbours on a
            // single axis. ofs13-2, ofs10-2, ofs14-2 and ofs17-2 use the vertical pair, and
            // ofs11-2, ofs12-2, ofs16-2 and ofs15-2 use the horizontal pair.
            buffer.pixels[ofs11-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs11-2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs11-2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs12-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs12-2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs12-2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs10-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs10-2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs10-2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs16-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs16-2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs16-2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs15-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs15-2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs15-2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs14-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs14-2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs14-2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs17-2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs17-2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs17-2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);

            // Same masking, summing and truncation as above. For the +2 slots, ofs4, ofs3, ofs7
            // and ofs8 use the horizontal pair, and ofs6, ofs9, ofs2 and ofs5 use the vertical
            // pair.
            buffer.pixels[ofs4+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs4+2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs4+2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs3+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs3+2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs3+2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs6+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs6+2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs6+2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs9+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs9+2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs9+2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs2+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs2+2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs2+2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs5+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs5+2-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs5+2+buffer.rowStride]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs7+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs7+2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs7+2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            buffer.pixels[ofs8+2] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs8+2-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs8+2+buffer.colStep]&0xffffffffL)
                  )/2, buffer.outputLimit);
            }

         // A cancel here leaves the first sweep complete for the whole band and this sweep
         // complete only up to the current six-row band.
         if (this.isCancelled()) {
            return null;
         }
      }

      // Third sweep: the slots before and after sixteen of ofs18 to ofs37, meaning all of them
      // except ofs22, ofs23, ofs32 and ofs33, which the first sweep already handled.
      for (int row = this.startRow; row < this.endRow; row+=6) {
         final int rowOfs = buffer.rowStride * row;
         
         for (int col = 6 * buffer.colStep; col < buffer.rowStride - 6 * buffer.colStep;
               col+=(6 * buffer.colStep)) {

            int ofs1 = col + rowOfs;
            int ofs2 = ofs1 + buffer.offA;
            int ofs3 = ofs1 + buffer.offB;
            int ofs4 = ofs1 + buffer.offC;
            int ofs5 = ofs1 + buffer.offD;
            int ofs6 = ofs1 + buffer.offE;
            int ofs7 = ofs1 + buffer.offF;
            int ofs8 = ofs1 + buffer.offG;
            int ofs9 = ofs1 + buffer.offH;
            int ofs10 = ofs1 + buffer.offI;
            int ofs11 = ofs1 + buffer.offJ;
            int ofs12 = ofs1 + buffer.offK;
            int ofs13 = ofs1 + buffer.offL;
            int ofs14 = ofs1 + buffer.offM;
            int ofs15 = ofs1 + buffer.offN;
            int ofs16 = ofs1 + buffer.offO;
            int ofs17 = ofs1 + buffer.offP;
            int ofs18 = ofs1 + buffer.offg;
            int ofs19 = ofs1 + buffer.offh;
            int ofs20 = ofs1 + buffer.offi;
            int ofs21 = ofs1 + buffer.offj;
            int ofs22 = ofs1 + buffer.offk;
            int ofs23 = ofs1 + buffer.offl;
            int ofs24 = ofs1 + buffer.offm;
            int ofs25 = ofs1 + buffer.offn;
            int ofs26 = ofs1 + buffer.offo;
            int ofs27 = ofs1 + buffer.offp;
            int ofs28 = ofs1 + buffer.offq;
            int ofs29 = ofs1 + buffer.offr;
            int ofs30 = ofs1 + buffer.offs;
            int ofs31 = ofs1 + buffer.offt;
            int ofs32 = ofs1 + buffer.offu;
            int ofs33 = ofs1 + buffer.offv;
            int ofs34 = ofs1 + buffer.offw;
            int ofs35 = ofs1 + buffer.offx;
            int ofs36 = ofs1 + buffer.offy;
            int ofs37 = ofs1 + buffer.offz;

            // weighted average of four neighbours
            buffer.pixels[ofs25-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs25-1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs25-1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs25-1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs25-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            // Here the weights are 2, 2, 1, 1 and the divisor is 6: two neighbours one step away
            // on two sides and two neighbours two steps away on the other two sides. Example: near
            // values 120 and 80 with far values 60 and 40 give (240+160+60+40)/6 = 500/6 = 83
            // after truncation.
            buffer.pixels[ofs37-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs37-1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs37-1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs37-1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs37-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs35-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs35-1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs35-1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs35-1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs35-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs27-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs27-1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs27-1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs27-1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs27-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs29-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs29-1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs29-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs29-1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs29-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs19-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs19-1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs19-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs19-1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs19-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs21-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs21-1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs21-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs21-1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs21-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs31-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs31-1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs31-1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs31-1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs31-1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            // The sides vary by target. ofs25, ofs37, ofs35 and ofs27 take the near neighbours up
            // and left, and the far ones down and right. ofs30, ofs20, ofs18 and ofs28 take the
            // far neighbours two rows up and two columns left, and the near ones below and to the
            // right.
            buffer.pixels[ofs30-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs30-1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs30-1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs30-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs30-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs20-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs20-1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs20-1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs20-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs20-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs18-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs18-1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs18-1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs18-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs18-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs28-1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs28-1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs28-1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs28-1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs28-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs26-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs26-1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs26-1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs26-1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs26-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs36-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs36-1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs36-1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs36-1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs36-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs24-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs24-1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs24-1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs24-1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs24-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs34-1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs34-1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs34-1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs34-1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs34-1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            // The following slot (+1) of each of the same sixteen positions uses exactly the same
            // neighbour pattern and weights as its preceding slot above.
            buffer.pixels[ofs25+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs25+1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs25+1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs25+1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs25+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs37+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs37+1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs37+1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs37+1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs37+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs35+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs35+1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs35+1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs35+1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs35+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs27+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs27+1-buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs27+1-buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs27+1+2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs27+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs29+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs29+1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs29+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs29+1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs29+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs19+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs19+1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs19+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs19+1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs19+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs21+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs21+1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs21+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs21+1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs21+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs31+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs31+1-2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs31+1-buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs31+1+buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs31+1+2*buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs30+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs30+1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs30+1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs30+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs30+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs20+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs20+1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs20+1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs20+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs20+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs18+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs18+1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs18+1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs18+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs18+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs28+1] =
                  XTransBuffer.limit((
                  (buffer.pixels[ofs28+1-2*buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs28+1-2*buffer.colStep]&0xffffffffL)
                  +2*(buffer.pixels[ofs28+1+buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs28+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs26+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs26+1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs26+1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs26+1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs26+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs36+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs36+1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs36+1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs36+1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs36+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs24+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs24+1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs24+1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs24+1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs24+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            buffer.pixels[ofs34+1] =
                  XTransBuffer.limit((
                  2*(buffer.pixels[ofs34+1-buffer.rowStride]&0xffffffffL)
                  +(buffer.pixels[ofs34+1-2*buffer.colStep]&0xffffffffL)
                  +(buffer.pixels[ofs34+1+2*buffer.rowStride]&0xffffffffL)
                  +2*(buffer.pixels[ofs34+1+buffer.colStep]&0xffffffffL)
                  )/6, buffer.outputLimit);
            }
         
         // A cancel here leaves the first two sweeps complete for the band, and the third complete
         // only up to the current six-row band.
         if (this.isCancelled()) {
            return null;
         }
      }
      
      // Checked once more so that a cancel arriving after the last band's check still skips the
      // final progress update.
      if (this.isCancelled()) {
         return null;
      }

      // Reaching 100 means all three sweeps covered every tile of the band.
      this.setProgress(100);
      
      return null;
   }

   /**
    * Runs on the Swing event thread once the background work ends, whether normally, by exception
    * or by cancellation.
    */
   @Override
   public void done() {
      try {
         // The work has already finished, so get() does not wait; it is called only to surface the
         // outcome. It throws ExecutionException if runDemosaic threw, and CancellationException
         // if the worker was cancelled.
         this.get();
      } catch (InterruptedException ignore) {
      } catch (ExecutionException e) {
         // Only failures from the background work are reported, labelled with the worker's class
         // name. Interruption and cancellation are dropped without notice.
         ErrorReporter.report(e, new String("IntegerBilinearXtransDemosaicWorker"));
      } catch (CancellationException ignore) {
      }
   }

   /**
    * SwingWorker calls this on a background thread after execute().
    */
   @Override
   protected Void doInBackground() {
      // runDemosaic's null becomes the Void result that get() returns in done.
      return runDemosaic();
   }

}
