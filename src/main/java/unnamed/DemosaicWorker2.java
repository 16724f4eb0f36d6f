/*
 * Estimates pixel elements from their neighbours in place on an interleaved integer image, running
 * as a SwingWorker so the work happens off the event thread. The constructor clamps a requested
 * row band so it keeps a six-row margin from the top and bottom. doInBackground runs demosaic, and
 * done reports any failure once the work ends. demosaic makes three full passes over the band, in
 * blocks of six rows by six column steps, and every pass reads and rewrites the same image.pixels
 * array. The passes therefore must run in their written order, and a cancel request, checked after
 * each row of blocks, can leave the band partly processed.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Extends the raw SwingWorker type, so doInBackground returns Object and get() yields Object.
 * Nothing calls publish, so listeners learn about the work only through progress events and
 * done().
 */
class DemosaicWorker2 extends SwingWorker {
	/**
	 * The image whose pixels array is read and overwritten in place. Its rowStride, colStride and
	 * height, together with its off and delta fields, fix the array index of every read and write.
	 * Each element is treated as an unsigned 32-bit value.
	 */
	final IntegerXTransDemosaic image;
	/**
	 * First row at which a block starts, never below 6 after construction. Blocks begin here and
	 * then every 6 rows, so this value anchors the six-row grid that the block offsets are added
	 * to.
	 */
	private int startRow;
	/**
	 * Exclusive bound on the row at which a block may start, never above image.height - 6 after
	 * construction. Only block starts are compared with it. The rows a block reaches through its
	 * offsets and neighbour reads are not compared with it.
	 */
	private int endRow;

	/**
	 * Clamps the band rather than rejecting it. With image.height 4000, a request for rows 0 to
	 * 4000 becomes 6 to 3994. Nothing checks that the two bounds are in order, so a request for
	 * rows 3000 to 100 leaves an empty band, and demosaic then goes straight from progress 1 to
	 * progress 100 without touching a pixel.
	 */
	DemosaicWorker2(IntegerXTransDemosaic image, int startRow, int endRow) {
		this.image = image;
		this.startRow = startRow;
		// A startRow below 6 moves up to 6, so the first block never starts in the top six rows.
		// Row 6 itself then becomes the anchor of the six-row grid.
		if (this.startRow < 6)
			this.startRow = 6;
		this.endRow = endRow;
		// Reads image.height through the field assigned just above, so a null image throws
		// NullPointerException here, during construction.
		if (this.endRow > image.height - 6)
			this.endRow = image.height - 6;
	}

