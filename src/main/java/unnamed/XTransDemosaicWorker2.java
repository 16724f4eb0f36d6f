/*
 * Fills in missing colour channels of an interleaved double image in place, 6x6 block by block, on
 * a SwingWorker background thread: doInBackground calls runDemosaic, and done reports any
 * exception it threw. All state lives in owner, whose pixels array is read and written directly
 * and whose stride, step, height, site offsets, clampPixel and blend steer every step. runDemosaic
 * makes three passes over the same block rows: channel +1 at four sites, then channel +2 at eight
 * sites guided by channel +1, then channel +1 at sixteen sites chosen by a gradient test, followed
 * by channel -1, with later passes reading values earlier ones may have written.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object; the instance carries only a row
 * range and the owner reference, and every element it changes belongs to owner.pixels.
 */
class XTransDemosaicWorker2 extends SwingWorker
{
	/**
	 * First block row to process, never below 6 after construction; block rows advance from it in
	 * steps of 6, so its value sets which row each block starts on.
	 */
	private int startRow;
	/**
	 * Exclusive limit on block starting rows, never above owner.height - 6; rows reached through
	 * the site offsets of the last block, and the reads around them, may lie at or beyond it.
	 */
	private int endRow;
	/**
	 * Supplies pixels, stride (elements per row, as rowPos uses it), step (the distance in
	 * elements between horizontally adjacent pixels), height, the site offsets and the clampPixel
	 * and blend helpers; every write in this class lands in this object's array.
	 */
	final DoubleXTransDemosaic owner;
	
	/**
	 * Only trims the range, without checking that sRow is below eRow. Example with owner.height
	 * 100: sRow 0 and eRow 100 become 6 and 94, and the loops visit block rows 6, 12, ..., 90;
	 * when endRow ends at or below startRow no block is processed and the worker just reports
	 * progress 1 and then 100.
	 */
	XTransDemosaicWorker2(DoubleXTransDemosaic o, int sRow, int eRow)
	{
		owner = o;
		startRow = sRow;
		if (startRow < 6) startRow = 6;
		endRow = eRow;
		// owner.height is read once here, so the limit is fixed when the worker is built.
		if (endRow > owner.height - 6) endRow = owner.height -6;
	}
	
