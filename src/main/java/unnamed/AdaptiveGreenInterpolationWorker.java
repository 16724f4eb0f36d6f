/*
 * Estimates values at sixteen fixed positions in every 6x6 cell of a band of rows, working in
 * place on the pixel array held by an IntegerXTransDemosaic, as a Swing background task.
 * SwingWorker runs interpolateGreen through doInBackground: a first sweep stores a weighted
 * neighbour average at each position, then a second sweep revisits the same positions and replaces
 * each with an average taken along the direction with the smaller gradient. Both sweeps locate
 * elements through owner's rowStride, pixelStep, rows and offsetA to offsetP, and the second
 * depends on the first having finished across the whole band. done then passes any failure to
 * ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A single-use background task whose work is all side effects on owner.pixels; every return path
 * of interpolateGreen yields null, so get() never carries a useful result, only a possible
 * exception.
 */
class AdaptiveGreenInterpolationWorker extends SwingWorker {
	/**
	 * Supplies the array being edited and the geometry behind every index: rowStride is the
	 * element distance between vertically adjacent pixels, pixelStep the distance between
	 * horizontally adjacent ones, rows the image height, and offsetA to offsetP each site's
	 * position relative to a cell's origin element.
	 */
	final IntegerXTransDemosaic owner;
	/**
	 * Half-open range [startRow, endRow) of the image rows where cell origins may fall; set once
	 * by the constructor after clamping.
	 */
	private int startRow, endRow;

	/**
	 * Stores the band and narrows it so no cell origin lies within six rows of the top or bottom
	 * edge, the same six-pixel margin the x loop keeps at the left and right. For example, with
	 * owner.rows of 4000 and a requested band 0 to 4000, the stored band becomes 6 to 3994. If
	 * clamping leaves startRow at or above endRow, as with an image under 12 rows or a band lying
	 * wholly inside a margin, both sweeps run zero iterations and only the progress updates
	 * happen.
	 */
	AdaptiveGreenInterpolationWorker(IntegerXTransDemosaic owner, int startRow, int endRow) {
		this.owner = owner;
		
		this.startRow = startRow;
		// startRow is not rounded to a multiple of six, so the cell grid starts wherever startRow
		// lands: a start of 9 visits origin rows 9, 15, 21 and so on, while a clamped start visits
		// 6, 12, 18.
		if (this.startRow < 6)
			this.startRow = 6;

		this.endRow = endRow;
		// The limit depends on owner.rows, so owner must already hold its row count when this
		// worker is built; since endRow is exclusive, every visited origin row is below rows - 6.
		if (this.endRow > owner.rows - 6)
			this.endRow = owner.rows - 6;
	}
	