	/**
	 * Runs the three passes in a fixed order and always returns null, whether it finishes or stops
	 * early, so the return value never carries data. Pass one estimates the element one after each
	 * of four block positions. Pass two estimates the element two after each of eight positions,
	 * reading the elements one after as a guide. Pass three re-estimates the element one after
	 * each of sixteen positions, choosing a direction by gradient, and then averages the element
	 * one before each of them. Each pass finishes the whole band before the next one starts.
	 */
	protected Void demosaic() {
		// A worker cancelled before it starts returns at once, before any progress is set, so
		// listeners never see the value 1.
		if (isCancelled())
			return null;
		// Progress 1 marks the start. Nothing between here and the final setProgress(100) changes
		// it, so a long band shows 1 for its whole run. The value stays within SwingWorker's
		// required range of 0 to 100.
		setProgress(1);
		// Pass one. Blocks start at startRow, startRow + 6, and so on, below endRow. With startRow
		// 6 and endRow 20, blocks start at rows 6, 12 and 18. The block at row 18 still writes
		// wherever its delta offsets point, even past row 20.
		for (int y = startRow; y < endRow; y += 6) {
			// rowOffset is the array index where row y begins. x already counts in units of
			// colStride, so x + rowOffset needs no further scaling to reach the block origin.
			int rowOffset = image.rowStride * y;
			// x runs from six column steps in to six steps before rowStride, advancing six steps
			// at a time. With colStride 3 and rowStride 300, x takes the values 18, 36, and so on
			// up to 270, and stops because 288 is not below 282. The column margin mirrors the
			// six-row margin set by the constructor.
			for (int x = 6 * image.colStride; x < image.rowStride - 6
					* image.colStride; x += 6 * image.colStride) {
				// The block origin. Every position in this pass is the origin plus one of the
				// image's fixed delta offsets, so the same layout repeats in every block.
				int offset = x + rowOffset;
				// Four positions get an estimate in this pass. The first and fourth take their
				// neighbours one row above and below. The second and third take theirs one column
				// step before and after.
				int l = offset + image.deltaK;
				int m = offset + image.deltaL;
				int q = offset + image.deltaU;
				int r = offset + image.deltaV;
				// For the first position: a and b are the element one after the neighbours one row
				// above and below. c, d and e are the element at the upper neighbour, at l itself,
				// and at the lower neighbour. Masking with 0xFFFFFFFFL keeps the low 32 bits as a
				// non-negative value, so a stored value with its top bit set counts as a large
				// positive number rather than a negative one.
				double a = image.pixels[l - image.rowStride + 1] & 0xFFFFFFFFL;
				double b = image.pixels[l + image.rowStride + 1] & 0xFFFFFFFFL;
				double c = image.pixels[l - image.rowStride] & 0xFFFFFFFFL;
				double d = image.pixels[l] & 0xFFFFFFFFL;
				double e = image.pixels[l + image.rowStride] & 0xFFFFFFFFL;
				// dl sums the two guide neighbours c and e, and dr sums the two estimated
				// neighbours a and b, each with XTransImage.BIAS added. If c and e are both zero,
				// dl is BIAS alone, and both side estimates divide by BIAS.
				double dl = c + e + XTransImage.BIAS;
				double dr = a + b + XTransImage.BIAS;
				// Each side estimate starts from one neighbour's value and adds the guide
				// difference between l and that neighbour, scaled by dr/dl. Suppose a = 100, b =
				// 200, c = 50, d = 60, e = 70, and dr/dl works out to 2. Then interpolationL = 100
				// + (60 - 50) * 2 = 120 and interpolationR = 200 + (60 - 70) * 2 = 180. The
				// expression groups as ((d - c) / dl) * dr.
				double interpolationL = a + 1.0 * (d - c) / dl * dr;
				double interpolationR = b + 1.0 * (d - e) / dl * dr;
				double minMax, maxMin;
				// Orders a and b so that minMax holds the smaller and maxMin the larger. When a
				// equals b, both branches assign the same values and the range is zero.
				if (a > b) {
					maxMin = a;
					minMax = b;
				} else {
					maxMin = b;
					minMax = a;
				}
				double maxMinRange = maxMin - minMax;
				// Averages the two side estimates, then clamps the result to the range between
				// minMax and maxMin, because minMax + 1.0 * range is maxMin and minMax + 0.0 *
				// range is minMax. In the example, (120 + 180) / 2 = 150 lies in [100, 200] and is
				// kept. An average of 250 would become 200, and one of 90 would become 100. The
				// result therefore never leaves the range of the two neighbours being estimated.
				double aPrime = (interpolationL + interpolationR) / 2.0;
				if (aPrime > minMax + 1.0 * maxMinRange)
					aPrime = minMax + 1.0 * maxMinRange;
				else if (aPrime < minMax + 0.0 * maxMinRange)
					aPrime = minMax + 0.0 * maxMinRange;
				// Stores the clamped estimate in the element one after l, converted back to the
				// array's element form by XTransImage.toPixel. The guide element at l is left
				// unchanged. The following positions reuse the same locals, so this estimate
				// reaches them only through this array write.
				image.pixels[l + 1] = XTransImage.toPixel(aPrime);
				// Second position, m. Its neighbours are one column step before and after, rather
				// than one row. a and b are the element one after those neighbours, and c, d and e
				// are the neighbours' own elements and m's own element.
				a = image.pixels[m - image.colStride + 1] & 0xFFFFFFFFL;
				b = image.pixels[m + image.colStride + 1] & 0xFFFFFFFFL;
				c = image.pixels[m - image.colStride] & 0xFFFFFFFFL;
				d = image.pixels[m] & 0xFFFFFFFFL;
				e = image.pixels[m + image.colStride] & 0xFFFFFFFFL;
				dl = c + e + XTransImage.BIAS;
				dr = a + b + XTransImage.BIAS;
				interpolationL = a + 1.0 * (d - c) / dl * dr;
				interpolationR = b + 1.0 * (d - e) / dl * dr;
				// The test here is b > a, the mirror of the first position's a > b. Both give the
				// same bounds for every input, including equal neighbours, so the clamp behaves
				// the same way.
				if (b > a) {
					maxMin = b;
					minMax = a;
				} else {
					maxMin = a;
					minMax = b;
				}
				maxMinRange = maxMin - minMax;
				// Suppose the left and right neighbours hold 300 and 320 and the side estimates
				// come out at 330 and 350. The average, 340, lies above the upper bound and is
				// clamped to 320.
				double bPrime = (interpolationL + interpolationR) / 2.0;
				if (bPrime > minMax + 1.0 * maxMinRange)
					bPrime = minMax + 1.0 * maxMinRange;
				else if (bPrime < minMax + 0.0 * maxMinRange)
					bPrime = minMax + 0.0 * maxMinRange;
				// Stores the estimate one after m. Since m's neighbours lie on m's own row, this
				// write cannot change anything already read for m.
				image.pixels[m + 1] = XTransImage.toPixel(bPrime);
				// Third position, q, also uses neighbours one column step before and after. The
				// ratio and clamp rules match the first two positions.
				a = image.pixels[q - image.colStride + 1] & 0xFFFFFFFFL;
				b = image.pixels[q + image.colStride + 1] & 0xFFFFFFFFL;
				c = image.pixels[q - image.colStride] & 0xFFFFFFFFL;
				d = image.pixels[q] & 0xFFFFFFFFL;
				e = image.pixels[q + image.colStride] & 0xFFFFFFFFL;
				dl = c + e + XTransImage.BIAS;
				dr = a + b + XTransImage.BIAS;
				interpolationL = a + 1.0 * (d - c) / dl * dr;
				interpolationR = b + 1.0 * (d - e) / dl * dr;
				if (b > a) {
					maxMin = b;
					minMax = a;
				} else {
					maxMin = a;
					minMax = b;
				}
				maxMinRange = maxMin - minMax;
				// As with the other positions, a zero-width range pins the result. If both
				// neighbours hold 75, lPrime ends up 75 whatever the guide differences are.
				double lPrime = (interpolationL + interpolationR) / 2.0;
				if (lPrime > minMax + 1.0 * maxMinRange)
					lPrime = minMax + 1.0 * maxMinRange;
				else if (lPrime < minMax + 0.0 * maxMinRange)
					lPrime = minMax + 0.0 * maxMinRange;
				image.pixels[q + 1] = XTransImage.toPixel(lPrime);
				// Fourth position, r, returns to neighbours one row above and below, like the
				// first position.
				a = image.pixels[r - image.rowStride + 1] & 0xFFFFFFFFL;
				b = image.pixels[r + image.rowStride + 1] & 0xFFFFFFFFL;
				c = image.pixels[r - image.rowStride] & 0xFFFFFFFFL;
				d = image.pixels[r] & 0xFFFFFFFFL;
				e = image.pixels[r + image.rowStride] & 0xFFFFFFFFL;
				dl = c + e + XTransImage.BIAS;
				dr = a + b + XTransImage.BIAS;
				interpolationL = a + 1.0 * (d - c) / dl * dr;
				interpolationR = b + 1.0 * (d - e) / dl * dr;
				if (b > a) {
					maxMin = b;
					minMax = a;
				} else {
					maxMin = a;
					minMax = b;
				}
				maxMinRange = maxMin - minMax;
				double mPrime = (interpolationL + interpolationR) / 2.0;
				if (mPrime > minMax + 1.0 * maxMinRange)
					mPrime = minMax + 1.0 * maxMinRange;
				else if (mPrime < minMax + 0.0 * maxMinRange)
					mPrime = minMax + 0.0 * maxMinRange;
				// The last write of pass one for this block. The loop then moves six column steps
				// right.
				image.pixels[r + 1] = XTransImage.toPixel(mPrime);
			}
			// Polled once per row of blocks, after every column in the row is done. A cancel
			// request made in the middle of a row takes effect only at the row's end. Returning
			// here skips passes two and three entirely.
			if (isCancelled())
				return null;
		}
		// Pass two uses the same block walk. It estimates the element two after eight positions,
		// using the element one after as the guide. It begins only after pass one has covered the
		// whole band, so wherever its reads coincide with pass one's positions, including
		// positions in the blocks above and below, they see pass one's results.
		for (int y = startRow; y < endRow; y += 6) {
			int rowOffset = image.rowStride * y;
			for (int x = 6 * image.colStride; x < image.rowStride - 6
					* image.colStride; x += 6 * image.colStride) {
				// Same block origin formula as pass one: column offset plus row start.
				int offset = x + rowOffset;
				// The eight positions come from the off fields, not the delta fields used in the
				// other passes. They are handled in the order c, b, e, h, a, d, f, g. Each write
				// lands before the next position's reads, so a later position that reads an
				// earlier one's element two after sees the new value.
				int a = offset + image.offA;
				int b = offset + image.offB;
				int c = offset + image.offC;
				int d = offset + image.offD;
				int e = offset + image.offE;
				int f = offset + image.offF;
				int g = offset + image.offG;
				int h = offset + image.offH;
				// Despite their names, left and right are the element two after the neighbours one
				// column step before and after c. top_left, current and bottom_right are the
				// element one after that left neighbour, after c itself, and after the right
				// neighbour. So elements two after are the values being estimated, and elements
				// one after guide the estimate.
				double left = image.pixels[c - image.colStride + 2]
						& 0xFFFFFFFFL;
				double right = image.pixels[c + image.colStride + 2]
						& 0xFFFFFFFFL;
				double top_left = image.pixels[c - image.colStride + 1]
						& 0xFFFFFFFFL;
				double current = image.pixels[c + 1] & 0xFFFFFFFFL;
				double bottom_right = image.pixels[c + image.colStride + 1]
						& 0xFFFFFFFFL;
				// Same ratio rule as pass one, one element further along. Take left = 40, right =
				// 60, top_left = 90, current = 100, bottom_right = 110, and dr/dl = 0.5. Then
				// interpolationL = 40 + 10 * 0.5 = 45 and interpolationR = 60 - 10 * 0.5 = 55,
				// which average to 50, inside [40, 60].
				double dl = top_left + bottom_right + XTransImage.BIAS;
				double dr = left + right + XTransImage.BIAS;
				double interpolationL = left + 1.0 * (current - top_left) / dl
						* dr;
				double interpolationR = right + 1.0
						* (current - bottom_right) / dl * dr;
				double minMax, maxMin;
				// The clamp bounds come only from left and right. If both hold 80, cPrime is 80
				// however far current differs from its neighbours.
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				double maxMinRange = maxMin - minMax;
				double cPrime = (interpolationL + interpolationR) / 2.0;
				if (cPrime > minMax + 1.0 * maxMinRange)
					cPrime = minMax + 1.0 * maxMinRange;
				else if (cPrime < minMax + 0.0 * maxMinRange)
					cPrime = minMax + 0.0 * maxMinRange;
				// Writes the element two after c. The elements at c and one after c are only read
				// here, so the guide values for later positions are unchanged by this step.
				image.pixels[c + 2] = XTransImage.toPixel(cPrime);
				// Position b, also with neighbours one column step before and after.
				left = image.pixels[b - image.colStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[b + image.colStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[b - image.colStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[b + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[b + image.colStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double bPrime = (interpolationL + interpolationR) / 2.0;
				if (bPrime > minMax + 1.0 * maxMinRange)
					bPrime = minMax + 1.0 * maxMinRange;
				else if (bPrime < minMax + 0.0 * maxMinRange)
					bPrime = minMax + 0.0 * maxMinRange;
				// If b's neighbours include c, the reads above already saw c's new element two
				// after, because c was written first.
				image.pixels[b + 2] = XTransImage.toPixel(bPrime);
				// Positions e, h, a and d take their neighbours one row above and below instead of
				// one column step. Their element offsets, one after for the guide and two after
				// for the estimate, are the same as for c and b.
				left = image.pixels[e - image.rowStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[e + image.rowStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[e - image.rowStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[e + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[e + image.rowStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double ePrime = (interpolationL + interpolationR) / 2.0;
				if (ePrime > minMax + 1.0 * maxMinRange)
					ePrime = minMax + 1.0 * maxMinRange;
				else if (ePrime < minMax + 0.0 * maxMinRange)
					ePrime = minMax + 0.0 * maxMinRange;
				// Stores e's estimate. Rows above and below e were finished by pass one before
				// this pass began, so the guide values read for e are pass one's output wherever
				// those positions coincide.
				image.pixels[e + 2] = XTransImage.toPixel(ePrime);
				// Position h, using the same row-neighbour layout as e.
				left = image.pixels[h - image.rowStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[h + image.rowStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[h - image.rowStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[h + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[h + image.rowStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double hPrime = (interpolationL + interpolationR) / 2.0;
				if (hPrime > minMax + 1.0 * maxMinRange)
					hPrime = minMax + 1.0 * maxMinRange;
				else if (hPrime < minMax + 0.0 * maxMinRange)
					hPrime = minMax + 0.0 * maxMinRange;
				image.pixels[h + 2] = XTransImage.toPixel(hPrime);
				// Here the local a holds a position index. It is unrelated to the pass-one local
				// a, which held a pixel value inside a different loop.
				left = image.pixels[a - image.rowStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[a + image.rowStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[a - image.rowStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[a + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[a + image.rowStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double aPrime = (interpolationL + interpolationR) / 2.0;
				if (aPrime > minMax + 1.0 * maxMinRange)
					aPrime = minMax + 1.0 * maxMinRange;
				else if (aPrime < minMax + 0.0 * maxMinRange)
					aPrime = minMax + 0.0 * maxMinRange;
				// Stores a's estimate. Position d, which uses the same layout, comes next.
				image.pixels[a + 2] = XTransImage.toPixel(aPrime);
				left = image.pixels[d - image.rowStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[d + image.rowStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[d - image.rowStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[d + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[d + image.rowStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double dPrime = (interpolationL + interpolationR) / 2.0;
				if (dPrime > minMax + 1.0 * maxMinRange)
					dPrime = minMax + 1.0 * maxMinRange;
				else if (dPrime < minMax + 0.0 * maxMinRange)
					dPrime = minMax + 0.0 * maxMinRange;
				image.pixels[d + 2] = XTransImage.toPixel(dPrime);
				// Positions f and g return to neighbours one column step before and after, like c
				// and b.
				left = image.pixels[f - image.colStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[f + image.colStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[f - image.colStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[f + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[f + image.colStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double fPrime = (interpolationL + interpolationR) / 2.0;
				if (fPrime > minMax + 1.0 * maxMinRange)
					fPrime = minMax + 1.0 * maxMinRange;
				else if (fPrime < minMax + 0.0 * maxMinRange)
					fPrime = minMax + 0.0 * maxMinRange;
				// Suppose f's neighbours hold 500 and 520, the guide difference on the left is 0,
				// the one on the right is -20, and dr/dl is 1. The side estimates are 500 and 540,
				// averaging 520, which sits exactly on the upper bound and is kept.
				image.pixels[f + 2] = XTransImage.toPixel(fPrime);
				left = image.pixels[g - image.colStride + 2] & 0xFFFFFFFFL;
				right = image.pixels[g + image.colStride + 2] & 0xFFFFFFFFL;
				top_left = image.pixels[g - image.colStride + 1] & 0xFFFFFFFFL;
				current = image.pixels[g + 1] & 0xFFFFFFFFL;
				bottom_right = image.pixels[g + image.colStride + 1] & 0xFFFFFFFFL;
				dl = top_left + bottom_right + XTransImage.BIAS;
				dr = left + right + XTransImage.BIAS;
				interpolationL = left + 1.0 * (current - top_left) / dl * dr;
				interpolationR = right + 1.0 * (current - bottom_right) / dl
						* dr;
				if (right > left) {
					maxMin = right;
					minMax = left;
				} else {
					maxMin = left;
					minMax = right;
				}
				maxMinRange = maxMin - minMax;
				double gPrime = (interpolationL + interpolationR) / 2.0;
				if (gPrime > minMax + 1.0 * maxMinRange)
					gPrime = minMax + 1.0 * maxMinRange;
				else if (gPrime < minMax + 0.0 * maxMinRange)
					gPrime = minMax + 0.0 * maxMinRange;
				// The last write of pass two for this block, position g.
				image.pixels[g + 2] = XTransImage.toPixel(gPrime);
			}
			// Cancel check for pass two. Stopping here keeps pass-two estimates only for the rows
			// of blocks already done, and no pass-three work happens.
			if (isCancelled())
				return null;
		}
		// Pass three. For each block it first re-estimates the element one after sixteen
		// positions, each time choosing the direction with the smaller gradient. It then sets the
		// element one before each of the same sixteen positions from a weighted average of its
		// neighbours. It starts only after pass two has covered the whole band.
		for (int y = startRow; y < endRow; y += 6) {
			// Written as y * rowStride here, which gives the same value as rowOffset in the
			// earlier passes.
			int rowOffset = y * image.rowStride;
			for (int x = 6 * image.colStride; x < image.rowStride - 6
					* image.colStride; x += 6 * image.colStride) {
				int o = x + rowOffset;
				int a = o + image.offA;
				int b = o + image.offB;
				int c = o + image.offC;
				int d = o + image.offD;
				int e = o + image.offE;
				int f = o + image.offF;
				int g = o + image.offG;
				int h = o + image.offH;
				// The positions are used in this order: N, Z, X, P, R, H, J, T, S, I, G, Q, O, Y,
				// M, W. Every one of them runs the same three-way test. They differ only in which
				// neighbours lie one step away and which lie two steps away.
				int posG = o + image.deltaG;
				int posH = o + image.deltaH;
				int posI = o + image.deltaI;
				int posJ = o + image.deltaJ;
				int posK = o + image.deltaK;
				int posL = o + image.deltaL;
				int posM = o + image.deltaM;
				int posN = o + image.deltaN;
				int posO = o + image.deltaO;
				int posP = o + image.deltaP;
				int posQ = o + image.deltaQ;
				int posR = o + image.deltaR;
				int posS = o + image.deltaS;
				int posT = o + image.deltaT;
				int posU = o + image.deltaU;
				int posV = o + image.deltaV;
				int posW = o + image.deltaW;
				int posX = o + image.deltaX;
				int posY = o + image.deltaY;
				int posZ = o + image.deltaZ;
				// verticalTotal measures change along colStride using the element at posN itself.
				// It adds the absolute first difference of the neighbours one step either side to
				// the absolute second difference over two steps. With values 10, 20, 30, 40 and 50
				// at steps -2 to +2, it is |20 - 40| + |60 - 10 - 50| = 20 + 0 = 20.
				double verticalTotal = Math
						.abs((image.pixels[posN - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posN + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posN] & 0xFFFFFFFFL)
								- (image.pixels[posN - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posN + 2 * image.colStride] & 0xFFFFFFFFL));
				// horizontalTotal is the same measure along rowStride. All ten reads use the
				// element at the position, not the one after it, so the direction is judged on the
				// guide values alone.
				double horizontalTotal = Math
						.abs((image.pixels[posN - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posN + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posN] & 0xFFFFFFFFL)
								- (image.pixels[posN - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posN + 2 * image.rowStride] & 0xFFFFFFFFL));
				// The estimate follows the direction with the smaller total, so a larger colStride
				// total selects rowStride neighbours. Totals of 20 and 5 take this branch, 5 and
				// 20 take the next one, and equal totals, including 0 and 0 on a flat area, take
				// the averaging branch.
				if (verticalTotal > horizontalTotal) {
					// For N, the rowStride neighbours are one row above and two rows below, so the
					// estimate is not centred on N. left and right are the element one after those
					// rows, and top_left and bottom_right are their own elements. The ratio and
					// clamp rules are the same as in pass one.
					double left = image.pixels[posN - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posN + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posN - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posN] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posN + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					// Overwrites the element one after N, which pass one or two may already have
					// set, because this pass recomputes it with direction selection.
					image.pixels[posN + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posN - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posN + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posN - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posN] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posN + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posN + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posN - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posN + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posN - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posN] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posN + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					// The locals are reused for the rowStride side. pPrimePrime was already
					// clamped and is not touched again.
					left = image.pixels[posN - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posN + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posN - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posN] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posN + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					// The mean of the two clamped estimates gets no further clamp. It always lies
					// between the two estimates, so it stays within the combined range of both
					// neighbour pairs, though not always within either pair alone.
					image.pixels[posN + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position Z uses N's layout in both directions: one step before and two after.
				// Take colStride values of 100 at all five steps, giving a total of 0. Along
				// rowStride, take 80, 90, 100, 110 and 120, giving |90 - 110| + |200 - 80 - 120| =
				// 20. The rowStride total is larger, so the colStride branch runs.
				verticalTotal = Math
						.abs((image.pixels[posZ - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posZ + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posZ] & 0xFFFFFFFFL)
								- (image.pixels[posZ - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posZ + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posZ - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posZ + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posZ] & 0xFFFFFFFFL)
								- (image.pixels[posZ - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posZ + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posZ - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posZ + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posZ - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posZ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posZ + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					// The rowStride-branch result for Z. Like N, it replaces any earlier value in
					// the element one after.
					image.pixels[posZ + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posZ - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posZ + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posZ - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posZ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posZ + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posZ + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posZ - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posZ + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posZ - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posZ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posZ + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posZ - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posZ + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posZ - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posZ] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posZ + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posZ + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position X, with the same layout as N. Along colStride, take 10, 10, 50, 90 and
				// 90. That gives |10 - 90| + |100 - 10 - 90| = 80 + 0 = 80, while a flat rowStride
				// run gives 0. So the rowStride branch is chosen, and the estimate follows the
				// direction along which the guide is constant.
				verticalTotal = Math
						.abs((image.pixels[posX - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posX + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posX] & 0xFFFFFFFFL)
								- (image.pixels[posX - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posX + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posX - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posX + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posX] & 0xFFFFFFFFL)
								- (image.pixels[posX - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posX + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posX - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posX + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posX - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posX] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posX + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posX + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posX - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posX + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posX - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posX] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posX + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posX + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posX - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posX + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posX - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posX] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posX + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posX - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posX + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posX - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posX] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posX + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posX + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position P, with the same layout as N. An isolated spike shows the
				// second-difference term at work. Along colStride, take 20, 20, 80, 20 and 20: the
				// first difference |20 - 20| is 0, but |160 - 20 - 20| is 120. So the spike alone
				// can decide the direction.
				verticalTotal = Math
						.abs((image.pixels[posP - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posP + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posP] & 0xFFFFFFFFL)
								- (image.pixels[posP - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posP + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posP - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posP + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posP] & 0xFFFFFFFFL)
								- (image.pixels[posP - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posP + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posP - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posP + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posP - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posP] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posP + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posP + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posP - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posP + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posP - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posP] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posP + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posP + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posP - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posP + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posP - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posP] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posP + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posP - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posP + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posP - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posP] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posP + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posP + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position R changes the rowStride layout to two rows above and one row below. The
				// colStride branch still uses one step before and two after. The gradient measure
				// itself is symmetric and does not change between positions.
				verticalTotal = Math
						.abs((image.pixels[posR - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posR + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posR] & 0xFFFFFFFFL)
								- (image.pixels[posR - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posR + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posR - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posR + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posR] & 0xFFFFFFFFL)
								- (image.pixels[posR - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posR + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					// Shows the clamp biting for R. Take left = 100, right = 110, guide
					// differences of 30 and 25, and dr/dl of 1. The side estimates are 130 and
					// 135, averaging 132.5, which is clamped down to 110.
					double left = image.pixels[posR - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posR + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posR - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posR] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posR + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posR + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posR - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posR + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posR - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posR] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posR + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posR + 1] = XTransImage.toPixel(pPrime);
				} else {
					// In R's equal case, pPrimePrime uses one step before and two after along
					// colStride, while the rowStride side below uses two rows above and one below.
					// The same layout holds for H, J and T.
					double left = image.pixels[posR - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posR + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posR - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posR] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posR + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posR - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posR + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posR - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posR] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posR + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posR + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position H, with R's layout: two rows above and one below along rowStride, one
				// step before and two after along colStride.
				verticalTotal = Math
						.abs((image.pixels[posH - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posH + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posH] & 0xFFFFFFFFL)
								- (image.pixels[posH - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posH + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posH - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posH + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posH] & 0xFFFFFFFFL)
								- (image.pixels[posH - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posH + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posH - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posH + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posH - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posH] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posH + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posH + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posH - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posH + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posH - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posH] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posH + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posH + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posH - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posH + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posH - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posH] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posH + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posH - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posH + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posH - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posH] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posH + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posH + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position J, also with R's layout. If both totals are exactly 0, for instance in
				// a region where the guide element is uniform, the averaging branch runs and both
				// directions contribute equally.
				verticalTotal = Math
						.abs((image.pixels[posJ - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posJ + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posJ] & 0xFFFFFFFFL)
								- (image.pixels[posJ - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posJ + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posJ - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posJ + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posJ] & 0xFFFFFFFFL)
								- (image.pixels[posJ - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posJ + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posJ - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posJ + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posJ - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posJ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posJ + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posJ + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posJ - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posJ + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posJ - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posJ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posJ + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posJ + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posJ - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posJ + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posJ - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posJ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posJ + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posJ - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posJ + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posJ - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posJ] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posJ + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posJ + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position T, the last with R's layout. After this, the positions switch to a
				// layout that reaches two steps before in both directions.
				verticalTotal = Math
						.abs((image.pixels[posT - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posT + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posT] & 0xFFFFFFFFL)
								- (image.pixels[posT - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posT + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posT - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posT + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posT] & 0xFFFFFFFFL)
								- (image.pixels[posT - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posT + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posT - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posT + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posT - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posT] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posT + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posT + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posT - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posT + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posT - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posT] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posT + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posT + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posT - image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posT + 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posT - image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posT] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posT + 2 * image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posT - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posT + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posT - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posT] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posT + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posT + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position S. Both directions reach two steps before and one step after: two rows
				// above and one below, and two column steps before and one after. The same holds
				// for I, G and Q.
				verticalTotal = Math
						.abs((image.pixels[posS - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posS + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posS] & 0xFFFFFFFFL)
								- (image.pixels[posS - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posS + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posS - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posS + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posS] & 0xFFFFFFFFL)
								- (image.pixels[posS - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posS + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posS - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posS + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posS - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posS] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posS + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posS + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					// colStride branch for S. left is the element one after the position two
					// column steps before S, and right is the element one after the next column
					// step.
					double left = image.pixels[posS - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posS + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posS - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posS] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posS + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posS + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posS - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posS + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posS - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posS] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posS + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posS - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posS + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posS - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posS] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posS + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posS + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position I, with S's layout. Take colStride values 40, 40, 40, 60 and 60: |40 -
				// 60| + |80 - 40 - 60| = 20 + 20 = 40. Against a rowStride total of 10, this
				// selects the rowStride branch.
				verticalTotal = Math
						.abs((image.pixels[posI - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posI + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posI] & 0xFFFFFFFFL)
								- (image.pixels[posI - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posI + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posI - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posI + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posI] & 0xFFFFFFFFL)
								- (image.pixels[posI - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posI + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posI - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posI + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posI - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posI] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posI + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posI + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posI - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posI + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posI - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posI] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posI + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posI + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posI - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posI + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posI - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posI] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posI + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posI - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posI + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posI - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posI] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posI + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posI + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position G, also with S's layout in both directions.
				verticalTotal = Math
						.abs((image.pixels[posG - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posG + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posG] & 0xFFFFFFFFL)
								- (image.pixels[posG - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posG + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posG - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posG + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posG] & 0xFFFFFFFFL)
								- (image.pixels[posG - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posG + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posG - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posG + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posG - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posG] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posG + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posG + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posG - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posG + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posG - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posG] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posG + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posG + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posG - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posG + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posG - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posG] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posG + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posG - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posG + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posG - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posG] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posG + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posG + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position Q, the last with S's layout.
				verticalTotal = Math
						.abs((image.pixels[posQ - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posQ + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posQ] & 0xFFFFFFFFL)
								- (image.pixels[posQ - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posQ + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posQ - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posQ + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posQ] & 0xFFFFFFFFL)
								- (image.pixels[posQ - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posQ + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posQ - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posQ + image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posQ - 2 * image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posQ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posQ + image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posQ + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posQ - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posQ + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posQ - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posQ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posQ + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posQ + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posQ - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posQ + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posQ - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posQ] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posQ + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posQ - 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posQ + image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posQ - 2 * image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posQ] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posQ + image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posQ + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position O mixes the layouts. Along rowStride its neighbours are one row above
				// and two below. Along colStride they are two steps before and one after. The same
				// holds for Y, M and W.
				verticalTotal = Math
						.abs((image.pixels[posO - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posO + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posO] & 0xFFFFFFFFL)
								- (image.pixels[posO - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posO + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posO - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posO + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posO] & 0xFFFFFFFFL)
								- (image.pixels[posO - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posO + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posO - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posO + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posO - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posO] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posO + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posO + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posO - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posO + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posO - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posO] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posO + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posO + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posO - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posO + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posO - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posO] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posO + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posO - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posO + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posO - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posO] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posO + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posO + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position Y, with O's layout.
				verticalTotal = Math
						.abs((image.pixels[posY - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posY + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posY] & 0xFFFFFFFFL)
								- (image.pixels[posY - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posY + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posY - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posY + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posY] & 0xFFFFFFFFL)
								- (image.pixels[posY - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posY + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posY - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posY + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posY - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posY] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posY + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posY + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posY - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posY + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posY - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posY] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posY + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posY + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posY - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posY + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posY - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posY] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posY + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posY - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posY + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posY - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posY] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posY + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posY + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position M, with O's layout. Suppose the averaging branch yields pPrimePrime 61
				// and pPrime 64. The stored value is toPixel(62.5), so whether the half is kept
				// depends on XTransImage.toPixel.
				verticalTotal = Math
						.abs((image.pixels[posM - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posM + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posM] & 0xFFFFFFFFL)
								- (image.pixels[posM - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posM + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posM - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posM + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posM] & 0xFFFFFFFFL)
								- (image.pixels[posM - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posM + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posM - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posM + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posM - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posM] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posM + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posM + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posM - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posM + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posM - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posM] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posM + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posM + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posM - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posM + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posM - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posM] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posM + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posM - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posM + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posM - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posM] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posM + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posM + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Position W, the last position whose element one after is re-estimated in this
				// block.
				verticalTotal = Math
						.abs((image.pixels[posW - image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posW + image.colStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posW] & 0xFFFFFFFFL)
								- (image.pixels[posW - 2 * image.colStride] & 0xFFFFFFFFL)
								- (image.pixels[posW + 2 * image.colStride] & 0xFFFFFFFFL));
				horizontalTotal = Math
						.abs((image.pixels[posW - image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posW + image.rowStride] & 0xFFFFFFFFL))
						+ Math.abs(2 * (image.pixels[posW] & 0xFFFFFFFFL)
								- (image.pixels[posW - 2 * image.rowStride] & 0xFFFFFFFFL)
								- (image.pixels[posW + 2 * image.rowStride] & 0xFFFFFFFFL));
				if (verticalTotal > horizontalTotal) {
					double left = image.pixels[posW - image.rowStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posW + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posW - image.rowStride] & 0xFFFFFFFFL;
					double current = image.pixels[posW] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posW + 2 * image.rowStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posW + 1] = XTransImage.toPixel(pPrime);
				} else if (horizontalTotal > verticalTotal) {
					double left = image.pixels[posW - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posW + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posW - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posW] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posW + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posW + 1] = XTransImage.toPixel(pPrime);
				} else {
					double left = image.pixels[posW - 2 * image.colStride + 1] & 0xFFFFFFFFL;
					double right = image.pixels[posW + image.colStride + 1] & 0xFFFFFFFFL;
					double top_left = image.pixels[posW - 2 * image.colStride] & 0xFFFFFFFFL;
					double current = image.pixels[posW] & 0xFFFFFFFFL;
					double bottom_right = image.pixels[posW + image.colStride] & 0xFFFFFFFFL;
					double dl = top_left + bottom_right + XTransImage.BIAS;
					double dr = left + right + XTransImage.BIAS;
					double interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					double interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					double minMax, maxMin;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					double maxMinRange = maxMin - minMax;
					double pPrimePrime = (interpolationL + interpolationR) / 2.0;
					if (pPrimePrime > minMax + 1.0 * maxMinRange)
						pPrimePrime = minMax + 1.0 * maxMinRange;
					else if (pPrimePrime < minMax + 0.0 * maxMinRange)
						pPrimePrime = minMax + 0.0 * maxMinRange;
					left = image.pixels[posW - image.rowStride + 1] & 0xFFFFFFFFL;
					right = image.pixels[posW + 2 * image.rowStride + 1] & 0xFFFFFFFFL;
					top_left = image.pixels[posW - image.rowStride] & 0xFFFFFFFFL;
					current = image.pixels[posW] & 0xFFFFFFFFL;
					bottom_right = image.pixels[posW + 2 * image.rowStride] & 0xFFFFFFFFL;
					dl = top_left + bottom_right + XTransImage.BIAS;
					dr = left + right + XTransImage.BIAS;
					interpolationL = left + 1.0 * (current - top_left) / dl * dr;
					interpolationR = right + 1.0 * (current - bottom_right) / dl * dr;
					if (right > left) {
						maxMin = right;
						minMax = left;
					} else {
						maxMin = left;
						minMax = right;
					}
					maxMinRange = maxMin - minMax;
					double pPrime = (interpolationL + interpolationR) / 2.0;
					if (pPrime > minMax + 1.0 * maxMinRange)
						pPrime = minMax + 1.0 * maxMinRange;
					else if (pPrime < minMax + 0.0 * maxMinRange)
						pPrime = minMax + 0.0 * maxMinRange;
					image.pixels[posW + 1] = XTransImage
							.toPixel(0.5 * (pPrimePrime + pPrime));
				}
				// Second step of pass three. It sets the element one before each of the sixteen
				// positions from that same element at four neighbours. The nearer two neighbours
				// count twice and the farther two once, and the sum is divided by 6 in long
				// arithmetic, which truncates. For N, the doubled neighbours are one row above and
				// one step before, and the single ones are two rows below and two steps after.
				// Example: 2*100 + 2*110 + 130 + 140 = 690, and 690 / 6 = 115.
				image.pixels[posN - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posN - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posN - 1 - image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posN - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posN - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				// The sum is at most six times the largest unsigned 32-bit value, so it fits in a
				// long with room to spare. Each average is stored before the next is computed, so
				// if a neighbour is an earlier position in this list, its new value is the one
				// used.
				image.pixels[posZ - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posZ - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posZ - 1 - image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posZ - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posZ - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				// Positions X and P are weighted like N. For example, 2*7 + 2*8 + 9 + 10 = 49, and
				// 49 / 6 truncates 8.17 to 8 before averageToPixel sees it.
				image.pixels[posX - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posX - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posX - 1 - image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posX - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posX - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posP - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posP - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posP - 1 - image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posP - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posP - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				// R, H, J and T: weight 1 two rows above, weight 2 one step before, weight 2 one
				// row below, and weight 1 two steps after. The weights always sum to 6, the
				// divisor, so four equal inputs give back that same value.
				image.pixels[posR - 1] = XTransImage.averageToPixel(
						((image.pixels[posR - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posR - 1 - image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posR - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posR - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posH - 1] = XTransImage.averageToPixel(
						((image.pixels[posH - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posH - 1 - image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posH - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posH - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posJ - 1] = XTransImage.averageToPixel(
						((image.pixels[posJ - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posJ - 1 - image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posJ - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posJ - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posT - 1] = XTransImage.averageToPixel(
						((image.pixels[posT - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posT - 1 - image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posT - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posT - 1 + 2 * image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				// S, I, G and Q: weight 1 two rows above and two steps before, weight 2 one row
				// below and one step after. Example: 50 + 49 + 2*52 + 2*51 = 305, and 305 / 6 =
				// 50.83, which truncates to 50.
				image.pixels[posS - 1] = XTransImage.averageToPixel(
						((image.pixels[posS - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posS - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posS - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posS - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posI - 1] = XTransImage.averageToPixel(
						((image.pixels[posI - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posI - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posI - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posI - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posG - 1] = XTransImage.averageToPixel(
						((image.pixels[posG - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posG - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posG - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posG - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posQ - 1] = XTransImage.averageToPixel(
						((image.pixels[posQ - 1 - 2 * image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posQ - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posQ - 1 + image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posQ - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				// O, Y, M and W: weight 2 one row above and one step after, weight 1 two steps
				// before and two rows below. In every group, the doubled neighbours are exactly
				// the ones a single step away.
				image.pixels[posO - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posO - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posO - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posO - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posO - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posY - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posY - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posY - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posY - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posY - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				image.pixels[posM - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posM - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posM - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posM - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posM - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
				// The last average for this block. The loop then moves six column steps right and
				// repeats both steps of pass three.
				image.pixels[posW - 1] = XTransImage.averageToPixel(
						(2L * (image.pixels[posW - 1 - image.rowStride] & 0xFFFFFFFFL)
								+ (image.pixels[posW - 1 - 2 * image.colStride] & 0xFFFFFFFFL)
								+ (image.pixels[posW - 1 + 2 * image.rowStride] & 0xFFFFFFFFL)
								+ 2L * (image.pixels[posW - 1 + image.colStride] & 0xFFFFFFFFL)) / 6L,
						XTransImage.SCALE);
			}// end of pixel columns
			// Cancel check for pass three, again once per row of blocks. Rows already done keep
			// both the re-estimated elements and the averages.
			if (isCancelled()) {
				return null;
			}
		}
		// Catches a cancel request that arrives after the last row, so a cancelled worker never
		// reports progress 100.
		if (isCancelled())
			return null;
		// Progress 100 signals that the whole band is done. Together with the 1 set at the start,
		// these are the only two values this worker reports.
		setProgress(100);
		return null;
	}

	/**
	 * SwingWorker calls this on the event dispatch thread after doInBackground ends or the worker
	 * is cancelled. get() rethrows anything demosaic threw, wrapped in ExecutionException, and
	 * that is passed with a fixed label to ErrorReporter.report. Cancellation makes get() throw
	 * CancellationException, which returns quietly, and an InterruptedException is ignored.
	 */
	@Override
	public void done() {
		// The work has already ended when done() runs, so get() returns or throws at once. It is
		// called only to surface an exception; its null result is discarded.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, new String(
					"IntegerAdaptiveXTransRedBlueDemosaicWorker"));
		} catch (CancellationException e) {
			return;
		}
	}

	/**
	 * SwingWorker runs this on a worker thread once execute() is called. It only delegates to
	 * demosaic, so a successful get() yields null, and all output is the changed image.pixels
	 * array.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
