/*
 * Runs an interpolation step over a band of rows of the owner's interleaved byte image on a
 * background thread, using SwingWorker. The band is split into 6×6-pixel tiles, and three passes
 * sweep it in order. The first pass fills bytes at ±1 from fixed offsets with weighted means of
 * four neighbours and with two-neighbour means. The second fills bytes at ±2 with two-neighbour
 * means, and the third fills bytes at ±1 from other offsets with weighted means of four
 * neighbours. Every read and write goes straight into owner.pixels, which holds rowStride bytes
 * per row and bytesPerPixel bytes per pixel. Progress goes to 1 at the start and 100 at the end,
 * cancellation is polled after each tile row, and done() reports any failure from the background
 * work.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The SwingWorker is used as a raw type, so doInBackground returns Object and get() yields that
 * Object; the work always returns null.
 */
class ByteXtransDemosaicWorker extends SwingWorker {

	/**
	 * Supplies the pixel array, its geometry (height, rowStride, bytesPerPixel) and the per-tile
	 * offset tables; this worker writes into owner.pixels in place, with no locking of its own.
	 */
	final ByteXTransDemosaic owner;

	/**
	 * First tile row handled, after clamping to at least 6; tile rows follow at startRow,
	 * startRow+6, startRow+12 and so on, so the 6-row grid is anchored at whatever this value ends
	 * up being.
	 */
	private int startRow;
	/**
	 * Exclusive limit on tile rows, clamped to at most owner.height - 6 so tiles keep a 6-row
	 * margin from the bottom edge.
	 */
	private int endRow;
	
	/**
	 * Stores the band and clamps it to the interior of the image. If the clamped start is not
	 * below the clamped end, the passes do nothing and the worker only reports progress 1 then
	 * 100.
	 */
	ByteXtransDemosaicWorker(final ByteXTransDemosaic owner, int startRow, int endRow)
	{
		super();
		this.owner = owner;
		this.startRow = startRow;
		// Keeps a 6-row margin at the top, so tile reads that reach rows above the origin stay
		// inside the array; a requested start of 0 becomes 6.
		if (this.startRow < 6) this.startRow = 6;
		this.endRow = endRow;
		// Example: with height 100 and a requested range 0..100, the band becomes 6..94 and tile
		// rows are 6, 12, …, 90, because 96 is not below 94.
		if (this.endRow > owner.height - 6) this.endRow = owner.height - 6;
	}
	