	/**
	 * The sweeps run one after the other over the whole band, so every gradient in the second
	 * sweep is computed after all first-sweep estimates for the band exist, wherever its sampled
	 * neighbours fall. On cancellation the method returns null at the next check, and whatever
	 * rows were already processed stay modified in owner.pixels; nothing is rolled back.
	 */
	protected Void interpolateGreen() {
		// A cancel before any work starts leaves owner.pixels untouched and progress at
		// SwingWorker's initial 0.
		if (isCancelled()) {
			return null;
		}
		// SwingWorker progress must lie between 0 and 100; this value and the 100 at the end are
		// the only two ever reported, so listeners see a jump from 1 straight to 100, and a run
		// cancelled after this point stays at 1. Progress changes reach listeners on the event
		// dispatch thread.
		setProgress(1);

		// First pass: estimate the missing G value at the sixteen positions of
		//   each 6x6 cell from a weighted average of its four nearest green
		//   neighbours (the neighbour two pixels away counts half).
		//   Positions A to H are written one pixel to the right of their offset,
		//   positions I to P one pixel to the left.
        for (int y = startRow; y < endRow; y += 6) {
        	// y counts image rows, so multiplying by rowStride turns it into the index of that
        	// row's first element; with rowStride 1800 and y 12 this gives 21600.
        	int yOffset = owner.rowStride * y;
        	// x is an element offset within the row, not a pixel column: it starts six pixels in,
        	// steps one cell width, and stops before the last six pixels. With pixelStep 3 and
        	// rowStride 1800, x takes 18, 36, and so on up to 1764, i.e. cells at pixel columns 6
        	// to 588; columns beyond the last whole step are not visited.
        	for (int x = 6 * owner.pixelStep; x < owner.rowStride - (6 * owner.pixelStep); x += (6 * owner.pixelStep)) {
        		// Index of the cell's origin in owner.pixels; adding each owner offset gives that
        		// site's index.
        		int byteArrayOffset = x + yOffset;
				// The sixteen site indexes are rebuilt the same way in the second sweep, so any
				// change to how they are formed has to be made in both places to keep the two
				// sweeps on the same elements.
				int A = byteArrayOffset + owner.offsetA;
        		int B = byteArrayOffset + owner.offsetB;
        		int C = byteArrayOffset + owner.offsetC;
				int D = byteArrayOffset + owner.offsetD;
        		int E = byteArrayOffset + owner.offsetE;
        		int F = byteArrayOffset + owner.offsetF;
				int G = byteArrayOffset + owner.offsetG;
        		int H = byteArrayOffset + owner.offsetH;
        		int I = byteArrayOffset + owner.offsetI;
				int J = byteArrayOffset + owner.offsetJ;
        		int K = byteArrayOffset + owner.offsetK;
        		int L = byteArrayOffset + owner.offsetL;
				int M = byteArrayOffset + owner.offsetM;
        		int N = byteArrayOffset + owner.offsetN;
        		int O = byteArrayOffset + owner.offsetO;
				int P = byteArrayOffset + owner.offsetP;

        		// Each estimate is a weighted sum of four neighbours of the target element: three
        		// at distance one weighted 2 and one at distance two weighted 1, which is why the
        		// divisor is 7; the result goes through clamp with maxValue before being stored.
        		// Masking with 0xffffffffL reads each element as an unsigned 32-bit value and the
        		// sum stays in long, so four maximal values cannot overflow. Example: left 100,
        		// right 120, below 110 and two rows up 90 give (200 + 240 + 220 + 90) / 7 = 750 /
        		// 7 = 107, integer division dropping the fraction.
        		owner.pixels[I - 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[I - 1 - owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[I - 1 + owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[I - 1 + owner.rowStride] & 0xffffffffL) + 
        				(owner.pixels[I - 1 - (2 * owner.rowStride)] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[A + 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[A + 1 - owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[A + 1 + owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[A + 1 + owner.rowStride] & 0xffffffffL) + 
        				(owner.pixels[A + 1 - (2 * owner.rowStride)] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		// Here the weight-1 neighbour is two pixels to the left and the three weight-2
        		// neighbours are right, below and above; J, N and F below use this same layout.
        		owner.pixels[B + 1] = IntegerXTransDemosaic.clamp(((owner.pixels[B + 1 - (2 * owner.pixelStep)] & 0xffffffffL) +
        				2L * (owner.pixels[B + 1 + owner.pixelStep] & 0xffffffffL) + 
    					2L * (owner.pixels[B + 1 + owner.rowStride] & 0xffffffffL) +
        				2L * (owner.pixels[B + 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		// Weight-1 neighbour two pixels to the right, with left, below and above at weight
        		// 2; K, O and G share this layout.
        		owner.pixels[C + 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[C + 1 - owner.pixelStep] & 0xffffffffL) +
        				(owner.pixels[C + 1 + (2 * owner.pixelStep)] & 0xffffffffL) +
        				2L * (owner.pixels[C + 1 + owner.rowStride] & 0xffffffffL) +
        				2L * (owner.pixels[C + 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		// The statements run in this fixed order and write straight into owner.pixels, so
        		// an estimate whose sampled neighbours include an already written site reads that
        		// site's new value rather than the original one; reordering them can change the
        		// output.
        		owner.pixels[J - 1] = IntegerXTransDemosaic.clamp(((owner.pixels[J - 1 - (2 * owner.pixelStep)] & 0xffffffffL) +
        				2L * (owner.pixels[J - 1 + owner.pixelStep] & 0xffffffffL) + 
    					2L * (owner.pixels[J - 1 + owner.rowStride] & 0xffffffffL) + 
        				2L * (owner.pixels[J - 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[K - 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[K - 1 - owner.pixelStep] & 0xffffffffL) +
        				(owner.pixels[K - 1 + (2 * owner.pixelStep)] & 0xffffffffL) + 
        				2L * (owner.pixels[K - 1 + owner.rowStride] & 0xffffffffL) + 
        				2L * (owner.pixels[K - 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		// Weight-1 neighbour two rows down, with left, right and above at weight 2; D, H
        		// and P share this layout, while I, A, E and M use the two-rows-up layout.
        		owner.pixels[L - 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[L - 1 - owner.pixelStep] & 0xffffffffL) +
        				2L * (owner.pixels[L - 1 + owner.pixelStep] & 0xffffffffL) + 
    					(owner.pixels[L - 1 + (2 * owner.rowStride)] & 0xffffffffL) +
        				2L * (owner.pixels[L - 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[D + 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[D + 1 - owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[D + 1 + owner.pixelStep] & 0xffffffffL) + 
        				(owner.pixels[D + 1 + (2 * owner.rowStride)] & 0xffffffffL) +
        				2L * (owner.pixels[D + 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[E + 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[E + 1 - owner.pixelStep] & 0xffffffffL) +
        				2L * (owner.pixels[E + 1 + owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[E + 1 + owner.rowStride] & 0xffffffffL) +
        				(owner.pixels[E + 1 - (2 * owner.rowStride)] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[M - 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[M - 1 - owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[M - 1 + owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[M - 1 + owner.rowStride] & 0xffffffffL) + 
        				(owner.pixels[M - 1 - (2 * owner.rowStride)] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[N - 1] = IntegerXTransDemosaic.clamp(((owner.pixels[N - 1 - (2 * owner.pixelStep)] & 0xffffffffL) +
        				2L * (owner.pixels[N - 1 + owner.pixelStep] & 0xffffffffL) + 
    					2L * (owner.pixels[N - 1 + owner.rowStride] & 0xffffffffL) +
        				2L * (owner.pixels[N - 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[O - 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[O - 1 - owner.pixelStep] & 0xffffffffL) +
        				(owner.pixels[O - 1 + (2 * owner.pixelStep)] & 0xffffffffL) + 
        				2L * (owner.pixels[O - 1 + owner.rowStride] & 0xffffffffL) + 
        				2L * (owner.pixels[O - 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[F + 1] = IntegerXTransDemosaic.clamp(((owner.pixels[F + 1 - (2 * owner.pixelStep)] & 0xffffffffL) +
        				2L * (owner.pixels[F + 1 + owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[F + 1 + owner.rowStride] & 0xffffffffL) +
        				2L * (owner.pixels[F + 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[G + 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[G + 1 - owner.pixelStep] & 0xffffffffL) +
        				(owner.pixels[G + 1 + (2 * owner.pixelStep)] & 0xffffffffL) +
        				2L * (owner.pixels[G + 1 + owner.rowStride] & 0xffffffffL) +
        				2L * (owner.pixels[G + 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[H + 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[H + 1 - owner.pixelStep] & 0xffffffffL) + 
        				2L * (owner.pixels[H + 1 + owner.pixelStep] & 0xffffffffL) +
        				(owner.pixels[H + 1 + (2 * owner.rowStride)] & 0xffffffffL) +
        				2L * (owner.pixels[H + 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        		owner.pixels[P - 1] = IntegerXTransDemosaic.clamp((2L * (owner.pixels[P - 1 - owner.pixelStep] & 0xffffffffL) +
        				2L * (owner.pixels[P - 1 + owner.pixelStep] & 0xffffffffL) +
        				(owner.pixels[P - 1 + (2 * owner.rowStride)] & 0xffffffffL) +
        				2L * (owner.pixels[P - 1 - owner.rowStride] & 0xffffffffL)) / 7, IntegerXTransDemosaic.maxValue);
        	}
    		// Cancellation is polled once per row of cells, so a request takes effect only after
    		// the current cell row is finished; returning here skips the second sweep entirely,
    		// leaving the rows done so far with first-sweep estimates only and the rest of the
    		// band unchanged.
    		if (isCancelled()) {
    			return null;
    		}
        }

		// Second pass: compare the horizontal and vertical gradients at each
		//   estimated position and re-interpolate along the direction with the
		//   smaller gradient; if both are equal, average all four neighbours.
        for (int y = startRow; y < endRow; y += 6) {
        	// This walk repeats the first sweep's loop bounds and steps exactly, so the elements
        	// re-estimated here are the same ones written there.
        	int yOffset = owner.rowStride * y;
        	for (int x = 6 * owner.pixelStep; x < owner.rowStride - (6 * owner.pixelStep); x += (6 * owner.pixelStep)) {
        		int byteArrayOffset = x + yOffset;
    			int A = byteArrayOffset + owner.offsetA;
        		int B = byteArrayOffset + owner.offsetB;
        		int C = byteArrayOffset + owner.offsetC;
    			int D = byteArrayOffset + owner.offsetD;
        		int E = byteArrayOffset + owner.offsetE;
        		int F = byteArrayOffset + owner.offsetF;
    			int G = byteArrayOffset + owner.offsetG;
        		int H = byteArrayOffset + owner.offsetH;
        		int I = byteArrayOffset + owner.offsetI;
    			int J = byteArrayOffset + owner.offsetJ;
        		int K = byteArrayOffset + owner.offsetK;
        		int L = byteArrayOffset + owner.offsetL;
    			int M = byteArrayOffset + owner.offsetM;
        		int N = byteArrayOffset + owner.offsetN;
        		int O = byteArrayOffset + owner.offsetO;
    			int P = byteArrayOffset + owner.offsetP;

        		// The horizontal gradient adds two terms: the absolute difference of the immediate
        		// left and right neighbours, and the absolute second difference 2 * centre -
        		// twoLeft - twoRight, where centre is the first-sweep estimate; the vertical
        		// gradient does the same along the column. The differences can go negative and are
        		// formed in long from masked values before Math.abs, so no int wrap-around occurs.
        		double diffHorizA = Math.abs((owner.pixels[A - owner.pixelStep + 1] & 0xffffffffL) - (owner.pixels[A + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[A + 1] & 0xffffffffL) - (owner.pixels[A + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[A + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		// Example: up 118, down 122, two up 116, two down 124 and centre 120 give 4 + |240
        		// - 116 - 124| = 4 + 0 = 4.
        		double diffVertA = Math.abs((owner.pixels[A - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[A + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[A + 1] & 0xffffffffL) - (owner.pixels[A + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[A + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		// A larger horizontal gradient means more change along the row, so the value is
        		// rebuilt from the pixels above and below. Example: left 100, right 140, two left
        		// 90, two right 150 and centre 120 give 40 + |240 - 240| = 40; against the
        		// vertical 4 above, this branch runs and stores toPixel((118 + 122) / 2d), which
        		// is toPixel(120.0).
        		if (diffHorizA > diffVertA) {
        			owner.pixels[A + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[A - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[A + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertA > diffHorizA) {
        			// Mirror case: the column varies more than the row, so only the left and right
        			// neighbours are averaged.
        			owner.pixels[A + 1] = IntegerXTransDemosaic.toPixel((double)
        					((owner.pixels[A - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[A + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			// Only exact equality reaches this branch, since both gradients are sums of
        			// whole numbers; the mean of all four neighbours then favours no direction. In
        			// a flat area where every sampled value is 100, both gradients are 0 and
        			// toPixel(100.0) is stored.
        			owner.pixels[A + 1] = IntegerXTransDemosaic.toPixel((double)
        					((owner.pixels[A - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[A + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[A - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[A + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}
        			
        		// Sites B to H repeat A's test unchanged on the element one after their site
        		// index. The centre's first-sweep value feeds only the second-difference terms;
        		// the stored result is built from neighbours alone, so each first-sweep estimate
        		// is replaced outright and only steers the choice of direction.
        		double diffHorizB = Math.abs((owner.pixels[B - owner.pixelStep + 1] & 0xffffffffL) -(owner.pixels[B + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[B + 1] & 0xffffffffL) - (owner.pixels[B + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[B + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertB = Math.abs((owner.pixels[B - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[B + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[B + 1] & 0xffffffffL) - (owner.pixels[B + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[B + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizB > diffVertB) {
        			owner.pixels[B + 1] = IntegerXTransDemosaic.toPixel((double) ((owner.pixels[B - owner.rowStride + 1] & 0xffffffffL) +
        					(owner.pixels[B + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertB > diffHorizB) {
        			owner.pixels[B + 1] = IntegerXTransDemosaic.toPixel((double) ((owner.pixels[B - owner.pixelStep + 1] & 0xffffffffL) +
        					(owner.pixels[B + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[B + 1] = IntegerXTransDemosaic.toPixel((double)
        					((owner.pixels[B - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[B + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[B - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[B + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		// This sweep also updates in place: if A or B lies among the elements C samples,
        		// C's gradients and average read their just-refined values, so the site order is
        		// part of the result.
        		double diffHorizC = Math.abs((owner.pixels[C - owner.pixelStep + 1] & 0xffffffffL) - (owner.pixels[C + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[C + 1] & 0xffffffffL) - (owner.pixels[C + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[C + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertC = Math.abs((owner.pixels[C - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[C + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[C + 1] & 0xffffffffL) - (owner.pixels[C + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[C + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizC > diffVertC) {
        			owner.pixels[C + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[C - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[C + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertC > diffHorizC) {
        			owner.pixels[C + 1] = IntegerXTransDemosaic.toPixel((double)
        					((owner.pixels[C - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[C + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[C + 1] = IntegerXTransDemosaic.toPixel((double)
        					((owner.pixels[C - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[C + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[C - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[C + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizD = Math.abs((owner.pixels[D - owner.pixelStep + 1] & 0xffffffffL) -(owner.pixels[D + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[D + 1] & 0xffffffffL) - (owner.pixels[D + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[D + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertD = Math.abs((owner.pixels[D - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[D + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[D + 1] & 0xffffffffL) - (owner.pixels[D + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[D + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizD > diffVertD) {
        			owner.pixels[D + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[D - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[D + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertD > diffHorizD) {
        			owner.pixels[D + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[D - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[D + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[D + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[D - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[D + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[D - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[D + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizE = Math.abs((owner.pixels[E - owner.pixelStep + 1] & 0xffffffffL) -(owner.pixels[E + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[E + 1] & 0xffffffffL) - (owner.pixels[E + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[E + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertE = Math.abs((owner.pixels[E - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[E + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[E + 1] & 0xffffffffL) - (owner.pixels[E + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[E + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizE > diffVertE) {
        			owner.pixels[E + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[E - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[E + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertE > diffHorizE) {
        			owner.pixels[E + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[E - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[E + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[E + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[E - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[E + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[E - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[E + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizF = Math.abs((owner.pixels[F - owner.pixelStep + 1] & 0xffffffffL) -(owner.pixels[F + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[F + 1] & 0xffffffffL) - (owner.pixels[F + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[F + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertF = Math.abs((owner.pixels[F - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[F + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[F + 1] & 0xffffffffL) - (owner.pixels[F + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[F + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizF > diffVertF) {
        			owner.pixels[F + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[F - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[F + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertF > diffHorizF) {
        			owner.pixels[F + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[F - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[F + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[F + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[F - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[F + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[F - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[F + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizG = Math.abs((owner.pixels[G - owner.pixelStep + 1] & 0xffffffffL) -(owner.pixels[G + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[G + 1] & 0xffffffffL) - (owner.pixels[G + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[G + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertG = Math.abs((owner.pixels[G - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[G + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[G + 1] & 0xffffffffL) - (owner.pixels[G + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[G + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizG > diffVertG) {
        			owner.pixels[G + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[G - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[G + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertG > diffHorizG) {
        			owner.pixels[G + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[G - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[G + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[G + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[G - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[G + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[G - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[G + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizH = Math.abs((owner.pixels[H - owner.pixelStep + 1] & 0xffffffffL) -(owner.pixels[H + owner.pixelStep + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[H + 1] & 0xffffffffL) - (owner.pixels[H + 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[H + 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertH = Math.abs((owner.pixels[H - owner.rowStride + 1] & 0xffffffffL) - (owner.pixels[H + owner.rowStride + 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[H + 1] & 0xffffffffL) - (owner.pixels[H + 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[H + 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizH > diffVertH) {
        			owner.pixels[H + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[H - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[H + owner.rowStride + 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertH > diffHorizH) {
        			owner.pixels[H + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[H - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[H + owner.pixelStep + 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[H + 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[H - owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[H + owner.rowStride + 1] & 0xffffffffL) +
    						(owner.pixels[H - owner.pixelStep + 1] & 0xffffffffL) +
    						(owner.pixels[H + owner.pixelStep + 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizI = Math.abs((owner.pixels[I - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[I + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[I - 1] & 0xffffffffL) - (owner.pixels[I - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[I - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertI = Math.abs((owner.pixels[I - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[I + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[I - 1] & 0xffffffffL) - (owner.pixels[I - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[I - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizI > diffVertI) {
        			owner.pixels[I - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[I - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[I + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertI > diffHorizI) {
        			owner.pixels[I - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[I - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[I + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[I - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[I - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[I + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[I - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[I + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizJ = Math.abs((owner.pixels[J - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[J + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[J - 1] & 0xffffffffL) - (owner.pixels[J - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[J - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertJ = Math.abs((owner.pixels[J - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[J + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[J - 1] & 0xffffffffL) - (owner.pixels[J - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[J - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizJ > diffVertJ) {
        			owner.pixels[J - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[J - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[J + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertJ > diffHorizJ) {
        			owner.pixels[J - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[J - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[J + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[J - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[J - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[J + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[J - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[J + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizK = Math.abs((owner.pixels[K - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[K + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[K - 1] & 0xffffffffL) - (owner.pixels[K - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[K - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertK = Math.abs((owner.pixels[K - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[K + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[K - 1] & 0xffffffffL) - (owner.pixels[K - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[K - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizK > diffVertK) {
        			owner.pixels[K - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[K - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[K + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertK > diffHorizK) {
        			owner.pixels[K - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[K - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[K + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[K - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[K - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[K + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[K - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[K + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		// L follows the same test as I, K and the rest; only the site index changes, so
        		// edits to the gradient rule must be repeated for all sixteen sites.
        		double diffHorizL = Math.abs((owner.pixels[L - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[L + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[L - 1] & 0xffffffffL) - (owner.pixels[L - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[L - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertL = Math.abs((owner.pixels[L - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[L + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[L - 1] & 0xffffffffL) - (owner.pixels[L - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[L - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizL > diffVertL) {
        			owner.pixels[L - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[L - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[L + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertL > diffHorizL) {
        			owner.pixels[L - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[L - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[L + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[L - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[L - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[L + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[L - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[L + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizM = Math.abs((owner.pixels[M - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[M + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[M - 1] & 0xffffffffL) - (owner.pixels[M - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[M - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertM = Math.abs((owner.pixels[M - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[M + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[M - 1] & 0xffffffffL) - (owner.pixels[M - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[M - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizM > diffVertM) {
        			owner.pixels[M - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[M - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[M + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertM > diffHorizM) {
        			owner.pixels[M - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[M - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[M + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[M - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[M - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[M + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[M - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[M + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizN = Math.abs((owner.pixels[N - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[N + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[N - 1] & 0xffffffffL) - (owner.pixels[N - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[N - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertN = Math.abs((owner.pixels[N - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[N + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[N - 1] & 0xffffffffL) - (owner.pixels[N - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[N - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizN > diffVertN) {
        			owner.pixels[N - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[N - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[N + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertN > diffHorizN) {
        			owner.pixels[N - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[N - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[N + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[N - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[N - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[N + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[N - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[N + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		double diffHorizO = Math.abs((owner.pixels[O - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[O + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[O - 1] & 0xffffffffL) - (owner.pixels[O - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[O - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertO = Math.abs((owner.pixels[O - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[O + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[O - 1] & 0xffffffffL) - (owner.pixels[O - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[O - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizO > diffVertO) {
        			owner.pixels[O - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[O - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[O + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertO > diffHorizO) {
        			owner.pixels[O - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[O - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[O + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[O - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[O - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[O + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[O - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[O + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}

        		// P is the sixteenth and last site of the cell; once its value is stored the loop
        		// moves one cell width along the row, and cancellation is only checked after the
        		// whole row of cells.
        		double diffHorizP = Math.abs((owner.pixels[P - owner.pixelStep - 1] & 0xffffffffL) -(owner.pixels[P + owner.pixelStep - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[P - 1] & 0xffffffffL) - (owner.pixels[P - 1 - 2 * owner.pixelStep] & 0xffffffffL)
						- (owner.pixels[P - 1 + 2 * owner.pixelStep] & 0xffffffffL));
        		double diffVertP = Math.abs((owner.pixels[P - owner.rowStride - 1] & 0xffffffffL) - (owner.pixels[P + owner.rowStride - 1] & 0xffffffffL)) +
						Math.abs(2L * (owner.pixels[P - 1] & 0xffffffffL) - (owner.pixels[P - 1 - 2 * owner.rowStride] & 0xffffffffL)
						- (owner.pixels[P - 1 + 2 * owner.rowStride] & 0xffffffffL));
        		if (diffHorizP > diffVertP) {
        			owner.pixels[P - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[P - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[P + owner.rowStride - 1] & 0xffffffffL)) / 2d);
        		}
        		else if (diffVertP > diffHorizP) {
        			owner.pixels[P - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[P - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[P + owner.pixelStep - 1] & 0xffffffffL)) / 2d);
        		}
        		else {
        			owner.pixels[P - 1] = IntegerXTransDemosaic.toPixel((double) 
        					((owner.pixels[P - owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[P + owner.rowStride - 1] & 0xffffffffL) +
    						(owner.pixels[P - owner.pixelStep - 1] & 0xffffffffL) +
    						(owner.pixels[P + owner.pixelStep - 1] & 0xffffffffL)) / 4d);
        		}
        	}
    		// The same per-cell-row check; stopping here leaves the first sweep complete for the
    		// whole band but the second sweep applied only to the cell rows already visited.
    		if (isCancelled()) {
    			return null;
    		}
        }

		// A last check so a run cancelled after the final cell row's check does not report
		// progress 100.
		if (isCancelled()) {
			return null;
		}

		// Reaching 100 is the only completion signal given through progress; SwingWorker moves to
		// its DONE state and calls done only after doInBackground returns.
		setProgress(100);

		return null;
	}

    /**
     * SwingWorker calls this on a worker thread after execute(), not on the event dispatch thread;
     * the whole interpolation runs here, and its null return is what get() later yields.
     */
    @Override
	protected Object doInBackground() {
		return interpolateGreen();
	}
    
    /**
     * Runs on the event dispatch thread after doInBackground ends, whether normally, by exception
     * or through cancellation. get() does not block at this point; it rethrows a failure from
     * interpolateGreen wrapped in ExecutionException, which is passed to ErrorReporter.report with
     * a label string. CancellationException from a cancelled run and InterruptedException are
     * swallowed, so cancelling produces no report.
     */
    @Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException exception) {
		}
		catch (ExecutionException exception) {
			// The report carries the ExecutionException itself, whose cause is the exception
			// thrown during interpolation.
			ErrorReporter.report(exception, 
					new String("IntegerAdaptiveXTransGreenDemosaicWorker"));
		}
		catch (CancellationException exception) {
		}
	}
}
