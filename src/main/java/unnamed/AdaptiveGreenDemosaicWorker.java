/*
 * Computes green values for sixteen positions in each 6x6 tile of a band of rows, writing them in
 * place into the pixel array held by a FloatXTransDemosaic. The constructor narrows the requested
 * rows to leave a six-row margin at the top and bottom. doInBackground then calls demosaicRows,
 * which makes two passes over the whole band. The first pass fills each position from a fixed
 * weighted average of its neighbours. The second replaces that value with a directional average,
 * chosen by comparing horizontal and vertical gradients that use the first-pass value as their
 * centre. Progress goes to 1 at the start and 100 at the end, cancellation is polled after each
 * row of tiles, and done passes any exception from the computation to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A worker class for demosaicing the green channel of a band of rows of an X-Trans frame.
 */
class AdaptiveGreenDemosaicWorker extends SwingWorker<Void, Void> {

	/**
	 * First anchor row of the band, raised to 6 by the constructor. The sixteen pattern offsets
	 * are added relative to each anchor, so this row's phase modulo 6 decides which sensor
	 * positions the fixed offsets land on.
	 */
	private int startRow;
	/**
	 * Exclusive upper bound for anchor rows, lowered to height - 6 by the constructor. Anchors
	 * step by 6, so with endRow 3994 the last anchor is 3990, because 3996 fails the test.
	 */
	private int endRow;
	/**
	 * Supplies the pixel array that both passes read and overwrite in place, its strides, its
	 * height and the sixteen pattern offsets. The reference is stored as given, so every holder of
	 * the same processor sees these writes.
	 */
	final FloatXTransDemosaic processor;
	/**
	 * Example of the clamping with height 4000: a request for 0..4000 becomes 6..3994, while
	 * 100..200 is kept unchanged. Nothing here checks that startRow stays below endRow; if it does
	 * not, both loops run zero times and the method only sets progress.
	 */
	AdaptiveGreenDemosaicWorker(FloatXTransDemosaic processor, int startRow, int endRow) {
		super();
		this.processor = processor;
		
		// make sure we are inside the bounds of the array
		this.startRow = startRow;
		if (this.startRow < 6)
			this.startRow = 6;
		
		this.endRow = endRow;
		if (this.endRow > processor.height - 6)
			this.endRow = processor.height - 6;
	}
	
