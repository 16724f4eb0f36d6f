/*
 * Fills in missing samples of a horizontal band of an X-Trans mosaic held in a shared double
 * array, running as a SwingWorker so the work stays off the Swing event thread. The constructor
 * clips the requested rows to leave six rows at the top and bottom. doInBackground calls demosaic,
 * which makes three passes over 6-row by 6-column blocks of the band. Each pass writes into
 * owner.pixels in place, using the owner's fixed offsets, and each pass finishes the whole band
 * before the next one starts. Cancellation is polled after every row of blocks, and done() reports
 * any exception the work threw.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * X-Trans demosaicing of a band of rows of an {@link XTransBuffer}.
 */
class XtransDemosaicWorker extends SwingWorker<Object, Object> {

	/**
	 * Band bounds after clipping: rows from startRow up to but not including endRow. Block anchors
	 * are placed every six rows, starting at startRow, so bands whose start rows differ by an
	 * amount that is not a multiple of 6 would put the same offsets on different mosaic rows.
	 */
	private int startRow, endRow;
	/**
	 * Buffer whose pixels array all three passes read and overwrite in place. Its rowStride,
	 * colStep and the pat and alt offsets fix where each block's samples lie.
	 */
	final DoubleXTransDemosaic owner;

	/**
	 * Constructor
	 * 
	 * @param xTransBuffer
	 *            - reference to buffer
	 * @param startRow
	 *            - first row to process
	 * @param endRow
	 *            - row to stop before
	 */
	XtransDemosaicWorker(DoubleXTransDemosaic xTransBuffer, int startRow, int endRow) {
		// Only a reference is stored, so every write the passes make lands directly in the owner's
		// pixel array.
		this.owner = xTransBuffer;
		// keep a margin of six rows at the top and bottom of the image
		this.startRow = (startRow > 6 ? startRow : 6);
		// With height 100, a request for rows 0 to 100 becomes 6 to 94, so blocks are anchored at
		// rows 6, 12, ..., 90, fifteen in all. A request such as 12 to 60 is kept as is. If
		// clipping leaves endRow at or below startRow (height 10 gives 6 and 4), the loops do
		// nothing and only progress 1 and then 100 is reported.
		this.endRow = (endRow < xTransBuffer.height - 6 ? endRow : xTransBuffer.height - 6);
	}

