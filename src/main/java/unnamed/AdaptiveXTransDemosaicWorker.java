/*
 * Fills in missing colour bytes of an interleaved pixel array in place, for one band of rows, as a
 * Swing background task. The pixel bytes, the two strides and the per-tile site offsets all come
 * from the shared ByteXTransDemosaic object, and the band is walked in 6x6 tiles three times over.
 * Each later pass reads the array as the earlier passes left it, so the three loops must stay in
 * this order and each must finish the whole band before the next starts. Every estimate scales a
 * neighbour by the guide byte's local ratio and is then clamped between two neighbours; the third
 * pass also picks a direction from local gradients. Progress jumps from 1 to 100, cancellation is
 * polled after every tile row, and done() reports failures.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so doInBackground and get() deal in plain Object. Every path through demosaic
 * returns null, so callers use the worker for its writes into image.pixels and for its progress
 * events, and get no computed value back from get().
 */
class AdaptiveXTransDemosaicWorker extends SwingWorker{
	/**
	 * Keeps the caller's image object itself, and every write goes straight into its pixels array.
	 * Reads can reach two rows and two column strides away from a site, so bytes in rows just
	 * outside [startRow, endRow) may be read as neighbours.
	 */
	final ByteXTransDemosaic image;
	/**
	 * First row of the first tile, at least 6 once the constructor has run. Each pass restarts
	 * from here and steps by 6, so the tile grid is aligned to startRow rather than to row 0: a
	 * start of 7 shifts every tile down by one row relative to a start of 6.
	 */
	private int startRow;
	/**
	 * Exclusive limit tested against each tile's first row only, capped at height-6 by the
	 * constructor. Example: startRow 6 and endRow 20 give tiles starting at 6, 12 and 18; 18
	 * passes the test although it is just two rows short of the limit.
	 */
	private int endRow;
	/**
	 * Callers may pass any row range. It is narrowed to [6, height-6) because every site reads up
	 * to two rows above and below itself. Only a tile's first row is compared with endRow, so a
	 * tile may run up to five rows past it; a tile starting on height-7 would read row height, so the owner ends its last band there.
	 * If the narrowed range is empty, no loop runs, and progress still goes from 1 to 100.
	 */
	AdaptiveXTransDemosaicWorker(final ByteXTransDemosaic image,int startRow,int endRow) {
		// The reference is stored as given; no pixels are copied, so the worker and whoever else
		// holds this object see the same bytes.
		this.image=image;
		this.startRow=startRow;
		// Example: a requested start of 0 becomes 6, so the first tile row begins six rows below
		// the top of the image.
		if (this.startRow<6) this.startRow=6;
		this.endRow=endRow;
		// Worked example: height 100 and a requested range of 0 to 100 become 6 to 94, and each
		// pass then starts tiles at 6, 12, ..., 90, which is fifteen tile rows per pass.
		if (this.endRow>image.height-6) this.endRow=image.height-6;
	}
	/**
	 * Runs the three passes over the band, each a full sweep of tile rows from startRow, and
	 * returns null on every path. Early returns leave all bytes written so far in place; nothing
	 * is rolled back, so a cancelled run leaves the band partly processed, with earlier passes
	 * complete and the current one stopped after some tile row.
	 */
	protected Void demosaic() {
		// Checked before setProgress, so a worker cancelled before it starts touches no pixels and
		// reports no progress at all.
		if (isCancelled()) return null;
		// The only progress values ever set are 1 here and 100 at the very end; listeners see no
		// steps in between, however many tile rows the band holds.
		setProgress(1);
		//first pass: channel 1 at four positions of each 6x6 tile, guided by channel 0
		for (int i=startRow;i<endRow;i+=6) {
			// Index of the first byte of the tile row; rowStride is the distance between
			// vertically adjacent bytes, which is how the reads at plus and minus rowStride below
			// use it.
			final int j=image.rowStride*i;
			// k is a column offset inside the row, stepping six column strides per tile. Starting
			// at 6*columnStride and stopping before rowStride-6*columnStride keeps every tile
			// start at least six strides from either end. Example: columnStride 3 and rowStride
			// 3000 give k = 18, 36, ..., 2970, since 2988 is not below 2982.
			for (int k=6*image.columnStride;k<image.rowStride-6*image.columnStride;k+=6*image.columnStride) {
				// Base index of the tile; every site below is this plus one of the image's offset
				// fields, so those offsets alone decide which bytes of the 6x6 block are treated
				// as sites.
				final int indx0=k+j;
				// Four sites for this pass. The code below interpolates the offset0 and offset3
				// sites from the bytes one row above and below, and the offset1 and offset2 sites
				// from the bytes one column stride to the left and right.
				final int indx4=indx0+image.offset0;
				final int indx5=indx0+image.offset1;
				final int indx6=indx0+image.offset2;
				final int indx7=indx0+image.offset3;
				// Five values per site, each masked with 0xff so a signed byte becomes 0..255: the
				// guide byte at the site and at its two neighbours, and the byte one higher, the
				// value being estimated, at the two neighbours only. The site's own byte at
				// indx4+1 is never read here; it is overwritten below.
				final double k6=(image.pixels[indx4-image.rowStride+1]&0xff);
				final double k3=(image.pixels[indx4+image.rowStride+1]&0xff);
				final double k0=(image.pixels[indx4-image.rowStride]&0xff);
				final double k2=(image.pixels[indx4]&0xff);
				final double k1=(image.pixels[indx4+image.rowStride]&0xff);
				// Both sums get +1, so each divisor is at least 1 even when both guide neighbours
				// are 0 and the scale factor is never zero. With k0=k1=0 the divisor is 1 and the
				// ratio (k2-k0)/k13 is simply k2.
				final double k13=k0+k1+1; 
				final double k14=k6+k3+1;
				// Each estimate takes one neighbour's target value and adds the guide's change
				// from that neighbour to the site, scaled by the ratio of the target sum to the
				// guide sum. Example: k0=100, k2=100, k1=120, k6=50, k3=70 give k13=221, k14=121,
				// j9=50+0=50 and j10=70+(-20/221)*121, about 59.05.
				final double j9=k6+((k2-k0)/k13)*k14;
				final double j10=k3+((k2-k1)/k13)*k14;
				// g and h become the larger and smaller neighbour target value. The swap uses a
				// strict comparison, so on equal values the first order stands, both bounds are
				// the same and the range f is 0, which forces the result to that shared value.
				double g=k6;
				double h=k3;
				if (k3>g) {
					g=k3;
					h=k6;
				}
				double f=g-h;
				// The two estimates are averaged and clamped into [h, g]: h+1.0*f equals g and
				// h+0.0*f equals h. In the example the average is about 54.52, inside [50, 70], so
				// it is kept; an average of 75 would become 70. The stored value therefore always
				// lies between two 0..255 values.
				double i3=(j9+j10)*0.5;
				if (i3>h+1.0*f) i3=h+1.0*f;
				else if (i3<h+0.0*f) i3=h+0.0*f;
				// Writes only the byte one past the site, replacing whatever was there. The next
				// three sites repeat the same read, estimate, clamp and store steps with their own
				// neighbours.
				image.pixels[indx4+1]=XTransImage.toByte(i3);
				// Second site: identical arithmetic, but the two neighbours are one columnStride
				// to the left and right instead of one row apart.
				final double k15=(image.pixels[indx5-image.columnStride+1]&0xff);
				final double k7=(image.pixels[indx5+image.columnStride+1]&0xff);
				final double k4=(image.pixels[indx5-image.columnStride]&0xff);
				final double k5=(image.pixels[indx5]&0xff);
				final double k9=(image.pixels[indx5+image.columnStride]&0xff);
				final double k16=k4+k9+1;
				final double k17=k15+k7+1;
				final double j6=k15+((k5-k4)/k16)*k17;
				final double j7=k7+((k5-k9)/k16)*k17;
				double g1=k15;
				double h1=k7;
				if (k7>g1) {
					g1=k7;
					h1=k15;
				}
				double f1=g1-h1;
				double i7=(j6+j7)*0.5;
				if (i7>h1+1.0*f1) i7=h1+1.0*f1;
				else if (i7<h1+0.0*f1) i7=h1+0.0*f1;
				image.pixels[indx5+1]=XTransImage.toByte(i7);
				// Third site, again along columnStride.
				final double k18=(image.pixels[indx6-image.columnStride+1]&0xff);
				final double k10=(image.pixels[indx6+image.columnStride+1]&0xff);
				final double k8=(image.pixels[indx6-image.columnStride]&0xff);
				final double k11=(image.pixels[indx6]&0xff);
				final double k12=(image.pixels[indx6+image.columnStride]&0xff);
				final double k19=k8+k12+1;
				final double k20=k18+k10+1;
				final double j11=k18+((k11-k8)/k19)*k20;
				final double j13=k10+((k11-k12)/k19)*k20;
				double g2=k18;
				double h2=k10;
				if (k10>g2) {
					g2=k10;
					h2=k18;
				}
				double f2=g2-h2;
				double i10=(j11+j13)*0.5;
				if (i10>h2+1.0*f2) i10=h2+1.0*f2;
				else if (i10<h2+0.0*f2) i10=h2+0.0*f2;
				image.pixels[indx6+1]=XTransImage.toByte(i10);
				// Fourth site, back along rowStride like the first.
				final double k21=(image.pixels[indx7-image.rowStride+1]&0xff);
				final double k14a=(image.pixels[indx7+image.rowStride+1]&0xff);
				final double k13a=(image.pixels[indx7-image.rowStride]&0xff);
				final double k15a=(image.pixels[indx7]&0xff);
				final double k16a=(image.pixels[indx7+image.rowStride]&0xff);
				final double k22=k13a+k16a+1;
				final double k23=k21+k14a+1;
				final double j14=k21+((k15a-k13a)/k22)*k23;
				final double j16=k14a+((k15a-k16a)/k22)*k23;
				double g3=k21;
				double h3=k14a;
				if (k14a>g3) {
					g3=k14a;
					h3=k21;
				}
				double f3=g3-h3;
				double i13=(j14+j16)*0.5;
				if (i13>h3+1.0*f3) i13=h3+1.0*f3;
				else if (i13<h3+0.0*f3) i13=h3+0.0*f3;
				// After this store all four pass-one sites of the tile hold new bytes at +1,
				// before the loop moves on to the next tile to the right.
				image.pixels[indx7+1]=XTransImage.toByte(i13);
			}
			// Cancellation is polled once per tile row. An early return here skips passes two and
			// three entirely, so the band keeps only the pass-one bytes of the tile rows already
			// finished.
			if (isCancelled()) return null;
		}
		//second pass: channel 2 at eight positions of each tile, guided by channel 1
		for (int i=startRow;i<endRow;i+=6) {
			final int j=image.rowStride*i;
			for (int k=6*image.columnStride;k<image.rowStride-6*image.columnStride;k+=6*image.columnStride) {
				final int indx0=k+j;
				// Eight sites, offset4 to offset11. The same local names are bound to different
				// offsets in pass three, where indx9 means offset12, so a name like indx9 must be
				// checked against its own pass when editing.
				final int indx9=indx0+image.offset4;
				final int indx10=indx0+image.offset5;
				final int indx11=indx0+image.offset6;
				final int indx12=indx0+image.offset7;
				final int indx13=indx0+image.offset8;
				final int indx14=indx0+image.offset9;
				final int indx15=indx0+image.offset10;
				final int indx16=indx0+image.offset11;
				// Same method shifted up one byte: target values are read at +2 and guides at +1.
				// indx11 uses its left and right neighbours, and the site's own +1 byte is the
				// guide value at the centre.
				final double p7=(image.pixels[indx11-image.columnStride+2]&0xff);
				final double p8=(image.pixels[indx11+image.columnStride+2]&0xff);
				final double p5=(image.pixels[indx11-image.columnStride+1]&0xff);
				final double p6=(image.pixels[indx11+1]&0xff);
				final double p4=(image.pixels[indx11+image.columnStride+1]&0xff);
				final double p15=p5+p4+1;
				final double p16=p7+p8+1;
				// Same estimate as pass one: the neighbour's target plus the scaled guide change,
				// with the +1 in both sums keeping each divisor at least 1.
				final double p6d=p7+((p6-p5)/p15)*p16;
				final double p6e=p8+((p6-p4)/p15)*p16;
				double p9=p7;
				double p10=p8;
				if (p8>p9) {
					p9=p8;
					p10=p7;
				}
				double p11=p9-p10;
				double p13=(p6d+p6e)*0.5;
				if (p13>p10+1.0*p11) p13=p10+1.0*p11;
				else if (p13<p10+0.0*p11) p13=p10+0.0*p11;
				// Stores the clamped estimate two bytes past the site; the +1 guide bytes are not
				// changed by this pass.
				image.pixels[indx11+2]=XTransImage.toByte(p13);
				// indx10 is also interpolated along columnStride.
				final double p7a=(image.pixels[indx10-image.columnStride+2]&0xff);
				final double p13a=(image.pixels[indx10+image.columnStride+2]&0xff);
				final double p10a=(image.pixels[indx10-image.columnStride+1]&0xff);
				final double p11a=(image.pixels[indx10+1]&0xff);
				final double p12a=(image.pixels[indx10+image.columnStride+1]&0xff);
				final double p18a=p10a+p12a+1;
				final double p17a=p7a+p13a+1;
				final double p17d=p7a+((p11a-p10a)/p18a)*p17a;
				final double p17e=p13a+((p11a-p12a)/p18a)*p17a;
				double p13c=p7a;
				double p12c=p13a;
				if (p13a>p13c) {
					p13c=p13a;
					p12c=p7a;
				}
				double p13d=p13c-p12c;
				double p13b=(p17d+p17e)*0.5;
				if (p13b>p12c+1.0*p13d) p13b=p12c+1.0*p13d;
				else if (p13b<p12c+0.0*p13d) p13b=p12c+0.0*p13d;
				image.pixels[indx10+2]=XTransImage.toByte(p13b);
				// indx13 switches to neighbours one row above and below; indx16, indx9 and indx12
				// below do the same, while indx14 and indx15 go back to column neighbours.
				final double p8fa=(image.pixels[indx13-image.rowStride+2]&0xff);
				final double p13fa=(image.pixels[indx13+image.rowStride+2]&0xff);
				final double p10fa=(image.pixels[indx13-image.rowStride+1]&0xff);
				final double p12fa=(image.pixels[indx13+1]&0xff);
				final double p10ga=(image.pixels[indx13+image.rowStride+1]&0xff);
				final double p18fa=p10fa+p10ga+1;
				final double p17fa=p8fa+p13fa+1;
				final double p17fb=p8fa+((p12fa-p10fa)/p18fa)*p17fa;
				final double p17fd=p13fa+((p12fa-p10ga)/p18fa)*p17fa;
				double p13e=p8fa;
				double p9e=p13fa;
				if (p13fa>p13e) {
					p13e=p13fa;
					p9e=p8fa;
				}
				double p11e=p13e-p9e;
				double p12f=(p17fb+p17fd)*0.5;
				if (p12f>p9e+1.0*p11e) p12f=p9e+1.0*p11e;
				else if (p12f<p9e+0.0*p11e) p12f=p9e+0.0*p11e;
				image.pixels[indx13+2]=XTransImage.toByte(p12f);
				// indx16 in this pass is offset7, interpolated from the rows above and below.
				final double p9ga=(image.pixels[indx16-image.rowStride+2]&0xff);
				final double p8k=(image.pixels[indx16+image.rowStride+2]&0xff);
				final double p8l=(image.pixels[indx16-image.rowStride+1]&0xff);
				final double p10l=(image.pixels[indx16+1]&0xff);
				final double p10m=(image.pixels[indx16+image.rowStride+1]&0xff);
				final double p18m=p8l+p10m+1;
				final double p19m=p9ga+p8k+1;
				final double p10n=p9ga+((p10l-p8l)/p18m)*p19m;
				final double p13n=p8k+((p10l-p10m)/p18m)*p19m;
				double p13o=p9ga;
				double p9o=p8k;
				if (p8k>p13o) {
					p13o=p8k;
					p9o=p9ga;
				}
				double p12o=p13o-p9o;
				double k9=(p10n+p13n)*0.5;
				if (k9>p9o+1.0*p12o) k9=p9o+1.0*p12o;
				else if (k9<p9o+0.0*p12o) k9=p9o+0.0*p12o;
				image.pixels[indx16+2]=XTransImage.toByte(k9);
				// indx9 in this pass is offset4, also interpolated from the rows above and below.
				final double k10a=(image.pixels[indx9-image.rowStride+2]&0xff);
				final double k11a=(image.pixels[indx9+image.rowStride+2]&0xff);
				final double k10b=(image.pixels[indx9-image.rowStride+1]&0xff);
				final double k9b=(image.pixels[indx9+1]&0xff);
				final double k8c=(image.pixels[indx9+image.rowStride+1]&0xff);
				final double p20k=k10b+k8c+1;
				final double p21k=k10a+k11a+1;
				final double p22k=k10a+((k9b-k10b)/p20k)*p21k;
				final double p22l=k11a+((k9b-k8c)/p20k)*p21k;
				double k9c=k10a;
				double k10c=k11a;
				if (k11a>k9c) {
					k9c=k11a;
					k10c=k10a;
				}
				double k11c=k9c-k10c;
				double k7e=(p22k+p22l)*0.5;
				if (k7e>k10c+1.0*k11c) k7e=k10c+1.0*k11c;
				else if (k7e<k10c+0.0*k11c) k7e=k10c+0.0*k11c;
				image.pixels[indx9+2]=XTransImage.toByte(k7e);
				// indx12, offset7's neighbour in the offset list, is offset7's successor offset8
				// here and again uses row neighbours.
				final double k11d=(image.pixels[indx12-image.rowStride+2]&0xff);
				final double k12d=(image.pixels[indx12+image.rowStride+2]&0xff);
				final double k11e=(image.pixels[indx12-image.rowStride+1]&0xff);
				final double k13f=(image.pixels[indx12+1]&0xff);
				final double k12g=(image.pixels[indx12+image.rowStride+1]&0xff);
				final double k21g=k11e+k12g+1;
				final double k22g=k11d+k12d+1;
				final double k11h=k11d+((k13f-k11e)/k21g)*k22g;
				final double k11j=k12d+((k13f-k12g)/k21g)*k22g;
				double k12k=k11d;
				double k11k=k12d;
				if (k12d>k12k) {
					k12k=k12d;
					k11k=k11d;
				}
				double k10l=k12k-k11k;
				double j16m=(k11h+k11j)*0.5;
				if (j16m>k11k+1.0*k10l) j16m=k11k+1.0*k10l;
				else if (j16m<k11k+0.0*k10l) j16m=k11k+0.0*k10l;
				image.pixels[indx12+2]=XTransImage.toByte(j16m);
				// indx14 and indx15, the last two sites, use column neighbours.
				final double j20m=(image.pixels[indx14-image.columnStride+2]&0xff);
				final double i20m=(image.pixels[indx14+image.columnStride+2]&0xff);
				final double i20n=(image.pixels[indx14-image.columnStride+1]&0xff);
				final double i21m=(image.pixels[indx14+1]&0xff);
				final double i21n=(image.pixels[indx14+image.columnStride+1]&0xff);
				final double k24n=i20n+i21n+1;
				final double k25n=j20m+i20m+1;
				final double h21n=j20m+((i21m-i20n)/k24n)*k25n;
				final double h21o=i20m+((i21m-i21n)/k24n)*k25n;
				double g21p=j20m;
				double f20p=i20m;
				if (i20m>g21p) {
					g21p=i20m;
					f20p=j20m;
				}
				double f20q=g21p-f20p;
				double e19q=(h21n+h21o)*0.5;
				if (e19q>f20p+1.0*f20q) e19q=f20p+1.0*f20q;
				else if (e19q<f20p+0.0*f20q) e19q=f20p+0.0*f20q;
				image.pixels[indx14+2]=XTransImage.toByte(e19q);
				// The final site spells the arithmetic out with descriptive names; every other
				// estimate in this class follows the same sequence of read, scale, average and
				// clamp.
				final double before=(image.pixels[indx15-image.columnStride+2]&0xff);
				final double after=(image.pixels[indx15+image.columnStride+2]&0xff);
				final double beforeRef=(image.pixels[indx15-image.columnStride+1]&0xff);
				final double centerRef=(image.pixels[indx15+1]&0xff);
				final double afterRef=(image.pixels[indx15+image.columnStride+1]&0xff);
				final double refSum=beforeRef+afterRef+1;
				final double sum=before+after+1;
				// Worked example: before=40, after=80, beforeRef=100, centerRef=110, afterRef=120
				// give refSum=221 and sum=121; estBefore = 40+(10/221)*121, about 45.48, and
				// estAfter = 80+(-10/221)*121, about 74.52.
				final double estBefore=before+((centerRef-beforeRef)/refSum)*sum;
				final double estAfter=after+((centerRef-afterRef)/refSum)*sum;
				double high=before;
				double low=after;
				if (after>high) {
					high=after;
					low=before;
				}
				double range=high-low;
				// Their average is 60.0, between low=40 and high=80, so it is stored unchanged; an
				// average of 85 would be cut to 80 and one of 30 raised to 40.
				double estimate=(estBefore+estAfter)*0.5;
				if (estimate>low+1.0*range) estimate=low+1.0*range;
				else if (estimate<low+0.0*range) estimate=low+0.0*range;
				image.pixels[indx15+2]=XTransImage.toByte(estimate);
			}
			// Returning here leaves pass one complete for the whole band and pass two done only
			// for the tile rows already visited.
			if (isCancelled()) return null;
		}
		//third pass: edge-directed channel 1 at the remaining positions, then the preceding byte from weighted neighbours
		for (int i=startRow;i<endRow;i+=6) {
			final int j=image.rowStride*i;
			for (int k=6*image.columnStride;k<image.rowStride-6*image.columnStride;k+=6*image.columnStride) {
				// Locals for this pass: indx9 to indx12 take offset12 to offset15, indx15 to
				// indx22 take offset16 to offset23, and indx25 to indx28 take offset24 to
				// offset27; these sixteen are the sites processed below.
				final int indx0=k+j;
				final int indx1=indx0+image.offset4;
				final int indx2=indx0+image.offset5;
				final int indx3=indx0+image.offset6;
				final int indx4=indx0+image.offset7;
				final int indx5=indx0+image.offset8;
				final int indx6=indx0+image.offset9;
				final int indx7=indx0+image.offset10;
				final int indx8=indx0+image.offset11;
				final int indx9=indx0+image.offset12;
				final int indx10=indx0+image.offset13;
				final int indx11=indx0+image.offset14;
				final int indx12=indx0+image.offset15;
				final int indx13=indx0+image.offset0;
				final int indx14=indx0+image.offset1;
				final int indx15=indx0+image.offset16;
				final int indx16=indx0+image.offset17;
				final int indx17=indx0+image.offset18;
				final int indx18=indx0+image.offset19;
				final int indx19=indx0+image.offset20;
				final int indx20=indx0+image.offset21;
				final int indx21=indx0+image.offset22;
				final int indx22=indx0+image.offset23;
				final int indx23=indx0+image.offset2;
				final int indx24=indx0+image.offset3;
				final int indx25=indx0+image.offset24;
				final int indx26=indx0+image.offset25;
				final int indx27=indx0+image.offset26;
				final int indx28=indx0+image.offset27;
				
				// Change along columnStride at the site: the absolute difference of the two
				// adjacent guide bytes plus the absolute second difference 2c-l2-r2 over two
				// strides. Example: bytes 10, 20, 30, 40, 50 from two left to two right give
				// |20-40| + |60-10-50| = 20 + 0 = 20.
				final double h20=Math.abs((image.pixels[indx16-image.columnStride]&0xff)-(image.pixels[indx16+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx16]&0xff)-(image.pixels[indx16-image.columnStride*2]&0xff)-(image.pixels[indx16+image.columnStride*2]&0xff));
				// Same measure along rowStride. If the bytes two above, one above, the site, one
				// below and two below are all 30, it is 0, so in the example h20=20 exceeds h21=0.
				final double h21=Math.abs((image.pixels[indx16-image.rowStride]&0xff)-(image.pixels[indx16+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx16]&0xff)-(image.pixels[indx16-image.rowStride*2]&0xff)-(image.pixels[indx16+image.rowStride*2]&0xff));
				// Interpolates across the direction of stronger change: when change along
				// columnStride is greater, the estimate uses the bytes above and below. In the
				// example this branch is taken and the row neighbours are used.
				if (h20>h21) {
					// Neighbours here are asymmetric: one row above and two rows below. The
					// formula still averages the two estimates equally, with no extra weight for
					// the nearer one.
					final double k6=(image.pixels[indx16-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx16+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx16-image.rowStride]&0xff);
					final double k2=(image.pixels[indx16]&0xff);
					final double k1=(image.pixels[indx16+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx16+1]=XTransImage.toByte(i3);
				} else if (h21>h20) {
					final double k6=(image.pixels[indx16-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx16+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx16-image.columnStride]&0xff);
					final double k2=(image.pixels[indx16]&0xff);
					final double k1=(image.pixels[indx16+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx16+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx16-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx16+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx16-image.columnStride]&0xff);
					final double k2=(image.pixels[indx16]&0xff);
					final double k1=(image.pixels[indx16+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					// The row estimate repeats the first branch's reads exactly, so a tie gives
					// equal weight to both directions.
					final double k6a=(image.pixels[indx16-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx16+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx16-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx16]&0xff);
					final double k1a=(image.pixels[indx16+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					// Example: i3=60 and g11=70 store 0.5*(60+70)=65. Both inputs already lie
					// within 0..255, so their mean does too.
					image.pixels[indx16+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx28 follows the same layout as indx16: one step before and two steps after
				// the site in whichever direction is used.
				final double h30=Math.abs((image.pixels[indx28-image.columnStride]&0xff)-(image.pixels[indx28+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx28]&0xff)-(image.pixels[indx28-image.columnStride*2]&0xff)-(image.pixels[indx28+image.columnStride*2]&0xff));
				final double h31=Math.abs((image.pixels[indx28-image.rowStride]&0xff)-(image.pixels[indx28+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx28]&0xff)-(image.pixels[indx28-image.rowStride*2]&0xff)-(image.pixels[indx28+image.rowStride*2]&0xff));
				if (h30>h31) {
					final double k6=(image.pixels[indx28-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx28+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx28-image.rowStride]&0xff);
					final double k2=(image.pixels[indx28]&0xff);
					final double k1=(image.pixels[indx28+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx28+1]=XTransImage.toByte(i3);
				} else if (h31>h30) {
					final double k6=(image.pixels[indx28-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx28+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx28-image.columnStride]&0xff);
					final double k2=(image.pixels[indx28]&0xff);
					final double k1=(image.pixels[indx28+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx28+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx28-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx28+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx28-image.columnStride]&0xff);
					final double k2=(image.pixels[indx28]&0xff);
					final double k1=(image.pixels[indx28+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx28-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx28+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx28-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx28]&0xff);
					final double k1a=(image.pixels[indx28+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx28+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx26 uses the same one-before, two-after layout.
				final double h40=Math.abs((image.pixels[indx26-image.columnStride]&0xff)-(image.pixels[indx26+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx26]&0xff)-(image.pixels[indx26-image.columnStride*2]&0xff)-(image.pixels[indx26+image.columnStride*2]&0xff));
				final double h41=Math.abs((image.pixels[indx26-image.rowStride]&0xff)-(image.pixels[indx26+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx26]&0xff)-(image.pixels[indx26-image.rowStride*2]&0xff)-(image.pixels[indx26+image.rowStride*2]&0xff));
				if (h40>h41) {
					final double k6=(image.pixels[indx26-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx26+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx26-image.rowStride]&0xff);
					final double k2=(image.pixels[indx26]&0xff);
					final double k1=(image.pixels[indx26+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx26+1]=XTransImage.toByte(i3);
				} else if (h41>h40) {
					final double k6=(image.pixels[indx26-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx26+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx26-image.columnStride]&0xff);
					final double k2=(image.pixels[indx26]&0xff);
					final double k1=(image.pixels[indx26+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx26+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx26-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx26+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx26-image.columnStride]&0xff);
					final double k2=(image.pixels[indx26]&0xff);
					final double k1=(image.pixels[indx26+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx26-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx26+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx26-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx26]&0xff);
					final double k1a=(image.pixels[indx26+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx26+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx18 completes the group of four sites with the one-before, two-after layout
				// in both directions.
				final double h10=Math.abs((image.pixels[indx18-image.columnStride]&0xff)-(image.pixels[indx18+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx18]&0xff)-(image.pixels[indx18-image.columnStride*2]&0xff)-(image.pixels[indx18+image.columnStride*2]&0xff));
				final double h11=Math.abs((image.pixels[indx18-image.rowStride]&0xff)-(image.pixels[indx18+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx18]&0xff)-(image.pixels[indx18-image.rowStride*2]&0xff)-(image.pixels[indx18+image.rowStride*2]&0xff));
				if (h10>h11) {
					final double k6=(image.pixels[indx18-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx18+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx18-image.rowStride]&0xff);
					final double k2=(image.pixels[indx18]&0xff);
					final double k1=(image.pixels[indx18+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx18+1]=XTransImage.toByte(i3);
				} else if (h11>h10) {
					final double k6=(image.pixels[indx18-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx18+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx18-image.columnStride]&0xff);
					final double k2=(image.pixels[indx18]&0xff);
					final double k1=(image.pixels[indx18+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx18+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx18-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx18+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx18-image.columnStride]&0xff);
					final double k2=(image.pixels[indx18]&0xff);
					final double k1=(image.pixels[indx18+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx18-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx18+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx18-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx18]&0xff);
					final double k1a=(image.pixels[indx18+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx18+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx20 uses neighbours two rows above and one below for the row estimate, but
				// one column before and two after for the column estimate. indx10, indx12 and
				// indx22 below share this layout, which also sets the weights for their preceding
				// bytes at the end of the tile.
				final double h50=Math.abs((image.pixels[indx20-image.columnStride]&0xff)-(image.pixels[indx20+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx20]&0xff)-(image.pixels[indx20-image.columnStride*2]&0xff)-(image.pixels[indx20+image.columnStride*2]&0xff));
				final double h51=Math.abs((image.pixels[indx20-image.rowStride]&0xff)-(image.pixels[indx20+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx20]&0xff)-(image.pixels[indx20-image.rowStride*2]&0xff)-(image.pixels[indx20+image.rowStride*2]&0xff));
				if (h50>h51) {
					// Reading two rows above here, and two rows below for the first group, is why
					// row reads can reach rowStride*2 from a site in either direction.
					final double k6=(image.pixels[indx20-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx20+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx20-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx20]&0xff);
					final double k1=(image.pixels[indx20+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx20+1]=XTransImage.toByte(i3);
				} else if (h51>h50) {
					final double k6=(image.pixels[indx20-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx20+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx20-image.columnStride]&0xff);
					final double k2=(image.pixels[indx20]&0xff);
					final double k1=(image.pixels[indx20+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx20+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx20-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx20+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx20-image.columnStride]&0xff);
					final double k2=(image.pixels[indx20]&0xff);
					final double k1=(image.pixels[indx20+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx20-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx20+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx20-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx20]&0xff);
					final double k1a=(image.pixels[indx20+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx20+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx10 shares indx20's layout.
				final double h60=Math.abs((image.pixels[indx10-image.columnStride]&0xff)-(image.pixels[indx10+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx10]&0xff)-(image.pixels[indx10-image.columnStride*2]&0xff)-(image.pixels[indx10+image.columnStride*2]&0xff));
				final double h61=Math.abs((image.pixels[indx10-image.rowStride]&0xff)-(image.pixels[indx10+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx10]&0xff)-(image.pixels[indx10-image.rowStride*2]&0xff)-(image.pixels[indx10+image.rowStride*2]&0xff));
				if (h60>h61) {
					final double k6=(image.pixels[indx10-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx10+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx10-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx10]&0xff);
					final double k1=(image.pixels[indx10+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx10+1]=XTransImage.toByte(i3);
				} else if (h61>h60) {
					final double k6=(image.pixels[indx10-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx10+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx10-image.columnStride]&0xff);
					final double k2=(image.pixels[indx10]&0xff);
					final double k1=(image.pixels[indx10+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx10+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx10-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx10+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx10-image.columnStride]&0xff);
					final double k2=(image.pixels[indx10]&0xff);
					final double k1=(image.pixels[indx10+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx10-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx10+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx10-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx10]&0xff);
					final double k1a=(image.pixels[indx10+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx10+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx12 shares indx20's layout.
				final double h70=Math.abs((image.pixels[indx12-image.columnStride]&0xff)-(image.pixels[indx12+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx12]&0xff)-(image.pixels[indx12-image.columnStride*2]&0xff)-(image.pixels[indx12+image.columnStride*2]&0xff));
				final double h71=Math.abs((image.pixels[indx12-image.rowStride]&0xff)-(image.pixels[indx12+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx12]&0xff)-(image.pixels[indx12-image.rowStride*2]&0xff)-(image.pixels[indx12+image.rowStride*2]&0xff));
				if (h70>h71) {
					final double k6=(image.pixels[indx12-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx12+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx12-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx12]&0xff);
					final double k1=(image.pixels[indx12+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx12+1]=XTransImage.toByte(i3);
				} else if (h71>h70) {
					final double k6=(image.pixels[indx12-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx12+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx12-image.columnStride]&0xff);
					final double k2=(image.pixels[indx12]&0xff);
					final double k1=(image.pixels[indx12+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx12+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx12-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx12+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx12-image.columnStride]&0xff);
					final double k2=(image.pixels[indx12]&0xff);
					final double k1=(image.pixels[indx12+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx12-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx12+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx12-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx12]&0xff);
					final double k1a=(image.pixels[indx12+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx12+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx22 shares indx20's layout.
				final double h80=Math.abs((image.pixels[indx22-image.columnStride]&0xff)-(image.pixels[indx22+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx22]&0xff)-(image.pixels[indx22-image.columnStride*2]&0xff)-(image.pixels[indx22+image.columnStride*2]&0xff));
				final double h81=Math.abs((image.pixels[indx22-image.rowStride]&0xff)-(image.pixels[indx22+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx22]&0xff)-(image.pixels[indx22-image.rowStride*2]&0xff)-(image.pixels[indx22+image.rowStride*2]&0xff));
				if (h80>h81) {
					final double k6=(image.pixels[indx22-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx22+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx22-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx22]&0xff);
					final double k1=(image.pixels[indx22+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx22+1]=XTransImage.toByte(i3);
				} else if (h81>h80) {
					final double k6=(image.pixels[indx22-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx22+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx22-image.columnStride]&0xff);
					final double k2=(image.pixels[indx22]&0xff);
					final double k1=(image.pixels[indx22+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx22+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx22-image.columnStride+1]&0xff);
					final double k3=(image.pixels[indx22+image.columnStride*2+1]&0xff);
					final double k0=(image.pixels[indx22-image.columnStride]&0xff);
					final double k2=(image.pixels[indx22]&0xff);
					final double k1=(image.pixels[indx22+image.columnStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx22-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx22+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx22-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx22]&0xff);
					final double k1a=(image.pixels[indx22+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx22+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx21 takes two steps before and one after in both directions. indx11, indx9
				// and indx19 below share this layout.
				final double h90=Math.abs((image.pixels[indx21-image.columnStride]&0xff)-(image.pixels[indx21+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx21]&0xff)-(image.pixels[indx21-image.columnStride*2]&0xff)-(image.pixels[indx21+image.columnStride*2]&0xff));
				final double h91=Math.abs((image.pixels[indx21-image.rowStride]&0xff)-(image.pixels[indx21+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx21]&0xff)-(image.pixels[indx21-image.rowStride*2]&0xff)-(image.pixels[indx21+image.rowStride*2]&0xff));
				if (h90>h91) {
					final double k6=(image.pixels[indx21-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx21+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx21-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx21]&0xff);
					final double k1=(image.pixels[indx21+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx21+1]=XTransImage.toByte(i3);
				} else if (h91>h90) {
					// Column neighbours here are two strides left and one right, mirroring the row
					// choice.
					final double k6=(image.pixels[indx21-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx21+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx21-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx21]&0xff);
					final double k1=(image.pixels[indx21+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx21+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx21-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx21+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx21-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx21]&0xff);
					final double k1=(image.pixels[indx21+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx21-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx21+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx21-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx21]&0xff);
					final double k1a=(image.pixels[indx21+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx21+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx11 here is offset14, not the offset6 site of pass two.
				final double h100=Math.abs((image.pixels[indx11-image.columnStride]&0xff)-(image.pixels[indx11+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx11]&0xff)-(image.pixels[indx11-image.columnStride*2]&0xff)-(image.pixels[indx11+image.columnStride*2]&0xff));
				final double h101=Math.abs((image.pixels[indx11-image.rowStride]&0xff)-(image.pixels[indx11+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx11]&0xff)-(image.pixels[indx11-image.rowStride*2]&0xff)-(image.pixels[indx11+image.rowStride*2]&0xff));
				if (h100>h101) {
					final double k6=(image.pixels[indx11-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx11+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx11-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx11]&0xff);
					final double k1=(image.pixels[indx11+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx11+1]=XTransImage.toByte(i3);
				} else if (h101>h100) {
					final double k6=(image.pixels[indx11-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx11+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx11-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx11]&0xff);
					final double k1=(image.pixels[indx11+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx11+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx11-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx11+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx11-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx11]&0xff);
					final double k1=(image.pixels[indx11+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx11-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx11+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx11-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx11]&0xff);
					final double k1a=(image.pixels[indx11+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx11+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx9 here is offset12, not the offset4 site of pass two.
				final double h110=Math.abs((image.pixels[indx9-image.columnStride]&0xff)-(image.pixels[indx9+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx9]&0xff)-(image.pixels[indx9-image.columnStride*2]&0xff)-(image.pixels[indx9+image.columnStride*2]&0xff));
				final double h111=Math.abs((image.pixels[indx9-image.rowStride]&0xff)-(image.pixels[indx9+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx9]&0xff)-(image.pixels[indx9-image.rowStride*2]&0xff)-(image.pixels[indx9+image.rowStride*2]&0xff));
				if (h110>h111) {
					final double k6=(image.pixels[indx9-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx9+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx9-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx9]&0xff);
					final double k1=(image.pixels[indx9+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx9+1]=XTransImage.toByte(i3);
				} else if (h111>h110) {
					final double k6=(image.pixels[indx9-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx9+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx9-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx9]&0xff);
					final double k1=(image.pixels[indx9+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx9+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx9-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx9+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx9-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx9]&0xff);
					final double k1=(image.pixels[indx9+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx9-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx9+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx9-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx9]&0xff);
					final double k1a=(image.pixels[indx9+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx9+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx19 closes the two-before, one-after group.
				final double h120=Math.abs((image.pixels[indx19-image.columnStride]&0xff)-(image.pixels[indx19+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx19]&0xff)-(image.pixels[indx19-image.columnStride*2]&0xff)-(image.pixels[indx19+image.columnStride*2]&0xff));
				final double h121=Math.abs((image.pixels[indx19-image.rowStride]&0xff)-(image.pixels[indx19+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx19]&0xff)-(image.pixels[indx19-image.rowStride*2]&0xff)-(image.pixels[indx19+image.rowStride*2]&0xff));
				if (h120>h121) {
					final double k6=(image.pixels[indx19-image.rowStride*2+1]&0xff);
					final double k3=(image.pixels[indx19+image.rowStride+1]&0xff);
					final double k0=(image.pixels[indx19-image.rowStride*2]&0xff);
					final double k2=(image.pixels[indx19]&0xff);
					final double k1=(image.pixels[indx19+image.rowStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx19+1]=XTransImage.toByte(i3);
				} else if (h121>h120) {
					final double k6=(image.pixels[indx19-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx19+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx19-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx19]&0xff);
					final double k1=(image.pixels[indx19+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx19+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx19-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx19+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx19-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx19]&0xff);
					final double k1=(image.pixels[indx19+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx19-image.rowStride*2+1]&0xff);
					final double k3a=(image.pixels[indx19+image.rowStride+1]&0xff);
					final double k0a=(image.pixels[indx19-image.rowStride*2]&0xff);
					final double k2a=(image.pixels[indx19]&0xff);
					final double k1a=(image.pixels[indx19+image.rowStride]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx19+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx17 pairs one row above and two below with two columns left and one right.
				// indx27, indx15 and indx25 below share this layout.
				final double h130=Math.abs((image.pixels[indx17-image.columnStride]&0xff)-(image.pixels[indx17+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx17]&0xff)-(image.pixels[indx17-image.columnStride*2]&0xff)-(image.pixels[indx17+image.columnStride*2]&0xff));
				final double h131=Math.abs((image.pixels[indx17-image.rowStride]&0xff)-(image.pixels[indx17+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx17]&0xff)-(image.pixels[indx17-image.rowStride*2]&0xff)-(image.pixels[indx17+image.rowStride*2]&0xff));
				if (h130>h131) {
					final double k6=(image.pixels[indx17-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx17+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx17-image.rowStride]&0xff);
					final double k2=(image.pixels[indx17]&0xff);
					final double k1=(image.pixels[indx17+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx17+1]=XTransImage.toByte(i3);
				} else if (h131>h130) {
					final double k6=(image.pixels[indx17-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx17+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx17-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx17]&0xff);
					final double k1=(image.pixels[indx17+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx17+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx17-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx17+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx17-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx17]&0xff);
					final double k1=(image.pixels[indx17+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx17-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx17+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx17-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx17]&0xff);
					final double k1a=(image.pixels[indx17+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx17+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx27 shares indx17's layout.
				final double h140=Math.abs((image.pixels[indx27-image.columnStride]&0xff)-(image.pixels[indx27+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx27]&0xff)-(image.pixels[indx27-image.columnStride*2]&0xff)-(image.pixels[indx27+image.columnStride*2]&0xff));
				final double h141=Math.abs((image.pixels[indx27-image.rowStride]&0xff)-(image.pixels[indx27+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx27]&0xff)-(image.pixels[indx27-image.rowStride*2]&0xff)-(image.pixels[indx27+image.rowStride*2]&0xff));
				if (h140>h141) {
					final double k6=(image.pixels[indx27-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx27+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx27-image.rowStride]&0xff);
					final double k2=(image.pixels[indx27]&0xff);
					final double k1=(image.pixels[indx27+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx27+1]=XTransImage.toByte(i3);
				} else if (h141>h140) {
					final double k6=(image.pixels[indx27-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx27+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx27-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx27]&0xff);
					final double k1=(image.pixels[indx27+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx27+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx27-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx27+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx27-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx27]&0xff);
					final double k1=(image.pixels[indx27+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx27-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx27+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx27-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx27]&0xff);
					final double k1a=(image.pixels[indx27+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx27+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx15 here is offset16, not the offset11 site of pass two.
				final double h150=Math.abs((image.pixels[indx15-image.columnStride]&0xff)-(image.pixels[indx15+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx15]&0xff)-(image.pixels[indx15-image.columnStride*2]&0xff)-(image.pixels[indx15+image.columnStride*2]&0xff));
				final double h151=Math.abs((image.pixels[indx15-image.rowStride]&0xff)-(image.pixels[indx15+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx15]&0xff)-(image.pixels[indx15-image.rowStride*2]&0xff)-(image.pixels[indx15+image.rowStride*2]&0xff));
				if (h150>h151) {
					final double k6=(image.pixels[indx15-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx15+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx15-image.rowStride]&0xff);
					final double k2=(image.pixels[indx15]&0xff);
					final double k1=(image.pixels[indx15+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx15+1]=XTransImage.toByte(i3);
				} else if (h151>h150) {
					final double k6=(image.pixels[indx15-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx15+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx15-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx15]&0xff);
					final double k1=(image.pixels[indx15+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx15+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx15-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx15+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx15-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx15]&0xff);
					final double k1=(image.pixels[indx15+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx15-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx15+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx15-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx15]&0xff);
					final double k1a=(image.pixels[indx15+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx15+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				// indx25 is the last edge-directed site; after it only the preceding bytes of the
				// sixteen sites remain.
				final double h160=Math.abs((image.pixels[indx25-image.columnStride]&0xff)-(image.pixels[indx25+image.columnStride]&0xff))
					+Math.abs(2*(image.pixels[indx25]&0xff)-(image.pixels[indx25-image.columnStride*2]&0xff)-(image.pixels[indx25+image.columnStride*2]&0xff));
				final double h161=Math.abs((image.pixels[indx25-image.rowStride]&0xff)-(image.pixels[indx25+image.rowStride]&0xff))
					+Math.abs(2*(image.pixels[indx25]&0xff)-(image.pixels[indx25-image.rowStride*2]&0xff)-(image.pixels[indx25+image.rowStride*2]&0xff));
				if (h160>h161) {
					final double k6=(image.pixels[indx25-image.rowStride+1]&0xff);
					final double k3=(image.pixels[indx25+image.rowStride*2+1]&0xff);
					final double k0=(image.pixels[indx25-image.rowStride]&0xff);
					final double k2=(image.pixels[indx25]&0xff);
					final double k1=(image.pixels[indx25+image.rowStride*2]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx25+1]=XTransImage.toByte(i3);
				} else if (h161>h160) {
					final double k6=(image.pixels[indx25-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx25+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx25-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx25]&0xff);
					final double k1=(image.pixels[indx25+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					image.pixels[indx25+1]=XTransImage.toByte(i3);
				} else {
					final double k6=(image.pixels[indx25-image.columnStride*2+1]&0xff);
					final double k3=(image.pixels[indx25+image.columnStride+1]&0xff);
					final double k0=(image.pixels[indx25-image.columnStride*2]&0xff);
					final double k2=(image.pixels[indx25]&0xff);
					final double k1=(image.pixels[indx25+image.columnStride]&0xff);
					final double k13=k0+k1+1; 
					final double k14=k6+k3+1;
					final double j9=k6+((k2-k0)/k13)*k14;
					final double j10=k3+((k2-k1)/k13)*k14;
					double g=k6;
					double h=k3;
					if (k3>g) {
						g=k3;
						h=k6;
					}
					double f=g-h;
					double i3=(j9+j10)*0.5;
					if (i3>h+1.0*f) i3=h+1.0*f;
					else if (i3<h+0.0*f) i3=h+0.0*f;
					final double k6a=(image.pixels[indx25-image.rowStride+1]&0xff);
					final double k3a=(image.pixels[indx25+image.rowStride*2+1]&0xff);
					final double k0a=(image.pixels[indx25-image.rowStride]&0xff);
					final double k2a=(image.pixels[indx25]&0xff);
					final double k1a=(image.pixels[indx25+image.rowStride*2]&0xff);
					final double k13a=k0a+k1a+1; 
					final double k14a=k6a+k3a+1;
					final double j12a=k6a+((k2a-k0a)/k13a)*k14a;
					final double j10a=k3a+((k2a-k1a)/k13a)*k14a;
					double g4=k6a;
					double h4=k3a;
					if (k3a>g4) {
						g4=k3a;
						h4=k6a;
					}
					double f4=g4-h4;
					double g11=(j12a+j10a)*0.5;
					if (g11>h4+1.0*f4) g11=h4+1.0*f4;
					else if (g11<h4+0.0*f4) g11=h4+0.0*f4;
					image.pixels[indx25+1]=XTransImage.toByte(0.5*(i3+g11));
				}
				//weighted average of four neighbours for the byte before each of the sites above
				image.pixels[indx16-1]=XTransImage.averageByte((2*(image.pixels[indx16-1-image.rowStride]&0xff)
					+2*(image.pixels[indx16-1-image.columnStride]&0xff)+(image.pixels[indx16-1+image.rowStride*2]&0xff)
					+(image.pixels[indx16-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				// Each site's preceding byte becomes a weighted mean of the same byte position at
				// four neighbours: weight 2 for each one step away and 1 for each two steps away,
				// following the layout its group used above. The divisor 6 equals the total
				// weight. The division is on ints and truncates: 2*100+2*90+80+70=530 gives 88,
				// not 88.33. The largest sum, 6*255=1530, gives 255, and the result goes to
				// averageByte with XTransImage.instance. No direction is chosen here; all four
				// neighbours always count.
				image.pixels[indx28-1]=XTransImage.averageByte((2*(image.pixels[indx28-1-image.rowStride]&0xff)
					+2*(image.pixels[indx28-1-image.columnStride]&0xff)+(image.pixels[indx28-1+image.rowStride*2]&0xff)
					+(image.pixels[indx28-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				image.pixels[indx26-1]=XTransImage.averageByte((2*(image.pixels[indx26-1-image.rowStride]&0xff)
					+2*(image.pixels[indx26-1-image.columnStride]&0xff)+(image.pixels[indx26-1+image.rowStride*2]&0xff)
					+(image.pixels[indx26-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				image.pixels[indx18-1]=XTransImage.averageByte((2*(image.pixels[indx18-1-image.rowStride]&0xff)
					+2*(image.pixels[indx18-1-image.columnStride]&0xff)+(image.pixels[indx18-1+image.rowStride*2]&0xff)
					+(image.pixels[indx18-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				// indx20 group: two rows above at weight 1, one row below at weight 2, one column
				// left at weight 2 and two columns right at weight 1.
				image.pixels[indx20-1]=XTransImage.averageByte(((image.pixels[indx20-1-image.rowStride*2]&0xff)
					+2*(image.pixels[indx20-1-image.columnStride]&0xff)+2*(image.pixels[indx20-1+image.rowStride]&0xff)
					+(image.pixels[indx20-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				image.pixels[indx10-1]=XTransImage.averageByte(((image.pixels[indx10-1-image.rowStride*2]&0xff)
					+2*(image.pixels[indx10-1-image.columnStride]&0xff)+2*(image.pixels[indx10-1+image.rowStride]&0xff)
					+(image.pixels[indx10-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				image.pixels[indx12-1]=XTransImage.averageByte(((image.pixels[indx12-1-image.rowStride*2]&0xff)
					+2*(image.pixels[indx12-1-image.columnStride]&0xff)+2*(image.pixels[indx12-1+image.rowStride]&0xff)
					+(image.pixels[indx12-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				image.pixels[indx22-1]=XTransImage.averageByte(((image.pixels[indx22-1-image.rowStride*2]&0xff)
					+2*(image.pixels[indx22-1-image.columnStride]&0xff)+2*(image.pixels[indx22-1+image.rowStride]&0xff)
					+(image.pixels[indx22-1+image.columnStride*2]&0xff))/6, XTransImage.instance);
				// indx21 group: two steps before at weight 1 and one step after at weight 2, in
				// both directions.
				image.pixels[indx21-1]=XTransImage.averageByte(((image.pixels[indx21-1-image.rowStride*2]&0xff)
					+(image.pixels[indx21-1-image.columnStride*2]&0xff)+2*(image.pixels[indx21-1+image.rowStride]&0xff)
					+2*(image.pixels[indx21-1+image.columnStride]&0xff))/6, XTransImage.instance);
				image.pixels[indx11-1]=XTransImage.averageByte(((image.pixels[indx11-1-image.rowStride*2]&0xff)
					+(image.pixels[indx11-1-image.columnStride*2]&0xff)+2*(image.pixels[indx11-1+image.rowStride]&0xff)
					+2*(image.pixels[indx11-1+image.columnStride]&0xff))/6, XTransImage.instance);
				image.pixels[indx9-1]=XTransImage.averageByte(((image.pixels[indx9-1-image.rowStride*2]&0xff)
					+(image.pixels[indx9-1-image.columnStride*2]&0xff)+2*(image.pixels[indx9-1+image.rowStride]&0xff)
					+2*(image.pixels[indx9-1+image.columnStride]&0xff))/6, XTransImage.instance);
				image.pixels[indx19-1]=XTransImage.averageByte(((image.pixels[indx19-1-image.rowStride*2]&0xff)
					+(image.pixels[indx19-1-image.columnStride*2]&0xff)+2*(image.pixels[indx19-1+image.rowStride]&0xff)
					+2*(image.pixels[indx19-1+image.columnStride]&0xff))/6, XTransImage.instance);
				// indx17 group: one row above and one column right at weight 2, two columns left
				// and two rows below at weight 1.
				image.pixels[indx17-1]=XTransImage.averageByte((2*(image.pixels[indx17-1-image.rowStride]&0xff)
					+(image.pixels[indx17-1-image.columnStride*2]&0xff)+(image.pixels[indx17-1+image.rowStride*2]&0xff)
					+2*(image.pixels[indx17-1+image.columnStride]&0xff))/6, XTransImage.instance);
				image.pixels[indx27-1]=XTransImage.averageByte((2*(image.pixels[indx27-1-image.rowStride]&0xff)
					+(image.pixels[indx27-1-image.columnStride*2]&0xff)+(image.pixels[indx27-1+image.rowStride*2]&0xff)
					+2*(image.pixels[indx27-1+image.columnStride]&0xff))/6, XTransImage.instance);
				image.pixels[indx15-1]=XTransImage.averageByte((2*(image.pixels[indx15-1-image.rowStride]&0xff)
					+(image.pixels[indx15-1-image.columnStride*2]&0xff)+(image.pixels[indx15-1+image.rowStride*2]&0xff)
					+2*(image.pixels[indx15-1+image.columnStride]&0xff))/6, XTransImage.instance);
				image.pixels[indx25-1]=XTransImage.averageByte((2*(image.pixels[indx25-1-image.rowStride]&0xff)
					+(image.pixels[indx25-1-image.columnStride*2]&0xff)+(image.pixels[indx25-1+image.rowStride*2]&0xff)
					+2*(image.pixels[indx25-1+image.columnStride]&0xff))/6, XTransImage.instance);
			}
			// Cancellation after a tile row of pass three returns with passes one and two complete
			// and pass three partial.
			if (isCancelled()) return null;
		}
		// A cancel that arrives after the last tile row still suppresses the final progress report
		// of 100.
		if (isCancelled()) return null;
		// Jumps straight from 1 to 100, so a listener waiting for 100 only sees it after an
		// uncancelled run.
		setProgress(100);
		return null;
	}
	/**
	 * SwingWorker calls this on a background thread; it only forwards to demosaic, whose null
	 * becomes the worker's result.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}
	/**
	 * Runs on the Swing event thread once doInBackground has finished or the worker was cancelled.
	 * get() rethrows anything demosaic threw, wrapped in ExecutionException, and that is the only
	 * outcome passed on to ErrorReporter.
	 */
	@Override
	public void done() {
		try {
			// The computation is already over when done runs, so get() returns or throws at once
			// and does not hold up the event thread.
			this.get();
		} catch (final InterruptedException e) {
			//ignore
		} catch (final ExecutionException e) {
			// Passes the wrapped exception to ErrorReporter under the fixed label given here;
			// interruption and cancellation are caught and not reported.
			ErrorReporter.report(e, "ByteAdaptiveXTransRedBlueDemosaicWorker");
		} catch (final CancellationException e) {
			//ignore
		}
	}
}
