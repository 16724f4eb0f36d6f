/*
 * Fills in missing samples of a 6x6-tiled colour mosaic held in a FloatXTransDemosaic, working on
 * single-precision data as a SwingWorker over one band of rows. The constructor clamps the band,
 * doInBackground runs interpolate, and done reports any failure after the work ends. interpolate
 * makes three in-place passes over the shared floatPixels array, placing writes through the
 * demosaic's greenOffset and colourOffset fields and passing each averaged value through
 * BayerImage.clipToZeroOne. Each pass covers the whole band before the next starts, so later
 * passes read the array as earlier passes left it.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * includes a range variable for changing the rows to demosaic
 * this version is for single precision data
 */
class FloatHaXTransDemosaicWorker extends SwingWorker<Void, Void> {
	/**
	 * Band of image rows to process, rowEnd exclusive, clamped in the constructor to keep 6 rows
	 * clear at the top and bottom.
	 */
	private int rowStart, rowEnd;
	/**
	 * Image whose floatPixels array is modified in place; it also supplies the strides, height and
	 * tile offsets.
	 */
	final FloatXTransDemosaic demosaic;
	
	FloatHaXTransDemosaicWorker(FloatXTransDemosaic image, int rowStart, int rowEnd) {
		demosaic = image;
		this.rowStart = rowStart;
		if (this.rowStart < 6) this.rowStart = 6;
		this.rowEnd = rowEnd;
		// Clamp example: with height 60, rows 0 to 60 become 6 to 54, giving tile rows 6, 12, ...,
		// 48.
		if (this.rowEnd > demosaic.height - 6) this.rowEnd = demosaic.height - 6;
	}
	
	/**
	 * Returns null in every case; it returns early when cancelled, checking before starting and
	 * after each tile row, and it sets progress to 100 only after all three passes complete.
	 */
	protected Void interpolate() {
		int i1, i2, i3, i, rowCFA;
		int R0, R1, R2, R3, R4, R5, R6, R7, R8, R9, RA, RB, RC, RD, RE, RF,
				RG, RH, RI, RJ, RK, RL, RM, RN, RO, RP, RQ;
		
		if (isCancelled()) return null;
		setProgress(1);
		
// step 1/3 - average of the two neighbours along one axis

		rowCFA = rowStart;
		for (i1 = rowCFA; i1 < rowEnd; i1 += 6) {
			i = demosaic.rowStride * i1;
			// Tiles span from 6 pixels after the row start to before the last 6 pixels, stepping
			// one 6-pixel tile at a time.
			for (i2 = i+6*demosaic.pixelStride; i2 < i+demosaic.rowStride-6*demosaic.pixelStride; i2 += 6*demosaic.pixelStride) {
					RB = i2 + demosaic.greenOffset4;
					RC = i2 + demosaic.greenOffset5;
					RL = i2 + demosaic.greenOffset14;
					RM = i2 + demosaic.greenOffset15;
					// Step 1 sets the element just before green offsets 4, 5, 14 and 15 to the
					// float mean of two neighbours one pixel apart horizontally or one row apart
					// vertically; 0.25 and 0.75 give 0.5.
					demosaic.floatPixels[RB-1] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[RB-1-demosaic.pixelStride]
					+ demosaic.floatPixels[RB-1+demosaic.pixelStride])/2.0f, 1.0);
					demosaic.floatPixels[RC-1] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[RC-1-demosaic.rowStride]
					+ demosaic.floatPixels[RC-1+demosaic.rowStride])/2.0f, 1.0);
					demosaic.floatPixels[RL-1] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[RL-1-demosaic.rowStride]
					+ demosaic.floatPixels[RL-1+demosaic.rowStride])/2.0f, 1.0);
					demosaic.floatPixels[RM-1] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[RM-1-demosaic.pixelStride]
					+ demosaic.floatPixels[RM-1+demosaic.pixelStride])/2.0f, 1.0);
			}
			// Cancellation is polled once per tile row in each pass.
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
					R6 = i2 + demosaic.colourOffset7;
					
					// Step 2 sets the element two before each of the eight colour offsets to the
					// mean of its two horizontal or two vertical neighbours, after step 1 has
					// covered the whole band.
					demosaic.floatPixels[R2-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R2-2-demosaic.rowStride]
					+ demosaic.floatPixels[R2-2+demosaic.rowStride])/2.0f, 1.0);
					demosaic.floatPixels[R0-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R0-2-demosaic.pixelStride]
					+ demosaic.floatPixels[R0-2+demosaic.pixelStride])/2.0f, 1.0);
					demosaic.floatPixels[R1-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R1-2-demosaic.pixelStride]
					+ demosaic.floatPixels[R1-2+demosaic.pixelStride])/2.0f, 1.0);
					demosaic.floatPixels[i3-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[i3-2-demosaic.rowStride]
					+ demosaic.floatPixels[i3-2+demosaic.rowStride])/2.0f, 1.0);		
					demosaic.floatPixels[R5-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R5-2-demosaic.pixelStride]
					+ demosaic.floatPixels[R5-2+demosaic.pixelStride])/2.0f, 1.0);
					demosaic.floatPixels[R4-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R4-2-demosaic.pixelStride]
					+ demosaic.floatPixels[R4-2+demosaic.pixelStride])/2.0f, 1.0);
					demosaic.floatPixels[R3-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R3-2-demosaic.rowStride]
					+ demosaic.floatPixels[R3-2+demosaic.rowStride])/2.0f, 1.0);
					demosaic.floatPixels[R6-2] = BayerImage.clipToZeroOne((
					  demosaic.floatPixels[R6-2-demosaic.rowStride]
					+ demosaic.floatPixels[R6-2+demosaic.rowStride])/2.0f, 1.0);
			}
			if (isCancelled()) return null;
		}
		