	/**
	 * Runs on the worker thread. Each pass covers every block row of the range before the next
	 * pass begins, so each pass sees the whole range as the previous pass left it. Every path
	 * returns null; a return after cancellation leaves owner.pixels holding whatever block rows
	 * and passes were already written.
	 */
	protected Void runDemosaic()
	{
		// Leaves the image untouched if cancel was requested before the work began.
		if (isCancelled()) {return null;}
		// Progress is reported only as 1 here and 100 at the end; SwingWorker rejects values
		// outside 0 to 100.
		setProgress(1);

		// Array index of a block's first element, i*stride + j; each site index in the block is
		// this plus one of owner's offsets.
		int region;

		// first pass: fill channel +1 at four sites of each 6x6 block
		for (int i = startRow; i < endRow; i = i + 6) {
			// Index of the first element of row i; the product is int arithmetic, so row index
			// times stride must stay within int range.
			int rowPos = i*owner.stride;
			// j counts array elements: it starts six pixels into the row and stops six pixels
			// before its end. Example with step 3 and stride 300, a 100-pixel row: j takes 18, 36,
			// ..., 270, which are pixel columns 6, 12, ..., 90.
			for (int j = 6*owner.step; j < owner.stride - 6*owner.step; j = j + 6*owner.step) {
				region = j + rowPos;
				// Four sites per block get channel +1 in this pass: K and V take neighbours from
				// the rows above and below, L and U from the pixels left and right.
				int pixelPos0 = region + owner.offsetK;
				int pixelPos1 = region + owner.offsetL;
				int pixelPos2 = region + owner.offsetU;
				int pixelPos3 = region + owner.offsetV;
				// d1 and d2 hold channel +1 at the two neighbours, d3 and d5 channel 0 at those
				// neighbours, d4 channel 0 at the site; diffX and diffY serve first as sums, and
				// diffX later as a range width.
				double diffX, diffY, chase, average, high, low;
				double d1, d2, d3, d4, d5;

				// Site K reads one row above and one row below; this pass writes only the element
				// just after each site.
				d1 = owner.pixels[pixelPos0 - owner.stride + 1];
				d2 = owner.pixels[pixelPos0 + owner.stride + 1];
				d3 = owner.pixels[pixelPos0 - owner.stride];
				d4 = owner.pixels[pixelPos0];
				d5 = owner.pixels[pixelPos0 + owner.stride];

				// The sums form a ratio: each neighbour's channel +1 value is shifted by the
				// channel 0 step between it and the site, scaled by (d1 + d2) / (d3 + d5), so the
				// correction follows the local level of channel +1 relative to channel 0.
				diffY = d3 + d5;
				diffX = d1 + d2;

				// The small constant keeps the divisor from being zero when both channel 0
				// neighbours are 0; the ratio can then be very large, which the clamp to [low,
				// high] below bounds. Example: d3 = d5 = 0, d4 0.01, d1 0.2, d2 0.3 give ratio ≈
				// 2001 and an average near 20.26, cut back to 0.3.
				diffY += 0.00025;
				diffX += 0.00025;

				// bounds come from the neighbours before adjustment
				high = d1;
				low = d2;
				// On a tie high and low both equal d1, so the clamp below pins the result to that
				// shared value whatever the correction is.
				if (d2 > d1) {high = d2; low = d1;}

				// Example: d1 0.4, d2 0.6, d3 0.2, d4 0.3, d5 0.4 give ratio 1.00025 / 0.60025 ≈
				// 1.666, so d1 becomes ≈ 0.567 and d2 ≈ 0.433.
				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				// From here diffX is the width of the neighbour range, not their sum.
				diffX = high - low;

				// In the example above the average of 0.567 and 0.433 is 0.5, inside [0.4, 0.6],
				// so it is kept.
				average = 0.5 * (d1 + d2);
				// chase first equals high, capping the average at the larger neighbour; only if
				// that cap does not apply does chase become low and lift the average to the
				// smaller one. Example: d1 0.4, d2 0.5, d3 0.2, d4 0.5, d5 0.2 give ratio ≈ 2.249
				// and an average ≈ 1.125, cut to 0.5.
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				// Stored through owner.clampPixel into the element just after the site.
				owner.pixels[pixelPos0 + 1] = owner.clampPixel(average);

				// Site L reads the pixels one step left and right on its own row.
				d1 = owner.pixels[pixelPos1 - owner.step + 1];
				d2 = owner.pixels[pixelPos1 + owner.step + 1];
				d3 = owner.pixels[pixelPos1 - owner.step];
				d4 = owner.pixels[pixelPos1];
				d5 = owner.pixels[pixelPos1 + owner.step];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				// When d4 equals both d3 and d5 the corrections vanish and the result is the plain
				// mean of the two channel +1 neighbours; a site above both pushes both up, while
				// one lying between them pulls the two in opposite directions.
				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				// The write goes straight into owner.pixels, so any later read of this element
				// within the pass sees the new value.
				owner.pixels[pixelPos1 + 1] = owner.clampPixel(average);

				// Site U also works along the row.
				d1 = owner.pixels[pixelPos2 - owner.step + 1];
				d2 = owner.pixels[pixelPos2 + owner.step + 1];
				d3 = owner.pixels[pixelPos2 - owner.step];
				d4 = owner.pixels[pixelPos2];
				d5 = owner.pixels[pixelPos2 + owner.step];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				// Each site's computation is self-contained: every temporary is reassigned before
				// use, so no value carries over from site L into site U.
				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos2 + 1] = owner.clampPixel(average);

				// Site V returns to the column direction used for K.
				d1 = owner.pixels[pixelPos3 - owner.stride + 1];
				d2 = owner.pixels[pixelPos3 + owner.stride + 1];
				d3 = owner.pixels[pixelPos3 - owner.stride];
				d4 = owner.pixels[pixelPos3];
				d5 = owner.pixels[pixelPos3 + owner.stride];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				// Example: d1 0.5, d2 0.6, d3 0.5, d4 0.1, d5 0.5 give ratio ≈ 1.100, corrected
				// neighbours ≈ 0.06 and 0.16, and an average 0.11 lifted to the lower bound 0.5.
				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos3 + 1] = owner.clampPixel(average);
			}
			// Cancellation is checked once per block row, so after a cancel request the rest of
			// the current row of blocks is still written.
			if (isCancelled()) {return null;}
		}
		
		// second pass: fill channel +2 at eight sites from channels +1 and +2
		for (int i = startRow; i < endRow; i = i + 6) {
			// The second pass starts only after the first pass has covered every block row of the
			// range.
			int rowPos = i*owner.stride;
			for (int j = 6*owner.step; j < owner.stride - 6*owner.step; j = j + 6*owner.step) {
				region = j + rowPos;
				// Eight sites, A to H, get channel +2, processed in the order C, B, E, H, A, D, F,
				// G.
				int pixelPos0 = region + owner.offsetA;
				int pixelPos1 = region + owner.offsetB;
				int pixelPos2 = region + owner.offsetC;
				int pixelPos3 = region + owner.offsetD;
				int pixelPos4 = region + owner.offsetE;
				int pixelPos5 = region + owner.offsetF;
				int pixelPos6 = region + owner.offsetG;
				int pixelPos7 = region + owner.offsetH;
				// Here d1 and d2 read channel +2 and d3, d4, d5 read channel +1, so channel +1
				// takes the guiding role channel 0 had in the first pass.
				double diffX, diffY, chase, average, high, low;
				double d1, d2, d3, d4, d5;

				// Site C reads one step left and right.
				d1 = owner.pixels[pixelPos2 - owner.step + 2];
				d2 = owner.pixels[pixelPos2 + owner.step + 2];
				d3 = owner.pixels[pixelPos2 - owner.step + 1];
				d4 = owner.pixels[pixelPos2 + 1];
				d5 = owner.pixels[pixelPos2 + owner.step + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				// Example: channel +2 neighbours 0.3 and 0.5 with channel +1 at 0.4 on all three
				// pixels leave no correction and give 0.4.
				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				// The channel +1 read at C is whatever the array holds after the first pass,
				// either a value that pass wrote or one already there.
				owner.pixels[pixelPos2 + 2] = owner.clampPixel(average);

				// Site B, also along the row.
				d1 = owner.pixels[pixelPos1 - owner.step + 2];
				d2 = owner.pixels[pixelPos1 + owner.step + 2];
				d3 = owner.pixels[pixelPos1 - owner.step + 1];
				d4 = owner.pixels[pixelPos1 + 1];
				d5 = owner.pixels[pixelPos1 + owner.step + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos1 + 2] = owner.clampPixel(average);

				// Site E switches to the rows above and below.
				d1 = owner.pixels[pixelPos4 - owner.stride + 2];
				d2 = owner.pixels[pixelPos4 + owner.stride + 2];
				d3 = owner.pixels[pixelPos4 - owner.stride + 1];
				d4 = owner.pixels[pixelPos4 + 1];
				d5 = owner.pixels[pixelPos4 + owner.stride + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				// Example: d1 0.2, d2 0.4, d3 0.5, d4 0.6, d5 0.7 give ratio 0.60025 / 1.20025 ≈
				// 0.5; d1 becomes 0.25, d2 0.35, and the average 0.3 stays within [0.2, 0.4].
				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos4 + 2] = owner.clampPixel(average);

				// Site H, column direction.
				d1 = owner.pixels[pixelPos7 - owner.stride + 2];
				d2 = owner.pixels[pixelPos7 + owner.stride + 2];
				d3 = owner.pixels[pixelPos7 - owner.stride + 1];
				d4 = owner.pixels[pixelPos7 + 1];
				d5 = owner.pixels[pixelPos7 + owner.stride + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos7 + 2] = owner.clampPixel(average);

				// Site A, column direction.
				d1 = owner.pixels[pixelPos0 - owner.stride + 2];
				d2 = owner.pixels[pixelPos0 + owner.stride + 2];
				d3 = owner.pixels[pixelPos0 - owner.stride + 1];
				d4 = owner.pixels[pixelPos0 + 1];
				d5 = owner.pixels[pixelPos0 + owner.stride + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos0 + 2] = owner.clampPixel(average);

				// Site D, column direction; four of the eight sites use the column and four the
				// row.
				d1 = owner.pixels[pixelPos3 - owner.stride + 2];
				d2 = owner.pixels[pixelPos3 + owner.stride + 2];
				d3 = owner.pixels[pixelPos3 - owner.stride + 1];
				d4 = owner.pixels[pixelPos3 + 1];
				d5 = owner.pixels[pixelPos3 + owner.stride + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos3 + 2] = owner.clampPixel(average);

				// Site F goes back to the row.
				d1 = owner.pixels[pixelPos5 - owner.step + 2];
				d2 = owner.pixels[pixelPos5 + owner.step + 2];
				d3 = owner.pixels[pixelPos5 - owner.step + 1];
				d4 = owner.pixels[pixelPos5 + 1];
				d5 = owner.pixels[pixelPos5 + owner.step + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos5 + 2] = owner.clampPixel(average);

				// Site G, row direction, is the last channel +2 write of the block.
				d1 = owner.pixels[pixelPos6 - owner.step + 2];
				d2 = owner.pixels[pixelPos6 + owner.step + 2];
				d3 = owner.pixels[pixelPos6 - owner.step + 1];
				d4 = owner.pixels[pixelPos6 + 1];
				d5 = owner.pixels[pixelPos6 + owner.step + 1];

				diffY = d3 + d5;
				diffX = d1 + d2;

				diffY += 0.00025;
				diffX += 0.00025;

				high = d1;
				low = d2;
				if (d2 > d1) {high = d2; low = d1;}

				d1 += (1.0 * (d4 - d3) / diffY * (diffX));
				d2 += (1.0 * (d4 - d5) / diffY * (diffX));

				diffX = high - low;

				average = 0.5 * (d1 + d2);
				chase = low + diffX * 1.00;
				if (average > chase) average = chase;
				else
				{
					chase = low + diffX * 0;
					if (average < chase) average = chase;
				}

				owner.pixels[pixelPos6 + 2] = owner.clampPixel(average);
			}
			// Same per-row cancellation point as in the first pass.
			if (isCancelled()) {return null;}
		}
		
		// third pass: fill channel +1 at sixteen sites along the smaller gradient, then channel -1 from weighted neighbours
		for (int i = startRow; i < endRow; i = i + 6) {
			// The third pass begins only once every block row of the range has been through the
			// second pass.
			int rowPos = i*owner.stride;
			for (int j = 6*owner.step; j < owner.stride - 6*owner.step; j = j + 6*owner.step) {
				region = j + rowPos;
				int pixelPos0 = region + owner.offsetA;
				int pixelPos1 = region + owner.offsetB;
				int pixelPos2 = region + owner.offsetC;
				int pixelPos3 = region + owner.offsetD;
				int pixelPos4 = region + owner.offsetE;
				int pixelPos5 = region + owner.offsetF;
				int pixelPos6 = region + owner.offsetG;
				int pixelPos7 = region + owner.offsetH;
				// Sixteen sites are processed below, in the order 15, 27, 25, 17, 19, 9, 11, 21,
				// 20, 10, 8, 18, 16, 26, 14, 24, each first for channel +1 and then, after all
				// sixteen, for channel -1.
				int pixelPos8 = region + owner.offsetG2;
				int pixelPos9 = region + owner.offsetH2;
				int pixelPos10 = region + owner.offsetI;
				int pixelPos11 = region + owner.offsetJ;
				int pixelPos12 = region + owner.offsetK;
				int pixelPos13 = region + owner.offsetL;
				int pixelPos14 = region + owner.offsetM;
				int pixelPos15 = region + owner.offsetN;
				int pixelPos16 = region + owner.offsetO;
				int pixelPos17 = region + owner.offsetP;
				int pixelPos18 = region + owner.offsetQ;
				int pixelPos19 = region + owner.offsetR;
				int pixelPos20 = region + owner.offsetS;
				int pixelPos21 = region + owner.offsetT;
				int pixelPos22 = region + owner.offsetU;
				int pixelPos23 = region + owner.offsetV;
				int pixelPos24 = region + owner.offsetW;
				int pixelPos25 = region + owner.offsetX;
				int pixelPos26 = region + owner.offsetY;
				int pixelPos27 = region + owner.offsetZ;
				// left, right and centre are channel 0 values; the two gradients measure how much
				// channel 0 changes across the site along the row and down the column.
				double left, right, centre, gHorizontal, gVertical;

				left = owner.pixels[pixelPos15 - owner.step];
				right = owner.pixels[pixelPos15 + owner.step];
				centre = owner.pixels[pixelPos15];
				// Each gradient adds the first difference of the adjacent values to the second
				// difference 2c - c(-2) - c(+2) over values two away. Example: left 0.2, right
				// 0.6, centre 0.4, outer 0.1 and 0.7 give 0.4 + |0.8 - 0.8| = 0.4.
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos15 - 2*owner.step] - owner.pixels[pixelPos15 + 2*owner.step]);

				left = owner.pixels[pixelPos15 - owner.stride];
				right = owner.pixels[pixelPos15 + owner.stride];
				// Same measure down the column, reusing centre; with all five column values at 0.4
				// it is 0.
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos15 - 2*owner.stride] - owner.pixels[pixelPos15 + 2*owner.stride]);

				// The direction with the larger gradient is avoided: with 0.4 along the row and 0
				// down the column, the column branch runs. Exact ties, including flat areas where
				// both are 0, fall to the last branch, as do NaN gradients, since both comparisons
				// are then false.
				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos15 - owner.stride + 1];
					// For site 15 the column neighbours sit one row above and two rows below, so
					// d2 and d5 are read at +2*stride.
					double d2 = owner.pixels[pixelPos15 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos15 - owner.stride];
					double d4 = owner.pixels[pixelPos15];
					double d5 = owner.pixels[pixelPos15 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Same ratio correction as the first pass, channel 0 guiding channel +1; the
					// uneven distances carry no weight, so both corrected neighbours count
					// equally.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos15 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos15 - owner.step + 1];
					// Row neighbours of site 15 likewise sit one pixel left and two pixels right.
					double d2 = owner.pixels[pixelPos15 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos15 - owner.step];
					double d4 = owner.pixels[pixelPos15];
					double d5 = owner.pixels[pixelPos15 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Example: d1 0.3, d2 0.6, d3 0.3, d4 0.45, d5 0.6 give ratio 0.90025 /
					// 0.90025 = 1; both neighbours become 0.45, and 0.45 is stored.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos15 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos15 - owner.step + 1];
					// Each direction here reads exactly the neighbours its own branch above uses,
					// so a tie yields the mean of the two single-direction results.
					double d2 = owner.pixels[pixelPos15 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos15 - owner.step];
					double d4 = owner.pixels[pixelPos15];
					double d5 = owner.pixels[pixelPos15 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					// The row estimate, already clamped to its own neighbour range, is saved
					// before the column estimate reuses the same variables.
					double average2 = average;

					d1 = owner.pixels[pixelPos15 - owner.stride + 1];
					d2 = owner.pixels[pixelPos15 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos15 - owner.stride];
					d4 = owner.pixels[pixelPos15];
					d5 = owner.pixels[pixelPos15 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					// Example: row estimate 0.42 and column estimate 0.48 give 0.45, which still
					// passes through clampPixel.
					average = 0.5 * (average + average2);
					owner.pixels[pixelPos15 + 1] = owner.clampPixel(average);
				}

				// Site 27 repeats the test; its neighbours are spaced like site 15's, one back and
				// two forward in both directions.
				left = owner.pixels[pixelPos27 - owner.step];
				right = owner.pixels[pixelPos27 + owner.step];
				centre = owner.pixels[pixelPos27];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos27 - 2*owner.step] - owner.pixels[pixelPos27 + 2*owner.step]);

				left = owner.pixels[pixelPos27 - owner.stride];
				right = owner.pixels[pixelPos27 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos27 - 2*owner.stride] - owner.pixels[pixelPos27 + 2*owner.stride]);

				// Example: row values 0.3 and 0.3 beside a centre of 0.5, with 0.5 and 0.5 two
				// away, give gHorizontal 0; column values 0.2 and 0.6 with 0.1 and 0.9 two away
				// give gVertical 0.4, so the row branch further down is taken.
				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos27 - owner.stride + 1];
					double d2 = owner.pixels[pixelPos27 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos27 - owner.stride];
					double d4 = owner.pixels[pixelPos27];
					double d5 = owner.pixels[pixelPos27 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Example: both channel +1 neighbours at 0.2 fix the result at 0.2, since high
					// and low coincide.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos27 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos27 - owner.step + 1];
					double d2 = owner.pixels[pixelPos27 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos27 - owner.step];
					double d4 = owner.pixels[pixelPos27];
					double d5 = owner.pixels[pixelPos27 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos27 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos27 - owner.step + 1];
					double d2 = owner.pixels[pixelPos27 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos27 - owner.step];
					double d4 = owner.pixels[pixelPos27];
					double d5 = owner.pixels[pixelPos27 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos27 - owner.stride + 1];
					d2 = owner.pixels[pixelPos27 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos27 - owner.stride];
					d4 = owner.pixels[pixelPos27];
					d5 = owner.pixels[pixelPos27 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					// Equal weight goes to both directions; the size of the gradients plays no
					// part once the tie is found.
					average = 0.5 * (average + average2);
					owner.pixels[pixelPos27 + 1] = owner.clampPixel(average);
				}

				// Site 25, same spacing as sites 15 and 27.
				left = owner.pixels[pixelPos25 - owner.step];
				right = owner.pixels[pixelPos25 + owner.step];
				centre = owner.pixels[pixelPos25];
				// A spike shows only in the second difference: row values 0.5 beside a centre of
				// 0.8, with 0.5 two away, give 0 + |1.6 - 1.0| = 0.6.
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos25 - 2*owner.step] - owner.pixels[pixelPos25 + 2*owner.step]);

				left = owner.pixels[pixelPos25 - owner.stride];
				right = owner.pixels[pixelPos25 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos25 - 2*owner.stride] - owner.pixels[pixelPos25 + 2*owner.stride]);

				// Strict comparisons mean equal gradients never select a single direction.
				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos25 - owner.stride + 1];
					double d2 = owner.pixels[pixelPos25 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos25 - owner.stride];
					double d4 = owner.pixels[pixelPos25];
					double d5 = owner.pixels[pixelPos25 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Example: d1 0.3, d2 0.5, d3 0.6, d4 0.2, d5 0.6 give ratio ≈ 0.667 and
					// corrected neighbours ≈ 0.033 and 0.233; the average ≈ 0.133 is lifted to
					// low, 0.3.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos25 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos25 - owner.step + 1];
					// Row neighbours one pixel left and two pixels right.
					double d2 = owner.pixels[pixelPos25 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos25 - owner.step];
					double d4 = owner.pixels[pixelPos25];
					double d5 = owner.pixels[pixelPos25 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos25 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos25 - owner.step + 1];
					double d2 = owner.pixels[pixelPos25 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos25 - owner.step];
					double d4 = owner.pixels[pixelPos25];
					double d5 = owner.pixels[pixelPos25 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos25 - owner.stride + 1];
					d2 = owner.pixels[pixelPos25 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos25 - owner.stride];
					d4 = owner.pixels[pixelPos25];
					d5 = owner.pixels[pixelPos25 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					// Mean of two clamped estimates, so it lies between them and within the span
					// covering both neighbour ranges.
					average = 0.5 * (average + average2);
					owner.pixels[pixelPos25 + 1] = owner.clampPixel(average);
				}

				// Site 17 closes the group of four sites with one-back, two-forward spacing in
				// both directions.
				left = owner.pixels[pixelPos17 - owner.step];
				right = owner.pixels[pixelPos17 + owner.step];
				centre = owner.pixels[pixelPos17];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos17 - 2*owner.step] - owner.pixels[pixelPos17 + 2*owner.step]);

				left = owner.pixels[pixelPos17 - owner.stride];
				right = owner.pixels[pixelPos17 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos17 - 2*owner.stride] - owner.pixels[pixelPos17 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos17 - owner.stride + 1];
					// Column neighbours one row above, two below.
					double d2 = owner.pixels[pixelPos17 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos17 - owner.stride];
					double d4 = owner.pixels[pixelPos17];
					double d5 = owner.pixels[pixelPos17 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Example: with d3 equal to d4 only d2 is corrected: d1 0.4, d2 0.6, d3 0.3,
					// d4 0.3, d5 0.5 give ratio ≈ 1.250, d2 ≈ 0.35, and the average 0.375 is
					// lifted to 0.4.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos17 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos17 - owner.step + 1];
					// Row neighbours one left, two right.
					double d2 = owner.pixels[pixelPos17 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos17 - owner.step];
					double d4 = owner.pixels[pixelPos17];
					double d5 = owner.pixels[pixelPos17 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos17 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos17 - owner.step + 1];
					double d2 = owner.pixels[pixelPos17 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos17 - owner.step];
					double d4 = owner.pixels[pixelPos17];
					double d5 = owner.pixels[pixelPos17 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos17 - owner.stride + 1];
					d2 = owner.pixels[pixelPos17 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos17 - owner.stride];
					d4 = owner.pixels[pixelPos17];
					d5 = owner.pixels[pixelPos17 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos17 + 1] = owner.clampPixel(average);
				}

				// Site 19 starts a group of four sites (19, 9, 11, 21) whose column neighbours are
				// two rows above and one below, while their row neighbours stay one left and two
				// right.
				left = owner.pixels[pixelPos19 - owner.step];
				right = owner.pixels[pixelPos19 + owner.step];
				centre = owner.pixels[pixelPos19];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos19 - 2*owner.step] - owner.pixels[pixelPos19 + 2*owner.step]);

				left = owner.pixels[pixelPos19 - owner.stride];
				right = owner.pixels[pixelPos19 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos19 - 2*owner.stride] - owner.pixels[pixelPos19 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos19 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos19 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos19 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos19];
					double d5 = owner.pixels[pixelPos19 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Example: d1 0.6, d2 0.4, d3 0.5, d4 0.5, d5 0.3 leave d1 at 0.6 and raise d2
					// to ≈ 0.65 with ratio ≈ 1.250; the average 0.625 is capped at high, 0.6.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos19 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos19 - owner.step + 1];
					double d2 = owner.pixels[pixelPos19 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos19 - owner.step];
					double d4 = owner.pixels[pixelPos19];
					double d5 = owner.pixels[pixelPos19 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos19 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos19 - owner.step + 1];
					double d2 = owner.pixels[pixelPos19 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos19 - owner.step];
					double d4 = owner.pixels[pixelPos19];
					double d5 = owner.pixels[pixelPos19 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					// The column estimate reuses the two-up, one-down spacing of the column branch
					// above.
					d1 = owner.pixels[pixelPos19 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos19 + owner.stride + 1];
					d3 = owner.pixels[pixelPos19 - owner.stride * 2];
					d4 = owner.pixels[pixelPos19];
					d5 = owner.pixels[pixelPos19 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos19 + 1] = owner.clampPixel(average);
				}

				// Site 9, same mixed spacing as site 19.
				left = owner.pixels[pixelPos9 - owner.step];
				right = owner.pixels[pixelPos9 + owner.step];
				centre = owner.pixels[pixelPos9];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos9 - 2*owner.step] - owner.pixels[pixelPos9 + 2*owner.step]);

				left = owner.pixels[pixelPos9 - owner.stride];
				right = owner.pixels[pixelPos9 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos9 - 2*owner.stride] - owner.pixels[pixelPos9 + 2*owner.stride]);

				// Example: row values 0.3 and 0.5 beside a centre of 0.4, with 0.4 and 0.6 two
				// away, give 0.2 + 0.2 = 0.4; the same values down the column also give 0.4, so
				// neither strict test passes and both directions are averaged.
				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos9 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos9 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos9 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos9];
					double d5 = owner.pixels[pixelPos9 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Only channel 0 at the site and at the two chosen neighbours enters the
					// estimate; the gradient values serve just to pick the branch.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos9 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos9 - owner.step + 1];
					double d2 = owner.pixels[pixelPos9 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos9 - owner.step];
					double d4 = owner.pixels[pixelPos9];
					double d5 = owner.pixels[pixelPos9 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos9 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos9 - owner.step + 1];
					double d2 = owner.pixels[pixelPos9 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos9 - owner.step];
					double d4 = owner.pixels[pixelPos9];
					double d5 = owner.pixels[pixelPos9 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos9 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos9 + owner.stride + 1];
					d3 = owner.pixels[pixelPos9 - owner.stride * 2];
					d4 = owner.pixels[pixelPos9];
					d5 = owner.pixels[pixelPos9 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					// Example: with estimates 0.3 and 0.5 the value passed to clampPixel is 0.4.
					average = 0.5 * (average + average2);
					owner.pixels[pixelPos9 + 1] = owner.clampPixel(average);
				}

				// Site 11, mixed spacing as for sites 19 and 9.
				left = owner.pixels[pixelPos11 - owner.step];
				right = owner.pixels[pixelPos11 + owner.step];
				centre = owner.pixels[pixelPos11];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos11 - 2*owner.step] - owner.pixels[pixelPos11 + 2*owner.step]);

				left = owner.pixels[pixelPos11 - owner.stride];
				right = owner.pixels[pixelPos11 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos11 - 2*owner.stride] - owner.pixels[pixelPos11 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos11 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos11 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos11 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos11];
					double d5 = owner.pixels[pixelPos11 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos11 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos11 - owner.step + 1];
					// Row neighbours one left, two right.
					double d2 = owner.pixels[pixelPos11 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos11 - owner.step];
					double d4 = owner.pixels[pixelPos11];
					double d5 = owner.pixels[pixelPos11 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos11 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos11 - owner.step + 1];
					double d2 = owner.pixels[pixelPos11 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos11 - owner.step];
					double d4 = owner.pixels[pixelPos11];
					double d5 = owner.pixels[pixelPos11 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos11 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos11 + owner.stride + 1];
					d3 = owner.pixels[pixelPos11 - owner.stride * 2];
					d4 = owner.pixels[pixelPos11];
					d5 = owner.pixels[pixelPos11 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos11 + 1] = owner.clampPixel(average);
				}

				// Site 21 is the last of the mixed-spacing group.
				left = owner.pixels[pixelPos21 - owner.step];
				right = owner.pixels[pixelPos21 + owner.step];
				centre = owner.pixels[pixelPos21];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos21 - 2*owner.step] - owner.pixels[pixelPos21 + 2*owner.step]);

				left = owner.pixels[pixelPos21 - owner.stride];
				right = owner.pixels[pixelPos21 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos21 - 2*owner.stride] - owner.pixels[pixelPos21 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos21 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos21 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos21 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos21];
					double d5 = owner.pixels[pixelPos21 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos21 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos21 - owner.step + 1];
					double d2 = owner.pixels[pixelPos21 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos21 - owner.step];
					double d4 = owner.pixels[pixelPos21];
					double d5 = owner.pixels[pixelPos21 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos21 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos21 - owner.step + 1];
					double d2 = owner.pixels[pixelPos21 + owner.step * 2 + 1];
					double d3 = owner.pixels[pixelPos21 - owner.step];
					double d4 = owner.pixels[pixelPos21];
					double d5 = owner.pixels[pixelPos21 + owner.step * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos21 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos21 + owner.stride + 1];
					d3 = owner.pixels[pixelPos21 - owner.stride * 2];
					d4 = owner.pixels[pixelPos21];
					d5 = owner.pixels[pixelPos21 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos21 + 1] = owner.clampPixel(average);
				}

				// Site 20 starts a group of four sites (20, 10, 8, 18) whose neighbours are two
				// back and one forward in both directions.
				left = owner.pixels[pixelPos20 - owner.step];
				right = owner.pixels[pixelPos20 + owner.step];
				centre = owner.pixels[pixelPos20];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos20 - 2*owner.step] - owner.pixels[pixelPos20 + 2*owner.step]);

				left = owner.pixels[pixelPos20 - owner.stride];
				right = owner.pixels[pixelPos20 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos20 - 2*owner.stride] - owner.pixels[pixelPos20 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos20 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos20 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos20 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos20];
					double d5 = owner.pixels[pixelPos20 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos20 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos20 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos20 + owner.step + 1];
					double d3 = owner.pixels[pixelPos20 - owner.step * 2];
					double d4 = owner.pixels[pixelPos20];
					double d5 = owner.pixels[pixelPos20 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					// Example: d1 0.25, d2 0.35 with channel 0 at 0.4 on all three pixels give no
					// correction and store 0.3.
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos20 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos20 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos20 + owner.step + 1];
					double d3 = owner.pixels[pixelPos20 - owner.step * 2];
					double d4 = owner.pixels[pixelPos20];
					double d5 = owner.pixels[pixelPos20 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos20 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos20 + owner.stride + 1];
					d3 = owner.pixels[pixelPos20 - owner.stride * 2];
					d4 = owner.pixels[pixelPos20];
					d5 = owner.pixels[pixelPos20 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos20 + 1] = owner.clampPixel(average);
				}

				// Site 10, spacing two back and one forward in both directions.
				left = owner.pixels[pixelPos10 - owner.step];
				right = owner.pixels[pixelPos10 + owner.step];
				centre = owner.pixels[pixelPos10];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos10 - 2*owner.step] - owner.pixels[pixelPos10 + 2*owner.step]);

				left = owner.pixels[pixelPos10 - owner.stride];
				right = owner.pixels[pixelPos10 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos10 - 2*owner.stride] - owner.pixels[pixelPos10 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos10 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos10 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos10 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos10];
					double d5 = owner.pixels[pixelPos10 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos10 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos10 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos10 + owner.step + 1];
					double d3 = owner.pixels[pixelPos10 - owner.step * 2];
					double d4 = owner.pixels[pixelPos10];
					double d5 = owner.pixels[pixelPos10 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos10 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos10 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos10 + owner.step + 1];
					double d3 = owner.pixels[pixelPos10 - owner.step * 2];
					double d4 = owner.pixels[pixelPos10];
					double d5 = owner.pixels[pixelPos10 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos10 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos10 + owner.stride + 1];
					d3 = owner.pixels[pixelPos10 - owner.stride * 2];
					d4 = owner.pixels[pixelPos10];
					d5 = owner.pixels[pixelPos10 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos10 + 1] = owner.clampPixel(average);
				}

				// Site 8, same spacing as sites 20 and 10.
				left = owner.pixels[pixelPos8 - owner.step];
				right = owner.pixels[pixelPos8 + owner.step];
				centre = owner.pixels[pixelPos8];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos8 - 2*owner.step] - owner.pixels[pixelPos8 + 2*owner.step]);

				left = owner.pixels[pixelPos8 - owner.stride];
				right = owner.pixels[pixelPos8 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos8 - 2*owner.stride] - owner.pixels[pixelPos8 + 2*owner.stride]);

				// The gradients use symmetric ±1 and ±2 spacing at every site, even where the
				// interpolation that follows reads uneven neighbours.
				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos8 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos8 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos8 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos8];
					double d5 = owner.pixels[pixelPos8 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos8 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos8 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos8 + owner.step + 1];
					double d3 = owner.pixels[pixelPos8 - owner.step * 2];
					double d4 = owner.pixels[pixelPos8];
					double d5 = owner.pixels[pixelPos8 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos8 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos8 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos8 + owner.step + 1];
					double d3 = owner.pixels[pixelPos8 - owner.step * 2];
					double d4 = owner.pixels[pixelPos8];
					double d5 = owner.pixels[pixelPos8 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos8 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos8 + owner.stride + 1];
					d3 = owner.pixels[pixelPos8 - owner.stride * 2];
					d4 = owner.pixels[pixelPos8];
					d5 = owner.pixels[pixelPos8 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos8 + 1] = owner.clampPixel(average);
				}

				// Site 18 closes the two-back, one-forward group.
				left = owner.pixels[pixelPos18 - owner.step];
				right = owner.pixels[pixelPos18 + owner.step];
				centre = owner.pixels[pixelPos18];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos18 - 2*owner.step] - owner.pixels[pixelPos18 + 2*owner.step]);

				left = owner.pixels[pixelPos18 - owner.stride];
				right = owner.pixels[pixelPos18 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos18 - 2*owner.stride] - owner.pixels[pixelPos18 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos18 - owner.stride * 2 + 1];
					double d2 = owner.pixels[pixelPos18 + owner.stride + 1];
					double d3 = owner.pixels[pixelPos18 - owner.stride * 2];
					double d4 = owner.pixels[pixelPos18];
					double d5 = owner.pixels[pixelPos18 + owner.stride];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos18 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos18 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos18 + owner.step + 1];
					double d3 = owner.pixels[pixelPos18 - owner.step * 2];
					double d4 = owner.pixels[pixelPos18];
					double d5 = owner.pixels[pixelPos18 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos18 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos18 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos18 + owner.step + 1];
					double d3 = owner.pixels[pixelPos18 - owner.step * 2];
					double d4 = owner.pixels[pixelPos18];
					double d5 = owner.pixels[pixelPos18 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos18 - owner.stride * 2 + 1];
					d2 = owner.pixels[pixelPos18 + owner.stride + 1];
					d3 = owner.pixels[pixelPos18 - owner.stride * 2];
					d4 = owner.pixels[pixelPos18];
					d5 = owner.pixels[pixelPos18 + owner.stride];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos18 + 1] = owner.clampPixel(average);
				}

				// Site 16 starts the last group (16, 26, 14, 24): column neighbours one above and
				// two below, row neighbours two left and one right.
				left = owner.pixels[pixelPos16 - owner.step];
				right = owner.pixels[pixelPos16 + owner.step];
				centre = owner.pixels[pixelPos16];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos16 - 2*owner.step] - owner.pixels[pixelPos16 + 2*owner.step]);

				left = owner.pixels[pixelPos16 - owner.stride];
				right = owner.pixels[pixelPos16 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos16 - 2*owner.stride] - owner.pixels[pixelPos16 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos16 - owner.stride + 1];
					double d2 = owner.pixels[pixelPos16 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos16 - owner.stride];
					double d4 = owner.pixels[pixelPos16];
					double d5 = owner.pixels[pixelPos16 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos16 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos16 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos16 + owner.step + 1];
					double d3 = owner.pixels[pixelPos16 - owner.step * 2];
					double d4 = owner.pixels[pixelPos16];
					double d5 = owner.pixels[pixelPos16 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos16 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos16 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos16 + owner.step + 1];
					double d3 = owner.pixels[pixelPos16 - owner.step * 2];
					double d4 = owner.pixels[pixelPos16];
					double d5 = owner.pixels[pixelPos16 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos16 - owner.stride + 1];
					d2 = owner.pixels[pixelPos16 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos16 - owner.stride];
					d4 = owner.pixels[pixelPos16];
					d5 = owner.pixels[pixelPos16 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos16 + 1] = owner.clampPixel(average);
				}

				// Site 26, same spacing as site 16.
				left = owner.pixels[pixelPos26 - owner.step];
				right = owner.pixels[pixelPos26 + owner.step];
				centre = owner.pixels[pixelPos26];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos26 - 2*owner.step] - owner.pixels[pixelPos26 + 2*owner.step]);

				left = owner.pixels[pixelPos26 - owner.stride];
				right = owner.pixels[pixelPos26 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos26 - 2*owner.stride] - owner.pixels[pixelPos26 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos26 - owner.stride + 1];
					double d2 = owner.pixels[pixelPos26 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos26 - owner.stride];
					double d4 = owner.pixels[pixelPos26];
					double d5 = owner.pixels[pixelPos26 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos26 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos26 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos26 + owner.step + 1];
					double d3 = owner.pixels[pixelPos26 - owner.step * 2];
					double d4 = owner.pixels[pixelPos26];
					double d5 = owner.pixels[pixelPos26 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos26 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos26 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos26 + owner.step + 1];
					double d3 = owner.pixels[pixelPos26 - owner.step * 2];
					double d4 = owner.pixels[pixelPos26];
					double d5 = owner.pixels[pixelPos26 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos26 - owner.stride + 1];
					d2 = owner.pixels[pixelPos26 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos26 - owner.stride];
					d4 = owner.pixels[pixelPos26];
					d5 = owner.pixels[pixelPos26 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					// Example: row estimate 0.2 and column estimate 0.26 give 0.23 before
					// clampPixel.
					average = 0.5 * (average + average2);
					owner.pixels[pixelPos26 + 1] = owner.clampPixel(average);
				}

				// Site 14, spacing as for sites 16 and 26.
				left = owner.pixels[pixelPos14 - owner.step];
				right = owner.pixels[pixelPos14 + owner.step];
				centre = owner.pixels[pixelPos14];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos14 - 2*owner.step] - owner.pixels[pixelPos14 + 2*owner.step]);

				left = owner.pixels[pixelPos14 - owner.stride];
				right = owner.pixels[pixelPos14 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos14 - 2*owner.stride] - owner.pixels[pixelPos14 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos14 - owner.stride + 1];
					double d2 = owner.pixels[pixelPos14 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos14 - owner.stride];
					double d4 = owner.pixels[pixelPos14];
					double d5 = owner.pixels[pixelPos14 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos14 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos14 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos14 + owner.step + 1];
					double d3 = owner.pixels[pixelPos14 - owner.step * 2];
					double d4 = owner.pixels[pixelPos14];
					double d5 = owner.pixels[pixelPos14 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos14 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos14 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos14 + owner.step + 1];
					double d3 = owner.pixels[pixelPos14 - owner.step * 2];
					double d4 = owner.pixels[pixelPos14];
					double d5 = owner.pixels[pixelPos14 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos14 - owner.stride + 1];
					d2 = owner.pixels[pixelPos14 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos14 - owner.stride];
					d4 = owner.pixels[pixelPos14];
					d5 = owner.pixels[pixelPos14 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					owner.pixels[pixelPos14 + 1] = owner.clampPixel(average);
				}

				// Site 24 is the sixteenth and final channel +1 site of the block.
				left = owner.pixels[pixelPos24 - owner.step];
				right = owner.pixels[pixelPos24 + owner.step];
				centre = owner.pixels[pixelPos24];
				gHorizontal = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos24 - 2*owner.step] - owner.pixels[pixelPos24 + 2*owner.step]);

				left = owner.pixels[pixelPos24 - owner.stride];
				right = owner.pixels[pixelPos24 + owner.stride];
				gVertical = Math.abs(left - right) + Math.abs(2.0*centre - owner.pixels[pixelPos24 - 2*owner.stride] - owner.pixels[pixelPos24 + 2*owner.stride]);

				if (gHorizontal > gVertical) {
					// vertical interpolation
					double d1 = owner.pixels[pixelPos24 - owner.stride + 1];
					double d2 = owner.pixels[pixelPos24 + owner.stride * 2 + 1];
					double d3 = owner.pixels[pixelPos24 - owner.stride];
					double d4 = owner.pixels[pixelPos24];
					double d5 = owner.pixels[pixelPos24 + owner.stride * 2];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos24 + 1] = owner.clampPixel(average);
				} else if (gVertical > gHorizontal) {
					// horizontal interpolation
					double d1 = owner.pixels[pixelPos24 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos24 + owner.step + 1];
					double d3 = owner.pixels[pixelPos24 - owner.step * 2];
					double d4 = owner.pixels[pixelPos24];
					double d5 = owner.pixels[pixelPos24 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					owner.pixels[pixelPos24 + 1] = owner.clampPixel(average);
				} else {
					// average of both directions
					double d1 = owner.pixels[pixelPos24 - owner.step * 2 + 1];
					double d2 = owner.pixels[pixelPos24 + owner.step + 1];
					double d3 = owner.pixels[pixelPos24 - owner.step * 2];
					double d4 = owner.pixels[pixelPos24];
					double d5 = owner.pixels[pixelPos24 + owner.step];
					double diffY = d3 + d5;
					diffY += 0.00025;
					double diffX = d1 + d2;
					diffX += 0.00025;
					double high = d1;
					double low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					double average = 0.5 * (d1 + d2);
					double chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}
					double average2 = average;

					d1 = owner.pixels[pixelPos24 - owner.stride + 1];
					d2 = owner.pixels[pixelPos24 + owner.stride * 2 + 1];
					d3 = owner.pixels[pixelPos24 - owner.stride];
					d4 = owner.pixels[pixelPos24];
					d5 = owner.pixels[pixelPos24 + owner.stride * 2];
					diffY = d3 + d5;
					diffY += 0.00025;
					diffX = d1 + d2;
					diffX += 0.00025;
					high = d1;
					low = d2;
					if (d2 > d1) {high = d2; low = d1;}
					d1 += (1.0 * (d4 - d3) / diffY * (diffX));
					d2 += (1.0 * (d4 - d5) / diffY * (diffX));
					diffX = high - low;
					average = 0.5 * (d1 + d2);
					chase = low + diffX * 1.00;
					if (average > chase) average = chase;
					else
					{
						chase = low + diffX * 0;
						if (average < chase) average = chase;
					}

					average = 0.5 * (average + average2);
					// This write completes channel +1 for the block's sixteen sites; their channel
					// -1 values follow.
					owner.pixels[pixelPos24 + 1] = owner.clampPixel(average);
				}

				// channel -1 from weighted neighbours
				owner.pixels[pixelPos15 - 1] = owner.blend((2.0 * owner.pixels[pixelPos15 - 1 - owner.stride] + 2.0 * owner.pixels[pixelPos15 - 1 - owner.step] + owner.pixels[pixelPos15 - 1 + 2*owner.stride] + owner.pixels[pixelPos15 - 1 + 2*owner.step]) / 6.0, 1.0);
				// Each channel -1 value is a weighted mean of channel -1 at four neighbours,
				// weight 2 for the two one away and weight 1 for the two two away, divided by 6
				// since the weights sum to 6; the result passes through owner.blend with 1.0.
				// Example: near values 0.3 and 0.3 with far values 0.6 and 0.6 give 2.4 / 6 = 0.4.
				owner.pixels[pixelPos27 - 1] = owner.blend((2.0 * owner.pixels[pixelPos27 - 1 - owner.stride] + 2.0 * owner.pixels[pixelPos27 - 1 - owner.step] + owner.pixels[pixelPos27 - 1 + 2*owner.stride] + owner.pixels[pixelPos27 - 1 + 2*owner.step]) / 6.0, 1.0);
				// Sites 25 and 17 take the same shape: close neighbours one row up and one pixel
				// left, far ones two rows down and two pixels right, matching the spacing their
				// channel +1 step used.
				owner.pixels[pixelPos25 - 1] = owner.blend((2.0 * owner.pixels[pixelPos25 - 1 - owner.stride] + 2.0 * owner.pixels[pixelPos25 - 1 - owner.step] + owner.pixels[pixelPos25 - 1 + 2*owner.stride] + owner.pixels[pixelPos25 - 1 + 2*owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos17 - 1] = owner.blend((2.0 * owner.pixels[pixelPos17 - 1 - owner.stride] + 2.0 * owner.pixels[pixelPos17 - 1 - owner.step] + owner.pixels[pixelPos17 - 1 + 2*owner.stride] + owner.pixels[pixelPos17 - 1 + 2*owner.step]) / 6.0, 1.0);
				// For sites 19, 9, 11 and 21 the close neighbours are one pixel left and one row
				// below, the far ones two rows above and two pixels right. Example: all four at
				// 0.5 give exactly 0.5 before blend.
				owner.pixels[pixelPos19 - 1] = owner.blend((owner.pixels[pixelPos19 - 1 - 2*owner.stride] + 2.0 * owner.pixels[pixelPos19 - 1 - owner.step] + 2.0 * owner.pixels[pixelPos19 - 1 + owner.stride] + owner.pixels[pixelPos19 - 1 + 2*owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos9 - 1] = owner.blend((owner.pixels[pixelPos9 - 1 - 2*owner.stride] + 2.0 * owner.pixels[pixelPos9 - 1 - owner.step] + 2.0 * owner.pixels[pixelPos9 - 1 + owner.stride] + owner.pixels[pixelPos9 - 1 + 2*owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos11 - 1] = owner.blend((owner.pixels[pixelPos11 - 1 - 2*owner.stride] + 2.0 * owner.pixels[pixelPos11 - 1 - owner.step] + 2.0 * owner.pixels[pixelPos11 - 1 + owner.stride] + owner.pixels[pixelPos11 - 1 + 2*owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos21 - 1] = owner.blend((owner.pixels[pixelPos21 - 1 - 2*owner.stride] + 2.0 * owner.pixels[pixelPos21 - 1 - owner.step] + 2.0 * owner.pixels[pixelPos21 - 1 + owner.stride] + owner.pixels[pixelPos21 - 1 + 2*owner.step]) / 6.0, 1.0);
				// For sites 20, 10, 8 and 18 the close neighbours are one row below and one pixel
				// right, the far ones two rows above and two pixels left. Example: close 0.6 and
				// 0.2, far 0.0 and 0.4 give 2.0 / 6 ≈ 0.333.
				owner.pixels[pixelPos20 - 1] = owner.blend((owner.pixels[pixelPos20 - 1 - 2*owner.stride] + owner.pixels[pixelPos20 - 1 - 2*owner.step] + 2.0 * owner.pixels[pixelPos20 - 1 + owner.stride] + 2.0 * owner.pixels[pixelPos20 - 1 + owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos10 - 1] = owner.blend((owner.pixels[pixelPos10 - 1 - 2*owner.stride] + owner.pixels[pixelPos10 - 1 - 2*owner.step] + 2.0 * owner.pixels[pixelPos10 - 1 + owner.stride] + 2.0 * owner.pixels[pixelPos10 - 1 + owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos8 - 1] = owner.blend((owner.pixels[pixelPos8 - 1 - 2*owner.stride] + owner.pixels[pixelPos8 - 1 - 2*owner.step] + 2.0 * owner.pixels[pixelPos8 - 1 + owner.stride] + 2.0 * owner.pixels[pixelPos8 - 1 + owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos18 - 1] = owner.blend((owner.pixels[pixelPos18 - 1 - 2*owner.stride] + owner.pixels[pixelPos18 - 1 - 2*owner.step] + 2.0 * owner.pixels[pixelPos18 - 1 + owner.stride] + 2.0 * owner.pixels[pixelPos18 - 1 + owner.step]) / 6.0, 1.0);
				// For sites 16, 26, 14 and 24 the close neighbours are one row above and one pixel
				// right, the far ones two pixels left and two rows below. Example: close 0.9 and
				// 0.9, far 0.3 and 0.3 give 4.2 / 6 = 0.7.
				owner.pixels[pixelPos16 - 1] = owner.blend((2.0 * owner.pixels[pixelPos16 - 1 - owner.stride] + owner.pixels[pixelPos16 - 1 - 2*owner.step] + owner.pixels[pixelPos16 - 1 + 2*owner.stride] + 2.0 * owner.pixels[pixelPos16 - 1 + owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos26 - 1] = owner.blend((2.0 * owner.pixels[pixelPos26 - 1 - owner.stride] + owner.pixels[pixelPos26 - 1 - 2*owner.step] + owner.pixels[pixelPos26 - 1 + 2*owner.stride] + 2.0 * owner.pixels[pixelPos26 - 1 + owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos14 - 1] = owner.blend((2.0 * owner.pixels[pixelPos14 - 1 - owner.stride] + owner.pixels[pixelPos14 - 1 - 2*owner.step] + owner.pixels[pixelPos14 - 1 + 2*owner.stride] + 2.0 * owner.pixels[pixelPos14 - 1 + owner.step]) / 6.0, 1.0);
				owner.pixels[pixelPos24 - 1] = owner.blend((2.0 * owner.pixels[pixelPos24 - 1 - owner.stride] + owner.pixels[pixelPos24 - 1 - 2*owner.step] + owner.pixels[pixelPos24 - 1 + 2*owner.stride] + 2.0 * owner.pixels[pixelPos24 - 1 + owner.step]) / 6.0, 1.0);
			}
			// Per-row cancellation point for the third pass.
			if (isCancelled()) {return null;}
		}

		// A cancel that arrives during the last block row still skips the final progress update.
		if (isCancelled()) {return null;}
		// Reached only when all three passes covered the whole range without cancellation.
		setProgress(100);
		// The result is the modified owner.pixels, so nothing is returned.
		return null;
	}

	/**
	 * Runs on the event dispatch thread after the background work ends or is cancelled. get()
	 * rethrows whatever ended that work: an ExecutionException wrapping an exception thrown from
	 * runDemosaic goes to ErrorReporter.report with a fixed label string, while cancellation and
	 * interruption are ignored, so a cancelled run leaves no report.
	 */
	@Override
	public void done() 
	{
		// done is invoked only after the background work has ended, so get() returns at once
		// instead of waiting.
		try {get();} 
		catch (final InterruptedException ie) {} 
		catch (final ExecutionException ee) {ErrorReporter.report(ee, new String("DoubleAdaptiveXTransRedBlueDemosaicWorker"));}
		catch (final CancellationException ce) {}
	}

	/**
	 * SwingWorker.execute calls this on a worker thread; it just delegates, and the null it
	 * returns is what get() yields in done.
	 */
	@Override
	protected Object doInBackground() {
		return runDemosaic();
	}
}
