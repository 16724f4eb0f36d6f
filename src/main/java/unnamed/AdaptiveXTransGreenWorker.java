/*
 * Fills in estimated sample values in place in the shared pixel array of a ShortXTransDemosaic,
 * for one band of rows, on a SwingWorker background thread. The constructor narrows the band so it
 * stays six rows from the top and bottom of the image. doInBackground calls demosaic, which walks
 * the band in 6x6 blocks twice. The first pass writes weighted averages of four neighbours at
 * twenty offsets inside each block. The second pass recomputes the sixteen offsets A to P by
 * averaging along the direction with the smaller gradient, then fills eight more slots with
 * two-point averages. Cancellation is polled between block rows, and done passes any exception
 * thrown by the background work to ErrorReporter.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type, so doInBackground returns Object and no intermediate results are
 * published. Callers see progress only through setProgress, which goes to 1 at the start and to
 * 100 on completion. Under SwingWorker rules an instance runs only once, so each band of rows
 * needs a new worker.
 */
class AdaptiveXTransGreenWorker extends SwingWorker {
	// range of rows processed by this worker
	private int startRow;
	/**
	 * Exclusive upper bound for the block-row loop. It is lowered in the constructor so it never
	 * exceeds height - 6.
	 */
	private int endRow;
	/**
	 * Shared image whose pixels array is read and overwritten in place. Its pixelStep is the array
	 * distance between horizontally adjacent pixels and its rowStride is the distance between
	 * rows; the block offsets come from its fields A to P and k, l, u, v.
	 */
	final ShortXTransDemosaic decoder;

	/**
	 * Clamps the requested band to [6, height - 6). For example, with startRow 0, endRow 200 and
	 * height 100, the worker processes rows starting at 6 with an exclusive end of 94, so the
	 * block rows are 6, 12, …, 90. If the clamped start is not below the clamped end, demosaic
	 * runs no blocks and goes straight from progress 1 to 100.
	 */
	AdaptiveXTransGreenWorker(ShortXTransDemosaic image, int startRow, int endRow) {
		super();
		this.decoder = image;
		this.startRow = startRow;
		// Block reads extend above the block origin, up to two rows beyond an offset. Keeping the
		// first block row at 6 or more keeps those reads at non-negative indices, provided the
		// offsets stay within a block.
		if (this.startRow < 6) {
			this.startRow = 6;
		}
		this.endRow = endRow;
		// The symmetric bound at the bottom keeps reads below the last block row inside the array.
		if (this.endRow > image.height - 6) {
			this.endRow = image.height - 6;
		}
	}

