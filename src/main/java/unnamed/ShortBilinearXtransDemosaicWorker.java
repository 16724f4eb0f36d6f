/*
 * Fills in the two missing colour values at interior pixels of a band of rows of a 6x6-tile colour
 * mosaic, working in place on the shared image's 16-bit sample array as a Swing background task.
 * The constructor clamps the band, doInBackground runs demosaic on a worker thread, and done
 * reports any failure afterwards on the event dispatch thread. Each tile has 8 red, 8 blue and 20
 * green sites, located by offsets taken from the image. Demosaic makes three passes, and each one
 * covers every tile of the band before the next begins, so anything an earlier pass wrote is in
 * place before a later pass reads around it. Neighbours are reached by adding pixelStride for a
 * horizontal step and rowStride for a vertical step to an element index.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker with no result and no intermediate values; demosaic always returns null, and
 * progress reports are its only output besides the pixel writes.
 */
class ShortBilinearXtransDemosaicWorker extends SwingWorker<Void,Void>{

	/**
	 * First tile row of the band; after construction it is never below 6.
	 */
	private int startRow;

	/**
	 * Exclusive limit on tile start rows; after construction it is never above image.height - 6.
	 */
	private int endRow;
	
	/**
	 * The image whose data array is read and overwritten in place; its offsets, strides and height
	 * drive all the index arithmetic here.
	 */
	final ShortXTransDemosaic image;

	/**
	 * Clamps the requested rows so tiles keep a six-row margin from the top and bottom of the
	 * image, away from the edges where reads one or two rows above or below a site would reach.
	 * Example: height 4000 with a request for 0..4000 becomes 6..3994, so tile rows start at 6,
	 * 12, ..., 3990, which is 665 tile rows. If startRow ends up not below endRow, every loop in
	 * demosaic does nothing.
	 */
	ShortBilinearXtransDemosaicWorker(ShortXTransDemosaic image, final int startRow, final int endRow) {
		this.image=image;
		this.startRow = startRow;
		if (this.startRow < 6) {
			this.startRow = 6;
		}
		this.endRow = endRow;
		// endRow is an exclusive limit, so with this clamp the last tile row starts no later than
		// height - 7.
		if (this.endRow > (image.height - 6)) {
			this.endRow = image.height - 6;
		}

	}

