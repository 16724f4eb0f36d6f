/*
 * Fills in missing colour samples in place in the owner's shared pixel array for one band of rows,
 * working on a SwingWorker background thread. The constructor narrows the band so it keeps a
 * six-row margin inside the image. doInBackground then calls computeDemosaic, which walks the band
 * in blocks of 6 rows by 6 pixels three times, in a fixed order: two-neighbour means for channel
 * 1, two-neighbour means for channel 2, then 2:2:1:1 weighted means for the other channel 1
 * positions. Each estimate passes through XtransImage.remap with XtransImage.lookup before it is
 * stored. Cancellation is checked after each block row, and done reports any exception thrown by
 * the background work.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**********************************************************************
 *                                                                    *
 *  S   P   L   I   T    W   O   R   K   E   R   S                    *
 *                                                                    *
 *  Fujifilm X-Trans bilinear demosaicing with SwingWorker threads    *
 *  Algorithm: missing samples are weighted means of their neighbours *
 *                                                                    *
 *********************************************************************/

class ShortBilinearXtransDemosaicWorker2 extends SwingWorker {
	/**
	 * Supplies the pixel array, height, strides and per-block position offsets; every estimate is
	 * written straight into owner.pixels, so the worker holds no image data of its own.
	 */
	final ShortXTransDemosaic owner;
	
	/**
	 * First row of the band, inclusive, never below 6 after construction.
	 */
	private int startRow;
	/**
	 * Exclusive bound on block start rows: a block is started only while its first row is below
	 * this value.
	 */
	private int endRow;
	
	/**
	 * If the range lies wholly inside a margin, the clamped start is not below the clamped end.
	 * For example, rows 0 to 4 become 6 to 4, so no block runs and progress goes from 1 straight
	 * to 100.
	 */
	ShortBilinearXtransDemosaicWorker2(ShortXTransDemosaic imgClass, int startRow, int endRow) {
		// Constructor for splits
		owner = imgClass;
		this.startRow = startRow;
		// Keeps six rows above the band for the reads that reach up to two rows above a position.
		// A startRow of 0 becomes 6, which is also a multiple of 6.
		if (this.startRow < 6) {
			this.startRow = 6;
		}
		this.endRow = endRow;
		// Same margin at the bottom. With height 4000 and endRow 4000 the bound becomes 3994, so
		// block starts run 6, 12, … 3990, and 3996 is skipped.
		if (this.endRow > owner.height - 6) {
			this.endRow = owner.height - 6;
		}
	}
	