	/**
	 * Do the work: three passes over the 6x6 pattern blocks
	 */
	protected Void demosaic() {
		// A worker cancelled before it starts leaves the pixels untouched and sets no progress at
		// all.
		if (isCancelled())
			return null;
		// SwingWorker accepts progress from 0 to 100 and passes it to listeners as a "progress"
		// property change. The value 1 marks that work has begun, and no value between 1 and 100
		// is set during the passes.
		setProgress(1);

		int centerIndex;
		// first pass: weighted averages of four neighbours, then plain averages of two
		for (int y = startRow; y < endRow; y += 6) {
			// Array offset of row y. Adding x gives the anchor of the current 6x6 block, and every
			// sample below is read or written relative to that anchor.
			int rowAnchor = owner.rowStride * y;

			// x counts in array units, where one column is colStep elements and a block spans
			// 6*colStep. The first and last six columns are skipped, like the top and bottom rows.
			// For a rowStride of 60 colSteps, anchors fall at 6, 12, ..., 48 colSteps, which is
			// eight blocks per row.
			for (int x = 6 * owner.colStep; x < owner.rowStride - 6 * owner.colStep; x += 6 * owner.colStep) {
				centerIndex = x + rowAnchor;
				// The sixteen pat offsets and the alt offsets are read from the owner and are the
				// same for every block, so each block writes the same layout of positions.
				int indexA = centerIndex + owner.patA;
				int indexB = centerIndex + owner.patB;
				int indexC = centerIndex + owner.patC;
				int indexD = centerIndex + owner.patD;
				int indexE = centerIndex + owner.patE;
				int indexF = centerIndex + owner.patF;
				int indexG = centerIndex + owner.patG;
				int indexH = centerIndex + owner.patH;
				int indexI = centerIndex + owner.patI;
				int indexJ = centerIndex + owner.patJ;
				int indexK = centerIndex + owner.patK;
				int indexL = centerIndex + owner.patL;
				int indexM = centerIndex + owner.patM;
				int indexN = centerIndex + owner.patN;
				int indexO = centerIndex + owner.patO;
				int indexP = centerIndex + owner.patP;
				int altIndexG = centerIndex + owner.altG;
				int altIndexH = centerIndex + owner.altH;
				int altIndexI = centerIndex + owner.altI;
				int altIndexJ = centerIndex + owner.altJ;
				int altIndexK = centerIndex + owner.altK;
				int altIndexL = centerIndex + owner.altL;
				int altIndexM = centerIndex + owner.altM;
				int altIndexN = centerIndex + owner.altN;
				int altIndexO = centerIndex + owner.altO;
				int altIndexP = centerIndex + owner.altP;
				int altIndexQ = centerIndex + owner.altQ;
				int altIndexR = centerIndex + owner.altR;
				int altIndexS = centerIndex + owner.altS;
				int altIndexT = centerIndex + owner.altT;
				int altIndexU = centerIndex + owner.altU;
				int altIndexV = centerIndex + owner.altV;
				int altIndexW = centerIndex + owner.altW;
				int altIndexX = centerIndex + owner.altX;
				int altIndexY = centerIndex + owner.altY;
				int altIndexZ = centerIndex + owner.altZ;

				owner.pixels[indexI - 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexI - 1 - owner.colStep] + 2.0 * owner.pixels[indexI - 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexI - 1 + owner.rowStride] + owner.pixels[indexI - 1 - 2 * owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexA + 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexA + 1 - owner.colStep] + 2.0 * owner.pixels[indexA + 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexA + 1 + owner.rowStride] + owner.pixels[indexA + 1 - 2 * owner.rowStride]) / 7.0, 1.0);
				// Here the far neighbour is two columns back and the near ones are the next column
				// and the next and previous rows. Which side the far sample comes from changes
				// from statement to statement, so each formula must stay paired with its own
				// index.
				owner.pixels[indexB + 1] = XTransBuffer.clamp((owner.pixels[indexB + 1 - 2 * owner.colStep] + 2.0 * owner.pixels[indexB + 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexB + 1 + owner.rowStride] + 2.0 * owner.pixels[indexB + 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexC + 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexC + 1 - owner.colStep] + owner.pixels[indexC + 1 + 2 * owner.colStep]
						+ 2.0 * owner.pixels[indexC + 1 + owner.rowStride] + 2.0 * owner.pixels[indexC + 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexJ - 1] = XTransBuffer.clamp((owner.pixels[indexJ - 1 - 2 * owner.colStep] + 2.0 * owner.pixels[indexJ - 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexJ - 1 + owner.rowStride] + 2.0 * owner.pixels[indexJ - 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexK - 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexK - 1 - owner.colStep] + owner.pixels[indexK - 1 + 2 * owner.colStep]
						+ 2.0 * owner.pixels[indexK - 1 + owner.rowStride] + 2.0 * owner.pixels[indexK - 1 - owner.rowStride]) / 7.0, 1.0);
				// The far neighbour is two rows ahead for L, D, H and P, two rows back for I, A, E
				// and M, two columns back for B, J, N and F, and two columns ahead for C, K, O and
				// G.
				owner.pixels[indexL - 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexL - 1 - owner.colStep] + 2.0 * owner.pixels[indexL - 1 + owner.colStep]
						+ owner.pixels[indexL - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[indexL - 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexD + 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexD + 1 - owner.colStep] + 2.0 * owner.pixels[indexD + 1 + owner.colStep]
						+ owner.pixels[indexD + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[indexD + 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexE + 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexE + 1 - owner.colStep] + 2.0 * owner.pixels[indexE + 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexE + 1 + owner.rowStride] + owner.pixels[indexE + 1 - 2 * owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexM - 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexM - 1 - owner.colStep] + 2.0 * owner.pixels[indexM - 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexM - 1 + owner.rowStride] + owner.pixels[indexM - 1 - 2 * owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexN - 1] = XTransBuffer.clamp((owner.pixels[indexN - 1 - 2 * owner.colStep] + 2.0 * owner.pixels[indexN - 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexN - 1 + owner.rowStride] + 2.0 * owner.pixels[indexN - 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexO - 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexO - 1 - owner.colStep] + owner.pixels[indexO - 1 + 2 * owner.colStep]
						+ 2.0 * owner.pixels[indexO - 1 + owner.rowStride] + 2.0 * owner.pixels[indexO - 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexF + 1] = XTransBuffer.clamp((owner.pixels[indexF + 1 - 2 * owner.colStep] + 2.0 * owner.pixels[indexF + 1 + owner.colStep]
						+ 2.0 * owner.pixels[indexF + 1 + owner.rowStride] + 2.0 * owner.pixels[indexF + 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexG + 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexG + 1 - owner.colStep] + owner.pixels[indexG + 1 + 2 * owner.colStep]
						+ 2.0 * owner.pixels[indexG + 1 + owner.rowStride] + 2.0 * owner.pixels[indexG + 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexH + 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexH + 1 - owner.colStep] + 2.0 * owner.pixels[indexH + 1 + owner.colStep]
						+ owner.pixels[indexH + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[indexH + 1 - owner.rowStride]) / 7.0, 1.0);
				owner.pixels[indexP - 1] = XTransBuffer.clamp((2.0 * owner.pixels[indexP - 1 - owner.colStep] + 2.0 * owner.pixels[indexP - 1 + owner.colStep]
						+ owner.pixels[indexP - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[indexP - 1 - owner.rowStride]) / 7.0, 1.0);
				// The last eight statements of this pass fill the elements on both sides of altK,
				// altL, altU and altV. Each gets the plain mean of two neighbours, either the
				// previous and next column or the previous and next row, so 0.2 and 0.6 give 0.4.
				owner.pixels[altIndexK - 1] = XTransBuffer.clamp((owner.pixels[altIndexK - owner.colStep - 1] + owner.pixels[altIndexK + owner.colStep - 1]) / 2.0, 1.0);
				owner.pixels[altIndexL - 1] = XTransBuffer.clamp((owner.pixels[altIndexL - owner.rowStride - 1] + owner.pixels[altIndexL + owner.rowStride - 1]) / 2.0, 1.0);
				owner.pixels[altIndexU - 1] = XTransBuffer.clamp((owner.pixels[altIndexU - owner.rowStride - 1] + owner.pixels[altIndexU + owner.rowStride - 1]) / 2.0, 1.0);
				owner.pixels[altIndexV - 1] = XTransBuffer.clamp((owner.pixels[altIndexV - owner.colStep - 1] + owner.pixels[altIndexV + owner.colStep - 1]) / 2.0, 1.0);
				// Each of these four positions gets one column pair and one row pair: the side
				// that used columns above uses rows here, and the side that used rows uses
				// columns.
				owner.pixels[altIndexK + 1] = XTransBuffer.clamp((owner.pixels[altIndexK - owner.rowStride + 1] + owner.pixels[altIndexK + owner.rowStride + 1]) / 2.0, 1.0);
				owner.pixels[altIndexL + 1] = XTransBuffer.clamp((owner.pixels[altIndexL - owner.colStep + 1] + owner.pixels[altIndexL + owner.colStep + 1]) / 2.0, 1.0);
				owner.pixels[altIndexU + 1] = XTransBuffer.clamp((owner.pixels[altIndexU - owner.colStep + 1] + owner.pixels[altIndexU + owner.colStep + 1]) / 2.0, 1.0);
				owner.pixels[altIndexV + 1] = XTransBuffer.clamp((owner.pixels[altIndexV - owner.rowStride + 1] + owner.pixels[altIndexV + owner.rowStride + 1]) / 2.0, 1.0);
			}

			// Cancellation is checked once per row of blocks. A cancel stops the worker after the
			// current row and leaves this pass partly done and the later passes not run.
			if (isCancelled())
				return null;
		}

		// second pass: averages of the two horizontal or vertical neighbours
		for (int y = startRow; y < endRow; y += 6) {
			// The second pass starts only after the first has covered the whole band, so every
			// read here sees the first pass's writes anywhere in this band.
			int rowAnchor = owner.rowStride * y;

			// Same block grid as the first pass, so the offsets land on the same positions in
			// every block.
			for (int x = 6 * owner.colStep; x < owner.rowStride - 6 * owner.colStep; x += 6 * owner.colStep) {
				centerIndex = x + rowAnchor;
				int indexA = centerIndex + owner.patA;
				int indexB = centerIndex + owner.patB;
				int indexC = centerIndex + owner.patC;
				int indexD = centerIndex + owner.patD;
				int indexE = centerIndex + owner.patE;
				int indexF = centerIndex + owner.patF;
				int indexG = centerIndex + owner.patG;
				int indexH = centerIndex + owner.patH;
				int indexI = centerIndex + owner.patI;
				int indexJ = centerIndex + owner.patJ;
				int indexK = centerIndex + owner.patK;
				int indexL = centerIndex + owner.patL;
				int indexM = centerIndex + owner.patM;
				int indexN = centerIndex + owner.patN;
				int indexO = centerIndex + owner.patO;
				int indexP = centerIndex + owner.patP;
				int altIndexG = centerIndex + owner.altG;
				int altIndexH = centerIndex + owner.altH;
				int altIndexI = centerIndex + owner.altI;
				int altIndexJ = centerIndex + owner.altJ;
				int altIndexK = centerIndex + owner.altK;
				int altIndexL = centerIndex + owner.altL;
				int altIndexM = centerIndex + owner.altM;
				int altIndexN = centerIndex + owner.altN;
				int altIndexO = centerIndex + owner.altO;
				int altIndexP = centerIndex + owner.altP;
				int altIndexQ = centerIndex + owner.altQ;
				int altIndexR = centerIndex + owner.altR;
				int altIndexS = centerIndex + owner.altS;
				int altIndexT = centerIndex + owner.altT;
				int altIndexU = centerIndex + owner.altU;
				int altIndexV = centerIndex + owner.altV;
				int altIndexW = centerIndex + owner.altW;
				int altIndexX = centerIndex + owner.altX;
				int altIndexY = centerIndex + owner.altY;
				int altIndexZ = centerIndex + owner.altZ;

				owner.pixels[indexL - 2] = XTransBuffer.clamp((owner.pixels[indexL - 2 - owner.rowStride] + owner.pixels[indexL - 2 + owner.rowStride]) / 2.0, 1.0);
				// Row pairs are used for I, L, M, P, A, D, E and H, and column pairs for J, K, N,
				// O, B, C, F and G.
				owner.pixels[indexJ - 2] = XTransBuffer.clamp((owner.pixels[indexJ - 2 - owner.colStep] + owner.pixels[indexJ - 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexK - 2] = XTransBuffer.clamp((owner.pixels[indexK - 2 - owner.colStep] + owner.pixels[indexK - 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexI - 2] = XTransBuffer.clamp((owner.pixels[indexI - 2 - owner.rowStride] + owner.pixels[indexI - 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexO - 2] = XTransBuffer.clamp((owner.pixels[indexO - 2 - owner.colStep] + owner.pixels[indexO - 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexN - 2] = XTransBuffer.clamp((owner.pixels[indexN - 2 - owner.colStep] + owner.pixels[indexN - 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexM - 2] = XTransBuffer.clamp((owner.pixels[indexM - 2 - owner.rowStride] + owner.pixels[indexM - 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexP - 2] = XTransBuffer.clamp((owner.pixels[indexP - 2 - owner.rowStride] + owner.pixels[indexP - 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexC + 2] = XTransBuffer.clamp((owner.pixels[indexC + 2 - owner.colStep] + owner.pixels[indexC + 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexB + 2] = XTransBuffer.clamp((owner.pixels[indexB + 2 - owner.colStep] + owner.pixels[indexB + 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexE + 2] = XTransBuffer.clamp((owner.pixels[indexE + 2 - owner.rowStride] + owner.pixels[indexE + 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexH + 2] = XTransBuffer.clamp((owner.pixels[indexH + 2 - owner.rowStride] + owner.pixels[indexH + 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexA + 2] = XTransBuffer.clamp((owner.pixels[indexA + 2 - owner.rowStride] + owner.pixels[indexA + 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexD + 2] = XTransBuffer.clamp((owner.pixels[indexD + 2 - owner.rowStride] + owner.pixels[indexD + 2 + owner.rowStride]) / 2.0, 1.0);
				owner.pixels[indexF + 2] = XTransBuffer.clamp((owner.pixels[indexF + 2 - owner.colStep] + owner.pixels[indexF + 2 + owner.colStep]) / 2.0, 1.0);
				owner.pixels[indexG + 2] = XTransBuffer.clamp((owner.pixels[indexG + 2 - owner.colStep] + owner.pixels[indexG + 2 + owner.colStep]) / 2.0, 1.0);
			}
			// A cancel here leaves the second pass partly done and skips the third.
			if (isCancelled())
				return null;
		}

		// third pass: weighted averages of four neighbours on both sides of each alt position
		for (int y = startRow; y < endRow; y += 6) {
			// The third pass reads whatever the first two passes left in the band and rewrites the
			// elements on both sides of sixteen alt positions.
			int rowAnchor = owner.rowStride * y;

			for (int x = 6 * owner.colStep; x < owner.rowStride - 6 * owner.colStep; x += 6 * owner.colStep) {
				centerIndex = x + rowAnchor;
				int indexA = centerIndex + owner.patA;
				int indexB = centerIndex + owner.patB;
				int indexC = centerIndex + owner.patC;
				int indexD = centerIndex + owner.patD;
				int indexE = centerIndex + owner.patE;
				int indexF = centerIndex + owner.patF;
				int indexG = centerIndex + owner.patG;
				int indexH = centerIndex + owner.patH;
				int indexI = centerIndex + owner.patI;
				int indexJ = centerIndex + owner.patJ;
				int indexK = centerIndex + owner.patK;
				int indexL = centerIndex + owner.patL;
				int indexM = centerIndex + owner.patM;
				int indexN = centerIndex + owner.patN;
				int indexO = centerIndex + owner.patO;
				int indexP = centerIndex + owner.patP;
				int altIndexG = centerIndex + owner.altG;
				int altIndexH = centerIndex + owner.altH;
				int altIndexI = centerIndex + owner.altI;
				int altIndexJ = centerIndex + owner.altJ;
				int altIndexK = centerIndex + owner.altK;
				int altIndexL = centerIndex + owner.altL;
				int altIndexM = centerIndex + owner.altM;
				int altIndexN = centerIndex + owner.altN;
				int altIndexO = centerIndex + owner.altO;
				int altIndexP = centerIndex + owner.altP;
				int altIndexQ = centerIndex + owner.altQ;
				int altIndexR = centerIndex + owner.altR;
				int altIndexS = centerIndex + owner.altS;
				int altIndexT = centerIndex + owner.altT;
				int altIndexU = centerIndex + owner.altU;
				int altIndexV = centerIndex + owner.altV;
				int altIndexW = centerIndex + owner.altW;
				int altIndexX = centerIndex + owner.altX;
				int altIndexY = centerIndex + owner.altY;
				int altIndexZ = centerIndex + owner.altZ;

				// Every statement in this pass divides a weighted sum of four neighbours by 6. The
				// two neighbours one step away get weight 2, and the two neighbours two steps
				// away, on the opposite sides, get weight 1. For example, 2*0.4 + 2*0.2 + 0.1 +
				// 0.3 = 1.6, and 1.6 / 6 is about 0.267.
				owner.pixels[altIndexN - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexN - 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexN - 1 - owner.colStep]
						+ owner.pixels[altIndexN - 1 + 2 * owner.rowStride] + owner.pixels[altIndexN - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexZ - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexZ - 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexZ - 1 - owner.colStep]
						+ owner.pixels[altIndexZ - 1 + 2 * owner.rowStride] + owner.pixels[altIndexZ - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexX - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexX - 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexX - 1 - owner.colStep]
						+ owner.pixels[altIndexX - 1 + 2 * owner.rowStride] + owner.pixels[altIndexX - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexP - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexP - 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexP - 1 - owner.colStep]
						+ owner.pixels[altIndexP - 1 + 2 * owner.rowStride] + owner.pixels[altIndexP - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				// Four weight layouts occur, each used by four positions. The near neighbours are
				// the previous row and previous column for N, Z, X and P, and the previous column
				// and next row for R, H, J and T. They are the next row and next column for S, I,
				// G and Q, and the previous row and next column for O, Y, M and W.
				owner.pixels[altIndexR - 1] = XTransBuffer.clamp((owner.pixels[altIndexR - 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexR - 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexR - 1 + owner.rowStride] + owner.pixels[altIndexR - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexH - 1] = XTransBuffer.clamp((owner.pixels[altIndexH - 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexH - 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexH - 1 + owner.rowStride] + owner.pixels[altIndexH - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexJ - 1] = XTransBuffer.clamp((owner.pixels[altIndexJ - 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexJ - 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexJ - 1 + owner.rowStride] + owner.pixels[altIndexJ - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexT - 1] = XTransBuffer.clamp((owner.pixels[altIndexT - 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexT - 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexT - 1 + owner.rowStride] + owner.pixels[altIndexT - 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexS - 1] = XTransBuffer.clamp((owner.pixels[altIndexS - 1 - 2 * owner.rowStride] + owner.pixels[altIndexS - 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexS - 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexS - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexI - 1] = XTransBuffer.clamp((owner.pixels[altIndexI - 1 - 2 * owner.rowStride] + owner.pixels[altIndexI - 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexI - 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexI - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexG - 1] = XTransBuffer.clamp((owner.pixels[altIndexG - 1 - 2 * owner.rowStride] + owner.pixels[altIndexG - 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexG - 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexG - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexQ - 1] = XTransBuffer.clamp((owner.pixels[altIndexQ - 1 - 2 * owner.rowStride] + owner.pixels[altIndexQ - 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexQ - 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexQ - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexO - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexO - 1 - owner.rowStride] + owner.pixels[altIndexO - 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexO - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexO - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexY - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexY - 1 - owner.rowStride] + owner.pixels[altIndexY - 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexY - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexY - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexM - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexM - 1 - owner.rowStride] + owner.pixels[altIndexM - 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexM - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexM - 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexW - 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexW - 1 - owner.rowStride] + owner.pixels[altIndexW - 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexW - 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexW - 1 + owner.colStep]) / 6.0, 1.0);
				// The same sixteen formulas are repeated for the element on the other side of each
				// alt position, with the same weight layout per position as on the first side.
				owner.pixels[altIndexN + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexN + 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexN + 1 - owner.colStep]
						+ owner.pixels[altIndexN + 1 + 2 * owner.rowStride] + owner.pixels[altIndexN + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexZ + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexZ + 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexZ + 1 - owner.colStep]
						+ owner.pixels[altIndexZ + 1 + 2 * owner.rowStride] + owner.pixels[altIndexZ + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexX + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexX + 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexX + 1 - owner.colStep]
						+ owner.pixels[altIndexX + 1 + 2 * owner.rowStride] + owner.pixels[altIndexX + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexP + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexP + 1 - owner.rowStride] + 2.0 * owner.pixels[altIndexP + 1 - owner.colStep]
						+ owner.pixels[altIndexP + 1 + 2 * owner.rowStride] + owner.pixels[altIndexP + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexR + 1] = XTransBuffer.clamp((owner.pixels[altIndexR + 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexR + 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexR + 1 + owner.rowStride] + owner.pixels[altIndexR + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexH + 1] = XTransBuffer.clamp((owner.pixels[altIndexH + 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexH + 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexH + 1 + owner.rowStride] + owner.pixels[altIndexH + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexJ + 1] = XTransBuffer.clamp((owner.pixels[altIndexJ + 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexJ + 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexJ + 1 + owner.rowStride] + owner.pixels[altIndexJ + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexT + 1] = XTransBuffer.clamp((owner.pixels[altIndexT + 1 - 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexT + 1 - owner.colStep]
						+ 2.0 * owner.pixels[altIndexT + 1 + owner.rowStride] + owner.pixels[altIndexT + 1 + 2 * owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexS + 1] = XTransBuffer.clamp((owner.pixels[altIndexS + 1 - 2 * owner.rowStride] + owner.pixels[altIndexS + 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexS + 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexS + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexI + 1] = XTransBuffer.clamp((owner.pixels[altIndexI + 1 - 2 * owner.rowStride] + owner.pixels[altIndexI + 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexI + 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexI + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexG + 1] = XTransBuffer.clamp((owner.pixels[altIndexG + 1 - 2 * owner.rowStride] + owner.pixels[altIndexG + 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexG + 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexG + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexQ + 1] = XTransBuffer.clamp((owner.pixels[altIndexQ + 1 - 2 * owner.rowStride] + owner.pixels[altIndexQ + 1 - 2 * owner.colStep]
						+ 2.0 * owner.pixels[altIndexQ + 1 + owner.rowStride] + 2.0 * owner.pixels[altIndexQ + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexO + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexO + 1 - owner.rowStride] + owner.pixels[altIndexO + 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexO + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexO + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexY + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexY + 1 - owner.rowStride] + owner.pixels[altIndexY + 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexY + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexY + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexM + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexM + 1 - owner.rowStride] + owner.pixels[altIndexM + 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexM + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexM + 1 + owner.colStep]) / 6.0, 1.0);
				owner.pixels[altIndexW + 1] = XTransBuffer.clamp((2.0 * owner.pixels[altIndexW + 1 - owner.rowStride] + owner.pixels[altIndexW + 1 - 2 * owner.colStep]
						+ owner.pixels[altIndexW + 1 + 2 * owner.rowStride] + 2.0 * owner.pixels[altIndexW + 1 + owner.colStep]) / 6.0, 1.0);
			}
			// A cancel during the third pass leaves the band with all earlier passes complete and
			// this one only partly applied.
			if (isCancelled())
				return null;
		}

		// A last check catches a cancel seen after the final row, so in that case progress 100 is
		// not set.
		if (isCancelled())
			return null;

		// 100 tells progress listeners that this band is finished.
		setProgress(100);
		// The result is always null, so callers learn of completion through progress and done(),
		// not through the value.
		return null;
	}

	/**
	 * SwingWorker runs this on the event thread once doInBackground has returned or thrown, or the
	 * worker has been cancelled.
	 */
	@Override
	public void done() {
		// get() does not wait here because the work has already ended. It rethrows a failure from
		// demosaic wrapped in ExecutionException, and throws CancellationException if cancel was
		// called.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			// Only failures in the background work are reported. Interruption and cancellation are
			// caught and ignored without any message.
			ErrorReporter.report(e, "DoubleBilinearXtransDemosaicWorker");
		} catch (CancellationException e) {
		}
	}

	/**
	 * SwingWorker.execute calls this on a worker thread, so all pixel work happens off the event
	 * thread.
	 */
	@Override
	protected Object doInBackground() {
		// demosaic is declared to return Void, and its null is passed through as the Object
		// result.
		return demosaic();
	}
}
