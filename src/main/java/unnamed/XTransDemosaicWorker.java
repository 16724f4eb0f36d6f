package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker that fills in green estimates for the half-open row range [startRow, endRow) of a
 * shared image. It works in 6x6 tiles and makes two full sweeps: a weighted-mean pass followed by
 * a gradient-directed pass.
 */
class XTransDemosaicWorker extends SwingWorker<Void,Void>
{ 
  /**
   * The constructor sets both bounds once, clamped to the six-row border, and they do not change
   * afterwards.
   */
  private int startRow,endRow; 
  /**
   * The worker does not own this image. Its data array is overwritten in place.
   */
  final DoubleXTransDemosaic image;

  XTransDemosaicWorker(DoubleXTransDemosaic image, int startRow, int endRow) 
  { 
	super();
    this.image = image;
    this.startRow  = startRow;
    // The row loop steps by 6 from startRow, so startRow fixes where every 6-row tile begins
    // relative to the per-layout offsets. A startRow of 7 would shift every tile down by one row.
    // Rows below 6 and from height-6 up are never written, which leaves room for stencils that
    // reach two rows past each tile position.
    if (this.startRow < 6) this.startRow = 6;
    this.endRow    = endRow;
    // Example: height 100, startRow 0 and endRow 100 give the range 6 to 94, so bands start at
    // rows 6, 12, ..., 90. If clamping leaves endRow at or below startRow, no band runs and the
    // worker only reports progress 1 and then 100.
    if (this.endRow > image.height-6) this.endRow = image.height-6;
  }
  
  /**
   * This runs off the event dispatch thread and modifies image.data in place. Anything reading the
   * data during the run sees a mix of old and new values.
   */
  @Override
  protected Void doInBackground() 
  {	  
	// demosaicGreen returns null on every path, so the Void result carries nothing. Failures reach
	// done() only as exceptions.
	return demosaicGreen();
  }
  
  // called when the SwingWorker is done
  @Override
  public void done() 
  {
	// done() runs on the event dispatch thread after doInBackground returns, throws or is
	// cancelled. get() is the only place an exception thrown by doInBackground becomes visible.
	try 
	{
	  // the get method retrieves any exceptions that occurred while executing doInBackground
	  // that would not otherwise be reported
	  get();
	}
	catch (InterruptedException e) 
	{
	  // ignored
	}
	catch (ExecutionException e) 
	{ 
	  // The ExecutionException wraps whatever doInBackground threw, and it is reported under a
	  // fixed label string.
	  ErrorReporter.report( e,  new String("DoubleAdaptiveXTransGreenDemosaicWorker") );
	}
	catch (CancellationException e)
	{ 
	  // this exception is not a problem, the worker has been cancelled
	}	 
	
	return;
  }
  
  /*********************************************************************
  *
  *     Demosaicing methods
  *
  *********************************************************************/
  
