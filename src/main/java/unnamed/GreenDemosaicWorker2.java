/*
 * Computes new values at sixteen fixed positions inside each 6x6 tile of a ShortXTransDemosaic
 * pixel array, for one band of rows given to this SwingWorker. The constructor narrows the
 * requested rows so the band keeps six rows clear of the top and bottom. doInBackground then runs
 * demosaicRows on the background thread, which makes two full sweeps over the band. The first
 * sweep seeds every target with a clamped weighted mean of four neighbours. The second overwrites
 * each target with an average taken across the direction of smaller change, and it reads the
 * seeded values to decide that direction. Progress goes from 1 to 100, cancellation is polled
 * after every tile row, and done reports an exception thrown by the work.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Results are written straight into image.pixels in place; the worker keeps no copy, so an early
 * return leaves the array as far as it got.
 */
class GreenDemosaicWorker2 extends SwingWorker<Void,Void> {

	/**
	 * The only image touched: its pixels array is read and overwritten, and its rowStride,
	 * columnStep, height and offsetA to offsetP fix where every target and neighbour lies.
	 */
	final ShortXTransDemosaic image;
	/**
	 * The constructor keeps this at 6 or more, leaving a six-row margin above the band.
	 */
	private int startRow;
	/**
	 * Exclusive end row; the constructor caps it at image.height-6, leaving six rows below the
	 * band.
	 */
	private int endRow;

	/**
	 * i and j are the requested start row and exclusive end row. Example: i=0 and j=image.height
	 * give startRow 6 and endRow height-6. If the clamped start is not below the clamped end, both
	 * loops in demosaicRows run zero times and the worker only moves progress from 1 to 100.
	 */
	GreenDemosaicWorker2(ShortXTransDemosaic source, int i, int j) {
		super();
		image = source;
		startRow = i;
		// Tile rows are counted from the clamped start, so a request starting at 3 visits rows 6,
		// 12, 18 and so on, not 3, 9, 15.
		if(startRow<6)
			startRow = 6;
		endRow =j;
		// height is read once here, so a later change to image.height does not move this bound.
		if(endRow>image.height-6)
			endRow = image.height-6;
	}

	/**
	 * The null from demosaicRows is what get() later returns in done.
	 */
	@Override
	protected Void doInBackground() {
		return demosaicRows();
	}