	/**
	 * Block starts are startRow, startRow + 6, and so on, and the owner's offsets are added to
	 * each start unchanged. Bands that must share one pattern phase therefore need start rows that
	 * differ by a multiple of 6. The method returns null whether it finishes or is cancelled.
	 */
	protected Void computeDemosaic() {
		// Applies the bilinear demosaic to the rows of this split,
		// one 6x6 X-Trans block at a time. Called from doInBackground.
		if (isCancelled()) {
			return null;
		}
		// Progress is only ever set to 1 here and to 100 at the end, so a cancelled run stops at
		// 1.
		setProgress(1);
		// Channel 1: mean of the two vertical or horizontal neighbours
		for (int row = startRow; row < endRow; row += 6) {
			// Array index of the row's first entry; rowStride is the number of array entries per
			// image row, so ±rowStride moves one row up or down.
			int rowBase = owner.rowStride * row;
			// Columns advance one block at a time, six steps of colStep entries each, and skip one
			// block at each side. This gives a horizontal margin to match the vertical one, since
			// ±colStep moves one pixel left or right.
			for (int column = 6 * owner.colStep; column < owner.rowStride - (6 * owner.colStep); column += 6 * owner.colStep) {
				// Block origin. Each position below is this origin plus a fixed owner offset, so
				// the offsets decide where in the 6x6 pattern each estimate lands.
				int cRowColumn = rowBase + column;
				// The +1 below selects the channel-1 sample of the pixel. Each neighbour is masked
				// to its low 16 bits, so it reads as 0 to 65535, and the integer mean truncates.
				// For example, neighbours 101 and 104 give 205 / 2 = 102 before remapping.
				int certainRedA = cRowColumn + owner.offK;
				int certainRedB = cRowColumn + owner.offL;
				int certainRedC = cRowColumn + owner.offU;
				int certainRedD = cRowColumn + owner.offV;

				// k position
				owner.pixels[certainRedA + 1] = XtransImage.remap((
					(owner.pixels[certainRedA + 1 - owner.rowStride] & 0xFFFF) + 
					(owner.pixels[certainRedA + 1 + owner.rowStride] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// l position
				owner.pixels[certainRedB + 1] = XtransImage.remap((
					(owner.pixels[certainRedB + 1 - owner.colStep] & 0xFFFF) + 
					(owner.pixels[certainRedB + 1 + owner.colStep] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// u position
				owner.pixels[certainRedC + 1] = XtransImage.remap((
					(owner.pixels[certainRedC + 1 - owner.colStep] & 0xFFFF) + 
					(owner.pixels[certainRedC + 1 + owner.colStep] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// v position
				owner.pixels[certainRedD + 1] = XtransImage.remap((
					(owner.pixels[certainRedD + 1 - owner.rowStride] & 0xFFFF) + 
					(owner.pixels[certainRedD + 1 + owner.rowStride] & 0xFFFF) ) / 2, XtransImage.lookup);
			}
			// Check for abort
			if (isCancelled()) {
				// Returning here leaves the block rows already done in this pass written, and
				// leaves the later passes unstarted.
				return null;
			}
		}
		// Channel 2: mean of the two vertical or horizontal neighbours
		for (int row = startRow; row < endRow; row += 6) {
			int rowBase = owner.rowStride * row;
			for (int column = 6 * owner.colStep; column < owner.rowStride - (6 * owner.colStep); column += 6 * owner.colStep) {
				int cRowColumn = rowBase + column;
				// The +2 below selects the channel-2 sample. Each of the eight positions averages
				// its two neighbours on one line, either left and right or above and below, the
				// same way as the first pass.
				int arBlue = cRowColumn + owner.offBlueA;
				int brBlue = cRowColumn + owner.offBlueB;
				int crBlue = cRowColumn + owner.offBlueC;
				int drBlue = cRowColumn + owner.offBlueD;
				int erBlue = cRowColumn + owner.offBlueE;
				int frBlue = cRowColumn + owner.offBlueF;
				int grBlue = cRowColumn + owner.offBlueG;
				int hrBlue = cRowColumn + owner.offBlueH;

				// c position
				owner.pixels[crBlue + 2] = XtransImage.remap((
					(owner.pixels[crBlue + 2 - owner.colStep] & 0xFFFF) + 
					(owner.pixels[crBlue + 2 + owner.colStep] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// b position
				owner.pixels[brBlue + 2] = XtransImage.remap((
					(owner.pixels[brBlue + 2 - owner.colStep] & 0xFFFF) + 
					(owner.pixels[brBlue + 2 + owner.colStep] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// e position
				owner.pixels[erBlue + 2] = XtransImage.remap((
					(owner.pixels[erBlue + 2 - owner.rowStride] & 0xFFFF) + 
					(owner.pixels[erBlue + 2 + owner.rowStride] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// h position
				owner.pixels[hrBlue + 2] = XtransImage.remap((
					(owner.pixels[hrBlue + 2 - owner.rowStride] & 0xFFFF) + 
					(owner.pixels[hrBlue + 2 + owner.rowStride] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// a position
				owner.pixels[arBlue + 2] = XtransImage.remap((
					(owner.pixels[arBlue + 2 - owner.rowStride] & 0xFFFF) + 
					(owner.pixels[arBlue + 2 + owner.rowStride] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// d position
				owner.pixels[drBlue + 2] = XtransImage.remap((
					(owner.pixels[drBlue + 2 - owner.rowStride] & 0xFFFF) + 
					(owner.pixels[drBlue + 2 + owner.rowStride] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// f position
				owner.pixels[frBlue + 2] = XtransImage.remap((
					(owner.pixels[frBlue + 2 - owner.colStep] & 0xFFFF) + 
					(owner.pixels[frBlue + 2 + owner.colStep] & 0xFFFF) ) / 2, XtransImage.lookup);
				
				// g position
				owner.pixels[grBlue + 2] = XtransImage.remap((
					(owner.pixels[grBlue + 2 - owner.colStep] & 0xFFFF) + 
					(owner.pixels[grBlue + 2 + owner.colStep] & 0xFFFF) ) / 2, XtransImage.lookup);
			}
			// Check for abort
			if (isCancelled()) {
				return null;
			}
		}
		// Channel 1: weighted mean of four neighbours (weights 2, 2, 1, 1)
		for (int row = startRow; row < endRow; row += 6) {
			int rowBase = owner.rowStride * row;
			for (int column = 6 * owner.colStep; column < owner.rowStride - (6 * owner.colStep); column += 6 * owner.colStep) {
				int cRowColumn = rowBase + column;
				// This pass runs after the first pass over the same blocks, so any neighbour the
				// first pass wrote already holds its estimate when it is read here. Each estimate
				// is (2a + 2b + c + d) / 6, where the near neighbours one step away weigh 2 and
				// the far ones two steps away weigh 1. For example, 2*100 + 2*110 + 90 + 130 =
				// 640, and 640 / 6 truncates to 106. The largest possible sum, 6 * 65535 = 393210,
				// fits easily in an int.
				int grgRed = cRowColumn + owner.offG;
				int hrgRed = cRowColumn + owner.offH;
				int irgRed = cRowColumn + owner.offI;
				int jrgRed = cRowColumn + owner.offJ;
				int krgRed = cRowColumn + owner.offK;
				int lrgRed = cRowColumn + owner.offL;
				int mrgRed = cRowColumn + owner.offM;
				int nrgRed = cRowColumn + owner.offN;
				int orgRed = cRowColumn + owner.offO;
				int prgRed = cRowColumn + owner.offP;
				int qrgRed = cRowColumn + owner.offQ;
				int rrgRed = cRowColumn + owner.offR;
				int srgRed = cRowColumn + owner.offS;
				int trgRed = cRowColumn + owner.offT;
				int urgRed = cRowColumn + owner.offU;
				int vrgRed = cRowColumn + owner.offV;
				int wrgRed = cRowColumn + owner.offW;
				int xrgRed = cRowColumn + owner.offX;
				int yrgRed = cRowColumn + owner.offY;
				int zrgRed = cRowColumn + owner.offZ;

				// n position
				owner.pixels[nrgRed + 1] = XtransImage.remap((
					2*(owner.pixels[nrgRed + 1 - owner.rowStride] & 0xFFFF) + 
					2*(owner.pixels[nrgRed + 1 - owner.colStep] & 0xFFFF) +
					(owner.pixels[nrgRed + 1 + 2*owner.rowStride] & 0xFFFF) +
					(owner.pixels[nrgRed + 1 + 2*owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// z position
				owner.pixels[zrgRed + 1] = XtransImage.remap((
					2*(owner.pixels[zrgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[zrgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[zrgRed + 1 + 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[zrgRed + 1 + 2*owner.rowStride] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// x position
				owner.pixels[xrgRed + 1] = XtransImage.remap((
					2*(owner.pixels[xrgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[xrgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[xrgRed + 1 + 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[xrgRed + 1 + 2*owner.rowStride] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// p position
				owner.pixels[prgRed + 1] = XtransImage.remap((
					2*(owner.pixels[prgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[prgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[prgRed + 1 + 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[prgRed + 1 + 2*owner.rowStride] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// r position
				owner.pixels[rrgRed + 1] = XtransImage.remap((
					(owner.pixels[rrgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[rrgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[rrgRed + 1 + owner.rowStride] & 0xFFFF) +
					(owner.pixels[rrgRed + 1 + 2*owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// h position
				owner.pixels[hrgRed + 1] = XtransImage.remap((
					(owner.pixels[hrgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[hrgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[hrgRed + 1 + owner.rowStride] & 0xFFFF) +
					(owner.pixels[hrgRed + 1 + 2*owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// j position
				owner.pixels[jrgRed + 1] = XtransImage.remap((
					(owner.pixels[jrgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[jrgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[jrgRed + 1 + owner.rowStride] & 0xFFFF) +
					(owner.pixels[jrgRed + 1 + 2*owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// t position
				owner.pixels[trgRed + 1] = XtransImage.remap((
					(owner.pixels[trgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[trgRed + 1 - owner.colStep] & 0xFFFF) + 
					2*(owner.pixels[trgRed + 1 + owner.rowStride] & 0xFFFF) +
					(owner.pixels[trgRed + 1 + 2*owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// s position
				owner.pixels[srgRed + 1] = XtransImage.remap((
					(owner.pixels[srgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					(owner.pixels[srgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					2*(owner.pixels[srgRed + 1 + owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[srgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// i position
				owner.pixels[irgRed + 1] = XtransImage.remap((
					(owner.pixels[irgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					(owner.pixels[irgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					2*(owner.pixels[irgRed + 1 + owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[irgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// g position
				owner.pixels[grgRed + 1] = XtransImage.remap((
					(owner.pixels[grgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					(owner.pixels[grgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					2*(owner.pixels[grgRed + 1 + owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[grgRed + 1 +  owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// q position
				owner.pixels[qrgRed + 1] = XtransImage.remap((
					(owner.pixels[qrgRed + 1 - 2*owner.rowStride] & 0xFFFF) +
					(owner.pixels[qrgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					2*(owner.pixels[qrgRed + 1 + owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[qrgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);

				// o position
				owner.pixels[orgRed + 1] = XtransImage.remap((
					2*(owner.pixels[orgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[orgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[orgRed + 1 + 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[orgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// y position
				owner.pixels[yrgRed + 1] = XtransImage.remap((
					2*(owner.pixels[yrgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[yrgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[yrgRed + 1 + 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[yrgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// m position
				owner.pixels[mrgRed + 1] = XtransImage.remap((
					2*(owner.pixels[mrgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[mrgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[mrgRed + 1 + 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[mrgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			
				// w position
				owner.pixels[wrgRed + 1] = XtransImage.remap((
					2*(owner.pixels[wrgRed + 1 - owner.rowStride] & 0xFFFF) +
					(owner.pixels[wrgRed + 1 - 2*owner.colStep] & 0xFFFF) +
					(owner.pixels[wrgRed + 1 + 2*owner.rowStride] & 0xFFFF) +
					2*(owner.pixels[wrgRed + 1 + owner.colStep] & 0xFFFF) ) / 6, XtransImage.lookup);
			}
			// Check for abort
			if (isCancelled()) {
				return null;
			}
		}
		// Everything done
		if (isCancelled()) {
			// A final check so that a cancel arriving during the last block row does not report
			// 100.
			return null;
		}
		setProgress(100);
		return null;
	}
	
	
	/**
	 * get() rethrows any exception from doInBackground wrapped in an ExecutionException, and that
	 * is passed to ErrorReporter.report with a fixed label. After cancel, get() throws
	 * CancellationException, which is ignored along with interrupts, so a cancelled worker reports
	 * nothing.
	 */
	@Override
	public void done() {
		// Runs on the Event Dispatch Thread
		// Reports exceptions thrown by the background work
		try {
			get();
		} catch(InterruptedException e) {
			// Do nothing
		} catch(ExecutionException e) {
			ErrorReporter.report(e, new String("ShortBilinearXtransDemosaicWorker"));
		} catch(java.util.concurrent.CancellationException ce) {
			// Do nothing
		}
	}
	
	/**
	 * Runs on a background thread once execute() is called. The null that computeDemosaic returns
	 * is what get() yields in done() when the worker was not cancelled.
	 */
	@Override
	protected Object doInBackground() {
		// Do the actual work
		return computeDemosaic();
	}
	
}
