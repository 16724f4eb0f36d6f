package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Applies the same threshold and curve mapping as encoding, but writes back into images[1] in
 * place. Each sample is read and overwritten at the same position, so the order within the band
 * does not matter.
 */
class DensityDecodeWorker 
  extends SwingWorker {
  
  final DensityCurve owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to apply Density Curve decoding to a range of rows (y). startRow is
  //  the first row to work on, endRow is the last row (exclusive)
  public DensityDecodeWorker(DensityCurve owner, int startRow, int endRow) {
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
    return decodeRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  MAIN segment of Density Curve decoding
  //    Remaps image samples by the density curve and writes them back
  //    to the image.
  //    Run on a background thread
  protected Void decodeRows() {
    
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

        // setSample receives a double; on an integer raster the fraction is lost.
        for (int channel = 0; channel < owner.channels; ++channel) {

          //  Calculate density curve mapping factor from value of channel
          density = ((BufferedImage) owner.images[1])
                  .getRaster().getSampleDouble(x, y, channel);
          
          //  Clamp overly dark pixels to density 0
          if (density <= owner.lowThreshold) { density = 0.0; } 
          
          //  Clamp overly bright pixels to density MAX VALUE
          else if (density >= owner.highThreshold) { 
            density = owner.maxValue; 
          } 

          //  Normal pixels: Scale luminance by density curve
          else {

            //  Remap density back to linear amounts for logarithmic encoding
            density = (density - owner.lowThreshold) / owner.range;
            // With sample 640, lowThreshold 0, range 1000 and gamma 2, this gives 0.64^0.5 = 0.8.
            // A scale of 0.5 then makes it 1.6.
            density = DensityCurve.power(density, (1.0 / owner.gamma));
            // A scale below 1 can push the value past maxValue, hence the clamp that follows.
            // Threshold results are stored unclamped.
            density = density / owner.scale;

            //  Clamp output to within range
            density = DensityCurve.clamp(density, owner.maxValue);
            
          }

          //  Write tone-mapped color back to channel
          ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, channel, density);

        } // for(channel)
      } // for(x)
      
      //  Notify progress
      setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );
      
    } // for(y)
    
  
    
    //  Done - notify 100%
    setProgress(100);
    
    return null;
  } // decodeRows()
  
} // CLASS: DensityDecodeWorker