// step 3/3 - weighted average of four neighbours

		for (i1 = rowCFA; i1 < rowEnd; i1 += 6) {
			i = demosaic.rowStride * i1;
			for (i2 = i+6*demosaic.pixelStride; i2 < i+demosaic.rowStride-6*demosaic.pixelStride; i2 += 6*demosaic.pixelStride) {
				R7 = i2 + demosaic.greenOffset0;
				R8 = i2 + demosaic.greenOffset1;
				R9 = i2 + demosaic.greenOffset2;;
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
				// Near above and left, far below and right: samples 0.3, 0.3, 0.6, 0.6 give 2.4 /
				// 6 = 0.4.
				demosaic.floatPixels[RE-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RE-1-demosaic.rowStride])
				+(2*demosaic.floatPixels[RE-1-demosaic.pixelStride])
				+demosaic.floatPixels[RE-1+2*demosaic.rowStride]
				+demosaic.floatPixels[RE-1+2*demosaic.pixelStride])/6.0f, 1.0);	
				demosaic.floatPixels[RQ-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RQ-1-demosaic.rowStride])
				+(2*demosaic.floatPixels[RQ-1-demosaic.pixelStride])
				+demosaic.floatPixels[RQ-1+2*demosaic.rowStride]
				+demosaic.floatPixels[RQ-1+2*demosaic.pixelStride])/6.0f, 1.0);		
				demosaic.floatPixels[RO-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RO-1-demosaic.rowStride])
				+(2*demosaic.floatPixels[RO-1-demosaic.pixelStride])
				+demosaic.floatPixels[RO-1+2*demosaic.rowStride]
				+demosaic.floatPixels[RO-1+2*demosaic.pixelStride])/6.0f, 1.0);						
				demosaic.floatPixels[RG-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RG-1-demosaic.rowStride])
				+(2*demosaic.floatPixels[RG-1-demosaic.pixelStride])
				+demosaic.floatPixels[RG-1+2*demosaic.rowStride]
				+demosaic.floatPixels[RG-1+2*demosaic.pixelStride])/6.0f, 1.0);	
				// Far above, near left, near below, far right, with the near ones doubled.
				demosaic.floatPixels[RI-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[RI-1-2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RI-1-demosaic.pixelStride])
				+(2*demosaic.floatPixels[RI-1+demosaic.rowStride])
				+demosaic.floatPixels[RI-1+2*demosaic.pixelStride])/6.0f, 1.0);								
				demosaic.floatPixels[R8-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[R8-1-2*demosaic.rowStride]
				+(2*demosaic.floatPixels[R8-1-demosaic.pixelStride])
				+(2*demosaic.floatPixels[R8-1+demosaic.rowStride])
				+demosaic.floatPixels[R8-1+2*demosaic.pixelStride])/6.0f, 1.0);
				demosaic.floatPixels[RA-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[RA-1-2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RA-1-demosaic.pixelStride])
				+(2*demosaic.floatPixels[RA-1+demosaic.rowStride])
				+demosaic.floatPixels[RA-1+2*demosaic.pixelStride])/6.0f, 1.0);		
				demosaic.floatPixels[RK-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[RK-1-2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RK-1-demosaic.pixelStride])
				+(2*demosaic.floatPixels[RK-1+demosaic.rowStride])
				+demosaic.floatPixels[RK-1+2*demosaic.pixelStride])/6.0f, 1.0);
				// Far above and left, near below and right, with the near ones doubled.
				demosaic.floatPixels[RJ-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[RJ-1-2*demosaic.rowStride]
				+demosaic.floatPixels[RJ-1-2*demosaic.pixelStride]
				+(2*demosaic.floatPixels[RJ-1+demosaic.rowStride])
				+(2*demosaic.floatPixels[RJ-1+demosaic.pixelStride]))/6.0f, 1.0);				
				demosaic.floatPixels[R9-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[R9-1-2*demosaic.rowStride]
				+demosaic.floatPixels[R9-1-2*demosaic.pixelStride]
				+(2*demosaic.floatPixels[R9-1+demosaic.rowStride])
				+(2*demosaic.floatPixels[R9-1+demosaic.pixelStride]))/6.0f, 1.0);
				demosaic.floatPixels[R7-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[R7-1-2*demosaic.rowStride]
				+demosaic.floatPixels[R7-1-2*demosaic.pixelStride]
				+(2*demosaic.floatPixels[R7-1+demosaic.rowStride])
				+(2*demosaic.floatPixels[R7-1+demosaic.pixelStride]))/6.0f, 1.0);		
				demosaic.floatPixels[RH-1] = BayerImage.clipToZeroOne((
				demosaic.floatPixels[RH-1-2*demosaic.rowStride]
				+demosaic.floatPixels[RH-1-2*demosaic.pixelStride]
				+(2*demosaic.floatPixels[RH-1+demosaic.rowStride])
				+(2*demosaic.floatPixels[RH-1+demosaic.pixelStride]))/6.0f, 1.0);		
				// Near above, far left, far below, near right, with the near ones doubled.
				demosaic.floatPixels[RF-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RF-1-demosaic.rowStride])
				+demosaic.floatPixels[RF-1-2*demosaic.pixelStride]
				+demosaic.floatPixels[RF-1+2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RF-1+demosaic.pixelStride]))/6.0f, 1.0);
				demosaic.floatPixels[RP-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RP-1-demosaic.rowStride])
				+demosaic.floatPixels[RP-1-2*demosaic.pixelStride]
				+demosaic.floatPixels[RP-1+2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RP-1+demosaic.pixelStride]))/6.0f, 1.0);
				demosaic.floatPixels[RD-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RD-1-demosaic.rowStride])
				+demosaic.floatPixels[RD-1-2*demosaic.pixelStride]
				+demosaic.floatPixels[RD-1+2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RD-1+demosaic.pixelStride]))/6.0f, 1.0);
				demosaic.floatPixels[RN-1] = BayerImage.clipToZeroOne((
				(2*demosaic.floatPixels[RN-1-demosaic.rowStride])
				+demosaic.floatPixels[RN-1-2*demosaic.pixelStride]
				+demosaic.floatPixels[RN-1+2*demosaic.rowStride]
				+(2*demosaic.floatPixels[RN-1+demosaic.pixelStride]))/6.0f, 1.0);				
			}
			if (isCancelled()) return null;
		}
		
		// Re-checked so that a worker cancelled late does not report completion.
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	} 
	/**
	 * Runs on the Swing event thread once the work ends; an ExecutionException from get wraps a
	 * failure in interpolate and is reported under this class's name, while interruption and
	 * cancellation are ignored.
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
		      unnamed.ErrorReporter.report(ex, new String("FloatHaXTransDemosaicWorker"));
		}
		catch (final CancellationException ex) {
		}
	}

	/**
	 * Background-thread entry point for SwingWorker; it delegates to interpolate.
	 */
	@Override
	protected Void doInBackground() {
		return interpolate();
	}
}