	/**
	 * Both passes cover every anchor of the band, one after the other. The second pass reads each
	 * position's first-pass estimate as the centre term of its gradients, so the first pass must
	 * finish before the second starts. Always returns null; on cancellation it returns early and
	 * leaves the array partly updated.
	 */
	protected Void demosaicRows() {
		// grad0 steps along the row in pixelStride elements, and grad1 steps down the column in
		// rowStride elements.
		float grad0, grad1;
		
		// Absolute array indices: kk is the start of row y, k7 the tile anchor, and each other k
		// is the anchor plus one pattern offset.
		int kk, k1, k3, k4, k5, k6, k7, k8, k9, k10, k11, k12, k13, k14, k15, k16, k17, k18;
		
		// Checked before any work, so a worker cancelled before it runs leaves the pixels
		// untouched and never sets progress.
		if (isCancelled())
			return null;
		
		// report some progress at the start
		setProgress(1);
		
		
		/**
		 * demosaic G
		 */
		// first estimate of green from the weighted neighbours of each site in the 6x6 tile
		for (int y = startRow; y < endRow; y += 6) {
			// rowStride is the number of array elements per row, so for example y = 12 with
			// rowStride 18000 gives kk = 216000.
			kk = y*processor.rowStride;
			// x is an element offset within the row, stepping one tile of six pixels and skipping
			// six pixels at both ends. With pixelStride 3 and rowStride 18000, x runs 18, 36, ...,
			// 17964, which is 998 tiles per row.
			for (int x = 6*processor.pixelStride; x < processor.rowStride - 6*processor.pixelStride; x += 6*processor.pixelStride) {
				// Anchor index of the current tile; every site below is found by adding one fixed
				// pattern offset to it.
				k7 = x+kk;
				k8 = k7+processor.patternOffset1;
				k9 = k7+processor.patternOffset2;
				k10 = k7+processor.patternOffset3;
				k1 = k7+processor.patternOffset4;
				k3 = k7+processor.patternOffset5;
				k4 = k7+processor.patternOffset6;
				k5 = k7+processor.patternOffset7;
				k6 = k7+processor.patternOffset8;
				k11 = k7+processor.patternOffset9;
				k12 = k7+processor.patternOffset10;
				k13 = k7+processor.patternOffset11;
				k14 = k7+processor.patternOffset12;
				k15 = k7+processor.patternOffset13;
				k16 = k7+processor.patternOffset14;
				k17 = k7+processor.patternOffset15;
				k18 = k7+processor.patternOffset16;
				
				// First estimate for the element one before site k11. The neighbours one pixel
				// left, right and below weigh 2 and the one two rows above weighs 1, and the sum
				// is divided by 7, the total weight. For example, 100, 110, 90 and 120 give
				// (200+220+180+120)/7 ≈ 102.86, which is passed with 1.0 to DemosaicState.green
				// before it is stored. Sites from offsets 1 to 8 are written one element after the
				// site and those from 9 to 16 one element before it.
				processor.pixels[k11-1] = DemosaicState.green((2*processor.pixels[k11-1-processor.pixelStride] + 2*processor.pixels[k11-1+processor.pixelStride] 
						+ 2*processor.pixels[k11-1+processor.rowStride] + processor.pixels[k11-1-2*processor.rowStride])/7, 1.0);
				
				// Same stencil for the element after site k8, with the far neighbour two rows
				// above. Across the sixteen sites, the only change is which side's near neighbour
				// is replaced by one two steps out. Any edited weight must still sum to the
				// divisor 7.
				processor.pixels[k8+1] = DemosaicState.green((2*processor.pixels[k8+1-processor.pixelStride] + 2*processor.pixels[k8+1+processor.pixelStride] 
						+ 2*processor.pixels[k8+1+processor.rowStride] + processor.pixels[k8+1-2*processor.rowStride])/7, 1.0);
				
				// Element after site k9; here the far neighbour is two pixels to the left.
				processor.pixels[k9+1] = DemosaicState.green((processor.pixels[k9+1-2*processor.pixelStride] + 2*processor.pixels[k9+1+processor.pixelStride]
						+ 2*processor.pixels[k9+1+processor.rowStride] + 2*processor.pixels[k9+1-processor.rowStride])/7, 1.0);
				
				// Element after site k10; here the far neighbour is two pixels to the right.
				processor.pixels[k10+1] = DemosaicState.green((2*processor.pixels[k10+1-processor.pixelStride] + processor.pixels[k10+1+2*processor.pixelStride] 
						+ 2*processor.pixels[k10+1+processor.rowStride] + 2*processor.pixels[k10+1-processor.rowStride])/7, 1.0);
				
				// Element before site k12, with the far neighbour two pixels to the left.
				processor.pixels[k12-1] = DemosaicState.green((processor.pixels[k12-1-2*processor.pixelStride] + 2*processor.pixels[k12-1+processor.pixelStride]
						+ 2*processor.pixels[k12-1+processor.rowStride] + 2*processor.pixels[k12-1-processor.rowStride])/7, 1.0);
				
				// Element before site k13, with the far neighbour two pixels to the right.
				processor.pixels[k13-1] = DemosaicState.green((2*processor.pixels[k13-1-processor.pixelStride] + processor.pixels[k13-1+2*processor.pixelStride] 
						+ 2*processor.pixels[k13-1+processor.rowStride] + 2*processor.pixels[k13-1-processor.rowStride])/7, 1.0);
				
				// Element before site k14, with the far neighbour two rows below.
				processor.pixels[k14-1] = DemosaicState.green((2*processor.pixels[k14-1-processor.pixelStride] + 2*processor.pixels[k14-1+processor.pixelStride] 
						+ processor.pixels[k14-1+2*processor.rowStride] + 2*processor.pixels[k14-1-processor.rowStride])/7, 1.0);
				
				// Element after site k1, with the far neighbour two rows below.
				processor.pixels[k1+1] = DemosaicState.green((2*processor.pixels[k1+1-processor.pixelStride] + 2*processor.pixels[k1+1+processor.pixelStride]
						+ processor.pixels[k1+1+2*processor.rowStride] + 2*processor.pixels[k1+1-processor.rowStride])/7, 1.0);
				
				// Element after site k3, with the far neighbour two rows above. Writes are in
				// place, so if any neighbour read here was written earlier in this tile, its new
				// value is used; reordering these statements can therefore change the results.
				processor.pixels[k3+1] = DemosaicState.green((2*processor.pixels[k3+1-processor.pixelStride] + 2*processor.pixels[k3+1+processor.pixelStride]
						+ 2*processor.pixels[k3+1+processor.rowStride] + processor.pixels[k3+1-2*processor.rowStride])/7, 1.0);
				
				// Element before site k15, with the far neighbour two rows above.
				processor.pixels[k15-1] = DemosaicState.green((2*processor.pixels[k15-1-processor.pixelStride] + 2*processor.pixels[k15-1+processor.pixelStride]
						+ 2*processor.pixels[k15-1+processor.rowStride] + processor.pixels[k15-1-2*processor.rowStride])/7, 1.0);
				
				// Element before site k16, with the far neighbour two pixels to the left.
				processor.pixels[k16-1] = DemosaicState.green((processor.pixels[k16-1-2*processor.pixelStride] + 2*processor.pixels[k16-1+processor.pixelStride]
						+ 2*processor.pixels[k16-1+processor.rowStride] + 2*processor.pixels[k16-1-processor.rowStride])/7, 1.0);
				
				// Element before site k17, with the far neighbour two pixels to the right.
				processor.pixels[k17-1] = DemosaicState.green((2*processor.pixels[k17-1-processor.pixelStride] + processor.pixels[k17-1+2*processor.pixelStride]
						+ 2*processor.pixels[k17-1+processor.rowStride] + 2*processor.pixels[k17-1-processor.rowStride])/7, 1.0);
				
				// Element after site k4, with the far neighbour two pixels to the left.
				processor.pixels[k4+1] = DemosaicState.green((processor.pixels[k4+1-2*processor.pixelStride] + 2*processor.pixels[k4+1+processor.pixelStride] 
						+ 2*processor.pixels[k4+1+processor.rowStride] + 2*processor.pixels[k4+1-processor.rowStride])/7, 1.0);
				
				// Element after site k5, with the far neighbour two pixels to the right.
				processor.pixels[k5+1] = DemosaicState.green((2*processor.pixels[k5+1-processor.pixelStride] + processor.pixels[k5+1+2*processor.pixelStride]
						+ 2*processor.pixels[k5+1+processor.rowStride] + 2*processor.pixels[k5+1-processor.rowStride])/7, 1.0);
				
				// Element after site k6, with the far neighbour two rows below.
				processor.pixels[k6+1] = DemosaicState.green((2*processor.pixels[k6+1-processor.pixelStride] + 2*processor.pixels[k6+1+processor.pixelStride]
						+ processor.pixels[k6+1+2*processor.rowStride] + 2*processor.pixels[k6+1-processor.rowStride])/7, 1.0);
				
				// Element before site k18, with the far neighbour two rows below, completing the
				// sixteen first estimates of this tile.
				processor.pixels[k18-1] = DemosaicState.green((2*processor.pixels[k18-1-processor.pixelStride] + 2*processor.pixels[k18-1+processor.pixelStride]
						+ processor.pixels[k18-1+2*processor.rowStride] + 2*processor.pixels[k18-1-processor.rowStride])/7, 1.0);
			}
			// Polled once per row of tiles. Returning here leaves rows up to y with first
			// estimates and the rest untouched, and the second pass never runs.
			if (isCancelled())
				return null;
		}
		// refine green by interpolating along the direction with the smaller gradient
		for (int y = startRow; y < endRow; y += 6) {
			// Walks the same anchors as the first pass, so every position it refines already holds
			// its first estimate.
			kk = y*processor.rowStride;
			for (int x = 6*processor.pixelStride; x < processor.rowStride - 6*processor.pixelStride; x += 6*processor.pixelStride) {
				// Recomputes the same sixteen site indices, since the offsets are fixed and
				// nothing stores them between passes.
				k7 = x+kk;
				k8 = k7+processor.patternOffset1;
				k9 = k7+processor.patternOffset2;
				k10 = k7+processor.patternOffset3;
				k1 = k7+processor.patternOffset4;
				k3 = k7+processor.patternOffset5;
				k4 = k7+processor.patternOffset6;
				k5 = k7+processor.patternOffset7;
				k6 = k7+processor.patternOffset8;
				k11 = k7+processor.patternOffset9;
				k12 = k7+processor.patternOffset10;
				k13 = k7+processor.patternOffset11;
				k14 = k7+processor.patternOffset12;
				k15 = k7+processor.patternOffset13;
				k16 = k7+processor.patternOffset14;
				k17 = k7+processor.patternOffset15;
				k18 = k7+processor.patternOffset16;

				// Horizontal change at the element after site k8: the absolute difference of its
				// left and right neighbours, plus the absolute second difference 2·centre − left2
				// − right2, where the centre is the first-pass estimate.
				grad0 = Math.abs(processor.pixels[k8-processor.pixelStride+1] - processor.pixels[k8+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k8+1]-processor.pixels[k8+1-2*processor.pixelStride]-processor.pixels[k8+1+2*processor.pixelStride]);
				// Vertical counterpart, using the neighbours one and two rows above and below.
				grad1 = Math.abs(processor.pixels[k8-processor.rowStride+1] - processor.pixels[k8+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k8+1]-processor.pixels[k8+1-2*processor.rowStride]-processor.pixels[k8+1+2*processor.rowStride]);
				// A larger horizontal change selects the vertical average, and the reverse selects
				// the horizontal one. On an exact tie, or if either gradient is NaN, the four near
				// neighbours are averaged. Example: left 100, right 120, left2 100, right2 120 and
				// centre 110 give grad0 = 20 + 0 = 20; up 105, down 107, up2 104 and down2 106
				// give grad1 = 2 + 10 = 12. The result is then (105+107)/2 = 106 before
				// DemosaicState.clip. The centre only steers the direction and is not blended into
				// the new value.
				if (grad0 > grad1)
					processor.pixels[k8+1] = DemosaicState.clip((processor.pixels[k8-processor.rowStride+1] + processor.pixels[k8+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k8+1] = DemosaicState.clip((processor.pixels[k8-processor.pixelStride+1] + processor.pixels[k8+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k8+1] = DemosaicState.clip((processor.pixels[k8-processor.rowStride+1] + processor.pixels[k8+processor.rowStride+1]
						+ processor.pixels[k8-processor.pixelStride+1] + processor.pixels[k8+processor.pixelStride+1])/4.0f);

				// Same gradient test and choice for the element after site k9; the refined value
				// of k8 is already in the array if this site reads it.
				grad0 = Math.abs(processor.pixels[k9-processor.pixelStride+1] - processor.pixels[k9+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k9+1]-processor.pixels[k9+1-2*processor.pixelStride]-processor.pixels[k9+1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k9-processor.rowStride+1] - processor.pixels[k9+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k9+1]-processor.pixels[k9+1-2*processor.rowStride]-processor.pixels[k9+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k9+1] = DemosaicState.clip((processor.pixels[k9-processor.rowStride+1] + processor.pixels[k9+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k9+1] = DemosaicState.clip((processor.pixels[k9-processor.pixelStride+1] + processor.pixels[k9+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k9+1] = DemosaicState.clip((processor.pixels[k9-processor.rowStride+1] + processor.pixels[k9+processor.rowStride+1]
						+ processor.pixels[k9-processor.pixelStride+1] + processor.pixels[k9+processor.pixelStride+1])/4.0f);

				// Same rule for the element after site k10.
				grad0 = Math.abs(processor.pixels[k10-processor.pixelStride+1] - processor.pixels[k10+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k10+1]-processor.pixels[k10+1-2*processor.pixelStride]-processor.pixels[k10+1+2 * processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k10-processor.rowStride+1] - processor.pixels[k10+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k10+1]-processor.pixels[k10+1-2*processor.rowStride]-processor.pixels[k10+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k10+1] = DemosaicState.clip((processor.pixels[k10-processor.rowStride+1] + processor.pixels[k10+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k10+1] = DemosaicState.clip((processor.pixels[k10-processor.pixelStride+1] + processor.pixels[k10+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k10+1] = DemosaicState.clip((processor.pixels[k10-processor.rowStride+1] + processor.pixels[k10+processor.rowStride+1] 
						+ processor.pixels[k10-processor.pixelStride+1] + processor.pixels[k10+processor.pixelStride+1])/4.0f);

				// Same rule for the element after site k1; the index is written as
				// k1+1-pixelStride, which is the same element as k1-pixelStride+1.
				grad0 = Math.abs(processor.pixels[k1+1-processor.pixelStride] - processor.pixels[k1+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k1+1]-processor.pixels[k1+1-2*processor.pixelStride]-processor.pixels[k1+1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k1+1-processor.rowStride] - processor.pixels[k1+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k1+1]-processor.pixels[k1+1-2*processor.rowStride]-processor.pixels[k1+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k1+1] = DemosaicState.clip((processor.pixels[k1-processor.rowStride+1] + processor.pixels[k1+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k1+1] = DemosaicState.clip((processor.pixels[k1-processor.pixelStride+1] + processor.pixels[k1+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k1+1] = DemosaicState.clip((processor.pixels[k1-processor.rowStride+1] + processor.pixels[k1+processor.rowStride+1]
						+ processor.pixels[k1-processor.pixelStride+1] + processor.pixels[k1+processor.pixelStride+1])/4.0f);

				// Same rule for the element after site k3.
				grad0 = Math.abs(processor.pixels[k3+1-processor.pixelStride] - processor.pixels[k3+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k3+1]-processor.pixels[k3+1-2*processor.pixelStride]-processor.pixels[k3+1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k3+1-processor.rowStride] - processor.pixels[k3+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k3+1]-processor.pixels[k3+1-2*processor.rowStride]-processor.pixels[k3+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k3+1] = DemosaicState.clip((processor.pixels[k3-processor.rowStride+1] + processor.pixels[k3+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k3+1] = DemosaicState.clip((processor.pixels[k3-processor.pixelStride+1] + processor.pixels[k3+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k3+1] = DemosaicState.clip((processor.pixels[k3-processor.rowStride+1] + processor.pixels[k3+processor.rowStride+1]
						+ processor.pixels[k3-processor.pixelStride+1] + processor.pixels[k3+processor.pixelStride+1])/4.0f);

				// Same rule for the element after site k4.
				grad0 = Math.abs(processor.pixels[k4+1-processor.pixelStride] - processor.pixels[k4+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k4+1]-processor.pixels[k4+1-2*processor.pixelStride]-processor.pixels[k4+1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k4+1-processor.rowStride] - processor.pixels[k4+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k4+1]-processor.pixels[k4+1-2*processor.rowStride]-processor.pixels[k4+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k4+1] = DemosaicState.clip((processor.pixels[k4-processor.rowStride+1] + processor.pixels[k4+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k4+1] = DemosaicState.clip((processor.pixels[k4-processor.pixelStride+1] + processor.pixels[k4+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k4+1] = DemosaicState.clip((processor.pixels[k4-processor.rowStride+1] + processor.pixels[k4+processor.rowStride+1]
						+ processor.pixels[k4-processor.pixelStride+1] + processor.pixels[k4+processor.pixelStride+1])/4.0f);

				// Same rule for the element after site k5.
				grad0 = Math.abs(processor.pixels[k5+1-processor.pixelStride] - processor.pixels[k5+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k5+1]-processor.pixels[k5+1-2*processor.pixelStride]-processor.pixels[k5+1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k5+1-processor.rowStride] - processor.pixels[k5+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k5+1]-processor.pixels[k5+1-2*processor.rowStride]-processor.pixels[k5+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k5+1] = DemosaicState.clip((processor.pixels[k5-processor.rowStride+1] + processor.pixels[k5+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k5+1] = DemosaicState.clip((processor.pixels[k5-processor.pixelStride+1] + processor.pixels[k5+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k5+1] = DemosaicState.clip((processor.pixels[k5-processor.rowStride+1] + processor.pixels[k5+processor.rowStride+1]
						+ processor.pixels[k5-processor.pixelStride+1] + processor.pixels[k5+processor.pixelStride+1])/4.0f);

				// Same rule for the element after site k6, the last of the sites refined one
				// element after the offset.
				grad0 = Math.abs(processor.pixels[k6+1-processor.pixelStride] - processor.pixels[k6+processor.pixelStride+1])
							+ Math.abs(2*processor.pixels[k6+1]-processor.pixels[k6+1-2*processor.pixelStride]-processor.pixels[k6+1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k6+1-processor.rowStride] - processor.pixels[k6+processor.rowStride+1])
							+ Math.abs(2*processor.pixels[k6+1]-processor.pixels[k6+1-2*processor.rowStride]-processor.pixels[k6+1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k6+1] = DemosaicState.clip((processor.pixels[k6-processor.rowStride+1] + processor.pixels[k6+processor.rowStride+1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k6+1] = DemosaicState.clip((processor.pixels[k6-processor.pixelStride+1] + processor.pixels[k6+processor.pixelStride+1])/2.0f);
				else
					processor.pixels[k6+1] = DemosaicState.clip((processor.pixels[k6-processor.rowStride+1] + processor.pixels[k6+processor.rowStride+1]
						+ processor.pixels[k6-processor.pixelStride+1] + processor.pixels[k6+processor.pixelStride+1])/4.0f);

				// From here, the sites from offsets 9 to 16 are refined one element before the
				// site index, matching the elements the first pass wrote. The same
				// horizontal-versus-vertical test is used.
				grad0 = Math.abs(processor.pixels[k11-1-processor.pixelStride] - processor.pixels[k11+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k11-1]-processor.pixels[k11-1-2*processor.pixelStride]-processor.pixels[k11-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k11-1-processor.rowStride] - processor.pixels[k11+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k11-1]-processor.pixels[k11-1-2*processor.rowStride]-processor.pixels[k11-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k11-1] = DemosaicState.clip((processor.pixels[k11-processor.rowStride-1] + processor.pixels[k11+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k11-1] = DemosaicState.clip((processor.pixels[k11-processor.pixelStride-1] + processor.pixels[k11+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k11-1] = DemosaicState.clip((processor.pixels[k11-processor.rowStride-1] + processor.pixels[k11+processor.rowStride-1]
						+ processor.pixels[k11-processor.pixelStride-1] + processor.pixels[k11+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k12.
				grad0 = Math.abs(processor.pixels[k12-1-processor.pixelStride] - processor.pixels[k12+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k12-1]-processor.pixels[k12-1-2*processor.pixelStride]-processor.pixels[k12-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k12-1-processor.rowStride] - processor.pixels[k12+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k12-1]-processor.pixels[k12-1-2*processor.rowStride]-processor.pixels[k12-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k12-1] = DemosaicState.clip((processor.pixels[k12-processor.rowStride-1] + processor.pixels[k12+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k12-1] = DemosaicState.clip((processor.pixels[k12-processor.pixelStride-1] + processor.pixels[k12+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k12-1] = DemosaicState.clip((processor.pixels[k12-processor.rowStride-1] + processor.pixels[k12+processor.rowStride-1]
						+ processor.pixels[k12-processor.pixelStride-1] + processor.pixels[k12+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k13.
				grad0 = Math.abs(processor.pixels[k13-1-processor.pixelStride] - processor.pixels[k13+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k13-1]-processor.pixels[k13-1-2*processor.pixelStride]-processor.pixels[k13-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k13-1-processor.rowStride] - processor.pixels[k13+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k13-1]-processor.pixels[k13-1-2*processor.rowStride]-processor.pixels[k13-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k13-1] = DemosaicState.clip((processor.pixels[k13-processor.rowStride-1] + processor.pixels[k13+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k13-1] = DemosaicState.clip((processor.pixels[k13-processor.pixelStride-1] + processor.pixels[k13+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k13-1] = DemosaicState.clip((processor.pixels[k13-processor.rowStride-1] + processor.pixels[k13+processor.rowStride-1]
						+ processor.pixels[k13-processor.pixelStride-1] + processor.pixels[k13+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k14.
				grad0 = Math.abs(processor.pixels[k14-1-processor.pixelStride] - processor.pixels[k14+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k14-1]-processor.pixels[k14-1-2*processor.pixelStride]-processor.pixels[k14-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k14-1-processor.rowStride] - processor.pixels[k14+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k14-1]-processor.pixels[k14-1-2*processor.rowStride]-processor.pixels[k14-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k14-1] = DemosaicState.clip((processor.pixels[k14-processor.rowStride-1] + processor.pixels[k14+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k14-1] = DemosaicState.clip((processor.pixels[k14-processor.pixelStride-1] + processor.pixels[k14+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k14-1] = DemosaicState.clip((processor.pixels[k14-processor.rowStride-1] + processor.pixels[k14+processor.rowStride-1]
						+ processor.pixels[k14-processor.pixelStride-1] + processor.pixels[k14+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k15.
				grad0 = Math.abs(processor.pixels[k15-1-processor.pixelStride] - processor.pixels[k15+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k15-1]-processor.pixels[k15-1-2*processor.pixelStride]-processor.pixels[k15-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k15-1-processor.rowStride] - processor.pixels[k15+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k15-1]-processor.pixels[k15-1-2*processor.rowStride]-processor.pixels[k15-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k15-1] = DemosaicState.clip((processor.pixels[k15-processor.rowStride-1] + processor.pixels[k15+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k15-1] = DemosaicState.clip((processor.pixels[k15-processor.pixelStride-1] + processor.pixels[k15+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k15-1] = DemosaicState.clip((processor.pixels[k15-processor.rowStride-1] + processor.pixels[k15+processor.rowStride-1]
						+ processor.pixels[k15-processor.pixelStride-1] + processor.pixels[k15+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k16.
				grad0 = Math.abs(processor.pixels[k16-1-processor.pixelStride] - processor.pixels[k16+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k16-1]-processor.pixels[k16-1-2*processor.pixelStride]-processor.pixels[k16-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k16-1-processor.rowStride] - processor.pixels[k16+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k16-1]-processor.pixels[k16-1-2*processor.rowStride]-processor.pixels[k16-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k16-1] = DemosaicState.clip((processor.pixels[k16-processor.rowStride-1] + processor.pixels[k16+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k16-1] = DemosaicState.clip((processor.pixels[k16-processor.pixelStride-1] + processor.pixels[k16+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k16-1] = DemosaicState.clip((processor.pixels[k16-processor.rowStride-1] + processor.pixels[k16+processor.rowStride-1]
						+ processor.pixels[k16-processor.pixelStride-1] + processor.pixels[k16+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k17.
				grad0 = Math.abs(processor.pixels[k17-1-processor.pixelStride] - processor.pixels[k17+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k17-1]-processor.pixels[k17-1-2*processor.pixelStride]-processor.pixels[k17-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k17-1-processor.rowStride] - processor.pixels[k17+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k17-1]-processor.pixels[k17-1-2*processor.rowStride]-processor.pixels[k17-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k17-1] = DemosaicState.clip((processor.pixels[k17-processor.rowStride-1] + processor.pixels[k17+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k17-1] = DemosaicState.clip((processor.pixels[k17-processor.pixelStride-1] + processor.pixels[k17+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k17-1] = DemosaicState.clip((processor.pixels[k17-processor.rowStride-1] + processor.pixels[k17+processor.rowStride-1]
						+ processor.pixels[k17-processor.pixelStride-1] + processor.pixels[k17+processor.pixelStride-1])/4.0f);

				// Same rule for the element before site k18, completing the refinement of this
				// tile.
				grad0 = Math.abs(processor.pixels[k18-1-processor.pixelStride] - processor.pixels[k18+processor.pixelStride-1])
							+ Math.abs(2*processor.pixels[k18-1]-processor.pixels[k18-1-2*processor.pixelStride]-processor.pixels[k18-1+2*processor.pixelStride]);
				grad1 = Math.abs(processor.pixels[k18-1-processor.rowStride] - processor.pixels[k18+processor.rowStride-1])
							+ Math.abs(2*processor.pixels[k18-1]-processor.pixels[k18-1-2*processor.rowStride]-processor.pixels[k18-1+2*processor.rowStride]);
				if (grad0 > grad1)
					processor.pixels[k18-1] = DemosaicState.clip((processor.pixels[k18-processor.rowStride-1] + processor.pixels[k18+processor.rowStride-1])/2.0f);
				else if (grad1 > grad0)
					processor.pixels[k18-1] = DemosaicState.clip((processor.pixels[k18-processor.pixelStride-1] + processor.pixels[k18+processor.pixelStride-1])/2.0f);
				else
					processor.pixels[k18-1] = DemosaicState.clip((processor.pixels[k18-processor.rowStride-1] + processor.pixels[k18+processor.rowStride-1]
						+ processor.pixels[k18-processor.pixelStride-1] + processor.pixels[k18+processor.pixelStride-1])/4.0f);
			}
			// Returning here leaves rows up to y refined, while the remaining rows keep their
			// first-pass estimates.
			if (isCancelled())
				return null;
		}
		
		// Final check, so a cancel arriving after the last row of tiles does not report 100
		// percent.
		if (isCancelled())
			return null;
		
		// signal success
		// set the progress to 100%
		setProgress(100);
		
		// The Void result carries nothing; completion is observed through the progress property or
		// done.
		return null;
	}
	
	/**
	 * Runs on the event dispatch thread once doInBackground ends, whether it finished, failed or
	 * was cancelled.
	 */
	@Override
	public void done() {
		// get() rethrows a failure from demosaicRows wrapped in ExecutionException. Interruption
		// and cancellation are swallowed, so a cancelled worker ends silently.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			// Passes the failure to ErrorReporter under a fixed label string.
			ErrorReporter.report(e, new String("FloatAdaptiveXTransGreenDemosaicWorker"));
		} catch (CancellationException e) {
		}
	}
	
	/**
	 * Executed on a SwingWorker background thread. Results go straight into processor.pixels, and
	 * nothing is published, so process is never involved.
	 */
	@Override
	protected Void doInBackground() {
		return demosaicRows();
	}
}
