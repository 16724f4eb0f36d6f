package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Band worker applying the decode curve and then the tone curve, in place in images[1], with no
 * contrast or channel mix.
 */
class DensityMapWorker 
  extends SwingWorker {
  
  final DensityCurve owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to apply Density Curve mapping to a range of rows (y). startRow is
  //  the first row to work on, endRow is the last row (exclusive)
  public DensityMapWorker(DensityCurve owner, int startRow, int endRow) {
      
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
    return mapDensityRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  MAIN segment of Density Curve tone mapping.
  //    Run on a background thread
  protected Void mapDensityRows() {
    
    //  Bail out immediately if already aborted
    if (isCancelled()) { return null; }
    
    //  Temporary variables to hold intermediate values as we build up
    //    statistics for final calculations
    double density;
    double tone;
    
    //  Notify start of work
    setProgress(1);
    
    //  Calculate conversion factors
    double divisor = endRow - startRow;
        
    //  MAIN Level mapping loops
    
    for (int y = startRow; y < endRow; ++y) {
      for (int x = 0; x < owner.width; ++x) {

        //  Bail out immediately if aborted
        if (isCancelled()) { return null; }

        // Each sample depends only on itself, so overwriting it in place leaves the other samples
        // unaffected.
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

          //  Normal pixels: Scale density by density curve
          else {

            //  Remap density back to linear amounts for logarithmic encoding
            density = (density - owner.lowThreshold) / owner.range;
            density = DensityCurve.power(density, (1.0 / owner.gamma));
            // Thresholded samples skip the power curve and enter the tone mapping as 0 or
            // maxValue. On the strength-0 path, density = halfPoint gives toneScale / 2 + offset.
            // A density of 0 gives offset only while halfPoint is non-zero.
            density = density / owner.scale;

          }
          
          //  Map tone
            
          //  With zero strength, use the fixed half-point curve
          if (owner.strength == 0.0) {
            
            //  Scale density to base curve and clamp to max output value
            tone = DensityCurve.clamp(( owner.toneScale * (density / (density + owner.halfPoint))
                  + owner.offset ), owner.maxValue);

          // Map tone based on varying sigmoid scaling
          } else {

            //  Calculate derived ceiling and half-point values
            double varyingHalfPoint  = (1.0 + owner.strength * density / owner.maxValue)
                    * owner.halfPoint;
            // The half-point rises with density: strength 1 at density maxValue doubles it. The
            // range keeps density maxValue landing exactly on maxValue.
            double varyingRange      = (owner.maxValue - owner.offset) * (owner.maxValue + 
                    varyingHalfPoint) / owner.maxValue;
            
            // Map luminance based on variable curve
            tone = DensityCurve.clamp( ( varyingRange   * (density / (density + varyingHalfPoint))
                        + owner.offset ),
                        owner.maxValue
                );
          }

          //  Write tone-mapped color back to channel
          ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, channel, tone);

        } // for(channel)
      } // for(x)
      
      //  Notify progress
      setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );
      
    } // for(y)
        
    //  Done - notify 100%
    setProgress(100);
    
    return null;
  } // mapDensityRows()
  
} // CLASS: DensityMapWorker