	/**
	 * Does all of the work and returns null whether it finishes or is cancelled. A cancel leaves
	 * owner.pixels partly updated: tiles rows done so far in the current pass are written, and any
	 * later passes have not started.
	 */
	protected Void demosaicRows() {
		// Checked before any byte is touched, so a worker cancelled before it runs leaves the
		// image unchanged and never sets progress.
		if (isCancelled())
		{
			return null; // handle cancellation request
		}

		// A SwingWorker progress change fires a property-change event, so listeners see that work
		// has begun before the first pass.
		setProgress(1);
		
		// Bi-linear + hue transform to achieve the result on border 
		// draw the pixels
		for (int y = this.startRow; y < endRow; y+=6)
		{
			// Byte index of the first byte of tile row y; x below is also a byte index, so pos = x
			// + Ypos addresses a byte of the tile's origin pixel.
			int Ypos = y * owner.rowStride;
			// Tile columns start 6 pixels in and stop 6 pixels before the row end, stepping one
			// tile (6 pixels) at a time. This matches the vertical margin, so horizontal neighbour
			// reads stay inside the row.
			for (int x = 6 * owner.bytesPerPixel; x< owner.rowStride - 6 * owner.bytesPerPixel; x+=6 * owner.bytesPerPixel)
			{
				// get the general position and orientation

				final int pos = x + Ypos,
						posA = pos + owner.borderOffsetA,
						posB = pos + owner.borderOffsetB,
						posC = pos + owner.borderOffsetC,
						posD = pos + owner.borderOffsetD,
						posE = pos + owner.borderOffsetE,
						posF = pos + owner.borderOffsetF,
						posG = pos +  owner.borderOffsetG,
						posH = pos + owner.borderOffsetH,
						posI = pos + owner.borderOffsetI,
						posJ = pos + owner.borderOffsetJ,
						posK = pos + owner.borderOffsetK,
						posL = pos + owner.borderOffsetL,
						posM= pos + owner.borderOffsetM,
						posN = pos + owner.borderOffsetN,
						posO = pos + owner.borderOffsetO,
						posP = pos + owner.borderOffsetP,
						posg = pos + owner.hueOffsetG,
						posh = pos + owner.hueOffsetH,
						posi = pos + owner.hueOffsetI,
						posj = pos + owner.hueOffsetJ,
						posk = pos + owner.hueOffsetK,
						posl = pos + owner.hueOffsetL,
						posm= pos + owner.hueOffsetM,
						posn = pos + owner.hueOffsetN,
						poso = pos + owner.hueOffsetO,
						posp = pos + owner.hueOffsetP,
						posq = pos + owner.hueOffsetQ,
						posr = pos + owner.hueOffsetR,
						poss = pos + owner.hueOffsetS,
						post = pos + owner.hueOffsetT,
						posu = pos + owner.hueOffsetU,
						posv = pos + owner.hueOffsetV,
						posw= pos + owner.hueOffsetW,
						posx = pos + owner.hueOffsetX,
						posy = pos + owner.hueOffsetY,
						posz = pos + owner.hueOffsetZ;
						// Bi-linear + hue transform to achieve the result on border 
						// draw the pixels
						owner.pixels[posI - 1] = XTransBuffer.toByte((2 * (owner.pixels[posI -1 - owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posI -1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posI -1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posI -1 - 2 * owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// Each byte in this group is a weighted mean of four neighbours of the
						// same byte: three at weight 2 and one at weight 1. The weights sum to 7,
						// so the result stays within 0..255. The & 0xff turns Java's signed bytes
						// into 0..255 before summing. Example: neighbours 100, 100, 100 at weight
						// 2 and 30 at weight 1 give (200+200+200+30)/7 = 630/7 = 90. Integer
						// division truncates the result.
						owner.pixels[posA + 1] = XTransBuffer.toByte((2 * (owner.pixels[posA + 1 - owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posA + 1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posA + 1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posA + 1 - 2 * owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// Same 2-2-2-1 mean, but here the weight-1 neighbour is two pixels to the
						// left (−2·bytesPerPixel). The weight-2 neighbours are one pixel right,
						// one row below and one row above.
						owner.pixels[posB + 1] = XTransBuffer.toByte(((owner.pixels[posB + 1 - 2 * owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posB + 1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posB + 1 +  owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posB + 1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// Here the weight-1 neighbour is two pixels to the right. The weight-2
						// neighbours are one pixel left, one row below and one row above.
						owner.pixels[posC + 1] = XTransBuffer.toByte((2 * (owner.pixels[posC + 1 - owner.bytesPerPixel] & 0xff)
							+ (owner.pixels[posC + 1 + 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posC + 1 +  owner.rowStride]  & 0xff)
							+ 2 * (owner.pixels[posC + 1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// The far neighbour is two pixels to the left again, this time for the
						// byte at −1 from posJ rather than +1. Each statement reads and writes
						// only that one byte position within its neighbours.
						owner.pixels[posJ - 1] = XTransBuffer.toByte(((owner.pixels[posJ-1 - 2 * owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posJ-1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posJ-1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posJ-1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posK - 1] = XTransBuffer.toByte((2 * (owner.pixels[posK-1 - owner.bytesPerPixel] & 0xff)
								+ (owner.pixels[posK-1 + 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posK-1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posK-1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// Here the weight-1 neighbour is two rows below (+2·rowStride). The
						// weight-2 neighbours are left, right and one row above.
						owner.pixels[posL - 1] = XTransBuffer.toByte((2 * (owner.pixels[posL-1 - owner.bytesPerPixel]  & 0xff)
								+ 2 * (owner.pixels[posL-1 + owner.bytesPerPixel] & 0xff) + (owner.pixels[posL-1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posL-1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posD + 1] = XTransBuffer.toByte((2 * (owner.pixels[posD + 1 - owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posD + 1 + owner.bytesPerPixel] & 0xff) + (owner.pixels[posD + 1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posD + 1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// The far neighbour is two rows above, as in the first statement of the
						// group.
						owner.pixels[posE + 1] = XTransBuffer.toByte((2 * (owner.pixels[posE + 1 - owner.bytesPerPixel]  & 0xff)
								+ 2 * (owner.pixels[posE + 1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posE + 1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posE + 1 - 2 * owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posM - 1] = XTransBuffer.toByte((2 * (owner.pixels[posM-1 - owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posM-1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posM-1 + owner.rowStride]  & 0xff)
								+ (owner.pixels[posM-1 - 2 * owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posN - 1] = XTransBuffer.toByte(((owner.pixels[posN-1 - 2 * owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posN-1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posN-1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posN-1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posO-1] = XTransBuffer.toByte((2 * (owner.pixels[posO-1 - owner.bytesPerPixel] & 0xff)
								+ (owner.pixels[posO-1 + 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posO-1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posO-1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posF+1] = XTransBuffer.toByte(((owner.pixels[posF+1 - 2 * owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posF+1 + owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posF+1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posF+1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posG+1] = XTransBuffer.toByte((2 * (owner.pixels[posG+1 - owner.bytesPerPixel] & 0xff)
								+ (owner.pixels[posG+1 + 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posG+1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posG+1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						owner.pixels[posH + 1] = XTransBuffer.toByte((2 * (owner.pixels[posH+1 - owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posH+1 + owner.bytesPerPixel] & 0xff) + (owner.pixels[posH+1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posH+1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						// Statements run in order on the live array, so a later one reads the
						// updated value if one of its neighbours was written earlier in this tile
						// or in an earlier tile.
						owner.pixels[posP - 1] = XTransBuffer.toByte((2 * (owner.pixels[posP-1 - owner.bytesPerPixel] & 0xff)
								+ 2 * (owner.pixels[posP-1 + owner.bytesPerPixel] & 0xff) + (owner.pixels[posP-1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posP-1 - owner.rowStride]  & 0xff)) / 7, XTransBuffer.byteConversion);
						
						// hue transform
						owner.pixels[posk - 1] = XTransBuffer.toByte((((owner.pixels[posk - owner.bytesPerPixel - 1] & 0xff) + (owner.pixels[posk + owner.bytesPerPixel - 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						// Each of these bytes is the plain mean of two opposite neighbours of the
						// same byte, vertical here (one row above and one row below). Example: 101
						// and 102 give 203/2 = 101.
						owner.pixels[posl - 1] = XTransBuffer.toByte((((owner.pixels[posl - owner.rowStride - 1] & 0xff) + (owner.pixels[posl + owner.rowStride - 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						owner.pixels[posu - 1] =  XTransBuffer.toByte((((owner.pixels[posu - owner.rowStride - 1] & 0xff) + (owner.pixels[posu + owner.rowStride - 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						// The byte before posv averages along the row (one pixel left and right),
						// while the byte before posu above averages along the column.
						owner.pixels[posv - 1] =  XTransBuffer.toByte((((owner.pixels[posv - owner.bytesPerPixel - 1] & 0xff) + (owner.pixels[posv + owner.bytesPerPixel - 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						// For each of the positions k, l, u and v, the +1 byte is averaged along
						// the other axis from its −1 byte. For posk, −1 uses left and right
						// neighbours and +1 uses the rows above and below; posl is the reverse.
						owner.pixels[posk + 1] =  XTransBuffer.toByte((((owner.pixels[posk - owner.rowStride + 1] & 0xff) + (owner.pixels[posk + owner.rowStride + 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						owner.pixels[posl + 1] = XTransBuffer.toByte((((owner.pixels[posl - owner.bytesPerPixel + 1] & 0xff) + (owner.pixels[posl + owner.bytesPerPixel + 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						owner.pixels[posu + 1] =  XTransBuffer.toByte((((owner.pixels[posu - owner.bytesPerPixel + 1] & 0xff) + (owner.pixels[posu + owner.bytesPerPixel + 1] & 0xff)) / 2), XTransBuffer.byteConversion);
						// Last write of the first pass for this tile; the tile loop then moves 6
						// pixels to the right.
						owner.pixels[posv + 1] = XTransBuffer.toByte((((owner.pixels[posv - owner.rowStride + 1] & 0xff) + (owner.pixels[posv + owner.rowStride + 1] & 0xff)) / 2), XTransBuffer.byteConversion);
			}
			// Polled once per tile row, so a cancel takes effect only after the current row of
			// tiles is finished.
			if (isCancelled()){
				return null; // handle cancellation request
			}
		}
		
		// Bi-linear + hue transform to achieve the result on border 
		// draw the pixel in double hue on boarders - in lines 
		for (int y = this.startRow; y < endRow; y += 6)
		{
			// Second pass, over the same tile grid, started only after the first pass has covered
			// the whole band. Bytes it reads that the first pass wrote therefore already hold
			// their new values.
			int Ypos = y * owner.rowStride;
			// Same horizontal margins as the first pass.
			for (int x = 6 * owner.bytesPerPixel; x< owner.rowStride - 6 * owner.bytesPerPixel; x+=6 * owner.bytesPerPixel)
			{
				// get the general position and orientation
				final int pos = x + Ypos,
						posA = pos + owner.borderOffsetA,
						posB = pos + owner.borderOffsetB,
						posC = pos + owner.borderOffsetC,
						posD = pos + owner.borderOffsetD,
						posE = pos + owner.borderOffsetE,
						posF = pos + owner.borderOffsetF,
						posG = pos +  owner.borderOffsetG,
						posH = pos + owner.borderOffsetH,
						posI = pos + owner.borderOffsetI,
						posJ = pos + owner.borderOffsetJ,
						posK = pos + owner.borderOffsetK,
						posL = pos + owner.borderOffsetL,
						posM= pos + owner.borderOffsetM,
						posN = pos + owner.borderOffsetN,
						posO = pos + owner.borderOffsetO,
						posP = pos + owner.borderOffsetP,
						posg = pos + owner.hueOffsetG,
						posh = pos + owner.hueOffsetH,
						posi = pos + owner.hueOffsetI,
						posj = pos + owner.hueOffsetJ,
						posk = pos + owner.hueOffsetK,
						posl = pos + owner.hueOffsetL,
						posm= pos + owner.hueOffsetM,
						posn = pos + owner.hueOffsetN,
						poso = pos + owner.hueOffsetO,
						posp = pos + owner.hueOffsetP,
						posq = pos + owner.hueOffsetQ,
						posr = pos + owner.hueOffsetR,
						poss = pos + owner.hueOffsetS,
						post = pos + owner.hueOffsetT,
						posu = pos + owner.hueOffsetU,
						posv = pos + owner.hueOffsetV,
						posw = pos + owner.hueOffsetW,
						posx = pos + owner.hueOffsetX,
						posy = pos + owner.hueOffsetY,
						posz = pos + owner.hueOffsetZ;
						// Bi-linear + hue transform to achieve the result on border 
						// draw the pixel in double hue on boarders - in lines 
						owner.pixels[posL - 2] = XTransBuffer.toByte(((owner.pixels[posL - 2 - owner.rowStride] & 0xff) + (owner.pixels[posL - 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						// This pass fills the bytes at ±2 from the border offsets, each with the
						// two-neighbour mean along one axis. For posJ the mean is horizontal: one
						// pixel left and one right. Example: 40 and 61 give 101/2 = 50.
						owner.pixels[posJ - 2] = XTransBuffer.toByte(((owner.pixels[posJ - 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posJ - 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posK - 2] = XTransBuffer.toByte(((owner.pixels[posK - 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posK - 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						// posI uses a vertical mean, from the rows above and below, as posL does
						// in the preceding statement.
						owner.pixels[posI - 2] = XTransBuffer.toByte(((owner.pixels[posI - 2 - owner.rowStride] & 0xff) + (owner.pixels[posI - 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posO - 2] = XTransBuffer.toByte(((owner.pixels[posO - 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posO - 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posN - 2] = XTransBuffer.toByte(((owner.pixels[posN - 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posN - 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posM - 2] = XTransBuffer.toByte(((owner.pixels[posM - 2 - owner.rowStride] & 0xff) + (owner.pixels[posM - 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posP - 2] =  XTransBuffer.toByte(((owner.pixels[posP - 2 - owner.rowStride] & 0xff) + (owner.pixels[posP - 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						// Bytes at +2 follow the same scheme. posC and posB use horizontal means
						// here, while posE, posH, posA and posD below use vertical ones.
						owner.pixels[posC + 2] = XTransBuffer.toByte(((owner.pixels[posC + 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posC + 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posB + 2] = XTransBuffer.toByte(((owner.pixels[posB + 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posB + 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posE + 2] =  XTransBuffer.toByte(((owner.pixels[posE + 2 - owner.rowStride] & 0xff) + (owner.pixels[posE + 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posH + 2] = XTransBuffer.toByte(((owner.pixels[posH + 2 - owner.rowStride] & 0xff) + (owner.pixels[posH + 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posA + 2] = XTransBuffer.toByte(((owner.pixels[posA + 2 - owner.rowStride] & 0xff) + (owner.pixels[posA + 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posD + 2] = XTransBuffer.toByte(((owner.pixels[posD + 2 - owner.rowStride] & 0xff) + (owner.pixels[posD + 2 + owner.rowStride] & 0xff)) / 2, XTransBuffer.byteConversion);
						// posF and posG also average horizontally; each statement picks its axis
						// independently of the others.
						owner.pixels[posF + 2] = XTransBuffer.toByte(((owner.pixels[posF + 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posF + 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
						owner.pixels[posG + 2] = XTransBuffer.toByte(((owner.pixels[posG + 2 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posG + 2 + owner.bytesPerPixel] & 0xff)) / 2, XTransBuffer.byteConversion);
			}	
			// Cancellation is polled per tile row, as in the first pass.
			if (isCancelled()){
				return null; // handle cancellation request
			}
		}

		// Bi-linear + hue transform to achieve the result on border 
		// draw the pixel in triple hue on boarders - in corners
		// draw the pixels
		for (int y = this.startRow; y < endRow; y+=6)
		{
			// Third pass, run after the second has covered the whole band, over the hue offsets
			// rather than the border offsets.
			int Ypos = y * owner.rowStride;
			// Same horizontal margins as the earlier passes.
			for (int x = 6 * owner.bytesPerPixel; x < owner.rowStride - 6 * owner.bytesPerPixel; x+=6 * owner.bytesPerPixel)
			{
				// get the general position and orientation
				final int pos = x + Ypos,
						posA = pos + owner.borderOffsetA,
						posB = pos + owner.borderOffsetB,
						posC = pos + owner.borderOffsetC,
						posD = pos + owner.borderOffsetD,
						posE = pos + owner.borderOffsetE,
						posF = pos + owner.borderOffsetF,
						posG = pos +  owner.borderOffsetG,
						posH = pos + owner.borderOffsetH,
						posI = pos + owner.borderOffsetI,
						posJ = pos + owner.borderOffsetJ,
						posK = pos + owner.borderOffsetK,
						posL = pos + owner.borderOffsetL,
						posM= pos + owner.borderOffsetM,
						posN = pos + owner.borderOffsetN,
						posO = pos + owner.borderOffsetO,
						posP = pos + owner.borderOffsetP,
						posg = pos + owner.hueOffsetG,
						posh = pos + owner.hueOffsetH,
						posi = pos + owner.hueOffsetI,
						posj = pos + owner.hueOffsetJ,
						posk = pos + owner.hueOffsetK,
						posl = pos + owner.hueOffsetL,
						posm= pos + owner.hueOffsetM,
						posn = pos + owner.hueOffsetN,
						poso = pos + owner.hueOffsetO,
						posp = pos + owner.hueOffsetP,
						posq = pos + owner.hueOffsetQ,
						posr = pos + owner.hueOffsetR,
						poss = pos + owner.hueOffsetS,
						post = pos + owner.hueOffsetT,
						posu = pos + owner.hueOffsetU,
						posv = pos + owner.hueOffsetV,
						posw= pos + owner.hueOffsetW,
						posx = pos + owner.hueOffsetX,
						posy = pos + owner.hueOffsetY,
						posz = pos + owner.hueOffsetZ;
						// Each byte here is a weighted mean of four neighbours: two at weight 2
						// and two at weight 1, divided by 6. Here the weight-2 neighbours are one
						// row above and one pixel left, and the weight-1 neighbours are two rows
						// below and two pixels right. Example: 2·120 + 2·60 + 90 + 30 = 480, and
						// 480/6 = 80.
						owner.pixels[posn - 1] = XTransBuffer.toByte((2 * (owner.pixels[posn - 1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posn - 1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posn - 1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posn - 1 + 2 * owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posz - 1] = XTransBuffer.toByte((2 * (owner.pixels[posz - 1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posz - 1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posz - 1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posz - 1 + 2 * owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posx - 1] = XTransBuffer.toByte((2 * (owner.pixels[posx - 1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posx - 1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posx - 1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posx - 1 + 2 * owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posp- 1] = XTransBuffer.toByte((2 * (owner.pixels[posp-1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posp-1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posp-1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posp-1 + 2 * owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						// Weights move: the weight-1 neighbours are two rows above and two pixels
						// right, and the weight-2 neighbours are one pixel left and one row below.
						owner.pixels[posr - 1] = XTransBuffer.toByte(((owner.pixels[posr - 1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posr - 1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posr - 1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posr - 1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posh - 1] = XTransBuffer.toByte(((owner.pixels[posh - 1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posh - 1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posh - 1 + owner.rowStride]  & 0xff)
								+ (owner.pixels[posh - 1 + 2 * owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posj - 1] = XTransBuffer.toByte(((owner.pixels[posj - 1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posj - 1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posj - 1 + owner.rowStride]  & 0xff)
								+ (owner.pixels[posj - 1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[post - 1] = XTransBuffer.toByte(((owner.pixels[post - 1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[post-1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[post-1 + owner.rowStride]  & 0xff)
								+ (owner.pixels[post-1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						// Here the weight-1 neighbours are two rows above and two pixels left, and
						// the weight-2 neighbours are one row below and one pixel right.
						owner.pixels[poss - 1] = XTransBuffer.toByte(((owner.pixels[poss-1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[poss-1 - 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[poss-1 +  owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[poss-1 + owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posi-1] = XTransBuffer.toByte(((owner.pixels[posi-1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posi-1 - 2 * owner.bytesPerPixel] & 0xff) + 2 * ((owner.pixels[posi-1 +  owner.rowStride]  & 0xff))
								+ 2 * (owner.pixels[posi-1 + owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posg-1] = XTransBuffer.toByte(((owner.pixels[posg-1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posg -1 - 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posg -1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posg  -1 +  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posq-1] = XTransBuffer.toByte(((owner.pixels[posq-1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posq -1 - 2 * owner.bytesPerPixel]  & 0xff) + 2 * (owner.pixels[posq -1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posq -1 +  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						// The last stencil: weight 2 for one row above and one pixel right, and
						// weight 1 for two pixels left and two rows below. With these four layouts
						// every −1 byte in this pass is covered.
						owner.pixels[poso - 1] = XTransBuffer.toByte((2 * (owner.pixels[poso - 1 - owner.rowStride] & 0xff)
								+ (owner.pixels[poso  -1 - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[poso -1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[poso -1 +  owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posy - 1] = XTransBuffer.toByte((2 * (owner.pixels[posy - 1 - owner.rowStride] & 0xff)
								+ (owner.pixels[posy  -1 - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[posy -1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posy -1 +  owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posm - 1] = XTransBuffer.toByte((2 * (owner.pixels[posm - 1 - owner.rowStride] & 0xff)
								+ (owner.pixels[posm  -1 - 2 * owner.bytesPerPixel]& 0xff) + (owner.pixels[posm -1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posm -1 +  owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posw - 1] = XTransBuffer.toByte((2 * (owner.pixels[posw -1 - owner.rowStride] & 0xff)
								+ (owner.pixels[posw  -1 - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[posw -1 + 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posw -1 +  owner.bytesPerPixel] & 0xff)) / 6, XTransBuffer.byteConversion);
						// Bytes at +1 use the same four-neighbour stencil as the −1 byte of the
						// same offset. For example, posn+1 uses the same weights and directions as
						// posn−1 but reads the +1 bytes of those neighbours.
						owner.pixels[posn + 1] = XTransBuffer.toByte((2 * (owner.pixels[posn + 1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posn + 1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posn + 1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posn + 1 +  2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posz + 1] = XTransBuffer.toByte((2 * (owner.pixels[posz + 1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posz + 1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posz + 1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posz + 1 +  2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posx + 1] = XTransBuffer.toByte((2 * (owner.pixels[posx + 1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posx + 1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posx + 1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posx + 1 +  2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posp+1] = XTransBuffer.toByte((2 * (owner.pixels[posp+1 - owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posp+1 - owner.bytesPerPixel] & 0xff) + (owner.pixels[posp+1 + 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posp+1 +  2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posr+1] = XTransBuffer.toByte(((owner.pixels[posr+1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posr+1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posr+1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posr+1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posh+1] = XTransBuffer.toByte(((owner.pixels[posh+1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posh+1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posh+1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posh+1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posj + 1] = XTransBuffer.toByte(((owner.pixels[posj+1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posj+1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posj+1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[posj+1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[post + 1] = XTransBuffer.toByte(((owner.pixels[post+1 - 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[post+1 - owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[post+1 +  owner.rowStride]  & 0xff)
								+ (owner.pixels[post+1 + 2 * owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						// Weights again sum to 6, so the result stays within 0..255 before it is
						// passed to XTransBuffer.toByte.
						owner.pixels[poss+1] = XTransBuffer.toByte(((owner.pixels[poss+1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[poss+1 - 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[poss+1 +  owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[poss+1 +  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posi+1] = XTransBuffer.toByte(((owner.pixels[posi+1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posi+1 - 2 * owner.bytesPerPixel] & 0xff) + 2 * (owner.pixels[posi +1 +  owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posi +1 +  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posg+1] = XTransBuffer.toByte(((owner.pixels[posg+1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posg+1 - 2 * owner.bytesPerPixel]  & 0xff) + 2 * (owner.pixels[posg+1 + owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posg +1 + owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posq+1] = XTransBuffer.toByte(((owner.pixels[posq+1 - 2 * owner.rowStride] & 0xff)
								+ (owner.pixels[posq+1 - 2 * owner.bytesPerPixel]  & 0xff) + 2 * (owner.pixels[posq+1+  owner.rowStride]  & 0xff)
								+ 2 * (owner.pixels[posq+1 + owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[poso+1] = XTransBuffer.toByte((2 * (owner.pixels[poso +1- owner.rowStride] & 0xff)
								+ (owner.pixels[poso+1  - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[poso +1+ 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[poso +1+  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posy+1] = XTransBuffer.toByte((2 * (owner.pixels[posy +1- owner.rowStride] & 0xff)
								+ (owner.pixels[posy+1  - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[posy +1+ 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posy +1+  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						owner.pixels[posm+1] = XTransBuffer.toByte((2 * (owner.pixels[posm +1- owner.rowStride] & 0xff)
								+ (owner.pixels[posm+1  - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[posm +1+ 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posm +1+  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
						// Last write of the third pass for this tile.
						owner.pixels[posw+1] = XTransBuffer.toByte((2 * (owner.pixels[posw +1- owner.rowStride] & 0xff)
								+ (owner.pixels[posw+1  - 2 * owner.bytesPerPixel] & 0xff) + (owner.pixels[posw +1+ 2 * owner.rowStride] & 0xff)
								+ 2 * (owner.pixels[posw +1+  owner.bytesPerPixel]  & 0xff)) / 6, XTransBuffer.byteConversion);
			}
			// Per-row cancellation check for the third pass.
			if (isCancelled()){
				return null; // handle cancellation request
			}
		}

		// Final check, so progress does not reach 100 if cancel was requested after the last tile
		// row.
		if (isCancelled()){
			return null; // handle cancellation request
		}
		// Progress 100 is set only when all three passes have covered the whole band.
		setProgress(100);
		// Nothing is returned as a result, because the work is done by writing into owner.pixels.
		return null;
	}

	/**
	 * SwingWorker runs done() on the Swing event thread after the background work ends, whether it
	 * finished normally, threw, or was cancelled.
	 */
	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) {}
		catch (final ExecutionException e) {
			// An exception thrown during the passes, such as an index outside owner.pixels,
			// reaches here wrapped in ExecutionException and is passed to ErrorReporter with this
			// worker's label.
			ErrorReporter.report(e, new String("ByteBilinearXtransDemosaicWorker"));
		}  catch (final CancellationException err) {}	
	}

	/**
	 * SwingWorker calls this on a worker thread once execute() is called.
	 */
	@Override
	protected Object doInBackground() {
		// All of the work is delegated to demosaicRows, whose null return becomes the worker's
		// result.
		return demosaicRows();
	}

}
