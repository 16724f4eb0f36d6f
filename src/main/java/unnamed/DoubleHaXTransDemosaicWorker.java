/*
 * Fills in missing samples of a 6x6-tiled colour mosaic held in a DoubleXTransDemosaic, as a
 * SwingWorker that handles one band of rows in the background. The constructor clamps the band,
 * doInBackground runs interpolate, and done collects the outcome on the Swing event thread.
 * interpolate makes three in-place passes over the shared doublePixels array, tile by tile, using
 * tile positions taken from the demosaic's greenOffset and colourOffset fields. Each written value
 * is an average of nearby samples passed through BayerImage.clipToZeroOne. The passes are separate
 * loops, so every write of one pass in the band lands before the next pass starts reading the same
 * array.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * includes a range variable for changing the rows to demosaic
 * this version is for double precision data
 */
class DoubleHaXTransDemosaicWorker extends SwingWorker<Void, Void> {
	/**
	 * Band of image rows to process, rowEnd exclusive; the constructor clamps both so the first
	 * and last 6 rows of the image are never visited.
	 */
	private int rowStart, rowEnd;
	/**
	 * Image whose doublePixels array is read and overwritten in place; rowStride, pixelStride,
	 * height and all tile offsets are also read from it.
	 */
	final DoubleXTransDemosaic demosaic;
	
	DoubleHaXTransDemosaicWorker(DoubleXTransDemosaic image, int rowStart, int rowEnd) {
		demosaic = image;
		this.rowStart = rowStart;
		// Raising rowStart to 6 keeps a 6-row margin at the top, since reads reach up to two rows
		// above a written position.
		if (this.rowStart < 6) this.rowStart = 6;
		this.rowEnd = rowEnd;
		// Clamp example: with height 100, a request for rows 0 to 100 becomes 6 to 94, so the tile
		// rows visited are 6, 12, ..., 90; a band already inside the margins is kept as given.
		if (this.rowEnd > demosaic.height - 6) this.rowEnd = demosaic.height - 6;
	}
	
	/**
	 * Returns null in every case; it checks isCancelled before starting and after each tile row of
	 * each pass and returns early when cancelled, leaving the earlier passes applied, and it
	 * reports progress 1 on entry and 100 only after all three passes finish.
	 */
	protected Void interpolate() {
		int i1, i2, i3, i, rowCFA;
		int R0, R1, R2, R3, R4, R5, R6, R7, R8, R9, RA, RB, RC, RD, RE, RF,
				RG, RH, RI, RJ, RK, RL, RM, RN, RO, RP, RQ;
		
		if (isCancelled()) return null;
		setProgress(1);
		
// step 1/3 - average of the two neighbours along one axis
		
		rowCFA = rowStart;
		// One iteration per row of 6x6 tiles, starting at rowStart; i is the array index of the
		// first element of that image row.
		for (i1 = rowCFA; i1 < rowEnd; i1 += 6) {
			i = demosaic.rowStride * i1;
			// Tiles start 6 pixels in from the row start and stop before the last 6 pixels: with
			// pixelStride 3 and rowStride 300, i2 runs i+18, i+36, ... up to i+270, which is pixel
			// columns 6 to 90 in steps of 6.
			for (i2 = i+6*demosaic.pixelStride; i2 < i+demosaic.rowStride-6*demosaic.pixelStride; i2 += 6*demosaic.pixelStride) {
					i3 = i2 + demosaic.colourOffset0;
					R0 = i2 + demosaic.colourOffset1;
					R1 = i2 + demosaic.colourOffset2;
					R2 = i2 + demosaic.colourOffset3;
					R3 = i2 + demosaic.colourOffset4;
					R4 = i2 + demosaic.colourOffset5;
					R5 = i2 + demosaic.colourOffset6;
					R6 = i2 + demosaic.colourOffset7;
					R7 = i2 + demosaic.greenOffset0;
					R8 = i2 + demosaic.greenOffset1;
					R9 = i2 + demosaic.greenOffset2;
					RA = i2 + demosaic.greenOffset3;
					RB = i2 + demosaic.greenOffset4;
					RC = i2 + demosaic.greenOffset5;
					RD = i2 + demosaic.greenOffset6;
					RE = i2 + demosaic.greenOffset7;
					RF = i2 + demosaic.greenOffset8;
					RG = i2 + demosaic.greenOffset9;
					RH = i2 + demosaic.greenOffset10;
					RI = i2 + demosaic.greenOffset11;
					RJ = i2 + demosaic.greenOffset12;
					RK = i2 + demosaic.greenOffset13;
					RL = i2 + demosaic.greenOffset14;
					RM = i2 + demosaic.greenOffset15;
					RN = i2 + demosaic.greenOffset16;
					RO = i2 + demosaic.greenOffset17;
					RP = i2 + demosaic.greenOffset18;
					RQ = i2 + demosaic.greenOffset19;					
					
					// Step 1 writes the element just before green offsets 4, 5, 14 and 15, each as
					// the mean of the two samples one pixel to its left and right or one row above
					// and below; neighbours 0.2 and 0.6 give 0.4.
					demosaic.doublePixels[RB-1] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[RB-1-demosaic.pixelStride]
					+ demosaic.doublePixels[RB-1+demosaic.pixelStride])/2.0, 1.0);
					demosaic.doublePixels[RC-1] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[RC-1-demosaic.rowStride]
					+ demosaic.doublePixels[RC-1+demosaic.rowStride])/2.0, 1.0);
					demosaic.doublePixels[RL-1] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[RL-1-demosaic.rowStride]
					+ demosaic.doublePixels[RL-1+demosaic.rowStride])/2.0, 1.0);
					demosaic.doublePixels[RM-1] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[RM-1-demosaic.pixelStride]
					+ demosaic.doublePixels[RM-1+demosaic.pixelStride])/2.0, 1.0);		
			}
			// Checked once per tile row, so cancellation waits at most for one row of tiles.
			if (isCancelled()) return null;
		}		

