package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Converts one band of images[1] into floats in owner.encoded; the image itself is only read here.
 */
class DensityEncodeWorker 
  extends SwingWorker {
  
  final DensityCurve owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to apply Density Curve encoding to a range of rows (y). startRow 
  //  is the first row to work on, endRow is the last row (exclusive)
  public DensityEncodeWorker(DensityCurve owner, int startRow, int endRow) {
    this.owner = owner;
    this.startRow = startRow;
    this.endRow = endRow;
  } // CONSTRUCTOR(filter, start, end)
  
  //-----  PUBLIC METHODS  -----
  
  //  Override SwingWorker done() -- wait for the result, ignoring any
  //  exceptions thrown on the worker thread
  @Override 
  public void done() { 
    try { get(); } 
    catch (InterruptedException | ExecutionException | CancellationException e) {
      //  Just eat any exceptions
    }
  } // done()
  
  //  Override SwingWorker doInBackground()
  @Override
  protected Object doInBackground() {
    return encodeRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  MAIN segment of Density Curve encoding
  //    Converts image samples into float density values.
  //    Run on a background thread
  protected Void encodeRows() {
    
    //  Bail out immediately if already aborted
    if (isCancelled()) { return null; }
    
    //  Temporary variable to hold intermediate values as we build up
    //    statistics for final calculations
    double density;
    
    //  Notify start of work
    setProgress(1);
    
    //  Calculate conversion factors
    double divisor = endRow - startRow;
    
    //  MAIN Level mapping loops
    
    for (int y = startRow; y < endRow; ++y) {
      for (int x = 0; x < owner.width; ++x) {

        //  Bail out immediately if aborted
        if (isCancelled()) { return null; }

        // Normal samples are shifted, normalised, raised to 1/gamma and divided by scale. For
        // example, with lowThreshold 0, range 1000, gamma 2 and scale 1, a sample of 250 gives
        // 0.25^0.5 = 0.5. No clamp is applied here, and the float cast drops precision beyond
        // float.
        for (int channel = 0; channel < owner.channels; ++channel) {

          //  Calculate density curve mapping factor from value of channel
          density = ((BufferedImage) owner.images[1])
                  .getRaster().getSampleDouble(x, y, channel);
          
          //  Clamp overly dark pixels to density 0
          if (density <= owner.lowThreshold) { density = 0.0; } 
          
          //  Clamp overly bright pixels to density MAX VALUE
          else if (density >= owner.highThreshold) { 
            // Samples at or above highThreshold skip the curve and store maxValue; those at or
            // below lowThreshold store 0.
            density = owner.maxValue; 
          } 

          //  Normal pixels: Scale luminance by density curve
          else {

            //  Remap density back to linear amounts for logarithmic/gamma encoding
            density = DensityCurve.power((density - owner.lowThreshold) / owner.range,
                    (1.0 / owner.gamma)) / owner.scale;
            
          }

          //  Write tone-mapped color back to channel
          owner.encoded[channel][y][x] = (float) density;

        } // for(channel)
      } // for(x)
      
      //  Notify progress
      setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );
    } // for(y)

    
    //  Done - notify 100%
    setProgress(100);
    
    return null;
  } // encodeRows()
  
} // CLASS: DensityEncodeWorker