	/**
	 * Runs the three passes in order. Cancellation is checked before starting and after each row
	 * of tiles in every pass, so a cancelled worker returns null and leaves the band only partly
	 * filled.
	 */
	protected Void demosaic() {

		if (isCancelled())
			return null;

		// Progress goes to 1 here and to 100 at the end, with no steps in between, so listeners
		// see only the start and the finish.
		setProgress(1);
		
		// green at the red and blue sites, red and blue at four of the green sites
		for(int n=startRow; n<endRow; n+=6){//rows

			// Element index of the first sample of tile row n; n counts pixel rows, and rowStride
			// is the number of elements in one row.
			int rowStart= n*image.rowStride;

			// m is an element offset that advances one tile (six pixels) at a time, and the first
			// and last six pixel columns are never tiled. Example: with pixelStride 3 and
			// rowStride 18000, m runs 18, 36, ..., 17964, which is 998 tiles covering pixel
			// columns 6 through 5993.
			for(int m=6*image.pixelStride; m<(image.rowStride-6*image.pixelStride); m+=6*image.pixelStride){//columns

				// Base index of this tile. Each colour offset from the image is added to it to
				// give the index of one of the tile's 36 sites.
				int tile=m+rowStart;
				int red0=tile+image.redOffset0;
				int red1=tile+image.redOffset1;
				int red2=tile+image.redOffset2;
				int red3=tile+image.redOffset3;
				int red4=tile+image.redOffset4;
				int red5=tile+image.redOffset5;
				int red6=tile+image.redOffset6;
				int red7=tile+image.redOffset7;
				int blue0=tile+image.blueOffset0;
				int blue1=tile+image.blueOffset1;
				int blue2=tile+image.blueOffset2;
				int blue3=tile+image.blueOffset3;
				int blue4=tile+image.blueOffset4;
				int blue5=tile+image.blueOffset5;
				int blue6=tile+image.blueOffset6;
				int blue7=tile+image.blueOffset7;

				// Only green4, green5, green14 and green15 are written in this pass; the other
				// sixteen green sites are filled by the third pass.
				int green0=tile+image.greenOffset0;
				int green1=tile+image.greenOffset1;
				int green2=tile+image.greenOffset2;
				int green3=tile+image.greenOffset3;
				int green4=tile+image.greenOffset4;
				int green5=tile+image.greenOffset5;
				int green6=tile+image.greenOffset6;
				int green7=tile+image.greenOffset7;
				int green8=tile+image.greenOffset8;
				int green9=tile+image.greenOffset9;
				int green10=tile+image.greenOffset10;
				int green11=tile+image.greenOffset11;
				int green12=tile+image.greenOffset12;
				int green13=tile+image.greenOffset13;
				int green14=tile+image.greenOffset14;
				int green15=tile+image.greenOffset15;
				int green16=tile+image.greenOffset16;
				int green17=tile+image.greenOffset17;
				int green18=tile+image.greenOffset18;
				int green19=tile+image.greenOffset19;

				// Green at each blue and red site: the target is one element below a blue offset
				// or one above a red offset, and that same element is read in each neighbour.
				// Three neighbours one step away are weighted 2 and one neighbour two steps away
				// is weighted 1, a total weight of 7. Masking with 0xffff reads each short as
				// unsigned, so even 7 * 65535 fits easily in an int. Example: 2*100 + 2*200 +
				// 2*300 + 400 = 1600, which truncates to 228 before getData receives it along with
				// maxValue.
				image.data[blue0-1]=XtransImage.getData(((2*(image.data[blue0-1-image.pixelStride]&0xffff) + 2*(image.data[blue0-1+image.pixelStride]&0xffff) + 2*(image.data[blue0-1+image.rowStride]&0xffff) + (image.data[blue0-1-2*image.rowStride]&0xffff))/7),XtransImage.maxValue);

				image.data[red0+1]=XtransImage.getData(((2*(image.data[red0+1-image.pixelStride]&0xffff) + 2*(image.data[red0+1+image.pixelStride]&0xffff) + 2*(image.data[red0+1+image.rowStride]&0xffff) + (image.data[red0+1-2*image.rowStride]&0xffff))/7),XtransImage.maxValue);
				// Here the weight-1 neighbour is two pixels to the left instead of two rows up;
				// the site decides which side takes the far neighbour, and the divisor stays 7.
				image.data[red1+1]=XtransImage.getData(((image.data[red1+1-2*image.pixelStride]&0xffff) + 2*(image.data[red1+1+image.pixelStride]&0xffff) + 2*(image.data[red1+1+image.rowStride]&0xffff) + 2*(image.data[red1+1-image.rowStride]&0xffff) )/7,XtransImage.maxValue);
				image.data[red2+1]=XtransImage.getData(((2*(image.data[red2+1-image.pixelStride]&0xffff) + (image.data[red2+1+2*image.pixelStride]&0xffff) + 2*(image.data[red2+1+image.rowStride]&0xffff) + 2*(image.data[red2+1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[blue1-1]=XtransImage.getData(((image.data[blue1-1-2*image.pixelStride]&0xffff) + 2*(image.data[blue1-1+image.pixelStride]&0xffff) + 2*(image.data[blue1-1+image.rowStride]&0xffff) + 2*(image.data[blue1-1-image.rowStride]&0xffff) )/7,XtransImage.maxValue);
				image.data[blue2-1]=XtransImage.getData(((2*(image.data[blue2-1-image.pixelStride]&0xffff) + (image.data[blue2-1+2*image.pixelStride]&0xffff) + 2*(image.data[blue2-1+image.rowStride]&0xffff) + 2*(image.data[blue2-1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[blue3-1]=XtransImage.getData(((2*(image.data[blue3-1-image.pixelStride]&0xffff) + 2*(image.data[blue3-1+image.pixelStride]&0xffff) + (image.data[blue3-1+2*image.rowStride]&0xffff) + 2*(image.data[blue3-1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[red3+1]=XtransImage.getData(((2*(image.data[red3+1-image.pixelStride]&0xffff) + 2*(image.data[red3+1+image.pixelStride]&0xffff) + (image.data[red3+1+2*image.rowStride]&0xffff) + 2*(image.data[red3+1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[red4+1]=XtransImage.getData(((2*(image.data[red4+1-image.pixelStride]&0xffff) + 2*(image.data[red4+1+image.pixelStride]&0xffff) + 2*(image.data[red4+1+image.rowStride]&0xffff) + (image.data[red4+1-2*image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[blue4-1]=XtransImage.getData(((2*(image.data[blue4-1-image.pixelStride]&0xffff) + 2*(image.data[blue4-1+image.pixelStride]&0xffff) + 2*(image.data[blue4-1+image.rowStride]&0xffff) + (image.data[blue4-1-2*image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[blue5-1]=XtransImage.getData(((image.data[blue5-1-2*image.pixelStride]&0xffff) + 2*(image.data[blue5-1+image.pixelStride]&0xffff) + 2*(image.data[blue5-1+image.rowStride]&0xffff) + 2*(image.data[blue5-1-image.rowStride]&0xffff) )/7,XtransImage.maxValue);
				image.data[blue6-1]=XtransImage.getData(((2*(image.data[blue6-1-image.pixelStride]&0xffff) + (image.data[blue6-1+2*image.pixelStride]&0xffff) + 2*(image.data[blue6-1+image.rowStride]&0xffff) + 2*(image.data[blue6-1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[red5+1]=XtransImage.getData(((image.data[red5+1-2*image.pixelStride]&0xffff) + 2*(image.data[red5+1+image.pixelStride]&0xffff) + 2*(image.data[red5+1+image.rowStride]&0xffff) + 2*(image.data[red5+1-image.rowStride]&0xffff) )/7,XtransImage.maxValue);
				image.data[red6+1]=XtransImage.getData(((2*(image.data[red6+1-image.pixelStride]&0xffff) + (image.data[red6+1+2*image.pixelStride]&0xffff) + 2*(image.data[red6+1+image.rowStride]&0xffff) + 2*(image.data[red6+1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[red7+1]=XtransImage.getData(((2*(image.data[red7+1-image.pixelStride]&0xffff) + 2*(image.data[red7+1+image.pixelStride]&0xffff) + (image.data[red7+1+2*image.rowStride]&0xffff) + 2*(image.data[red7+1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);
				image.data[blue7-1]=XtransImage.getData(((2*(image.data[blue7-1-image.pixelStride]&0xffff) + 2*(image.data[blue7-1+image.pixelStride]&0xffff) + (image.data[blue7-1+2*image.rowStride]&0xffff) + 2*(image.data[blue7-1-image.rowStride]&0xffff) )/7),XtransImage.maxValue);

				// Red and blue at four green sites, each the plain mean of the same element in two
				// opposite neighbours. For the element below the green sample, green4 and green15
				// average their left and right neighbours, and green5 and green14 average the ones
				// above and below. Example: (300 + 500)/2 = 400.
				image.data[green4-1]=XtransImage.getData(((image.data[green4-image.pixelStride-1]&0xffff) + (image.data[green4+image.pixelStride-1]&0xffff) )/2,XtransImage.maxValue);
				image.data[green5-1]=XtransImage.getData(((image.data[green5-image.rowStride-1]&0xffff) + (image.data[green5+image.rowStride-1]&0xffff) )/2,XtransImage.maxValue);

				image.data[green14-1]=XtransImage.getData(((image.data[green14-image.rowStride-1]&0xffff) + (image.data[green14+image.rowStride-1]&0xffff) )/2,XtransImage.maxValue);

				image.data[green15-1]=XtransImage.getData(((image.data[green15-image.pixelStride-1]&0xffff) + (image.data[green15+image.pixelStride-1]&0xffff) )/2,XtransImage.maxValue);

				// The element above the green sample uses the other axis at each site, so green4
				// and green15 take it from above and below, and green5 and green14 take it from
				// left and right.
				image.data[green4+1]=XtransImage.getData(((image.data[green4-image.rowStride+1]&0xffff) + (image.data[green4+image.rowStride+1]&0xffff) )/2,XtransImage.maxValue);
				image.data[green5+1]=XtransImage.getData(((image.data[green5-image.pixelStride+1]&0xffff) + (image.data[green5+image.pixelStride+1]&0xffff) )/2,XtransImage.maxValue);
				
				image.data[green14+1]=XtransImage.getData(((image.data[green14-image.pixelStride+1]&0xffff) + (image.data[green14+image.pixelStride+1]&0xffff) )/2,XtransImage.maxValue);
				
				image.data[green15+1]=XtransImage.getData(((image.data[green15-image.rowStride+1]&0xffff) + (image.data[green15+image.rowStride+1]&0xffff) )/2,XtransImage.maxValue);

			}
			
			// Checked once per row of tiles rather than once per tile, so a cancel takes effect
			// after at most one more tile row of work.
			if (isCancelled())
				return null;
			
		}
		
		// blue at the red sites and red at the blue sites
		for(int n=startRow; n<endRow; n+=6){//rows

			// This pass starts only after the first pass has covered every tile in the band, so
			// reads that reach into neighbouring tiles see any values that pass wrote there.
			int rowStart= n*image.rowStride;

			for(int m=6*image.pixelStride; m<(image.rowStride-6*image.pixelStride); m+=6*image.pixelStride){//columns

				int tile=m+rowStart;
				int red0=tile+image.redOffset0;
				int red1=tile+image.redOffset1;
				int red2=tile+image.redOffset2;
				int red3=tile+image.redOffset3;
				int red4=tile+image.redOffset4;
				int red5=tile+image.redOffset5;
				int red6=tile+image.redOffset6;
				int red7=tile+image.redOffset7;
				int blue0=tile+image.blueOffset0;
				int blue1=tile+image.blueOffset1;
				int blue2=tile+image.blueOffset2;
				int blue3=tile+image.blueOffset3;
				int blue4=tile+image.blueOffset4;
				int blue5=tile+image.blueOffset5;
				int blue6=tile+image.blueOffset6;
				int blue7=tile+image.blueOffset7;

				int green0=tile+image.greenOffset0;
				int green1=tile+image.greenOffset1;
				int green2=tile+image.greenOffset2;
				int green3=tile+image.greenOffset3;
				int green4=tile+image.greenOffset4;
				int green5=tile+image.greenOffset5;
				int green6=tile+image.greenOffset6;
				int green7=tile+image.greenOffset7;
				int green8=tile+image.greenOffset8;
				int green9=tile+image.greenOffset9;
				int green10=tile+image.greenOffset10;
				int green11=tile+image.greenOffset11;
				int green12=tile+image.greenOffset12;
				int green13=tile+image.greenOffset13;
				int green14=tile+image.greenOffset14;
				int green15=tile+image.greenOffset15;
				int green16=tile+image.greenOffset16;
				int green17=tile+image.greenOffset17;
				int green18=tile+image.greenOffset18;
				int green19=tile+image.greenOffset19;

				// Red at each blue site (the element two below the blue offset) and blue at each
				// red site (two above the red offset). Each is an unweighted mean of the same
				// element in two opposite neighbours, left and right or above and below depending
				// on the site. Division truncates, so 301 and 302 give 301.
				image.data[blue3-2]=XtransImage.getData(((image.data[blue3-2-image.rowStride]&0xffff) + (image.data[blue3-2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue1-2]=XtransImage.getData(((image.data[blue1-2-image.pixelStride]&0xffff) + (image.data[blue1-2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue2-2]=XtransImage.getData(((image.data[blue2-2-image.pixelStride]&0xffff) + (image.data[blue2-2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue0-2]=XtransImage.getData(((image.data[blue0-2-image.rowStride]&0xffff) + (image.data[blue0-2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue6-2]=XtransImage.getData(((image.data[blue6-2-image.pixelStride]&0xffff) + (image.data[blue6-2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue5-2]=XtransImage.getData(((image.data[blue5-2-image.pixelStride]&0xffff) + (image.data[blue5-2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue4-2]=XtransImage.getData(((image.data[blue4-2-image.rowStride]&0xffff) + (image.data[blue4-2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[blue7-2]=XtransImage.getData(((image.data[blue7-2-image.rowStride]&0xffff) + (image.data[blue7-2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red2+2]=XtransImage.getData(((image.data[red2+2-image.pixelStride]&0xffff) + (image.data[red2+2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red1+2]=XtransImage.getData(((image.data[red1+2-image.pixelStride]&0xffff) + (image.data[red1+2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red4+2]=XtransImage.getData(((image.data[red4+2-image.rowStride]&0xffff) + (image.data[red4+2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red7+2]=XtransImage.getData(((image.data[red7+2-image.rowStride]&0xffff) + (image.data[red7+2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red0+2]=XtransImage.getData(((image.data[red0+2-image.rowStride]&0xffff) + (image.data[red0+2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red3+2]=XtransImage.getData(((image.data[red3+2-image.rowStride]&0xffff) + (image.data[red3+2+image.rowStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red5+2]=XtransImage.getData(((image.data[red5+2-image.pixelStride]&0xffff) + (image.data[red5+2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);
				image.data[red6+2]=XtransImage.getData(((image.data[red6+2-image.pixelStride]&0xffff) + (image.data[red6+2+image.pixelStride]&0xffff) )/2,XtransImage.maxValue);

			}		
			
			// Returning here skips the rest of this pass and all of the third pass.
			if (isCancelled())
				return null;
		}
		
		// red and blue at the remaining green sites
		for(int n=startRow; n<endRow; n+=6){//rows

			// The third pass likewise runs only once the second has covered the whole band.
			int rowStart= n*image.rowStride;

			for(int m=6*image.pixelStride; m<(image.rowStride-6*image.pixelStride); m+=6*image.pixelStride){//columns

				int tile=m+rowStart;
				int red0=tile+image.redOffset0;
				int red1=tile+image.redOffset1;
				int red2=tile+image.redOffset2;
				int red3=tile+image.redOffset3;
				int red4=tile+image.redOffset4;
				int red5=tile+image.redOffset5;
				int red6=tile+image.redOffset6;
				int red7=tile+image.redOffset7;
				int blue0=tile+image.blueOffset0;
				int blue1=tile+image.blueOffset1;
				int blue2=tile+image.blueOffset2;
				int blue3=tile+image.blueOffset3;
				int blue4=tile+image.blueOffset4;
				int blue5=tile+image.blueOffset5;
				int blue6=tile+image.blueOffset6;
				int blue7=tile+image.blueOffset7;

				int green0=tile+image.greenOffset0;
				int green1=tile+image.greenOffset1;
				int green2=tile+image.greenOffset2;
				int green3=tile+image.greenOffset3;
				int green4=tile+image.greenOffset4;
				int green5=tile+image.greenOffset5;
				int green6=tile+image.greenOffset6;
				int green7=tile+image.greenOffset7;
				int green8=tile+image.greenOffset8;
				int green9=tile+image.greenOffset9;
				int green10=tile+image.greenOffset10;
				int green11=tile+image.greenOffset11;
				int green12=tile+image.greenOffset12;
				int green13=tile+image.greenOffset13;
				int green14=tile+image.greenOffset14;
				int green15=tile+image.greenOffset15;
				int green16=tile+image.greenOffset16;
				int green17=tile+image.greenOffset17;
				int green18=tile+image.greenOffset18;
				int green19=tile+image.greenOffset19;

				// Red and blue at the sixteen green sites the first pass left alone, each weighted
				// 2, 2, 1, 1 for a total of 6. The two nearest neighbours, on adjacent sides,
				// count double, and the two neighbours two steps away on the other two sides count
				// once. In this group the near neighbours are above and to the left. Example:
				// 2*100 + 2*200 + 300 + 400 = 1300, which truncates to 216.
				image.data[green7-1]=XtransImage.getData(((2*(image.data[green7-1-image.rowStride]&0xffff) + 2*(image.data[green7-1-image.pixelStride]&0xffff) + (image.data[green7-1+2*image.rowStride]&0xffff) + (image.data[green7-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green19-1]=XtransImage.getData(((2*(image.data[green19-1-image.rowStride]&0xffff) + 2*(image.data[green19-1-image.pixelStride]&0xffff) + (image.data[green19-1+2*image.rowStride]&0xffff) + (image.data[green19-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green17-1]=XtransImage.getData(((2*(image.data[green17-1-image.rowStride]&0xffff) + 2*(image.data[green17-1-image.pixelStride]&0xffff) + (image.data[green17-1+2*image.rowStride]&0xffff) + (image.data[green17-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green9-1]=XtransImage.getData(((2*(image.data[green9-1-image.rowStride]&0xffff) + 2*(image.data[green9-1-image.pixelStride]&0xffff) + (image.data[green9-1+2*image.rowStride]&0xffff) + (image.data[green9-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				// In this group the near neighbours are to the left and below, and the far ones
				// are two rows up and two pixels right.
				image.data[green11-1]=XtransImage.getData((((image.data[green11-1-2*image.rowStride]&0xffff) + 2*(image.data[green11-1-image.pixelStride]&0xffff) + 2*(image.data[green11-1+image.rowStride]&0xffff) + (image.data[green11-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green1-1]=XtransImage.getData((((image.data[green1-1-2*image.rowStride]&0xffff) + 2*(image.data[green1-1-image.pixelStride]&0xffff) + 2*(image.data[green1-1+image.rowStride]&0xffff) + (image.data[green1-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green3-1]=XtransImage.getData((((image.data[green3-1-2*image.rowStride]&0xffff) + 2*(image.data[green3-1-image.pixelStride]&0xffff) + 2*(image.data[green3-1+image.rowStride]&0xffff) + (image.data[green3-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green13-1]=XtransImage.getData((((image.data[green13-1-2*image.rowStride]&0xffff) + 2*(image.data[green13-1-image.pixelStride]&0xffff) + 2*(image.data[green13-1+image.rowStride]&0xffff) + (image.data[green13-1+2*image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				// In this group the near neighbours are below and to the right, and the far ones
				// are two rows up and two pixels left.
				image.data[green12-1]=XtransImage.getData((((image.data[green12-1-2*image.rowStride]&0xffff) + (image.data[green12-1-2*image.pixelStride]&0xffff) + 2*(image.data[green12-1+image.rowStride]&0xffff) + 2*(image.data[green12-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green2-1]=XtransImage.getData((((image.data[green2-1-2*image.rowStride]&0xffff) + (image.data[green2-1-2*image.pixelStride]&0xffff) + 2*(image.data[green2-1+image.rowStride]&0xffff) + 2*(image.data[green2-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green0-1]=XtransImage.getData((((image.data[green0-1-2*image.rowStride]&0xffff) + (image.data[green0-1-2*image.pixelStride]&0xffff) + 2*(image.data[green0-1+image.rowStride]&0xffff) + 2*(image.data[green0-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green10-1]=XtransImage.getData((((image.data[green10-1-2*image.rowStride]&0xffff) + (image.data[green10-1-2*image.pixelStride]&0xffff) + 2*(image.data[green10-1+image.rowStride]&0xffff) + 2*(image.data[green10-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				// In this group the near neighbours are above and to the right, and the far ones
				// are two pixels left and two rows down.
				image.data[green8-1]=XtransImage.getData(((2*(image.data[green8-1-image.rowStride]&0xffff) + (image.data[green8-1-2*image.pixelStride]&0xffff) + (image.data[green8-1+2*image.rowStride]&0xffff) + 2*(image.data[green8-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green18-1]=XtransImage.getData(((2*(image.data[green18-1-image.rowStride]&0xffff) + (image.data[green18-1-2*image.pixelStride]&0xffff) + (image.data[green18-1+2*image.rowStride]&0xffff) + 2*(image.data[green18-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green6-1]=XtransImage.getData(((2*(image.data[green6-1-image.rowStride]&0xffff) + (image.data[green6-1-2*image.pixelStride]&0xffff) + (image.data[green6-1+2*image.rowStride]&0xffff) + 2*(image.data[green6-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);
				image.data[green16-1]=XtransImage.getData(((2*(image.data[green16-1-image.rowStride]&0xffff) + (image.data[green16-1-2*image.pixelStride]&0xffff) + (image.data[green16-1+2*image.rowStride]&0xffff) + 2*(image.data[green16-1+image.pixelStride]&0xffff) )/6),XtransImage.maxValue);

				// The element above each green sample uses the same stencil as the element below
				// it at that site, so both missing colours at a green site are weighted the same
				// way.
				image.data[green7+1]=XtransImage.getData(((2*(image.data[green7+1-image.rowStride]&0xffff) + 2*(image.data[green7+1-image.pixelStride]&0xffff) + (image.data[green7+1+2*image.rowStride]&0xffff) + (image.data[green7+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green19+1]=XtransImage.getData(((2*(image.data[green19+1-image.rowStride]&0xffff) + 2*(image.data[green19+1-image.pixelStride]&0xffff) + (image.data[green19+1+2*image.rowStride]&0xffff) + (image.data[green19+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green17+1]=XtransImage.getData(((2*(image.data[green17+1-image.rowStride]&0xffff) + 2*(image.data[green17+1-image.pixelStride]&0xffff) + (image.data[green17+1+2*image.rowStride]&0xffff) + (image.data[green17+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green9+1]=XtransImage.getData(((2*(image.data[green9+1-image.rowStride]&0xffff) + 2*(image.data[green9+1-image.pixelStride]&0xffff) + (image.data[green9+1+2*image.rowStride]&0xffff) + (image.data[green9+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green11+1]=XtransImage.getData((((image.data[green11+1-2*image.rowStride]&0xffff) + 2*(image.data[green11+1-image.pixelStride]&0xffff) + 2*(image.data[green11+1+image.rowStride]&0xffff) + (image.data[green11+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green1+1]=XtransImage.getData((((image.data[green1+1-2*image.rowStride]&0xffff) + 2*(image.data[green1+1-image.pixelStride]&0xffff) + 2*(image.data[green1+1+image.rowStride]&0xffff) + (image.data[green1+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green3+1]=XtransImage.getData((((image.data[green3+1-2*image.rowStride]&0xffff) + 2*(image.data[green3+1-image.pixelStride]&0xffff) + 2*(image.data[green3+1+image.rowStride]&0xffff) + (image.data[green3+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green13+1]=XtransImage.getData((((image.data[green13+1-2*image.rowStride]&0xffff) + 2*(image.data[green13+1-image.pixelStride]&0xffff) + 2*(image.data[green13+1+image.rowStride]&0xffff) + (image.data[green13+1+2*image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green12+1]=XtransImage.getData((((image.data[green12+1-2*image.rowStride]&0xffff) + (image.data[green12+1-2*image.pixelStride]&0xffff) + 2*(image.data[green12+1+image.rowStride]&0xffff) + 2*(image.data[green12+1+image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green2+1]=XtransImage.getData((((image.data[green2+1-2*image.rowStride]&0xffff) + (image.data[green2+1-2*image.pixelStride]&0xffff) + 2*(image.data[green2+1+image.rowStride]&0xffff) + 2*(image.data[green2+1+image.pixelStride]&0xffff))/6),XtransImage.maxValue);
				image.data[green0+1]=XtransImage.getData((((image.data[green0+1-2*image.rowStride]&0xffff) + (image.data[green0+1-2*image.pixelStride]&0xffff) + 2*(image.data[green0+1+image.rowStride]&0xffff) + 2*(image.data[green0+1+image.pixelStride]&0XFFFF))/6),XtransImage.maxValue);
				image.data[green10+1]=XtransImage.getData((((image.data[green10+1-2*image.rowStride]&0xffff) + (image.data[green10+1-2*image.pixelStride]&0xffff) + 2*(image.data[green10+1+image.rowStride]&0xffff) + 2*(image.data[green10+1+image.pixelStride]&0XFFFF))/6),XtransImage.maxValue);
				image.data[green8+1]=XtransImage.getData(((2*(image.data[green8+1-image.rowStride]&0xffff) + (image.data[green8+1-2*image.pixelStride]&0xffff) + (image.data[green8+1+2*image.rowStride]&0xffff) + 2*(image.data[green8+1+image.pixelStride]&0XFFFF))/6),XtransImage.maxValue);
				image.data[green18+1]=XtransImage.getData(((2*(image.data[green18+1-image.rowStride]&0xffff) + (image.data[green18+1-2*image.pixelStride]&0xffff) + (image.data[green18+1+2*image.rowStride]&0xffff) + 2*(image.data[green18+1+image.pixelStride]&0XFFFF))/6),XtransImage.maxValue);
				image.data[green6+1]=XtransImage.getData(((2*(image.data[green6+1-image.rowStride]&0xffff) + (image.data[green6+1-2*image.pixelStride]&0xffff) + (image.data[green6+1+2*image.rowStride]&0xffff) + 2*(image.data[green6+1+image.pixelStride]&0XFFFF))/6),XtransImage.maxValue);
				image.data[green16+1]=XtransImage.getData(((2*(image.data[green16+1-image.rowStride]&0xffff) + (image.data[green16+1-2*image.pixelStride]&0xffff) + (image.data[green16+1+2*image.rowStride]&0xffff) + 2*(image.data[green16+1+image.pixelStride]&0XFFFF))/6),XtransImage.maxValue);

			}
			
			// Same per-tile-row cancellation check as in the earlier passes.
			if (isCancelled())
				return null;
		}	

		// A worker cancelled at this point returns without reporting progress 100.
		if (isCancelled())
			return null;
		
		// Reaching 100 means all three passes have covered every tile of the band.
		setProgress(100);
		return null;
	}

	/**
	 * Methods that are run on EventDispatchThread to get data from this
	 * background worker thread
	 */
	@Override
	public void done() {
		// get() returns the null result or rethrows, wrapped in ExecutionException, whatever
		// demosaic threw. Only that case is reported; cancellation and interruption end silently.
		try {
			get();//Call get to make sure there were no exceptions during the calculation
		} catch (InterruptedException e) {
			//ignore
		} catch (ExecutionException e) {
			// The report is labelled with this class's name, so failures from this worker can be
			// told apart from others.
			ErrorReporter.report(e,new String("ShortBilinearXtransDemosaicWorker"));
		} catch (CancellationException e) {
			//ignore
		}
	}

	/**
	 * Runs on the SwingWorker background thread once the worker is executed. done follows on the
	 * event dispatch thread after it returns or after the worker is cancelled.
	 */
	@Override
	protected Void doInBackground() {
		return demosaic();
	}

}
