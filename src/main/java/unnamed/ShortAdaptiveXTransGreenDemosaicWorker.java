/*
 * Fills in estimated values at sixteen fixed sites of each six-by-six tile in the image's 16-bit
 * sample array, working in place on the band of rows between rowStart and rowEnd. The constructor
 * trims the band so tile origins stay at least six rows from the top and bottom, and the column
 * loops keep six pixels clear at each end. demosaic makes two full passes over the band. The first
 * writes a weighted average of four nearby samples at every site. The second revisits the same
 * sites, scores a horizontal and a vertical gradient built partly from those first-pass values,
 * and overwrites each site with the average along the direction that changes less; doInBackground
 * runs this on the SwingWorker thread and done reports any exception it threw.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Adaptive green demosaic algorithm for X-Trans CFA.
 * 
 * Does not do the adaptive red and blue interpolation.
 * 
 */
class ShortAdaptiveXTransGreenDemosaicWorker extends SwingWorker {
    /**
     * Image whose pixels array is read and overwritten in place; its pA..pP offsets, pixelStep,
     * rowStride and height drive every index computed here.
     */
    final ShortXTransDemosaic image;
    /**
     * Row of the first tile origin; the constructor raises it to 6 if smaller, and both passes
     * step from it in sixes.
     */
    private int rowStart;
    /**
     * Exclusive bound on tile origin rows; the constructor lowers it to height - 6 if larger.
     */
    private int rowEnd;
    
    /**
     * Stores the band and trims it to the image: for a 100-row image with rowStart 0 and rowEnd
     * 100 the band becomes 6 to 94, so tiles start at rows 6, 12, ..., 90. Nothing checks that
     * rowStart is below rowEnd; if it isn't, both loops run zero times and demosaic only posts its
     * progress values.
     */
    ShortAdaptiveXTransGreenDemosaicWorker(ShortXTransDemosaic image, int rowStart, int rowEnd) {
        this.image = image;
        this.rowStart = rowStart;
        // Keeps a six-row margin above the first tile origin, which the reads reaching up to two
        // rows above a site draw on.
        if (this.rowStart < 6) this.rowStart = 6;
        this.rowEnd = rowEnd;
        // Matching six-row margin at the bottom; because the bound is exclusive, the last tile can
        // start at row height - 7 at most.
        if (this.rowEnd > image.height - 6) this.rowEnd = image.height - 6;
    }