// step 2/3
		
		for (i1 = rowCFA; i1 < rowEnd; i1 += 6) {
			i = demosaic.rowStride * i1;
			for (i2 = i+6*demosaic.pixelStride; i2 < i+demosaic.rowStride-6*demosaic.pixelStride; i2 += 6*demosaic.pixelStride) {
					i3 = i2 + demosaic.colourOffset0;
					R0 = i2 + demosaic.colourOffset1;
					R1 = i2 + demosaic.colourOffset2;
					R2 = i2 + demosaic.colourOffset3;
					R3 = i2 + demosaic.colourOffset4;
					R4 = i2 + demosaic.colourOffset5;
					R5 = i2 + demosaic.colourOffset6;
					R6 = i2 + demosaic.colourOffset7;;		
					
					// Step 2 writes the element two before each of the eight colour offsets, again
					// as the mean of either the two horizontal or the two vertical neighbours; it
					// starts only after step 1 has finished the whole band.
					demosaic.doublePixels[R2-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R2-2-demosaic.rowStride]
					+ demosaic.doublePixels[R2-2+demosaic.rowStride])/2.0, 1.0);
					demosaic.doublePixels[R0-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R0-2-demosaic.pixelStride]
					+ demosaic.doublePixels[R0-2+demosaic.pixelStride])/2.0, 1.0);
					demosaic.doublePixels[R1-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R1-2-demosaic.pixelStride]
					+ demosaic.doublePixels[R1-2+demosaic.pixelStride])/2.0, 1.0);
					demosaic.doublePixels[i3-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[i3-2-demosaic.rowStride]
					+ demosaic.doublePixels[i3-2+demosaic.rowStride])/2.0, 1.0);		
					demosaic.doublePixels[R5-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R5-2-demosaic.pixelStride]
					+ demosaic.doublePixels[R5-2+demosaic.pixelStride])/2.0, 1.0);
					demosaic.doublePixels[R4-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R4-2-demosaic.pixelStride]
					+ demosaic.doublePixels[R4-2+demosaic.pixelStride])/2.0, 1.0);
					demosaic.doublePixels[R3-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R3-2-demosaic.rowStride]
					+ demosaic.doublePixels[R3-2+demosaic.rowStride])/2.0, 1.0);
					demosaic.doublePixels[R6-2] = BayerImage.clipToZeroOne((
					  demosaic.doublePixels[R6-2-demosaic.rowStride]
					+ demosaic.doublePixels[R6-2+demosaic.rowStride])/2.0, 1.0);		
			}
			if (isCancelled()) return null;
		}
		
