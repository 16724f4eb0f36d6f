package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Band worker that decodes the curve, maps the tone, then applies midtone contrast, all in place
 * in images[1].
 */
class ContrastCurveWorker
  extends SwingWorker {
  
  final DensityCurve owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to apply Density Curve mapping with contrast to a range of rows
  //  (y). startRow is the first row to work on, endRow is the last row
  //  (exclusive)
  public ContrastCurveWorker(DensityCurve owner, int startRow, int endRow) {
      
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
    return adjustContrastRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  MAIN segment of Density Curve tone mapping with contrast.
  //    Run on a background thread
  protected Void adjustContrastRows() {
    
    //  Bail out immediately if already aborted
    if (isCancelled()) { return null; }
    
    //  Temporary variables to hold intermediate values as we build up
    //    statistics for final calculations
    double density;
    double tone;
    double bias;
    double sub;
    double sout;
    double contrastFactor;
    
    //  Notify start of work
    setProgress(1);
    
    //  Calculate conversion factors
    double divisor = endRow - startRow;
    // contrastFactor is 1 at contrast 0 (no change) and 0 at contrast -100,000. It grows without
    // bound as contrast nears limit; contrast 50,000 gives about 3.0. contrast must stay below
    // limit.
    double limit = 100_004.00016;
    contrastFactor = limit * (owner.contrast + 100_000.0) / 
            (100_000.0 * (limit - owner.contrast));
        
    //  MAIN Level mapping loops
    
    for (int y = startRow; y < endRow; ++y) {
      for (int x = 0; x < owner.width; ++x) {

        //  Bail out immediately if aborted
        if (isCancelled()) { return null; }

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
            // Thresholded samples skip this curve and enter the tone mapping as 0 or maxValue.
            density = DensityCurve.power(density, (1.0 / owner.gamma));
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
            // This range makes a density of maxValue map exactly to maxValue. The strength-0 path
            // instead gives toneScale / 2 + offset at density = halfPoint. A zero density maps to
            // offset only while halfPoint is non-zero.
            double varyingRange      = (owner.maxValue - owner.offset) * (owner.maxValue + 
                    varyingHalfPoint) / owner.maxValue;
            
            // Map luminance based on variable curve
            tone = DensityCurve.clamp( ( varyingRange   * (density / (density + varyingHalfPoint))
                        + owner.offset ),
                        owner.maxValue
                );
          }
          
          //  Map high contrast
          
          //  Calculate mapping bias factor
          bias = tone > 0.5 ? 2.0 * (1 - tone) : 2.0 * tone;
          
          //  Map rough contrast with horizontal sigmoid transformation
          sub = tone - 0.5;
          // For tone in 0 to 1, bias is 1 at 0.5 and 0 at 0 and 1, so those three points stay
          // fixed and midtones stretch the most. With factor 3 and tone 0.75: bias 0.5, sout = (2
          // * 0.5 + 1) * 0.25 + 0.5 = 1.0.
          sout = ( ( contrastFactor - 1.0 ) * bias + 1.0 ) * sub + 0.5;
          
          //  Write tone-mapped color back to channel
          ((BufferedImage) owner.images[1]).getRaster().
                  setSample(x, y, channel, DensityCurve.clamp(sout, owner.maxValue));

        } // for(channel)
      } // for(x)
      
      //  Notify progress
      setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );
      
    } // for(y)
        
    //  Done - notify 100%
    setProgress(100);
    
    return null;
  } // adjustContrastRows()
  
} // CLASS: ContrastCurveWorker