	/**
	 * The second sweep must start only after the first has covered the whole band, because its
	 * gradient terms use the first-pass value stored at each target. Always returns null; a
	 * cancellation returns early and leaves the pixels partly updated.
	 */
	protected Void demosaicRows() {
		// Checking before setProgress(1) means a worker cancelled before it runs leaves both the
		// pixels and its progress untouched.
		if(isCancelled()) {
			return null;
		}
		// Progress moves from 0 to 1 here and jumps straight to 100 at the end; no value in
		// between is reported as rows complete.
		setProgress(1);
		// first pass: weighted average of the horizontal and vertical neighbours
		for(int y = startRow; y < endRow; y+=6) {
			// Index of the first sample of row y in the flat array; rowStride is the step between
			// vertically adjacent samples, columnStep the step between horizontally adjacent ones.
			int yy = image.rowStride*y;
			// x steps one tile width (6*columnStep). Example with columnStep 1 and rowStride 60: x
			// takes 6, 12, ..., 48, and 54 fails the test, so one tile of margin is left at each
			// side.
			for(int x = 6*image.columnStep; x < image.rowStride-6*image.columnStep; x += 6*image.columnStep) {
				int g = x + yy;
				int gA = g + image.offsetA, gB = g + image.offsetB, gC = g + image.offsetC, gD = g + image.offsetD, gE = g + image.offsetE, gF = g + image.offsetF, gG = g + image.offsetG, gH = g + image.offsetH, gI = g + image.offsetI, gJ = g + image.offsetJ, gK = g + image.offsetK, gL = g + image.offsetL, gM = g + image.offsetM, gN = g + image.offsetN, gO = g + image.offsetO, gP = g + image.offsetP;
				// Weighted mean of four samples: left and right (one columnStep away) and the one
				// below weigh 2, the sample two rows above weighs 1, total weight 7. Example:
				// 2*100+2*200+2*300+400 = 1600, and 1600/7 = 228 by integer division, then clamped
				// to XTransImage.maxValue. Every read is masked to its low 16 bits, so values
				// enter the sum as 0 to 65535.
				image.pixels[gI-1] = XTransImage.clamp((2*(image.pixels[gI-1-image.columnStep]&0xFFFF)+2*(image.pixels[gI-1+image.columnStep]&0xFFFF)+2*(image.pixels[gI-1+image.rowStride]&0xFFFF)+(image.pixels[gI-1-2*image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				// The weight-1 sample two steps away is above for targets I, A, E and M, left for
				// B, J, N and F, right for C, K, O and G, and below for L, D, H and P; the near
				// neighbour on that side is left out and the other three near neighbours weigh 2.
				image.pixels[gA+1] = XTransImage.clamp((2*(image.pixels[gA+1-image.columnStep]&0xFFFF)+2*(image.pixels[gA+1+image.columnStep]&0xFFFF)+2*(image.pixels[gA+1+image.rowStride]&0xFFFF)+(image.pixels[gA+1-2*image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				// Writes happen in place in this order, so if one target is a neighbour of
				// another, the later one reads the value just written.
				image.pixels[gB+1] = XTransImage.clamp(((image.pixels[gB+1-2*image.columnStep]&0xFFFF)+2*(image.pixels[gB+1+image.columnStep]&0xFFFF)+2*(image.pixels[gB+1+image.rowStride]&0xFFFF)+2*(image.pixels[gB+1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gC+1] = XTransImage.clamp((2*(image.pixels[gC+1-image.columnStep]&0xFFFF)+(image.pixels[gC+1+2*image.columnStep]&0xFFFF)+2*(image.pixels[gC+1+image.rowStride]&0xFFFF)+2*(image.pixels[gC+1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gJ-1] = XTransImage.clamp(((image.pixels[gJ-1-2*image.columnStep]&0xFFFF)+2*(image.pixels[gJ-1+image.columnStep]&0xFFFF)+2*(image.pixels[gJ-1+image.rowStride]&0xFFFF)+2*(image.pixels[gJ-1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gK-1] = XTransImage.clamp((2*(image.pixels[gK-1-image.columnStep]&0xFFFF)+(image.pixels[gK-1+2*image.columnStep]&0xFFFF)+2*(image.pixels[gK-1+image.rowStride]&0xFFFF)+2*(image.pixels[gK-1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gL-1] = XTransImage.clamp((2*(image.pixels[gL-1-image.columnStep]&0xFFFF)+2*(image.pixels[gL-1+image.columnStep]&0xFFFF)+(image.pixels[gL-1+2*image.rowStride]&0xFFFF)+2*(image.pixels[gL-1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gD+1] = XTransImage.clamp((2*(image.pixels[gD+1-image.columnStep]&0xFFFF)+2*(image.pixels[gD+1+image.columnStep]&0xFFFF)+(image.pixels[gD+1+2*image.rowStride]&0xFFFF)+2*(image.pixels[gD+1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gE+1] = XTransImage.clamp((2*(image.pixels[gE+1-image.columnStep]&0xFFFF)+2*(image.pixels[gE+1+image.columnStep]&0xFFFF)+2*(image.pixels[gE+1+image.rowStride]&0xFFFF)+(image.pixels[gE+1-2*image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gM-1] = XTransImage.clamp((2*(image.pixels[gM-1-image.columnStep]&0xFFFF)+2*(image.pixels[gM-1+image.columnStep]&0xFFFF)+2*(image.pixels[gM-1+image.rowStride]&0xFFFF)+(image.pixels[gM-1-2*image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gN-1] = XTransImage.clamp(((image.pixels[gN-1-2*image.columnStep]&0xFFFF)+2*(image.pixels[gN-1+image.columnStep]&0xFFFF)+2*(image.pixels[gN-1+image.rowStride]&0xFFFF)+2*(image.pixels[gN-1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gO-1] = XTransImage.clamp((2*(image.pixels[gO-1-image.columnStep]&0xFFFF)+(image.pixels[gO-1+2*image.columnStep]&0xFFFF)+2*(image.pixels[gO-1+image.rowStride]&0xFFFF)+2*(image.pixels[gO-1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gF+1] = XTransImage.clamp(((image.pixels[gF+1-2*image.columnStep]&0xFFFF)+2*(image.pixels[gF+1+image.columnStep]&0xFFFF)+2*(image.pixels[gF+1+image.rowStride]&0xFFFF)+2*(image.pixels[gF+1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gG+1] = XTransImage.clamp((2*(image.pixels[gG+1-image.columnStep]&0xFFFF)+(image.pixels[gG+1+2*image.columnStep]&0xFFFF)+2*(image.pixels[gG+1+image.rowStride]&0xFFFF)+2*(image.pixels[gG+1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gH+1] = XTransImage.clamp((2*(image.pixels[gH+1-image.columnStep]&0xFFFF)+2*(image.pixels[gH+1+image.columnStep]&0xFFFF)+(image.pixels[gH+1+2*image.rowStride]&0xFFFF)+2*(image.pixels[gH+1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
				image.pixels[gP-1] = XTransImage.clamp((2*(image.pixels[gP-1-image.columnStep]&0xFFFF)+2*(image.pixels[gP-1+image.columnStep]&0xFFFF)+(image.pixels[gP-1+2*image.rowStride]&0xFFFF)+2*(image.pixels[gP-1-image.rowStride]&0xFFFF))/7, XTransImage.maxValue);
			}
			// Cancellation is polled once per tile row; returning here keeps the rows already
			// seeded and skips the second sweep entirely.
			if(isCancelled()) {
				return null;
			}
		}

		// second pass: interpolate along the direction with the smaller gradient
		for(int y = startRow; y < endRow; y+=6) {
			// The second sweep repeats the first sweep's geometry exactly, so it revisits the same
			// targets the first sweep seeded; the two loops must be changed together.
			int yy = image.rowStride*y;
			for(int x = 6*image.columnStep; x < image.rowStride-6*image.columnStep; x += 6*image.columnStep) {
				int g = x + yy;
				int gA = g + image.offsetA, gB = g + image.offsetB, gC = g + image.offsetC, gD = g + image.offsetD, gE = g + image.offsetE, gF = g + image.offsetF, gG = g + image.offsetG, gH = g + image.offsetH, gI = g + image.offsetI, gJ = g + image.offsetJ, gK = g + image.offsetK, gL = g + image.offsetL, gM = g + image.offsetM, gN = g + image.offsetN, gO = g + image.offsetO, gP = g + image.offsetP;
				// bNSdiffE measures change along columnStep: the absolute difference between the
				// left and right neighbours plus the absolute second difference 2*target minus the
				// samples two columns left and right, where the target holds its first-pass value.
				double bNSdiffE = Math.abs((image.pixels[gA-image.columnStep+1]&0xFFFF)-(image.pixels[gA+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gA+1]&0xFFFF)-(image.pixels[gA+1-2*image.columnStep]&0xFFFF)-(image.pixels[gA+1+2*image.columnStep]&0xFFFF));
				// bWEdiffE is the same measure built from rowStride offsets, so it measures change
				// between rows.
				double bWEdiffE = Math.abs((image.pixels[gA-image.rowStride+1]&0xFFFF)-(image.pixels[gA+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gA+1]&0xFFFF)-(image.pixels[gA+1-2*image.rowStride]&0xFFFF)-(image.pixels[gA+1+2*image.rowStride]&0xFFFF));
				// The average is taken across the smaller change: a larger columnStep measure
				// gives the mean of above and below, a larger rowStride measure gives the mean of
				// left and right, a tie gives the mean of all four. Example: left 100, right 300,
				// both far columns 200, target 200 give 200; above 190, below 210, both far rows
				// 200 give 20; so the result is (190+210)/2 = 200.0, converted by
				// XTransImage.getPixel.
				if(bNSdiffE>bWEdiffE) image.pixels[gA+1] = XTransImage.getPixel(((image.pixels[gA-image.rowStride+1]&0xFFFF)+(image.pixels[gA+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gA+1] = XTransImage.getPixel(((image.pixels[gA-image.columnStep+1]&0xFFFF)+(image.pixels[gA+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gA+1] = XTransImage.getPixel(((image.pixels[gA-image.rowStride+1]&0xFFFF)+(image.pixels[gA+image.rowStride+1]&0xFFFF)+(image.pixels[gA-image.columnStep+1]&0xFFFF)+(image.pixels[gA+image.columnStep+1]&0xFFFF))/4.0d);
				// Targets B+1 to H+1 repeat the test of target A+1 with the same +1 shift; each
				// reads neighbours that earlier targets in this sweep may already have rewritten.
				bNSdiffE = Math.abs((image.pixels[gB-image.columnStep+1]&0xFFFF)-(image.pixels[gB+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gB+1]&0xFFFF)-(image.pixels[gB+1-2*image.columnStep]&0xFFFF)-(image.pixels[gB+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gB-image.rowStride+1]&0xFFFF)-(image.pixels[gB+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gB+1]&0xFFFF)-(image.pixels[gB+1-2*image.rowStride]&0xFFFF)-(image.pixels[gB+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gB+1] = XTransImage.getPixel(((image.pixels[gB-image.rowStride+1]&0xFFFF)+(image.pixels[gB+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gB+1] = XTransImage.getPixel(((image.pixels[gB-image.columnStep+1]&0xFFFF)+(image.pixels[gB+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gB+1] = XTransImage.getPixel(((image.pixels[gB-image.rowStride+1]&0xFFFF)+(image.pixels[gB+image.rowStride+1]&0xFFFF)+(image.pixels[gB-image.columnStep+1]&0xFFFF)+(image.pixels[gB+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gC-image.columnStep+1]&0xFFFF)-(image.pixels[gC+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gC+1]&0xFFFF)-(image.pixels[gC+1-2*image.columnStep]&0xFFFF)-(image.pixels[gC+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gC-image.rowStride+1]&0xFFFF)-(image.pixels[gC+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gC+1]&0xFFFF)-(image.pixels[gC+1-2*image.rowStride]&0xFFFF)-(image.pixels[gC+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gC+1] = XTransImage.getPixel(((image.pixels[gC-image.rowStride+1]&0xFFFF)+(image.pixels[gC+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gC+1] = XTransImage.getPixel(((image.pixels[gC-image.columnStep+1]&0xFFFF)+(image.pixels[gC+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gC+1] = XTransImage.getPixel(((image.pixels[gC-image.rowStride+1]&0xFFFF)+(image.pixels[gC+image.rowStride+1]&0xFFFF)+(image.pixels[gC-image.columnStep+1]&0xFFFF)+(image.pixels[gC+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gD-image.columnStep+1]&0xFFFF)-(image.pixels[gD+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gD+1]&0xFFFF)-(image.pixels[gD+1-2*image.columnStep]&0xFFFF)-(image.pixels[gD+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gD-image.rowStride+1]&0xFFFF)-(image.pixels[gD+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gD+1]&0xFFFF)-(image.pixels[gD+1-2*image.rowStride]&0xFFFF)-(image.pixels[gD+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gD+1] = XTransImage.getPixel(((image.pixels[gD-image.rowStride+1]&0xFFFF)+(image.pixels[gD+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gD+1] = XTransImage.getPixel(((image.pixels[gD-image.columnStep+1]&0xFFFF)+(image.pixels[gD+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gD+1] = XTransImage.getPixel(((image.pixels[gD-image.rowStride+1]&0xFFFF)+(image.pixels[gD+image.rowStride+1]&0xFFFF)+(image.pixels[gD-image.columnStep+1]&0xFFFF)+(image.pixels[gD+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gE-image.columnStep+1]&0xFFFF)-(image.pixels[gE+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gE+1]&0xFFFF)-(image.pixels[gE+1-2*image.columnStep]&0xFFFF)-(image.pixels[gE+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gE-image.rowStride+1]&0xFFFF)-(image.pixels[gE+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gE+1]&0xFFFF)-(image.pixels[gE+1-2*image.rowStride]&0xFFFF)-(image.pixels[gE+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gE+1] = XTransImage.getPixel(((image.pixels[gE-image.rowStride+1]&0xFFFF)+(image.pixels[gE+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gE+1] = XTransImage.getPixel(((image.pixels[gE-image.columnStep+1]&0xFFFF)+(image.pixels[gE+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gE+1] = XTransImage.getPixel(((image.pixels[gE-image.rowStride+1]&0xFFFF)+(image.pixels[gE+image.rowStride+1]&0xFFFF)+(image.pixels[gE-image.columnStep+1]&0xFFFF)+(image.pixels[gE+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gF-image.columnStep+1]&0xFFFF)-(image.pixels[gF+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gF+1]&0xFFFF)-(image.pixels[gF+1-2*image.columnStep]&0xFFFF)-(image.pixels[gF+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gF-image.rowStride+1]&0xFFFF)-(image.pixels[gF+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gF+1]&0xFFFF)-(image.pixels[gF+1-2*image.rowStride]&0xFFFF)-(image.pixels[gF+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gF+1] = XTransImage.getPixel(((image.pixels[gF-image.rowStride+1]&0xFFFF)+(image.pixels[gF+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gF+1] = XTransImage.getPixel(((image.pixels[gF-image.columnStep+1]&0xFFFF)+(image.pixels[gF+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gF+1] = XTransImage.getPixel(((image.pixels[gF-image.rowStride+1]&0xFFFF)+(image.pixels[gF+image.rowStride+1]&0xFFFF)+(image.pixels[gF-image.columnStep+1]&0xFFFF)+(image.pixels[gF+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gG-image.columnStep+1]&0xFFFF)-(image.pixels[gG+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gG+1]&0xFFFF)-(image.pixels[gG+1-2*image.columnStep]&0xFFFF)-(image.pixels[gG+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gG-image.rowStride+1]&0xFFFF)-(image.pixels[gG+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gG+1]&0xFFFF)-(image.pixels[gG+1-2*image.rowStride]&0xFFFF)-(image.pixels[gG+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gG+1] = XTransImage.getPixel(((image.pixels[gG-image.rowStride+1]&0xFFFF)+(image.pixels[gG+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gG+1] = XTransImage.getPixel(((image.pixels[gG-image.columnStep+1]&0xFFFF)+(image.pixels[gG+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gG+1] = XTransImage.getPixel(((image.pixels[gG-image.rowStride+1]&0xFFFF)+(image.pixels[gG+image.rowStride+1]&0xFFFF)+(image.pixels[gG-image.columnStep+1]&0xFFFF)+(image.pixels[gG+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gH-image.columnStep+1]&0xFFFF)-(image.pixels[gH+image.columnStep+1]&0xFFFF))+Math.abs(2*(image.pixels[gH+1]&0xFFFF)-(image.pixels[gH+1-2*image.columnStep]&0xFFFF)-(image.pixels[gH+1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gH-image.rowStride+1]&0xFFFF)-(image.pixels[gH+image.rowStride+1]&0xFFFF))+Math.abs(2*(image.pixels[gH+1]&0xFFFF)-(image.pixels[gH+1-2*image.rowStride]&0xFFFF)-(image.pixels[gH+1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gH+1] = XTransImage.getPixel(((image.pixels[gH-image.rowStride+1]&0xFFFF)+(image.pixels[gH+image.rowStride+1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gH+1] = XTransImage.getPixel(((image.pixels[gH-image.columnStep+1]&0xFFFF)+(image.pixels[gH+image.columnStep+1]&0xFFFF))/2.0d);
				else image.pixels[gH+1] = XTransImage.getPixel(((image.pixels[gH-image.rowStride+1]&0xFFFF)+(image.pixels[gH+image.rowStride+1]&0xFFFF)+(image.pixels[gH-image.columnStep+1]&0xFFFF)+(image.pixels[gH+image.columnStep+1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gI-image.columnStep-1]&0xFFFF)-(image.pixels[gI+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gI-1]&0xFFFF)-(image.pixels[gI-1-2*image.columnStep]&0xFFFF)-(image.pixels[gI-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gI-image.rowStride-1]&0xFFFF)-(image.pixels[gI+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gI-1]&0xFFFF)-(image.pixels[gI-1-2*image.rowStride]&0xFFFF)-(image.pixels[gI-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gI-1] = XTransImage.getPixel(((image.pixels[gI-image.rowStride-1]&0xFFFF)+(image.pixels[gI+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gI-1] = XTransImage.getPixel(((image.pixels[gI-image.columnStep-1]&0xFFFF)+(image.pixels[gI+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gI-1] = XTransImage.getPixel(((image.pixels[gI-image.rowStride-1]&0xFFFF)+(image.pixels[gI+image.rowStride-1]&0xFFFF)+(image.pixels[gI-image.columnStep-1]&0xFFFF)+(image.pixels[gI+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gJ-image.columnStep-1]&0xFFFF)-(image.pixels[gJ+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gJ-1]&0xFFFF)-(image.pixels[gJ-1-2*image.columnStep]&0xFFFF)-(image.pixels[gJ-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gJ-image.rowStride-1]&0xFFFF)-(image.pixels[gJ+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gJ-1]&0xFFFF)-(image.pixels[gJ-1-2*image.rowStride]&0xFFFF)-(image.pixels[gJ-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gJ-1] = XTransImage.getPixel(((image.pixels[gJ-image.rowStride-1]&0xFFFF)+(image.pixels[gJ+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gJ-1] = XTransImage.getPixel(((image.pixels[gJ-image.columnStep-1]&0xFFFF)+(image.pixels[gJ+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gJ-1] = XTransImage.getPixel(((image.pixels[gJ-image.rowStride-1]&0xFFFF)+(image.pixels[gJ+image.rowStride-1]&0xFFFF)+(image.pixels[gJ-image.columnStep-1]&0xFFFF)+(image.pixels[gJ+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gK-image.columnStep-1]&0xFFFF)-(image.pixels[gK+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gK-1]&0xFFFF)-(image.pixels[gK-1-2*image.columnStep]&0xFFFF)-(image.pixels[gK-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gK-image.rowStride-1]&0xFFFF)-(image.pixels[gK+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gK-1]&0xFFFF)-(image.pixels[gK-1-2*image.rowStride]&0xFFFF)-(image.pixels[gK-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gK-1] = XTransImage.getPixel(((image.pixels[gK-image.rowStride-1]&0xFFFF)+(image.pixels[gK+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gK-1] = XTransImage.getPixel(((image.pixels[gK-image.columnStep-1]&0xFFFF)+(image.pixels[gK+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gK-1] = XTransImage.getPixel(((image.pixels[gK-image.rowStride-1]&0xFFFF)+(image.pixels[gK+image.rowStride-1]&0xFFFF)+(image.pixels[gK-image.columnStep-1]&0xFFFF)+(image.pixels[gK+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gL-image.columnStep-1]&0xFFFF)-(image.pixels[gL+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gL-1]&0xFFFF)-(image.pixels[gL-1-2*image.columnStep]&0xFFFF)-(image.pixels[gL-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gL-image.rowStride-1]&0xFFFF)-(image.pixels[gL+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gL-1]&0xFFFF)-(image.pixels[gL-1-2*image.rowStride]&0xFFFF)-(image.pixels[gL-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gL-1] = XTransImage.getPixel(((image.pixels[gL-image.rowStride-1]&0xFFFF)+(image.pixels[gL+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gL-1] = XTransImage.getPixel(((image.pixels[gL-image.columnStep-1]&0xFFFF)+(image.pixels[gL+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gL-1] = XTransImage.getPixel(((image.pixels[gL-image.rowStride-1]&0xFFFF)+(image.pixels[gL+image.rowStride-1]&0xFFFF)+(image.pixels[gL-image.columnStep-1]&0xFFFF)+(image.pixels[gL+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gM-image.columnStep-1]&0xFFFF)-(image.pixels[gM+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gM-1]&0xFFFF)-(image.pixels[gM-1-2*image.columnStep]&0xFFFF)-(image.pixels[gM-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gM-image.rowStride-1]&0xFFFF)-(image.pixels[gM+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gM-1]&0xFFFF)-(image.pixels[gM-1-2*image.rowStride]&0xFFFF)-(image.pixels[gM-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gM-1] = XTransImage.getPixel(((image.pixels[gM-image.rowStride-1]&0xFFFF)+(image.pixels[gM+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gM-1] = XTransImage.getPixel(((image.pixels[gM-image.columnStep-1]&0xFFFF)+(image.pixels[gM+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gM-1] = XTransImage.getPixel(((image.pixels[gM-image.rowStride-1]&0xFFFF)+(image.pixels[gM+image.rowStride-1]&0xFFFF)+(image.pixels[gM-image.columnStep-1]&0xFFFF)+(image.pixels[gM+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gN-image.columnStep-1]&0xFFFF)-(image.pixels[gN+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gN-1]&0xFFFF)-(image.pixels[gN-1-2*image.columnStep]&0xFFFF)-(image.pixels[gN-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gN-image.rowStride-1]&0xFFFF)-(image.pixels[gN+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gN-1]&0xFFFF)-(image.pixels[gN-1-2*image.rowStride]&0xFFFF)-(image.pixels[gN-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gN-1] = XTransImage.getPixel(((image.pixels[gN-image.rowStride-1]&0xFFFF)+(image.pixels[gN+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gN-1] = XTransImage.getPixel(((image.pixels[gN-image.columnStep-1]&0xFFFF)+(image.pixels[gN+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gN-1] = XTransImage.getPixel(((image.pixels[gN-image.rowStride-1]&0xFFFF)+(image.pixels[gN+image.rowStride-1]&0xFFFF)+(image.pixels[gN-image.columnStep-1]&0xFFFF)+(image.pixels[gN+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gO-image.columnStep-1]&0xFFFF)-(image.pixels[gO+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gO-1]&0xFFFF)-(image.pixels[gO-1-2*image.columnStep]&0xFFFF)-(image.pixels[gO-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gO-image.rowStride-1]&0xFFFF)-(image.pixels[gO+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gO-1]&0xFFFF)-(image.pixels[gO-1-2*image.rowStride]&0xFFFF)-(image.pixels[gO-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gO-1] = XTransImage.getPixel(((image.pixels[gO-image.rowStride-1]&0xFFFF)+(image.pixels[gO+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gO-1] = XTransImage.getPixel(((image.pixels[gO-image.columnStep-1]&0xFFFF)+(image.pixels[gO+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gO-1] = XTransImage.getPixel(((image.pixels[gO-image.rowStride-1]&0xFFFF)+(image.pixels[gO+image.rowStride-1]&0xFFFF)+(image.pixels[gO-image.columnStep-1]&0xFFFF)+(image.pixels[gO+image.columnStep-1]&0xFFFF))/4.0d);
				bNSdiffE = Math.abs((image.pixels[gP-image.columnStep-1]&0xFFFF)-(image.pixels[gP+image.columnStep-1]&0xFFFF))+Math.abs(2*(image.pixels[gP-1]&0xFFFF)-(image.pixels[gP-1-2*image.columnStep]&0xFFFF)-(image.pixels[gP-1+2*image.columnStep]&0xFFFF));
				bWEdiffE = Math.abs((image.pixels[gP-image.rowStride-1]&0xFFFF)-(image.pixels[gP+image.rowStride-1]&0xFFFF))+Math.abs(2*(image.pixels[gP-1]&0xFFFF)-(image.pixels[gP-1-2*image.rowStride]&0xFFFF)-(image.pixels[gP-1+2*image.rowStride]&0xFFFF));
				if(bNSdiffE>bWEdiffE) image.pixels[gP-1] = XTransImage.getPixel(((image.pixels[gP-image.rowStride-1]&0xFFFF)+(image.pixels[gP+image.rowStride-1]&0xFFFF))/2.0d);
				else if(bWEdiffE>bNSdiffE) image.pixels[gP-1] = XTransImage.getPixel(((image.pixels[gP-image.columnStep-1]&0xFFFF)+(image.pixels[gP+image.columnStep-1]&0xFFFF))/2.0d);
				else image.pixels[gP-1] = XTransImage.getPixel(((image.pixels[gP-image.rowStride-1]&0xFFFF)+(image.pixels[gP+image.rowStride-1]&0xFFFF)+(image.pixels[gP-image.columnStep-1]&0xFFFF)+(image.pixels[gP+image.columnStep-1]&0xFFFF))/4.0d);
			}
			// A cancel during the second sweep leaves earlier tile rows with their final values
			// and later rows holding only first-pass values.
			if(isCancelled()) {
				return null;
			}
		}	
		// This extra check stops a cancel that arrived during the last tile row from being
		// reported as 100.
		if(isCancelled()) {
			return null;
		}
		// 100 is reached only when both sweeps have covered every tile row of the band.
		setProgress(100);
		return null;
	}
	
	/**
	 * SwingWorker calls done on the event dispatch thread after doInBackground ends, whether it
	 * finished, threw or was cancelled.
	 */
	@Override
	public void done() {
		// get() returns at once here because the work has ended; it returns null on success and
		// otherwise throws one of the exceptions caught below.
		try {
			get();
			return;
		} catch(InterruptedException e) {
		} catch(ExecutionException e) {
			// The ExecutionException wraps whatever demosaicRows threw; it goes to
			// ErrorReporter.report with a fixed label string.
			ErrorReporter.report(e,new String("ShortAdaptiveXTransGreenDemosaicWorker"));
			return;
		} catch(CancellationException e) {
			// A cancelled worker ends without a report; an InterruptedException also ends without
			// one, since its empty catch falls through to the end of the method.
			return;
		}
	}
}