// step 3/3 - weighted average of four neighbours

		for (i1 = rowCFA; i1 < rowEnd; i1 += 6) {
			i = demosaic.rowStride * i1;
			for (i2 = i+6*demosaic.pixelStride; i2 < i+demosaic.rowStride-6*demosaic.pixelStride; i2 += 6*demosaic.pixelStride) {
				R7 = i2 + demosaic.greenOffset0;
				R8 = i2 + demosaic.greenOffset1;
				R9 = i2 + demosaic.greenOffset2;
				RA = i2 + demosaic.greenOffset3;
				RB = i2 + demosaic.greenOffset4;
				RC = i2 + demosaic.greenOffset5;
				RD = i2 + demosaic.greenOffset6;
				RE = i2 + demosaic.greenOffset7;
				RF = i2 + demosaic.greenOffset8;
				RG = i2 + demosaic.greenOffset9;
				RH = i2 + demosaic.greenOffset10;
				RI = i2 + demosaic.greenOffset11;
				RJ = i2 + demosaic.greenOffset12;
				RK = i2 + demosaic.greenOffset13;
				RL = i2 + demosaic.greenOffset14;
				RM = i2 + demosaic.greenOffset15;
				RN = i2 + demosaic.greenOffset16;
				RO = i2 + demosaic.greenOffset17;
				RP = i2 + demosaic.greenOffset18;					
				RQ = i2 + demosaic.greenOffset19;
				
				// Near above and near left, far below and far right: samples 0.3, 0.3, 0.6, 0.6
				// give (0.6 + 0.6 + 0.6 + 0.6) / 6 = 0.4.
				demosaic.doublePixels[RE-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RE-1-demosaic.rowStride])
				+(2*demosaic.doublePixels[RE-1-demosaic.pixelStride])
				+demosaic.doublePixels[RE-1+2*demosaic.rowStride]
				+demosaic.doublePixels[RE-1+2*demosaic.pixelStride])/6.0, 1.0);	
				demosaic.doublePixels[RQ-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RQ-1-demosaic.rowStride])
				+(2*demosaic.doublePixels[RQ-1-demosaic.pixelStride])
				+demosaic.doublePixels[RQ-1+2*demosaic.rowStride]
				+demosaic.doublePixels[RQ-1+2*demosaic.pixelStride])/6.0, 1.0);		
				demosaic.doublePixels[RO-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RO-1-demosaic.rowStride])
				+(2*demosaic.doublePixels[RO-1-demosaic.pixelStride])
				+demosaic.doublePixels[RO-1+2*demosaic.rowStride]
				+demosaic.doublePixels[RO-1+2*demosaic.pixelStride])/6.0, 1.0);						
				demosaic.doublePixels[RG-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RG-1-demosaic.rowStride])
				+(2*demosaic.doublePixels[RG-1-demosaic.pixelStride])
				+demosaic.doublePixels[RG-1+2*demosaic.rowStride]
				+demosaic.doublePixels[RG-1+2*demosaic.pixelStride])/6.0, 1.0);	
				// Far above, near left, near below and far right, with the near samples doubled.
				demosaic.doublePixels[RI-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[RI-1-2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RI-1-demosaic.pixelStride])
				+(2*demosaic.doublePixels[RI-1+demosaic.rowStride])
				+demosaic.doublePixels[RI-1+2*demosaic.pixelStride])/6.0, 1.0);								
				demosaic.doublePixels[R8-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[R8-1-2*demosaic.rowStride]
				+(2*demosaic.doublePixels[R8-1-demosaic.pixelStride])
				+(2*demosaic.doublePixels[R8-1+demosaic.rowStride])
				+demosaic.doublePixels[R8-1+2*demosaic.pixelStride])/6.0, 1.0);
				demosaic.doublePixels[RA-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[RA-1-2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RA-1-demosaic.pixelStride])
				+(2*demosaic.doublePixels[RA-1+demosaic.rowStride])
				+demosaic.doublePixels[RA-1+2*demosaic.pixelStride])/6.0, 1.0);		
				demosaic.doublePixels[RK-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[RK-1-2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RK-1-demosaic.pixelStride])
				+(2*demosaic.doublePixels[RK-1+demosaic.rowStride])
				+demosaic.doublePixels[RK-1+2*demosaic.pixelStride])/6.0, 1.0);
				// Far above and far left, near below and near right, with the near samples
				// doubled.
				demosaic.doublePixels[RJ-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[RJ-1-2*demosaic.rowStride]
				+demosaic.doublePixels[RJ-1-2*demosaic.pixelStride]
				+(2*demosaic.doublePixels[RJ-1+demosaic.rowStride])
				+(2*demosaic.doublePixels[RJ-1+demosaic.pixelStride]))/6.0, 1.0);				
				demosaic.doublePixels[R9-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[R9-1-2*demosaic.rowStride]
				+demosaic.doublePixels[R9-1-2*demosaic.pixelStride]
				+(2*demosaic.doublePixels[R9-1+demosaic.rowStride])
				+(2*demosaic.doublePixels[R9-1+demosaic.pixelStride]))/6.0, 1.0);
				demosaic.doublePixels[R7-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[R7-1-2*demosaic.rowStride]
				+demosaic.doublePixels[R7-1-2*demosaic.pixelStride]
				+(2*demosaic.doublePixels[R7-1+demosaic.rowStride])
				+(2*demosaic.doublePixels[R7-1+demosaic.pixelStride]))/6.0, 1.0);		
				demosaic.doublePixels[RH-1] = BayerImage.clipToZeroOne((
				demosaic.doublePixels[RH-1-2*demosaic.rowStride]
				+demosaic.doublePixels[RH-1-2*demosaic.pixelStride]
				+(2*demosaic.doublePixels[RH-1+demosaic.rowStride])
				+(2*demosaic.doublePixels[RH-1+demosaic.pixelStride]))/6.0, 1.0);		
				// Near above, far left, far below and near right, with the near samples doubled.
				demosaic.doublePixels[RF-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RF-1-demosaic.rowStride])
				+demosaic.doublePixels[RF-1-2*demosaic.pixelStride]
				+demosaic.doublePixels[RF-1+2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RF-1+demosaic.pixelStride]))/6.0, 1.0);
				demosaic.doublePixels[RP-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RP-1-demosaic.rowStride])
				+demosaic.doublePixels[RP-1-2*demosaic.pixelStride]
				+demosaic.doublePixels[RP-1+2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RP-1+demosaic.pixelStride]))/6.0, 1.0);
				demosaic.doublePixels[RD-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RD-1-demosaic.rowStride])
				+demosaic.doublePixels[RD-1-2*demosaic.pixelStride]
				+demosaic.doublePixels[RD-1+2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RD-1+demosaic.pixelStride]))/6.0, 1.0);
				demosaic.doublePixels[RN-1] = BayerImage.clipToZeroOne((
				(2*demosaic.doublePixels[RN-1-demosaic.rowStride])
				+demosaic.doublePixels[RN-1-2*demosaic.pixelStride]
				+demosaic.doublePixels[RN-1+2*demosaic.rowStride]
				+(2*demosaic.doublePixels[RN-1+demosaic.pixelStride]))/6.0, 1.0);				
			}
			if (isCancelled()) return null;
		}
		
		// Final check so that a cancellation arriving during the last tile row does not report
		// 100.
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	} 
	/**
	 * Runs on the Swing event thread after the background work ends. get rethrows any failure from
	 * interpolate wrapped in ExecutionException, which is passed to ErrorReporter with this
	 * class's name; interruption and cancellation are ignored.
	 */
	@Override
	public void done() {
		try {
		       // Call get to retrieve the result of the
		       // background computation. This will allow
		       // you to handle any exceptions using an
		       // appropriate try/catch idiom.
		       final Void result = get();
		}
		catch(final InterruptedException ex) {
		}
		catch(final ExecutionException ex) {
		      unnamed.ErrorReporter.report(ex, new String("DoubleHaXTransDemosaicWorker"));
		}
		catch (final CancellationException ex) {
		}
	}

	/**
	 * Called by SwingWorker on a background thread; all of the work is in interpolate.
	 */
	@Override
	protected Void doInBackground() {
		return interpolate();
	}
}