    /**
     * Runs the two passes strictly in order over the whole band and returns null on every path.
     * The second pass has to follow the complete first pass, because its second-difference terms
     * read the first-pass estimate at each site. A cancel between tile rows stops partway and
     * leaves the array half-updated, with earlier rows already rewritten.
     */
    protected Void demosaic() {
        // A worker cancelled before it starts writes nothing and posts no progress.
        if (isCancelled()) return null;
        // Progress goes to 1 here and to 100 at the end with nothing in between, so progress
        // listeners only ever see start and finish.
        setProgress(1);

        // Tile origins sit at rowStart plus multiples of six, and the fixed offsets pA..pP are
        // applied relative to that origin, so a rowStart that isn't a multiple of six shifts every
        // tile by the same amount.
        for (int row=rowStart; row<rowEnd; row+=6)
        {
        	// Array index of the row's first element; rowStride counts elements per image row.
        	int pixelRow = row*image.rowStride;
        	// Tile columns step six pixels (6 * pixelStep elements) and skip six pixels at each
        	// end: with pixelStep 3 and rowStride 3000, pixel runs 18, 36, ... up to 2970, the
        	// last multiple of 18 below 2982.
        	for (int pixel = (6*image.pixelStep); pixel < (image.rowStride - 6*image.pixelStep); pixel+= (6*image.pixelStep))
        	{
        		// Array index of the tile origin, to which each site offset is added.
        		int pos = pixel + pixelRow;
        		// Each pX is the origin plus the image's fixed offset for one site; the writes
        		// below land one element after pA through pH and one element before pI through pP.
        		int pA = pos + image.pA;
        		int pB = pos + image.pB;
        		int pC = pos + image.pC;
        		int pD = pos + image.pD;
        		int pE = pos + image.pE;
        		int pF = pos + image.pF;
        		int pG = pos + image.pG;
        		int pH = pos + image.pH;
        		int pI = pos + image.pI;
        		int pJ = pos + image.pJ;
        		int pK = pos + image.pK;
        		int pL = pos + image.pL;
        		int pM = pos + image.pM;
        		int pN = pos + image.pN;
        		int pO = pos + image.pO;
        		int pP = pos + image.pP;
        		
        		// First pass: weighted estimate from three adjacent samples (weight 2)
        		// and one sample two steps away (weight 1)
        		image.pixels[pI - 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pI - 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pI - 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pI - 1 + image.rowStride] & 0xFFFF) + (image.pixels[pI - 1 - 2 * image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);
        		// Same shape as the site before pI: left, right and below adjacent, far sample two
        		// rows above.
        		image.pixels[pA + 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pA + 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pA + 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pA + 1 + image.rowStride] & 0xFFFF) + (image.pixels[pA + 1 - 2 * image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);
        		// Far sample two pixels to the left; right, below and above are the adjacent ones
        		// at weight 2.
        		image.pixels[pB + 1] = ShortXTransDemosaic.clamp(((image.pixels[pB + 1 - 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pB + 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pB + 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pB + 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);
        		// Far sample two pixels to the right; left, below and above adjacent.
        		image.pixels[pC + 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pC + 1 - image.pixelStep] & 0xFFFF) + (image.pixels[pC + 1 + 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pC + 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pC + 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);
        		
        		// Same shape as the site after pB: far sample two pixels left.
        		image.pixels[pJ - 1] = ShortXTransDemosaic.clamp(((image.pixels[pJ - 1 - 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pJ - 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pJ - 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pJ - 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Same shape as the site after pC: far sample two pixels right.
        		image.pixels[pK - 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pK - 1 - image.pixelStep] & 0xFFFF) + (image.pixels[pK - 1 + 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pK - 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pK - 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Far sample two rows below; left, right and above adjacent.
        		image.pixels[pL - 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pL - 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pL - 1 + image.pixelStep] & 0xFFFF) + (image.pixels[pL - 1 + 2 * image.rowStride] & 0xFFFF) + 2 * (image.pixels[pL - 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		

        		// Far sample two rows below, as for the site before pL.
        		image.pixels[pD + 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pD + 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pD + 1 + image.pixelStep] & 0xFFFF) + (image.pixels[pD + 1 + 2 * image.rowStride] & 0xFFFF) + 2 * (image.pixels[pD + 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Far sample two rows above, as for the sites before pI and after pA.
        		image.pixels[pE + 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pE + 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pE + 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pE + 1 + image.rowStride] & 0xFFFF) + (image.pixels[pE + 1 - 2 * image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		

        		// Far sample two rows above.
        		image.pixels[pM - 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pM - 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pM - 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pM - 1 + image.rowStride] & 0xFFFF) + (image.pixels[pM - 1 - 2 * image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Far sample two pixels left.
        		image.pixels[pN - 1] = ShortXTransDemosaic.clamp(((image.pixels[pN - 1 - 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pN - 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pN - 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pN - 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Far sample two pixels right.
        		image.pixels[pO - 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pO - 1 - image.pixelStep] & 0xFFFF) + (image.pixels[pO - 1 + 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pO - 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pO - 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		

        		// Far sample two pixels left.
        		image.pixels[pF + 1] = ShortXTransDemosaic.clamp(((image.pixels[pF + 1 - 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pF + 1 + image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pF + 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pF + 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Far sample two pixels right.
        		image.pixels[pG + 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pG + 1 - image.pixelStep] & 0xFFFF) + (image.pixels[pG + 1 + 2 * image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pG + 1 + image.rowStride] & 0xFFFF) + 2 * (image.pixels[pG + 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        		// Far sample two rows below.
        		image.pixels[pH + 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pH  + 1- image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pH  + 1 + image.pixelStep] & 0xFFFF) + (image.pixels[pH + 1 + 2 * image.rowStride] & 0xFFFF) + 2 * (image.pixels[pH + 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        
        		// Far sample two rows below; this is the last of the sixteen first-pass sites in
        		// the tile.
        		image.pixels[pP - 1] = ShortXTransDemosaic.clamp((2 * (image.pixels[pP - 1 - image.pixelStep] & 0xFFFF) + 2 * (image.pixels[pP - 1 + image.pixelStep] & 0xFFFF) + (image.pixels[pP - 1 + 2 * image.rowStride] & 0xFFFF) + 2 * (image.pixels[pP - 1 - image.rowStride] & 0xFFFF)) / 7, ShortXTransDemosaic.clampLimit);        		
        }

            // Checked once per tile row, so a cancel takes effect only after the current row of
            // tiles is done; returning here skips the entire second pass and leaves first-pass
            // values only.
            if (isCancelled()) return null;
        }


        // Second pass: re-estimate each site along the direction with the smaller gradient

        for (int row=rowStart; row<rowEnd; row+=6)
        {
        	// Same tiling as the first pass, so the second pass revisits exactly the sites written
        	// there.
        	int pixelRow = row*image.rowStride;
        	// Same column range and step as the first pass.
        	for (int pixel = (6*image.pixelStep); pixel < (image.rowStride - 6*image.pixelStep); pixel+= (6*image.pixelStep))
        	{
        		// Tile origin, computed exactly as in the first pass.
        		int pos = pixel + pixelRow;
        		// Site indices are rebuilt from the same offsets; nothing carries over from the
        		// first loop but the array contents.
        		int pA = pos + image.pA;
        		int pB = pos + image.pB;
        		int pC = pos + image.pC;
        		int pD = pos + image.pD;
        		int pE = pos + image.pE;
        		int pF = pos + image.pF;
        		int pG = pos + image.pG;
        		int pH = pos + image.pH;
        		int pI = pos + image.pI;
        		int pJ = pos + image.pJ;
        		int pK = pos + image.pK;
        		int pL = pos + image.pL;
        		int pM = pos + image.pM;
        		int pN = pos + image.pN;
        		int pO = pos + image.pO;
        		int pP = pos + image.pP;

        		// ue scores change along the row and un change along the column; both are
        		// recomputed for every site before it is rewritten.
        		double ue;
        		double uw;
        		double us;
        		double un;
        		
        		// ue adds the step between the left and right neighbors to a second difference,
        		// |2·centre − two-left − two-right|, where the centre is the site's first-pass
        		// estimate. Example: left 100, right 140, centre 120, two-left 100, two-right 140
        		// gives 40 + |240 − 240| = 40.
        		ue = Math.abs((image.pixels[pA  - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pA  + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pA  + 1] & 0xFFFF) - (image.pixels[pA  + 1 - 2 * image.pixelStep] & 0xFFFF) - (image.pixels[pA  + 1 + 2 * image.pixelStep] & 0xFFFF));
        		// un does the same above and below the site: with above 118, below 122, centre 120
        		// and 120 two rows away each way, it is 4 + 0 = 4.
        		un = Math.abs((image.pixels[pA -  image.rowStride + 1] & 0xFFFF) - (image.pixels[pA  + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pA  + 1] & 0xFFFF) - (image.pixels[pA + 1 - 2 * image.rowStride] & 0xFFFF) - (image.pixels[pA + 1 + 2* image.rowStride] & 0xFFFF));
        		// A larger horizontal score means more change across the row, so the vertical pair
        		// is averaged instead: with the numbers above, ue 40 > un 4 and the site becomes
        		// (118 + 122) / 2 = 120.
        		if (ue > un) {
        			// toPixel turns the double average back into a stored sample.
        			image.pixels[pA + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pA - image.rowStride + 1] & 0xFFFF) + (image.pixels[pA + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			// Change along the column is larger, so the left and right neighbors are
        			// averaged.
        			image.pixels[pA + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pA - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pA + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			// Equal scores, including flat areas where both are 0, fall back to the mean
        			// of all four adjacent neighbors.
        			image.pixels[pA + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pA - image.rowStride + 1] & 0xFFFF) + (image.pixels[pA + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pA - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pA + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 
        		
        		// Same test for the site after pB. Its own centre is still the first-pass value,
        		// since it is rewritten only below, but any neighbor already rewritten earlier in
        		// this pass is read with its second-pass value.
        		ue = Math.abs((image.pixels[pB - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pB + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pB + 1] & 0xFFFF) - (image.pixels[pB + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pB + 1 + 2* image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pB - image.rowStride + 1] & 0xFFFF) - (image.pixels[pB + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pB + 1] & 0xFFFF) - (image.pixels[pB + 1 - 2 * image.rowStride] & 0xFFFF) - (image.pixels[pB + 1 + 2 * image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pB + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pB - image.rowStride + 1] & 0xFFFF) + (image.pixels[pB + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pB + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pB - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pB + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pB + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pB - image.rowStride + 1] & 0xFFFF) + (image.pixels[pB + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pB - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pB + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 
        		
        		// Same test for the site after pC.
        		ue = Math.abs((image.pixels[pC - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pC + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pC + 1] & 0xFFFF) - (image.pixels[pC + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pC + 1 + 2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pC - image.rowStride + 1] & 0xFFFF) - (image.pixels[pC + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pC + 1] & 0xFFFF) - (image.pixels[pC + 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pC + 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pC + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pC - image.rowStride + 1] & 0xFFFF) + (image.pixels[pC + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pC + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pC - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pC + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pC + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pC - image.rowStride + 1] & 0xFFFF) + (image.pixels[pC + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pC - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pC + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site after pD.
        		ue = Math.abs((image.pixels[pD - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pD + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pD + 1] & 0xFFFF) - (image.pixels[pD + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pD + 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pD - image.rowStride + 1] & 0xFFFF) - (image.pixels[pD + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pD + 1] & 0xFFFF) - (image.pixels[pD + 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pD + 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pD + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pD - image.rowStride + 1] & 0xFFFF) + (image.pixels[pD + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pD + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pD - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pD + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pD + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pD - image.rowStride + 1] & 0xFFFF) + (image.pixels[pD + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pD - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pD + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site after pE.
        		ue = Math.abs((image.pixels[pE - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pE + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pE + 1] & 0xFFFF) - (image.pixels[pE + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pE + 1 + 2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pE -  image.rowStride + 1] & 0xFFFF) - (image.pixels[pE + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pE + 1] & 0xFFFF) - (image.pixels[pE + 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pE + 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pE + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pE - image.rowStride + 1] & 0xFFFF) + (image.pixels[pE + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pE + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pE - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pE + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pE + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pE - image.rowStride + 1] & 0xFFFF) + (image.pixels[pE + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pE - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pE + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site after pF.
        		ue = Math.abs((image.pixels[pF  - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pF  + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pF  + 1] & 0xFFFF) - (image.pixels[pF + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pF + 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pF -  image.rowStride + 1] & 0xFFFF) - (image.pixels[pF  + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pF  + 1] & 0xFFFF) - (image.pixels[pF + 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pF + 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pF + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pF - image.rowStride + 1] & 0xFFFF) + (image.pixels[pF + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pF + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pF - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pF + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pF + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pF - image.rowStride + 1] & 0xFFFF) + (image.pixels[pF + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pF - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pF + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site after pG.
        		ue = Math.abs((image.pixels[pG  - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pG + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pG + 1] & 0xFFFF) - (image.pixels[pG + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pG + 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pG -  image.rowStride + 1] & 0xFFFF) - (image.pixels[pG + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pG + 1] & 0xFFFF) - (image.pixels[pG + 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pG + 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pG + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pG - image.rowStride + 1] & 0xFFFF) + (image.pixels[pG + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pG + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pG - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pG + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pG + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pG - image.rowStride + 1] & 0xFFFF) + (image.pixels[pG + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pG - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pG + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site after pH; it is the last of the sites one element after
        		// their offset.
        		ue = Math.abs((image.pixels[pH  - image.pixelStep + 1] & 0xFFFF) - (image.pixels[pH  + image.pixelStep + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pH  + 1] & 0xFFFF) - (image.pixels[pH  + 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pH  + 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pH -  image.rowStride + 1] & 0xFFFF) - (image.pixels[pH  + image.rowStride + 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pH  + 1] & 0xFFFF) - (image.pixels[pH  + 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pH  + 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pH + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pH - image.rowStride + 1] & 0xFFFF) + (image.pixels[pH + image.rowStride + 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pH + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pH - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pH + image.pixelStep + 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pH + 1] = ShortXTransDemosaic.toPixel(((image.pixels[pH - image.rowStride + 1] & 0xFFFF) + (image.pixels[pH + image.rowStride + 1] & 0xFFFF) +  (image.pixels[pH - image.pixelStep + 1] & 0xFFFF) + (image.pixels[pH + image.pixelStep + 1] & 0xFFFF)) / 4.0);
        		} 

        		// From here the target is one element before pI, and every neighbor is taken
        		// relative to that element, matching where the first pass wrote.
        		ue = Math.abs((image.pixels[pI  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pI  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pI  - 1] & 0xFFFF) - (image.pixels[pI  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pI  - 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pI -  image.rowStride - 1] & 0xFFFF) - (image.pixels[pI  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pI  - 1] & 0xFFFF) - (image.pixels[pI  - 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pI  - 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pI - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pI - image.rowStride - 1] & 0xFFFF) + (image.pixels[pI + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pI - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pI - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pI + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pI - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pI - image.rowStride - 1] & 0xFFFF) + (image.pixels[pI + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pI - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pI + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site before pJ.
        		ue = Math.abs((image.pixels[pJ  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pJ  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pJ  - 1] & 0xFFFF) - (image.pixels[pJ  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pJ  - 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pJ -  image.rowStride - 1] & 0xFFFF) - (image.pixels[pJ  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pJ  - 1] & 0xFFFF) - (image.pixels[pJ  - 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pJ  - 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pJ - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pJ - image.rowStride - 1] & 0xFFFF) + (image.pixels[pJ + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pJ - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pJ - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pJ + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pJ - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pJ - image.rowStride - 1] & 0xFFFF) + (image.pixels[pJ + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pJ - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pJ + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site before pK.
        		ue = Math.abs((image.pixels[pK  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pK  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pK  - 1] & 0xFFFF) - (image.pixels[pK  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pK  - 1 +  2*image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pK -  image.rowStride - 1] & 0xFFFF) - (image.pixels[pK  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pK  - 1] & 0xFFFF) - (image.pixels[pK  - 1 -  2*image.rowStride] & 0xFFFF) - (image.pixels[pK  - 1 +  2*image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pK - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pK - image.rowStride - 1] & 0xFFFF) + (image.pixels[pK + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pK - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pK - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pK + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pK - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pK - image.rowStride - 1] & 0xFFFF) + (image.pixels[pK + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pK - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pK + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site before pL.
        		ue = Math.abs((image.pixels[pL  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pL  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pL  - 1] & 0xFFFF) - (image.pixels[pL  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pL  - 1 + 2* image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pL -  image.rowStride - 1] & 0xFFFF) - (image.pixels[pL  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pL  - 1] & 0xFFFF) - (image.pixels[pL  - 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pL  - 1 + 2* image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pL - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pL - image.rowStride - 1] & 0xFFFF) + (image.pixels[pL + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pL - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pL - image.pixelStep- 1] & 0xFFFF) + (image.pixels[pL + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pL - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pL - image.rowStride - 1] & 0xFFFF) + (image.pixels[pL + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pL - image.pixelStep - 1] & 0xFFFF) + (image.pixels[pL + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site before pM.
        		ue = Math.abs((image.pixels[pM  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pM  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pM  - 1] & 0xFFFF) - (image.pixels[pM  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pM  - 1 + 2* image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pM -  image.rowStride - 1] & 0xFFFF) - (image.pixels[pM  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pM  - 1] & 0xFFFF) - (image.pixels[pM  - 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pM  - 1 + 2* image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pM - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pM - image.rowStride - 1] & 0xFFFF) + (image.pixels[pM + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pM - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pM - image.pixelStep- 1] & 0xFFFF) + (image.pixels[pM + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pM - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pM - image.rowStride - 1] & 0xFFFF) + (image.pixels[pM + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pM - image.pixelStep- 1] & 0xFFFF) + (image.pixels[pM + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site before pN.
        		ue = Math.abs((image.pixels[pN  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pN  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pN  - 1] & 0xFFFF) - (image.pixels[pN  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pN  - 1 + 2* image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pN -  image.rowStride - 1] & 0xFFFF) - (image.pixels[pN  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pN  - 1] & 0xFFFF) - (image.pixels[pN  - 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pN  - 1 + 2* image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pN - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pN - image.rowStride - 1] & 0xFFFF) + (image.pixels[pN + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pN - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pN - image.pixelStep- 1] & 0xFFFF) + (image.pixels[pN + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pN - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pN - image.rowStride - 1] & 0xFFFF) + (image.pixels[pN + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pN - image.pixelStep- 1] & 0xFFFF) + (image.pixels[pN + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		} 

        		// Same test for the site before pO.
        		ue = Math.abs((image.pixels[pO  - image.pixelStep -1] & 0xFFFF) - (image.pixels[pO  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pO  - 1] & 0xFFFF) - (image.pixels[pO  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pO  - 1 + 2* image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pO  - image.rowStride - 1] & 0xFFFF) - (image.pixels[pO  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pO  - 1] & 0xFFFF) - (image.pixels[pO  - 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pO  - 1 + 2* image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pO - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pO - image.rowStride - 1] & 0xFFFF) + (image.pixels[pO + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pO - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pO - image.pixelStep -1] & 0xFFFF) + (image.pixels[pO + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pO - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pO - image.rowStride - 1] & 0xFFFF) + (image.pixels[pO + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pO - image.pixelStep -1] & 0xFFFF) + (image.pixels[pO + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		}

        		// Same test for the site before pP, the last site of the tile.
        		ue = Math.abs((image.pixels[pP  - image.pixelStep - 1] & 0xFFFF) - (image.pixels[pP  + image.pixelStep - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pP  - 1] & 0xFFFF) - (image.pixels[pP  - 1 - 2*image.pixelStep] & 0xFFFF) - (image.pixels[pP  - 1 + 2* image.pixelStep] & 0xFFFF));
        		un = Math.abs((image.pixels[pP  - image.rowStride - 1] & 0xFFFF) - (image.pixels[pP  + image.rowStride - 1] & 0xFFFF)) + Math.abs(2*(image.pixels[pP  - 1] & 0xFFFF) - (image.pixels[pP  - 1 - 2*image.rowStride] & 0xFFFF) - (image.pixels[pP  - 1 + 2* image.rowStride] & 0xFFFF));
        		if (ue > un) {
        			image.pixels[pP - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pP - image.rowStride - 1] & 0xFFFF) + (image.pixels[pP + image.rowStride - 1] & 0xFFFF)) / 2.0);
        		} else if (un > ue) {
        			image.pixels[pP - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pP - image.pixelStep -1] & 0xFFFF) + (image.pixels[pP + image.pixelStep - 1] & 0xFFFF)) / 2.0);
        		} else {
        			image.pixels[pP - 1] = ShortXTransDemosaic.toPixel(((image.pixels[pP - image.rowStride - 1] & 0xFFFF) + (image.pixels[pP + image.rowStride - 1] & 0xFFFF) +  (image.pixels[pP - image.pixelStep -1] & 0xFFFF) + (image.pixels[pP + image.pixelStep - 1] & 0xFFFF)) / 4.0);
        		}
        	}
            // Checked after each tile row of the second pass; a cancel here leaves earlier tile
            // rows with second-pass values and later ones with first-pass values only.
            if (isCancelled()) return null;
        }

        // A cancel after the last tile row still skips the final progress update, so listeners
        // never see 100 for a cancelled worker.
        if (isCancelled()) return null;
        // Marks completion for progress listeners; the array is fully updated by this point.
        setProgress(100);
        // The only result is the side effect on image.pixels.
        return null;
    }

    /**
     * SwingWorker calls done on the event dispatch thread once doInBackground finishes or the
     * worker is cancelled. get() rethrows any exception from demosaic wrapped in
     * ExecutionException, which goes to ErrorReporter; an interrupt or a cancel is caught and ends
     * quietly, with no report.
     */
    @Override
    public void done() {
        // get() is called only for its exceptions; on success it returns demosaic's null result.
        try {
            get();
        } catch (InterruptedException e) {
            // Thread assigned to run this worker was interrupted either before or during the activity.
        } catch (ExecutionException e) {
             // Passes the wrapped exception together with the worker's class name as a label.
             ErrorReporter.report(e, new String("ShortAdaptiveXTransGreenDemosaicWorker"));           
        } catch (CancellationException e) {
            // task was cancelled
        } 
    }
    
    /**
     * Runs on a SwingWorker background thread; with the raw SwingWorker type the result is an
     * Object, and it is always null because every return in demosaic is null.
     */
    @Override
    protected Object doInBackground() {
       // All the work and all the cancellation checks live in demosaic.
       return demosaic();
    }
    
}