  protected Void demosaicGreen()
  {
    int i,j;
    // v and h are recomputed for every position in the second sweep. Nothing carries over between
    // positions.
    double v,h;
	    
    // abort the demosaicing if the SwingWorker has been cancelled
    if (isCancelled()) return null;
    
    // Progress is reported only as 1 here and as 100 at the end. Cancellation is polled once per
    // 6-row band in each sweep, so a cancelled worker returns with some bands changed and others
    // not.
    setProgress(1);  
	    
    // interpolate green values from the weighted neighbours
	for (i=startRow;i<endRow;i+=6)
	{      
	  // Example: row 12 with rowStride 300 starts at index 3600.
	  final int rowStart = i*image.rowStride;
		    
	  // Columns run in whole 6-pixel tiles and skip 6 pixels at each side, matching the row clamp.
	  // Example: colStep 3 and rowStride 300 give j = 18, 36, ..., 270, so tiles start at pixel
	  // columns 6 to 90.
	  for (j=6*image.colStep;j<image.rowStride-6*image.colStep;j+=6*image.colStep)	      
      {
        // With j = 18 the tile origin is 3618, and every offset below is added to it.
        final int offset = rowStart + j; 
	      
	    // Positions inside the tile come from the image's offsets. The -1, +1 and -2 applied to
	    // them below choose the index that is written, and neighbours are read at multiples of
	    // colStep and rowStride from that index.
	    final int rbg00  = offset + image.offsetA;
	    final int rbg01  = offset + image.offsetB;
	    final int rbg10  = offset + image.offsetC;
	    final int rbg11  = offset + image.offsetD;
	    final int rbrp00 = offset + image.offsetE;
	    final int rbrp01 = offset + image.offsetF;
	    final int rbrp10 = offset + image.offsetG;
	    final int rbrp11 = offset + image.offsetH;
	    
	    // gh0, gv0, gv1 and gh1 are used only in this first sweep. Their two-neighbour means along
	    // one axis run after all the weighted estimates of the tile.
	    final int gh0    = offset + image.horizontalOffset1;
	    final int gv0    = offset + image.verticalOffset1;
	    final int gv1    = offset + image.verticalOffset2;
	    final int gh1    = offset + image.horizontalOffset2;
	      
	    // Each weighted estimate in this sweep uses three neighbours one step away with weight 2
	    // and one neighbour two steps away with weight 1, divided by the weight total 7, so a flat
	    // area keeps its level. Example: four neighbours of 0.5 give (2+2+2+1)*0.5/7 = 0.5. The
	    // far neighbour changes side and axis from position to position.
	    final int g00    = offset + image.offsetI;
	    final int g01    = offset + image.offsetJ;
	    final int g10    = offset + image.offsetK;
	    final int g11    = offset + image.offsetL;
	    final int r00    = offset + image.offsetM;
	    final int r01    = offset + image.offsetN;
	    final int r10    = offset + image.offsetO;
	    final int r11    = offset + image.offsetP;
 	      
	    // green values for g00
	    image.data[g00-1]   = XTransImage.limit((2.0*image.data[g00-1-image.colStep] + 2.0*image.data[g00-1+image.colStep] + 2.0*image.data[g00-1+image.rowStride] + image.data[g00-1-2*image.rowStride])/7.0,1.0);
	    // green values for rbg00
	    image.data[rbg00+1] = XTransImage.limit((2.0*image.data[rbg00+1-image.colStep] + 2.0*image.data[rbg00+1+image.colStep] + 2.0*image.data[rbg00+1+image.rowStride] + image.data[rbg00+1-2*image.rowStride])/7.0,1.0);
	    // green values for rbg01
	    image.data[rbg01+1] = XTransImage.limit((image.data[rbg01+1-2*image.colStep] + 2.0*image.data[rbg01+1+image.colStep] + 2.0*image.data[rbg01+1+image.rowStride] + 2.0*image.data[rbg01+1-image.rowStride])/7.0,1.0);
	    // green values for rbg10
	    image.data[rbg10+1] = XTransImage.limit((2.0*image.data[rbg10+1-image.colStep] + image.data[rbg10+1+2*image.colStep] + 2.0*image.data[rbg10+1+image.rowStride] + 2.0*image.data[rbg10+1-image.rowStride])/7.0,1.0);
	    // green values for g01
	    image.data[g01-1]   = XTransImage.limit((image.data[g01-1-2*image.colStep] + 2.0*image.data[g01-1+image.colStep] + 2.0*image.data[g01-1+image.rowStride] + 2.0*image.data[g01-1-image.rowStride])/7.0,1.0);
	    // green values for g10
	    image.data[g10-1]   = XTransImage.limit((2.0*image.data[g10-1-image.colStep] + image.data[g10-1+2*image.colStep] + 2.0*image.data[g10-1+image.rowStride] + 2.0*image.data[g10-1-image.rowStride])/7.0,1.0);
	    // green values for g11
	    image.data[g11-1]   = XTransImage.limit((2.0*image.data[g11-1-image.colStep] + 2.0*image.data[g11-1+image.colStep] + image.data[g11-1+2*image.rowStride] + 2.0*image.data[g11-1-image.rowStride])/7.0,1.0);
	    // green values for rbg11
	    image.data[rbg11+1] = XTransImage.limit((2.0*image.data[rbg11+1-image.colStep] + 2.0*image.data[rbg11+1+image.colStep] + image.data[rbg11+1+2*image.rowStride] + 2.0*image.data[rbg11+1-image.rowStride])/7.0,1.0);
	    // green values for rbrp00
	    image.data[rbrp00+1] = XTransImage.limit((2.0*image.data[rbrp00+1-image.colStep] + 2.0*image.data[rbrp00+1+image.colStep] + 2.0*image.data[rbrp00+1+image.rowStride] + image.data[rbrp00+1-2*image.rowStride])/7.0,1.0);
	    // green values for r00
	    image.data[r00-1]   = XTransImage.limit((2.0*image.data[r00-1-image.colStep] + 2.0*image.data[r00-1+image.colStep] + 2.0*image.data[r00-1+image.rowStride] + image.data[r00-1-2*image.rowStride])/7.0,1.0);
	    // green values for r01
	    image.data[r01-1]   = XTransImage.limit((image.data[r01-1-2*image.colStep] + 2.0*image.data[r01-1+image.colStep] + 2.0*image.data[r01-1+image.rowStride] + 2.0*image.data[r01-1-image.rowStride])/7.0,1.0);
	    // green values for r10
	    image.data[r10-1]   = XTransImage.limit((2.0*image.data[r10-1-image.colStep] + image.data[r10-1+2*image.colStep] + 2.0*image.data[r10-1+image.rowStride] + 2.0*image.data[r10-1-image.rowStride])/7.0,1.0);
	    // green values for rbrp01
	    image.data[rbrp01+1] = XTransImage.limit((image.data[rbrp01+1-2*image.colStep] + 2.0*image.data[rbrp01+1+image.colStep] + 2.0*image.data[rbrp01+1+image.rowStride] + 2.0*image.data[rbrp01+1-image.rowStride])/7.0,1.0);
	    // green values for rbrp10
	    image.data[rbrp10+1] = XTransImage.limit((2.0*image.data[rbrp10+1-image.colStep] + image.data[rbrp10+1+2*image.colStep] + 2.0*image.data[rbrp10+1+image.rowStride] + 2.0*image.data[rbrp10+1-image.rowStride])/7.0,1.0);
	    // green values for rbrp11
	    image.data[rbrp11+1] = XTransImage.limit((2.0*image.data[rbrp11+1-image.colStep] + 2.0*image.data[rbrp11+1+image.colStep] + image.data[rbrp11+1+2*image.rowStride] + 2.0*image.data[rbrp11+1-image.rowStride])/7.0,1.0);
	    // green values for r11
	    image.data[r11-1]   = XTransImage.limit((2.0*image.data[r11-1-image.colStep] + 2.0*image.data[r11-1+image.colStep] + image.data[r11-1+2*image.rowStride] + 2.0*image.data[r11-1-image.rowStride])/7.0,1.0);
	      
	    // values along the horizontal axis
	    image.data[gh0-1]   = XTransImage.limit(0.5*(image.data[gh0-image.colStep-1]+image.data[gh0+image.colStep-1]),1.0);
	    // values along the vertical axis
	    image.data[gv0-1]   = XTransImage.limit(0.5*(image.data[gv0-image.rowStride-1]+image.data[gv0+image.rowStride-1]),1.0);
	    // values along the vertical axis
	    image.data[gv1-1]   = XTransImage.limit(0.5*(image.data[gv1-image.rowStride-1]+image.data[gv1+image.rowStride-1]),1.0);
	    // values along the horizontal axis
	    image.data[gh1-1]   = XTransImage.limit(0.5*(image.data[gh1-image.colStep-1]+image.data[gh1+image.colStep-1]),1.0);
      } 
	    
      // abort the demosaicing if the SwingWorker has been cancelled
      if (isCancelled()) return null;
    }
	   
	// This second sweep must stay a separate loop that starts only after the first has finished
	// every band. Its gradient terms read 2*data[x] at the very positions the first sweep wrote,
	// and its neighbours in the rows above and below belong to earlier or later bands. Merging the
	// loops would let some reads see positions the first sweep had not yet filled.
	for (i=startRow;i<endRow;i+=6)
    {
      // pre-calculate the pixel offset
      final int rowStart = i*image.rowStride;
	
      // This is the same column range as the first sweep, so both sweeps visit exactly the same
      // tiles.
      for (j=6*image.colStep;j<image.rowStride-6*image.colStep;j+=6*image.colStep)
      {
        // pre-calculate the pixel offset
        final int offset = rowStart + j; 
	      
	    final int rbg00  = offset + image.offsetA;
	    final int rbg01  = offset + image.offsetB;
	    final int rbg10  = offset + image.offsetC;
	    final int rbg11  = offset + image.offsetD;
	    final int rbrp00 = offset + image.offsetE;
	    final int rbrp01 = offset + image.offsetF;
	    final int rbrp10 = offset + image.offsetG;
	    final int rbrp11 = offset + image.offsetH;
	      
	    // The second sweep re-estimates the same sixteen positions the first sweep filled with
	    // weighted means (rb* at +1, g and r at -1), replacing those estimates. The -2 positions
	    // next to g00..g11 and r00..r11 are filled last in each tile by a two-neighbour mean along
	    // one axis.
	    final int g00    = offset + image.offsetI;
	    final int g01    = offset + image.offsetJ;
	    final int g10    = offset + image.offsetK;
	    final int g11    = offset + image.offsetL;
	    final int r00    = offset + image.offsetM;
	    final int r01    = offset + image.offsetN;
	    final int r10    = offset + image.offsetO;
	    final int r11    = offset + image.offsetP;
      	      
	    // green values for rbg00
	    v = Math.abs(image.data[rbg00-image.colStep+1]-image.data[rbg00+image.colStep+1]) + Math.abs(2*image.data[rbg00+1]-image.data[rbg00+1-2*image.colStep]-image.data[rbg00+1+2*image.colStep]);
	    // v sums the change across columns (steps of colStep) and h the change across rows (steps
	    // of rowStride). The pixel is then averaged along the direction with the smaller change.
	    // Example: left 0.2, right 0.6, centre 0.4 and both pixels two columns away 0.4 give v =
	    // 0.4 + |0.8 - 0.8| = 0.4. If the column above and below is flat at 0.4, h = 0, so v > h
	    // and the top/bottom mean 0.4 is used.
	    h = Math.abs(image.data[rbg00-image.rowStride+1]-image.data[rbg00+image.rowStride+1]) + Math.abs(2*image.data[rbg00+1]-image.data[rbg00+1-2*image.rowStride]-image.data[rbg00+1+2*image.rowStride]);
	    // Only exact equality, including both sums being zero in a flat area, falls through to the
	    // four-neighbour mean.
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbg00+1] = XTransImage.clamp(0.5*(image.data[rbg00-image.rowStride+1]+image.data[rbg00+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbg00+1] = XTransImage.clamp(0.5*(image.data[rbg00-image.colStep+1]+image.data[rbg00+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbg00+1] = XTransImage.clamp(0.25*(image.data[rbg00-image.rowStride+1]+image.data[rbg00+image.rowStride+1]+image.data[rbg00-image.colStep+1]+image.data[rbg00+image.colStep+1]));
	      
	    // green values for rbg01
	    v = Math.abs(image.data[rbg01-image.colStep+1]-image.data[rbg01+image.colStep+1]) + Math.abs(2*image.data[rbg01+1]-image.data[rbg01+1-2*image.colStep]-image.data[rbg01+1+2*image.colStep]);
	    h = Math.abs(image.data[rbg01-image.rowStride+1]-image.data[rbg01+image.rowStride+1]) + Math.abs(2*image.data[rbg01+1]-image.data[rbg01+1-2*image.rowStride]-image.data[rbg01+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbg01+1] = XTransImage.clamp(0.5*(image.data[rbg01-image.rowStride+1]+image.data[rbg01+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbg01+1] = XTransImage.clamp(0.5*(image.data[rbg01-image.colStep+1]+image.data[rbg01+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbg01+1] = XTransImage.clamp(0.25*(image.data[rbg01-image.rowStride+1]+image.data[rbg01+image.rowStride+1]+image.data[rbg01-image.colStep+1]+image.data[rbg01+image.colStep+1]));
	         
	    // green values for rbg10
	    v = Math.abs(image.data[rbg10-image.colStep+1]-image.data[rbg10+image.colStep+1]) + Math.abs(2*image.data[rbg10+1]-image.data[rbg10+1-2*image.colStep]-image.data[rbg10+1+2*image.colStep]);
	    h = Math.abs(image.data[rbg10-image.rowStride+1]-image.data[rbg10+image.rowStride+1]) + Math.abs(2*image.data[rbg10+1]-image.data[rbg10+1-2*image.rowStride]-image.data[rbg10+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbg10+1] = XTransImage.clamp(0.5*(image.data[rbg10-image.rowStride+1]+image.data[rbg10+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbg10+1] = XTransImage.clamp(0.5*(image.data[rbg10-image.colStep+1]+image.data[rbg10+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbg10+1] = XTransImage.clamp(0.25*(image.data[rbg10-image.rowStride+1]+image.data[rbg10+image.rowStride+1]+image.data[rbg10-image.colStep+1]+image.data[rbg10+image.colStep+1]));
	      
	    // green values for rbg11
	    v = Math.abs(image.data[rbg11-image.colStep+1]-image.data[rbg11+image.colStep+1]) + Math.abs(2*image.data[rbg11+1]-image.data[rbg11+1-2*image.colStep]-image.data[rbg11+1+2*image.colStep]);
	    h = Math.abs(image.data[rbg11-image.rowStride+1]-image.data[rbg11+image.rowStride+1]) + Math.abs(2*image.data[rbg11+1]-image.data[rbg11+1-2*image.rowStride]-image.data[rbg11+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbg11+1] = XTransImage.clamp(0.5*(image.data[rbg11-image.rowStride+1]+image.data[rbg11+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbg11+1] = XTransImage.clamp(0.5*(image.data[rbg11-image.colStep+1]+image.data[rbg11+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbg11+1] = XTransImage.clamp(0.25*(image.data[rbg11-image.rowStride+1]+image.data[rbg11+image.rowStride+1]+image.data[rbg11-image.colStep+1]+image.data[rbg11+image.colStep+1]));
	      
	    // green values for rbrp00
	    v = Math.abs(image.data[rbrp00-image.colStep+1]-image.data[rbrp00+image.colStep+1]) + Math.abs(2*image.data[rbrp00+1]-image.data[rbrp00+1-2*image.colStep]-image.data[rbrp00+1+2*image.colStep]);
	    h = Math.abs(image.data[rbrp00-image.rowStride+1]-image.data[rbrp00+image.rowStride+1]) + Math.abs(2*image.data[rbrp00+1]-image.data[rbrp00+1-2*image.rowStride]-image.data[rbrp00+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbrp00+1] = XTransImage.clamp(0.5*(image.data[rbrp00-image.rowStride+1]+image.data[rbrp00+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbrp00+1] = XTransImage.clamp(0.5*(image.data[rbrp00-image.colStep+1]+image.data[rbrp00+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbrp00+1] = XTransImage.clamp(0.25*(image.data[rbrp00-image.rowStride+1]+image.data[rbrp00+image.rowStride+1]+image.data[rbrp00-image.colStep+1]+image.data[rbrp00+image.colStep+1]));
	         
	    // green values for rbrp01
	    v = Math.abs(image.data[rbrp01-image.colStep+1]-image.data[rbrp01+image.colStep+1]) + Math.abs(2*image.data[rbrp01+1]-image.data[rbrp01+1-2*image.colStep]-image.data[rbrp01+1+2*image.colStep]);
	    h = Math.abs(image.data[rbrp01-image.rowStride+1]-image.data[rbrp01+image.rowStride+1]) + Math.abs(2*image.data[rbrp01+1]-image.data[rbrp01+1-2*image.rowStride]-image.data[rbrp01+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbrp01+1] = XTransImage.clamp(0.5*(image.data[rbrp01-image.rowStride+1]+image.data[rbrp01+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbrp01+1] = XTransImage.clamp(0.5*(image.data[rbrp01-image.colStep+1]+image.data[rbrp01+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbrp01+1] = XTransImage.clamp(0.25*(image.data[rbrp01-image.rowStride+1]+image.data[rbrp01+image.rowStride+1]+image.data[rbrp01-image.colStep+1]+image.data[rbrp01+image.colStep+1]));
	      
	    // green values for rbrp10
	    v = Math.abs(image.data[rbrp10-image.colStep+1]-image.data[rbrp10+image.colStep+1]) + Math.abs(2*image.data[rbrp10+1]-image.data[rbrp10+1-2*image.colStep]-image.data[rbrp10+1+2*image.colStep]);
	    h = Math.abs(image.data[rbrp10-image.rowStride+1]-image.data[rbrp10+image.rowStride+1]) + Math.abs(2*image.data[rbrp10+1]-image.data[rbrp10+1-2*image.rowStride]-image.data[rbrp10+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbrp10+1] = XTransImage.clamp(0.5*(image.data[rbrp10-image.rowStride+1]+image.data[rbrp10+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbrp10+1] = XTransImage.clamp(0.5*(image.data[rbrp10-image.colStep+1]+image.data[rbrp10+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbrp10+1] = XTransImage.clamp(0.25*(image.data[rbrp10-image.rowStride+1]+image.data[rbrp10+image.rowStride+1]+image.data[rbrp10-image.colStep+1]+image.data[rbrp10+image.colStep+1]));
	      
	    // green values for rbrp11
	    v = Math.abs(image.data[rbrp11-image.colStep+1]-image.data[rbrp11+image.colStep+1]) + Math.abs(2*image.data[rbrp11+1]-image.data[rbrp11+1-2*image.colStep]-image.data[rbrp11+1+2*image.colStep]);
	    h = Math.abs(image.data[rbrp11-image.rowStride+1]-image.data[rbrp11+image.rowStride+1]) + Math.abs(2*image.data[rbrp11+1]-image.data[rbrp11+1-2*image.rowStride]-image.data[rbrp11+1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[rbrp11+1] = XTransImage.clamp(0.5*(image.data[rbrp11-image.rowStride+1]+image.data[rbrp11+image.rowStride+1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[rbrp11+1] = XTransImage.clamp(0.5*(image.data[rbrp11-image.colStep+1]+image.data[rbrp11+image.colStep+1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[rbrp11+1] = XTransImage.clamp(0.25*(image.data[rbrp11-image.rowStride+1]+image.data[rbrp11+image.rowStride+1]+image.data[rbrp11-image.colStep+1]+image.data[rbrp11+image.colStep+1]));
	         
	    // green values for g00
	    v = Math.abs(image.data[g00-image.colStep-1]-image.data[g00+image.colStep-1]) + Math.abs(2*image.data[g00-1]-image.data[g00-1-2*image.colStep]-image.data[g00-1+2*image.colStep]);
	    // Each result is written back into image.data at once. Any later block in this tile or a
	    // later tile whose neighbourhood covers this index reads the refined value, so reordering
	    // these blocks changes the output.
	    h = Math.abs(image.data[g00-image.rowStride-1]-image.data[g00+image.rowStride-1]) + Math.abs(2*image.data[g00-1]-image.data[g00-1-2*image.rowStride]-image.data[g00-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[g00-1] = XTransImage.clamp(0.5*(image.data[g00-image.rowStride-1]+image.data[g00+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[g00-1] = XTransImage.clamp(0.5*(image.data[g00-image.colStep-1]+image.data[g00+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[g00-1] = XTransImage.clamp(0.25*(image.data[g00-image.rowStride-1]+image.data[g00+image.rowStride-1]+image.data[g00-image.colStep-1]+image.data[g00+image.colStep-1]));
	      
	    // green values for g01
	    v = Math.abs(image.data[g01-image.colStep-1]-image.data[g01+image.colStep-1]) + Math.abs(2*image.data[g01-1]-image.data[g01-1-2*image.colStep]-image.data[g01-1+2*image.colStep]);
	    h = Math.abs(image.data[g01-image.rowStride-1]-image.data[g01+image.rowStride-1]) + Math.abs(2*image.data[g01-1]-image.data[g01-1-2*image.rowStride]-image.data[g01-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[g01-1] = XTransImage.clamp(0.5*(image.data[g01-image.rowStride-1]+image.data[g01+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[g01-1] = XTransImage.clamp(0.5*(image.data[g01-image.colStep-1]+image.data[g01+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[g01-1] = XTransImage.clamp(0.25*(image.data[g01-image.rowStride-1]+image.data[g01+image.rowStride-1]+image.data[g01-image.colStep-1]+image.data[g01+image.colStep-1]));
	      
	    // green values for g10
	    v = Math.abs(image.data[g10-image.colStep-1]-image.data[g10+image.colStep-1]) + Math.abs(2*image.data[g10-1]-image.data[g10-1-2*image.colStep]-image.data[g10-1+2*image.colStep]);
	    h = Math.abs(image.data[g10-image.rowStride-1]-image.data[g10+image.rowStride-1]) + Math.abs(2*image.data[g10-1]-image.data[g10-1-2*image.rowStride]-image.data[g10-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[g10-1] = XTransImage.clamp(0.5*(image.data[g10-image.rowStride-1]+image.data[g10+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[g10-1] = XTransImage.clamp(0.5*(image.data[g10-image.colStep-1]+image.data[g10+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[g10-1] = XTransImage.clamp(0.25*(image.data[g10-image.rowStride-1]+image.data[g10+image.rowStride-1]+image.data[g10-image.colStep-1]+image.data[g10+image.colStep-1]));
	      
	    // green values for g11
	    v = Math.abs(image.data[g11-image.colStep-1]-image.data[g11+image.colStep-1]) + Math.abs(2*image.data[g11-1]-image.data[g11-1-2*image.colStep]-image.data[g11-1+2*image.colStep]);
	    h = Math.abs(image.data[g11-image.rowStride-1]-image.data[g11+image.rowStride-1]) + Math.abs(2*image.data[g11-1]-image.data[g11-1-2*image.rowStride]-image.data[g11-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[g11-1] = XTransImage.clamp(0.5*(image.data[g11-image.rowStride-1]+image.data[g11+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[g11-1] = XTransImage.clamp(0.5*(image.data[g11-image.colStep-1]+image.data[g11+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[g11-1] = XTransImage.clamp(0.25*(image.data[g11-image.rowStride-1]+image.data[g11+image.rowStride-1]+image.data[g11-image.colStep-1]+image.data[g11+image.colStep-1]));
	      
	    // green values for r00
	    v = Math.abs(image.data[r00-image.colStep-1]-image.data[r00+image.colStep-1]) + Math.abs(2*image.data[r00-1]-image.data[r00-1-2*image.colStep]-image.data[r00-1+2*image.colStep]);
	    h = Math.abs(image.data[r00-image.rowStride-1]-image.data[r00+image.rowStride-1]) + Math.abs(2*image.data[r00-1]-image.data[r00-1-2*image.rowStride]-image.data[r00-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[r00-1] = XTransImage.clamp(0.5*(image.data[r00-image.rowStride-1]+image.data[r00+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[r00-1] = XTransImage.clamp(0.5*(image.data[r00-image.colStep-1]+image.data[r00+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[r00-1] = XTransImage.clamp(0.25*(image.data[r00-image.rowStride-1]+image.data[r00+image.rowStride-1]+image.data[r00-image.colStep-1]+image.data[r00+image.colStep-1]));
	      
	    // green values for r01
	    v = Math.abs(image.data[r01-image.colStep-1]-image.data[r01+image.colStep-1]) + Math.abs(2*image.data[r01-1]-image.data[r01-1-2*image.colStep]-image.data[r01-1+2*image.colStep]);
	    h = Math.abs(image.data[r01-image.rowStride-1]-image.data[r01+image.rowStride-1]) + Math.abs(2*image.data[r01-1]-image.data[r01-1-2*image.rowStride]-image.data[r01-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[r01-1] = XTransImage.clamp(0.5*(image.data[r01-image.rowStride-1]+image.data[r01+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[r01-1] = XTransImage.clamp(0.5*(image.data[r01-image.colStep-1]+image.data[r01+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[r01-1] = XTransImage.clamp(0.25*(image.data[r01-image.rowStride-1]+image.data[r01+image.rowStride-1]+image.data[r01-image.colStep-1]+image.data[r01+image.colStep-1]));
	      
	    // green values for r10
	    v = Math.abs(image.data[r10-image.colStep-1]-image.data[r10+image.colStep-1]) + Math.abs(2*image.data[r10-1]-image.data[r10-1-2*image.colStep]-image.data[r10-1+2*image.colStep]);
	    h = Math.abs(image.data[r10-image.rowStride-1]-image.data[r10+image.rowStride-1]) + Math.abs(2*image.data[r10-1]-image.data[r10-1-2*image.rowStride]-image.data[r10-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[r10-1] = XTransImage.clamp(0.5*(image.data[r10-image.rowStride-1]+image.data[r10+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[r10-1] = XTransImage.clamp(0.5*(image.data[r10-image.colStep-1]+image.data[r10+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[r10-1] = XTransImage.clamp(0.25*(image.data[r10-image.rowStride-1]+image.data[r10+image.rowStride-1]+image.data[r10-image.colStep-1]+image.data[r10+image.colStep-1]));
	      
	    // green values for r11
	    v = Math.abs(image.data[r11-image.colStep-1]-image.data[r11+image.colStep-1]) + Math.abs(2*image.data[r11-1]-image.data[r11-1-2*image.colStep]-image.data[r11-1+2*image.colStep]);
	    h = Math.abs(image.data[r11-image.rowStride-1]-image.data[r11+image.rowStride-1]) + Math.abs(2*image.data[r11-1]-image.data[r11-1-2*image.rowStride]-image.data[r11-1+2*image.rowStride]);
	    if (v > h)
		  // the sum of all abs. values along the horizontal axis is higher - use the average of the top and bottom pixel
		  image.data[r11-1] = XTransImage.clamp(0.5*(image.data[r11-image.rowStride-1]+image.data[r11+image.rowStride-1]));
        else 
		  if (h > v)
		    // the sum of all abs. values along the vertical axis is higher - use the average of the left and right pixel
		    image.data[r11-1] = XTransImage.clamp(0.5*(image.data[r11-image.colStep-1]+image.data[r11+image.colStep-1]));
		  else   
		    // the sum of all abs. values along the horizontal and vertical axis is even
		    image.data[r11-1] = XTransImage.clamp(0.25*(image.data[r11-image.rowStride-1]+image.data[r11+image.rowStride-1]+image.data[r11-image.colStep-1]+image.data[r11+image.colStep-1]));
	         
	    // values along the vertical axis
	    image.data[g11-2]   = XTransImage.limit(0.5*(image.data[g11-2-image.rowStride]+image.data[g11-2+image.rowStride]),1.0);
	    // values along the horizontal axis
	    image.data[g01-2]   = XTransImage.limit(0.5*(image.data[g01-2-image.colStep]+image.data[g01-2+image.colStep]),1.0);
	    // values along the horizontal axis
	    image.data[g10-2]   = XTransImage.limit(0.5*(image.data[g10-2-image.colStep]+image.data[g10-2+image.colStep]),1.0);
	    // values along the vertical axis
	    image.data[g00-2]   = XTransImage.limit(0.5*(image.data[g00-2-image.rowStride]+image.data[g00-2+image.rowStride]),1.0);
	    // values along the horizontal axis
	    image.data[r10-2]   = XTransImage.limit(0.5*(image.data[r10-2-image.colStep]+image.data[r10-2+image.colStep]),1.0);
	    // values along the horizontal axis
	    image.data[r01-2]   = XTransImage.limit(0.5*(image.data[r01-2-image.colStep]+image.data[r01-2+image.colStep]),1.0);
	    // values along the vertical axis
	    image.data[r00-2]   = XTransImage.limit(0.5*(image.data[r00-2-image.rowStride]+image.data[r00-2+image.rowStride]),1.0);
	    // values along the vertical axis
	    image.data[r11-2]   = XTransImage.limit(0.5*(image.data[r11-2-image.rowStride]+image.data[r11-2+image.rowStride]),1.0);
      }
      
      // abort the demosaicing if the SwingWorker has been cancelled
      if (isCancelled()) return null;
    }
    
    // abort the demosaicing if the SwingWorker has been cancelled
    if (isCancelled()) return null;
    
    // This point is reached only when both sweeps complete. A cancelled worker returns earlier and
    // never reports 100.
    setProgress(100);
    
    return null;
  }

}
