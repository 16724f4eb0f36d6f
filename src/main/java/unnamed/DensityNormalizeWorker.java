package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Band worker combining curve decoding, tone mapping, per-channel contrast and a final channel
 * mix, in place in images[1]. All channels of a pixel are read before any is written.
 */
class DensityNormalizeWorker
  extends SwingWorker {
  
  final DensityCurve owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to apply Density Curve mapping with contrast and channel mix to a
  //  range of rows (y). startRow is the first row to work on, endRow is the
  //  last row (exclusive)
  public DensityNormalizeWorker(DensityCurve owner, int startRow, int endRow) {
      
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
    return normalizeRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  MAIN segment of Density Curve mapping.
  //    Run on a background thread
  protected Void normalizeRows() {
    
    //  Bail out immediately if already aborted
    if (isCancelled()) { return null; }
    
    //  Temporary variables to hold intermediate values as we build up
    //    statistics for final calculations
    double density;
    double weightingSum;
    // temp is reused for every pixel and replaced by the array ChannelMixer.mix returns. The
    // output writes exactly bands 0 to 2, so both arrays need at least three entries.
    double[] temp = new double[owner.channels];
    double contrastFactor;
    double bias;
    double sub;
    double sout;
    
    //  Notify start of work
    setProgress(1);
    
    //  Calculate conversion factors
    double divisor = endRow - startRow;
    // contrastFactor is 1 at contrast 0 and 0 at contrast -100,000. It grows without bound as
    // contrast nears limit, and contrast must stay below it.
    double limit = 100_004.00016;
    contrastFactor = limit * (owner.contrast + 100_000.0) / 
            (100_000.0 * (limit - owner.contrast));
        
    //  MAIN Level mapping loops
    
    for (int y = startRow; y < endRow; ++y) {
      for (int x = 0; x < owner.width; ++x) {

        //  Bail out immediately if aborted
        if (isCancelled()) { return null; }

        //  Reset weighting sum
        weightingSum = 0.0;

        //  - Map to material lightness
        for (int channel = 0; channel < owner.channels; ++channel) {

          //  Calculate relative Density Curve mapping factor (density)
          density = ((BufferedImage) owner.images[1]).getRaster().
                  getSampleDouble(x, y, channel);

          //  Clamp overly dark pixels to minimum possible output tone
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
            // A density of exactly 0 skips the tone curve and the weighting and becomes offset,
            // but it still passes through the contrast step.
            density = density / owner.scale;

          }

          //  Clamp UN-mapped low tones to minimum possible output tone
          if (density == 0) { temp[channel] = owner.offset; } 
          
          //  Map tone
          
          //  With zero strength, use the fixed half-point curve
          else if (owner.strength == 0.0) {
            
            //  Scale density to base curve and clamp to max output value
            density = density / (density + owner.halfPoint);
            
            //  Calculate weighting of current level
            weightingSum += owner.weightOf(density);
            
            //  Calculate resulting level
            temp[channel] = DensityCurve.clamp(owner.toneScale * density +
                  owner.offset, owner.maxValue);
            
          } else {

          // Map tone based on varying sigmoid scaling

            //  Calculate derived ceiling and half-point values
            double varyingHalfPoint  = (1.0 + owner.strength * density / owner.maxValue)
                    * owner.halfPoint;
            // varyingRange makes density maxValue land exactly on maxValue.
            double varyingRange      = (owner.maxValue - owner.offset) * (owner.maxValue + 
                    varyingHalfPoint) / owner.maxValue;
            // This must come after the two derived values, because it overwrites density, which
            // they need in its original form. weightOf receives this ratio, between 0 and 1 for
            // non-negative density, not the final level.
            density = density / (density + varyingHalfPoint);

            //  Calculate weighting of current level
            weightingSum += owner.weightOf(density);

            //  Set level
            temp[channel] = DensityCurve.clamp( ( varyingRange   * density
                        + owner.offset ),
                        owner.maxValue
                );
          }
          
          //  Map high contrast
          
          //  Calculate mapping bias factor
          bias = temp[channel] > 0.5 ? 2.0 * (1 - temp[channel]) : 2.0 * temp[channel];
          
          //  Map rough contrast with horizontal sigmoid transformation
          sub = temp[channel] - 0.5;
          // Contrast is applied per channel before the mix. The mix weight is averaged over all
          // channels, zero-density ones included, so with three channels and weights 0.3, 0.3 and
          // 0 it gets 0.2 times mixWeight.
          sout = ( ( contrastFactor - 1.0 ) * bias + 1.0 ) * sub + 0.5;
          
          //  Write tone-mapped color back to channel
          temp[channel] = DensityCurve.clamp(sout, owner.maxValue);

        } // for(channel)

        //  Apply mono/color level mix
        temp = ChannelMixer.mix(temp, (weightingSum / owner.channels) * owner.mixWeight, owner.maxValue);
        
        //  Bail out immediately if aborted
        if (isCancelled()) { return null; }

        //  Output results to tone channel
        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 0, temp[0]);
        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 1, temp[1]);
        ((BufferedImage) owner.images[1]).getRaster().setSample(x, y, 2, temp[2]);

      } // for(x)
      
      //  Notify progress
      setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );
        
    } // for(y)
        
    //  Done - notify 100%
    setProgress(100);
    
    return null;
  } // normalizeRows()
  
} // CLASS: DensityNormalizeWorker