	/**
	 * Runs two full passes over the band in order. The second pass reads values the first pass
	 * wrote, so the two passes cannot be swapped or merged. Each pass returns early with null if
	 * cancellation is seen after a block row. In that case the pixels already rewritten stay
	 * rewritten and progress stays at 1.
	 */
	protected Void demosaic() {

		// A worker cancelled before it starts leaves the pixel array untouched.
		if (this.isCancelled()) {
			return null;
		}
		// Progress 1 signals to property-change listeners that work has begun. Progress 100 is set
		// only when both passes finish without cancellation.
		this.setProgress(1);

		// First pass: fill the pattern positions from weighted averages of
		// their neighbours, stepping through the image in 6x6 blocks and
		// staying 6 rows/columns away from the edges.
		for (int row = startRow; row < endRow; row += 6) {

			// Array index of the first element of this block row. Adding a column index and an
			// offset gives the absolute position in pixels.
			final int rowi = decoder.rowStride * row;
			// Block columns start six pixels in from the left and stop six pixels before the right
			// edge, stepping six pixels at a time. For example, with pixelStep 3 and rowStride
			// 300, col runs 18, 36, …, 270, because 282 is excluded.
			for (int col = 6 * decoder.pixelStep; col < decoder.rowStride - 6 * decoder.pixelStep; col += 6 * decoder.pixelStep) {

				// Array position of the block origin. Each pattern offset below is relative to
				// this index.
				final int idx = col + rowi;

				final int idxA = idx + decoder.A;
				final int idxB = idx + decoder.B;
				final int idxC = idx + decoder.C;
				final int idxD = idx + decoder.D;
				final int idxE = idx + decoder.E;
				final int idxF = idx + decoder.F;
				final int idxG = idx + decoder.G;
				final int idxH = idx + decoder.H;
				final int idxK = idx + decoder.k;
				final int idxL = idx + decoder.l;
				final int idxU = idx + decoder.u;
				final int idxV = idx + decoder.v;
				final int idxI = idx + decoder.I;
				final int idxJ = idx + decoder.J;
				// Named idxK2 and idxL2 here because idxK and idxL already hold the lowercase k
				// and l positions in this pass.
				final int idxK2 = idx + decoder.K;
				final int idxL2 = idx + decoder.L;
				final int idxM = idx + decoder.M;
				final int idxN = idx + decoder.N;
				final int idxO = idx + decoder.O;
				final int idxP = idx + decoder.P;

				// Weighted mean of four neighbours, each read in the same slot (-1) of adjacent
				// pixels. Three immediate neighbours get weight 2, and the fourth direction uses
				// the pixel two rows up with weight 1, so the weights sum to 7. For example, with
				// left 100, right 200, below 300 and two-up 70: (200 + 400 + 600 + 70) / 7 = 1270
				// / 7 = 181 after integer division. The & 0xffff reads each short as unsigned
				// 0..65535, so the largest sum is 7 * 65535 = 458745, which fits in an int.
				decoder.pixels[idxI - 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxI - 1 - decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxI - 1 + decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxI - 1 + decoder.rowStride] & 0xffff) + (decoder.pixels[idxI - 1 - 2
						* decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same seven-weight rule at slot +1 of A, with the weight-1 neighbour again two
				// rows above.
				decoder.pixels[idxA + 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxA + 1 - decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxA + 1 + decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxA + 1 + decoder.rowStride] & 0xffff) + (decoder.pixels[idxA + 1 - 2
						* decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Here the weight-1 neighbour is two pixels to the left, replacing the immediate
				// left neighbour; the right, below and above neighbours keep weight 2.
				decoder.pixels[idxB + 1] = XTransImage.clampToShort(((decoder.pixels[idxB + 1 - 2 * decoder.pixelStep] & 0xffff)
						+ (2 * (decoder.pixels[idxB + 1 + decoder.pixelStep] & 0xffff)) + (2 * (decoder.pixels[idxB + 1
						+ decoder.rowStride] & 0xffff)) + (2 * (decoder.pixels[idxB + 1 - decoder.rowStride] & 0xffff))) / 7, XTransImage.pixelLimit);
				// The weight-1 neighbour is two pixels to the right. The immediate left, below and
				// above neighbours keep weight 2.
				decoder.pixels[idxC + 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxC + 1 - decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxC + 1 + 2 * decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxC + 1 + decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxC + 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as B: the far neighbour is two pixels to the left.
				decoder.pixels[idxJ - 1] = XTransImage.clampToShort(((decoder.pixels[idxJ - 1 - 2 * decoder.pixelStep] & 0xffff)
						+ (2 * (decoder.pixels[idxJ - 1 + decoder.pixelStep] & 0xffff)) + (2 * (decoder.pixels[idxJ - 1
						+ decoder.rowStride] & 0xffff)) + (2 * (decoder.pixels[idxJ - 1 - decoder.rowStride] & 0xffff))) / 7, XTransImage.pixelLimit);
				// Same form as C: the far neighbour is two pixels to the right.
				decoder.pixels[idxK2 - 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxK2 - 1 - decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxK2 - 1 + 2 * decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxK2 - 1 + decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxK2 - 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// The weight-1 neighbour is two rows below. The left, right and above neighbours
				// keep weight 2.
				decoder.pixels[idxL2 - 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxL2 - 1 - decoder.pixelStep] & 0xffff)
						+ 2 * (decoder.pixels[idxL2 - 1 + decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxL2 - 1 + 2 * decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxL2 - 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as L2: the far neighbour is two rows below.
				decoder.pixels[idxD + 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxD + 1 - decoder.pixelStep] & 0xffff)
						+ 2 * (decoder.pixels[idxD + 1 + decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxD + 1 + 2 * decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxD + 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as I: the far neighbour is two rows above.
				decoder.pixels[idxE + 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxE + 1 - decoder.pixelStep] & 0xffff)
						+ 2 * (decoder.pixels[idxE + 1 + decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxE + 1 + decoder.rowStride] & 0xffff) + (decoder.pixels[idxE + 1 - 2
						* decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as I: the far neighbour is two rows above.
				decoder.pixels[idxM - 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxM - 1 - decoder.pixelStep] & 0xffff)
						+ 2 * (decoder.pixels[idxM - 1 + decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxM - 1 + decoder.rowStride] & 0xffff) + (decoder.pixels[idxM - 1 - 2
						* decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as B: the far neighbour is two pixels to the left.
				decoder.pixels[idxN - 1] = XTransImage.clampToShort(((decoder.pixels[idxN - 1 - 2 * decoder.pixelStep] & 0xffff)
						+ (2 * (decoder.pixels[idxN - 1 + decoder.pixelStep] & 0xffff)) + (2 * (decoder.pixels[idxN - 1
						+ decoder.rowStride] & 0xffff)) + (2 * (decoder.pixels[idxN - 1 - decoder.rowStride] & 0xffff))) / 7, XTransImage.pixelLimit);
				// Same form as C: the far neighbour is two pixels to the right.
				decoder.pixels[idxO - 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxO - 1 - decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxO - 1 + 2 * decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxO - 1 + decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxO - 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as B: the far neighbour is two pixels to the left.
				decoder.pixels[idxF + 1] = XTransImage.clampToShort(((decoder.pixels[idxF + 1 - 2 * decoder.pixelStep] & 0xffff)
						+ (2 * (decoder.pixels[idxF + 1 + decoder.pixelStep] & 0xffff)) + (2 * (decoder.pixels[idxF + 1
						+ decoder.rowStride] & 0xffff)) + (2 * (decoder.pixels[idxF + 1 - decoder.rowStride] & 0xffff))) / 7, XTransImage.pixelLimit);
				// Same form as C: the far neighbour is two pixels to the right.
				decoder.pixels[idxG + 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxG + 1 - decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxG + 1 + 2 * decoder.pixelStep] & 0xffff) + 2
						* (decoder.pixels[idxG + 1 + decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxG + 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as L2: the far neighbour is two rows below.
				decoder.pixels[idxH + 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxH + 1 - decoder.pixelStep] & 0xffff)
						+ 2 * (decoder.pixels[idxH + 1 + decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxH + 1 + 2 * decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxH + 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);
				// Same form as L2: the far neighbour is two rows below.
				decoder.pixels[idxP - 1] = XTransImage.clampToShort((2 * (decoder.pixels[idxP - 1 - decoder.pixelStep] & 0xffff)
						+ 2 * (decoder.pixels[idxP - 1 + decoder.pixelStep] & 0xffff)
						+ (decoder.pixels[idxP - 1 + 2 * decoder.rowStride] & 0xffff) + 2 * (decoder.pixels[idxP - 1
						- decoder.rowStride] & 0xffff)) / 7, XTransImage.pixelLimit);

				// Plain two-point means at slot -1, truncated by integer division. k and v average
				// their left and right neighbours, and l and u average above and below. These four
				// positions are not revisited by the second pass.
				decoder.pixels[idxK - 1] = XTransImage.clampToShort(((decoder.pixels[idxK - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxK
						+ decoder.pixelStep - 1] & 0xffff)) / 2, XTransImage.pixelLimit);
				decoder.pixels[idxL - 1] = XTransImage.clampToShort(((decoder.pixels[idxL - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxL
						+ decoder.rowStride - 1] & 0xffff)) / 2, XTransImage.pixelLimit);

				decoder.pixels[idxU - 1] = XTransImage.clampToShort(((decoder.pixels[idxU - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxU
						+ decoder.rowStride - 1] & 0xffff)) / 2, XTransImage.pixelLimit);
				decoder.pixels[idxV - 1] = XTransImage.clampToShort(((decoder.pixels[idxV - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxV
						+ decoder.pixelStep - 1] & 0xffff)) / 2, XTransImage.pixelLimit);

			}

			// Checked once per block row rather than per block. A cancel request therefore takes
			// effect only after the current row of blocks is complete.
			if (this.isCancelled()) {
				return null;
			}
		}

		// Second pass: interpolate along the direction with the smaller
		// gradient (average of both directions when equal), then fill the
		// remaining positions from simple two-pixel averages.
		for (int row = startRow; row < endRow; row += 6) {

			// This loop starts only after the first pass has covered the whole band. Gradients
			// here therefore include the first-pass estimates of neighbouring blocks as well as
			// those of the current one.
			final int rowi = decoder.rowStride * row;
			// Same column range and step as the first pass, so both passes visit the same block
			// origins.
			for (int col = 6 * decoder.pixelStep; col < decoder.rowStride - 6 * decoder.pixelStep; col += 6 * decoder.pixelStep) {

				final int idx = col + rowi;
				final int idxA = idx + decoder.A;
				final int idxB = idx + decoder.B;
				final int idxC = idx + decoder.C;
				final int idxD = idx + decoder.D;
				final int idxE = idx + decoder.E;
				final int idxF = idx + decoder.F;
				final int idxG = idx + decoder.G;
				final int idxH = idx + decoder.H;
				final int idxI = idx + decoder.I;
				final int idxJ = idx + decoder.J;
				// In this pass idxK and idxL come from the uppercase K and L offsets. The
				// lowercase k and l positions are not used here.
				final int idxK = idx + decoder.K;
				final int idxL = idx + decoder.L;
				final int idxM = idx + decoder.M;
				final int idxN = idx + decoder.N;
				final int idxO = idx + decoder.O;
				final int idxP = idx + decoder.P;

				// Horizontal gradient at slot +1 of A. It is the absolute difference of the left
				// and right neighbours plus the absolute second difference 2*centre - (two-left) -
				// (two-right). The centre value is the first-pass estimate written earlier. For
				// example, left 100, right 300, centre 200, two-left 100 and two-right 300 give
				// 200 + |400 - 400| = 200.
				double gradEA = Math.abs((decoder.pixels[idxA - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxA + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxA + 1] & 0xffff) - (decoder.pixels[idxA + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxA + 1 + 2 * decoder.pixelStep] & 0xffff));
				// Vertical gradient, built the same way from the above and below neighbours and
				// those two rows away. For example, above 180, below 190, centre 200, two-up 170
				// and two-down 200 give 10 + |400 - 370| = 40.
				double gradFA = Math.abs((decoder.pixels[idxA - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxA + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxA + 1] & 0xffff) - (decoder.pixels[idxA + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxA + 1 + 2 * decoder.rowStride] & 0xffff));

				// Interpolates across the stronger change: a larger horizontal gradient selects
				// the vertical mean, and a larger vertical one selects the horizontal mean. With
				// the example values, 200 > 40, so A+1 becomes (180 + 190) / 2.0 = 185.0. The mean
				// is divided as a double and passed to toPixelValue, not clampToShort.
				if (gradEA > gradFA) {
					decoder.pixels[idxA + 1] = XTransImage.toPixelValue(((decoder.pixels[idxA - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxA
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFA > gradEA) {
					decoder.pixels[idxA + 1] = XTransImage.toPixelValue(((decoder.pixels[idxA - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxA
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					// Reached only when both gradients are exactly equal, including both zero. The
					// new value is the mean of all four immediate neighbours, divided by 4.0.
					decoder.pixels[idxA + 1] = XTransImage.toPixelValue(((decoder.pixels[idxA - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxA
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxA - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxA + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// B repeats the A rule. Each write goes straight into the shared array, so a later
				// position whose neighbourhood includes B+1 reads the new value, not the
				// first-pass one.
				double gradEB = Math.abs((decoder.pixels[idxB - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxB + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxB + 1] & 0xffff) - (decoder.pixels[idxB + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxB + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFB = Math.abs((decoder.pixels[idxB - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxB + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxB + 1] & 0xffff) - (decoder.pixels[idxB + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxB + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEB > gradFB) {
					decoder.pixels[idxB + 1] = XTransImage.toPixelValue(((decoder.pixels[idxB - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxB
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFB > gradEB) {
					decoder.pixels[idxB + 1] = XTransImage.toPixelValue(((decoder.pixels[idxB - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxB
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxB + 1] = XTransImage.toPixelValue(((decoder.pixels[idxB - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxB
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxB - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxB + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// C at slot +1, with the same gradient comparison and averaging as A.
				double gradEC = Math.abs((decoder.pixels[idxC - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxC + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxC + 1] & 0xffff) - (decoder.pixels[idxC + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxC + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFC = Math.abs((decoder.pixels[idxC - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxC + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxC + 1] & 0xffff) - (decoder.pixels[idxC + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxC + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEC > gradFC) {
					decoder.pixels[idxC + 1] = XTransImage.toPixelValue(((decoder.pixels[idxC - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxC
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFC > gradEC) {
					decoder.pixels[idxC + 1] = XTransImage.toPixelValue(((decoder.pixels[idxC - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxC
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxC + 1] = XTransImage.toPixelValue(((decoder.pixels[idxC - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxC
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxC - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxC + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// D at slot +1, with the same rule as A.
				double gradED = Math.abs((decoder.pixels[idxD - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxD + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxD + 1] & 0xffff) - (decoder.pixels[idxD + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxD + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFD = Math.abs((decoder.pixels[idxD - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxD + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxD + 1] & 0xffff) - (decoder.pixels[idxD + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxD + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradED > gradFD) {
					decoder.pixels[idxD + 1] = XTransImage.toPixelValue(((decoder.pixels[idxD - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxD
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFD > gradED) {
					decoder.pixels[idxD + 1] = XTransImage.toPixelValue(((decoder.pixels[idxD - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxD
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxD + 1] = XTransImage.toPixelValue(((decoder.pixels[idxD - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxD
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxD - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxD + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// E at slot +1, with the same rule as A.
				double gradEE = Math.abs((decoder.pixels[idxE - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxE + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxE + 1] & 0xffff) - (decoder.pixels[idxE + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxE + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFE = Math.abs((decoder.pixels[idxE - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxE + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxE + 1] & 0xffff) - (decoder.pixels[idxE + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxE + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEE > gradFE) {
					decoder.pixels[idxE + 1] = XTransImage.toPixelValue(((decoder.pixels[idxE - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxE
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFE > gradEE) {
					decoder.pixels[idxE + 1] = XTransImage.toPixelValue(((decoder.pixels[idxE - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxE
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxE + 1] = XTransImage.toPixelValue(((decoder.pixels[idxE - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxE
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxE - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxE + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// F at slot +1, with the same rule as A.
				double gradEF = Math.abs((decoder.pixels[idxF - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxF + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxF + 1] & 0xffff) - (decoder.pixels[idxF + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxF + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFF = Math.abs((decoder.pixels[idxF - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxF + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxF + 1] & 0xffff) - (decoder.pixels[idxF + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxF + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEF > gradFF) {
					decoder.pixels[idxF + 1] = XTransImage.toPixelValue(((decoder.pixels[idxF - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxF
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFF > gradEF) {
					decoder.pixels[idxF + 1] = XTransImage.toPixelValue(((decoder.pixels[idxF - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxF
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxF + 1] = XTransImage.toPixelValue(((decoder.pixels[idxF - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxF
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxF - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxF + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// G at slot +1, with the same rule as A.
				double gradEG = Math.abs((decoder.pixels[idxG - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxG + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxG + 1] & 0xffff) - (decoder.pixels[idxG + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxG + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFG = Math.abs((decoder.pixels[idxG - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxG + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxG + 1] & 0xffff) - (decoder.pixels[idxG + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxG + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEG > gradFG) {
					decoder.pixels[idxG + 1] = XTransImage.toPixelValue(((decoder.pixels[idxG - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxG
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFG > gradEG) {
					decoder.pixels[idxG + 1] = XTransImage.toPixelValue(((decoder.pixels[idxG - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxG
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxG + 1] = XTransImage.toPixelValue(((decoder.pixels[idxG - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxG
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxG - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxG + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				// H at slot +1 is the last of the +1 positions. It still uses the A rule.
				double gradEH = Math.abs((decoder.pixels[idxH - decoder.pixelStep + 1] & 0xffff) - (decoder.pixels[idxH + decoder.pixelStep + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxH + 1] & 0xffff) - (decoder.pixels[idxH + 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxH + 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFH = Math.abs((decoder.pixels[idxH - decoder.rowStride + 1] & 0xffff) - (decoder.pixels[idxH + decoder.rowStride + 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxH + 1] & 0xffff) - (decoder.pixels[idxH + 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxH + 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEH > gradFH) {
					decoder.pixels[idxH + 1] = XTransImage.toPixelValue(((decoder.pixels[idxH - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxH
							+ decoder.rowStride + 1] & 0xffff)) / 2.0);
				} else if (gradFH > gradEH) {
					decoder.pixels[idxH + 1] = XTransImage.toPixelValue(((decoder.pixels[idxH - decoder.pixelStep + 1] & 0xffff) + (decoder.pixels[idxH
							+ decoder.pixelStep + 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxH + 1] = XTransImage.toPixelValue(((decoder.pixels[idxH - decoder.rowStride + 1] & 0xffff) + (decoder.pixels[idxH
							+ decoder.rowStride + 1] & 0xffff)
							+ (decoder.pixels[idxH - decoder.pixelStep + 1] & 0xffff)
							+ (decoder.pixels[idxH + decoder.pixelStep + 1] & 0xffff)) / 4.0);
				}

				double gradEI = Math.abs((decoder.pixels[idxI - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxI + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxI - 1] & 0xffff) - (decoder.pixels[idxI - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxI - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFI = Math.abs((decoder.pixels[idxI - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxI + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxI - 1] & 0xffff) - (decoder.pixels[idxI - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxI - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEI > gradFI) {
					decoder.pixels[idxI - 1] = XTransImage.toPixelValue(((decoder.pixels[idxI - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxI
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFI > gradEI) {
					decoder.pixels[idxI - 1] = XTransImage.toPixelValue(((decoder.pixels[idxI - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxI
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxI - 1] = XTransImage.toPixelValue(((decoder.pixels[idxI - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxI
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxI - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxI + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// J at slot -1, with the same rule as I.
				double gradEJ = Math.abs((decoder.pixels[idxJ - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxJ + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxJ - 1] & 0xffff) - (decoder.pixels[idxJ - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxJ - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFJ = Math.abs((decoder.pixels[idxJ - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxJ + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxJ - 1] & 0xffff) - (decoder.pixels[idxJ - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxJ - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEJ > gradFJ) {
					decoder.pixels[idxJ - 1] = XTransImage.toPixelValue(((decoder.pixels[idxJ - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxJ
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFJ > gradEJ) {
					decoder.pixels[idxJ - 1] = XTransImage.toPixelValue(((decoder.pixels[idxJ - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxJ
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxJ - 1] = XTransImage.toPixelValue(((decoder.pixels[idxJ - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxJ
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxJ - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxJ + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// K (uppercase offset) at slot -1, with the same rule as I.
				double gradEK = Math.abs((decoder.pixels[idxK - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxK + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxK - 1] & 0xffff) - (decoder.pixels[idxK - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxK - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFK = Math.abs((decoder.pixels[idxK - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxK + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxK - 1] & 0xffff) - (decoder.pixels[idxK - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxK - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEK > gradFK) {
					decoder.pixels[idxK - 1] = XTransImage.toPixelValue(((decoder.pixels[idxK - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxK
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFK > gradEK) {
					decoder.pixels[idxK - 1] = XTransImage.toPixelValue(((decoder.pixels[idxK - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxK
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxK - 1] = XTransImage.toPixelValue(((decoder.pixels[idxK - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxK
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxK - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxK + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// L (uppercase offset) at slot -1, with the same rule as I.
				double gradEL = Math.abs((decoder.pixels[idxL - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxL + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxL - 1] & 0xffff) - (decoder.pixels[idxL - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxL - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFL = Math.abs((decoder.pixels[idxL - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxL + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxL - 1] & 0xffff) - (decoder.pixels[idxL - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxL - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEL > gradFL) {
					decoder.pixels[idxL - 1] = XTransImage.toPixelValue(((decoder.pixels[idxL - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxL
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFL > gradEL) {
					decoder.pixels[idxL - 1] = XTransImage.toPixelValue(((decoder.pixels[idxL - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxL
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxL - 1] = XTransImage.toPixelValue(((decoder.pixels[idxL - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxL
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxL - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxL + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// M at slot -1, with the same rule as I.
				double gradEM = Math.abs((decoder.pixels[idxM - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxM + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxM - 1] & 0xffff) - (decoder.pixels[idxM - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxM - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFM = Math.abs((decoder.pixels[idxM - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxM + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxM - 1] & 0xffff) - (decoder.pixels[idxM - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxM - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEM > gradFM) {
					decoder.pixels[idxM - 1] = XTransImage.toPixelValue(((decoder.pixels[idxM - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxM
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFM > gradEM) {
					decoder.pixels[idxM - 1] = XTransImage.toPixelValue(((decoder.pixels[idxM - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxM
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxM - 1] = XTransImage.toPixelValue(((decoder.pixels[idxM - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxM
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxM - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxM + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// N at slot -1, with the same rule as I.
				double gradEN = Math.abs((decoder.pixels[idxN - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxN + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxN - 1] & 0xffff) - (decoder.pixels[idxN - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxN - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFN = Math.abs((decoder.pixels[idxN - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxN + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxN - 1] & 0xffff) - (decoder.pixels[idxN - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxN - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEN > gradFN) {
					decoder.pixels[idxN - 1] = XTransImage.toPixelValue(((decoder.pixels[idxN - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxN
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFN > gradEN) {
					decoder.pixels[idxN - 1] = XTransImage.toPixelValue(((decoder.pixels[idxN - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxN
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxN - 1] = XTransImage.toPixelValue(((decoder.pixels[idxN - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxN
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxN - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxN + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// O at slot -1, with the same rule as I.
				double gradEO = Math.abs((decoder.pixels[idxO - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxO + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxO - 1] & 0xffff) - (decoder.pixels[idxO - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxO - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFO = Math.abs((decoder.pixels[idxO - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxO + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxO - 1] & 0xffff) - (decoder.pixels[idxO - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxO - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEO > gradFO) {
					decoder.pixels[idxO - 1] = XTransImage.toPixelValue(((decoder.pixels[idxO - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxO
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFO > gradEO) {
					decoder.pixels[idxO - 1] = XTransImage.toPixelValue(((decoder.pixels[idxO - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxO
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxO - 1] = XTransImage.toPixelValue(((decoder.pixels[idxO - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxO
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxO - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxO + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// P at slot -1 is the last directional update in the block.
				double gradEP = Math.abs((decoder.pixels[idxP - decoder.pixelStep - 1] & 0xffff) - (decoder.pixels[idxP + decoder.pixelStep - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxP - 1] & 0xffff) - (decoder.pixels[idxP - 1 - 2 * decoder.pixelStep] & 0xffff)
								- (decoder.pixels[idxP - 1 + 2 * decoder.pixelStep] & 0xffff));
				double gradFP = Math.abs((decoder.pixels[idxP - decoder.rowStride - 1] & 0xffff) - (decoder.pixels[idxP + decoder.rowStride - 1] & 0xffff))
						+ Math.abs(2 * (decoder.pixels[idxP - 1] & 0xffff) - (decoder.pixels[idxP - 1 - 2 * decoder.rowStride] & 0xffff)
								- (decoder.pixels[idxP - 1 + 2 * decoder.rowStride] & 0xffff));

				if (gradEP > gradFP) {
					decoder.pixels[idxP - 1] = XTransImage.toPixelValue(((decoder.pixels[idxP - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxP
							+ decoder.rowStride - 1] & 0xffff)) / 2.0);
				} else if (gradFP > gradEP) {
					decoder.pixels[idxP - 1] = XTransImage.toPixelValue(((decoder.pixels[idxP - decoder.pixelStep - 1] & 0xffff) + (decoder.pixels[idxP
							+ decoder.pixelStep - 1] & 0xffff)) / 2.0);
				} else
				{
					decoder.pixels[idxP - 1] = XTransImage.toPixelValue(((decoder.pixels[idxP - decoder.rowStride - 1] & 0xffff) + (decoder.pixels[idxP
							+ decoder.rowStride - 1] & 0xffff)
							+ (decoder.pixels[idxP - decoder.pixelStep - 1] & 0xffff)
							+ (decoder.pixels[idxP + decoder.pixelStep - 1] & 0xffff)) / 4.0);
				}

				// Slot -2 positions get fixed-direction two-point means, with no gradient test. L,
				// I, M and P average above and below, while J, K, O and N average left and right.
				// The division is on ints, so (101 + 102) / 2 gives 101 before clampToShort
				// applies pixelLimit.
				decoder.pixels[idxL - 2] = XTransImage.clampToShort(((decoder.pixels[idxL - 2 - decoder.rowStride] & 0xffff) + (decoder.pixels[idxL
						- 2 + decoder.rowStride] & 0xffff)) / 2, XTransImage.pixelLimit);

				// Horizontal mean for J at slot -2.
				decoder.pixels[idxJ - 2] = XTransImage.clampToShort(((decoder.pixels[idxJ - 2 - decoder.pixelStep] & 0xffff) + (decoder.pixels[idxJ
						- 2 + decoder.pixelStep] & 0xffff)) / 2, XTransImage.pixelLimit);

				// Horizontal mean for the uppercase K position at slot -2.
				decoder.pixels[idxK - 2] = XTransImage.clampToShort(((decoder.pixels[idxK - 2 - decoder.pixelStep] & 0xffff) + (decoder.pixels[idxK
						- 2 + decoder.pixelStep] & 0xffff)) / 2, XTransImage.pixelLimit);
				decoder.pixels[idxI - 2] = XTransImage.clampToShort(((decoder.pixels[idxI - 2 - decoder.rowStride] & 0xffff) + (decoder.pixels[idxI
						- 2 + decoder.rowStride] & 0xffff)) / 2, XTransImage.pixelLimit);

				// Horizontal mean for O at slot -2.
				decoder.pixels[idxO - 2] = XTransImage.clampToShort(((decoder.pixels[idxO - 2 - decoder.pixelStep] & 0xffff) + (decoder.pixels[idxO
						- 2 + decoder.pixelStep] & 0xffff)) / 2, XTransImage.pixelLimit);
				// Horizontal mean for N at slot -2.
				decoder.pixels[idxN - 2] = XTransImage.clampToShort(((decoder.pixels[idxN - 2 - decoder.pixelStep] & 0xffff) + (decoder.pixels[idxN
						- 2 + decoder.pixelStep] & 0xffff)) / 2, XTransImage.pixelLimit);

				// Vertical mean for M at slot -2.
				decoder.pixels[idxM - 2] = XTransImage.clampToShort(((decoder.pixels[idxM - 2 - decoder.rowStride] & 0xffff) + (decoder.pixels[idxM
						- 2 + decoder.rowStride] & 0xffff)) / 2, XTransImage.pixelLimit);
				// Vertical mean for P at slot -2, the final write for this block.
				decoder.pixels[idxP - 2] = XTransImage.clampToShort(((decoder.pixels[idxP - 2 - decoder.rowStride] & 0xffff) + (decoder.pixels[idxP
						- 2 + decoder.rowStride] & 0xffff)) / 2, XTransImage.pixelLimit);
			}

			// The cancellation check after a second-pass block row leaves first-pass values in the
			// rows not yet reached.
			if (this.isCancelled()) {
				return null;
			}
		}
		// This extra check after the last row means a worker cancelled during the final row never
		// reports progress 100.
		if (this.isCancelled()) {
			return null;
		}

		// finished.
		this.setProgress(100);
		// The result is always null. The output is the mutated pixel array, not a return value.
		return null;
	}

	/*
	 * Invoked after the SwingWorker completes.
	 */
	@Override
	public void done() {
		// SwingWorker calls done on the event dispatch thread after doInBackground ends, whether
		// by return, exception or cancellation.
		try {
			// get surfaces the background outcome. An exception from demosaic arrives wrapped in
			// ExecutionException, and a cancelled worker throws CancellationException here.
			this.get();
		} catch (final InterruptedException e) {
			// expected when the task is interrupted
		} catch (final ExecutionException e) {
			// Only real failures of the background work reach ErrorReporter. The string argument
			// is a fixed label passed with the exception.
			ErrorReporter.report(e, new String("ShortAdaptiveXTransGreenDemosaicWorker"));
		} catch (final CancellationException e) {
			// expected when the task is cancelled
		}
	}

	/*
	 * SwingWorker invokes this method when run; performs the demosaic pass.
	 */
	@Override
	protected Object doInBackground() {
		// Runs on a SwingWorker background thread once execute is called. All pixel writes
		// therefore happen off the event dispatch thread.
		return this.demosaic();
	}

}
