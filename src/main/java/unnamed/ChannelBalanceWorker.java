package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Remaps one band of images[1] in place through the owner's lookup tables, then mixes the channels
 * of each pixel.
 */
class ChannelBalanceWorker
  extends SwingWorker {
  
  final BilateralFilter owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to map levels for a range of rows (y). startRow is
  //  the first row to work on, endRow is the last row (exclusive)
  public ChannelBalanceWorker(BilateralFilter owner, int startRow, int endRow) {
      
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
    return balanceRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  MAIN segment of luminance mapping
  //    Maps luminance to output value using lookup tables, then mixes
  //    the channels.
  //    Run on a background thread
  protected Void balanceRows() {
    
    //  Bail out immediately if already aborted
    if (isCancelled()) { return null; }
    
    //  Temporary variables to hold intermediate values as we build up
    //    statistics for final calculations
    double luminance;
    // Zero-level channels add no weight but still count in the division by channels. With three
    // channels, one at zero and two weighing 0.6 each, the mix gets 1.2 / 3 = 0.4 times mixWeight.
    double weightingSum;
    // temp is reused for every pixel and replaced by the array ChannelMixer.mix returns. The
    // output writes exactly bands 0 to 2, so both arrays need at least three entries.
    double[] temp = new double[owner.channels];
    
    //  Notify start of work
    setProgress(1);
    
    // Calculate conversion factors
    double divisor = endRow - startRow;

    //  MAIN Level mapping loops
    
    for (int y = startRow; y < endRow; ++y) {
      // All channels of a pixel are read before any is written, which keeps the in-place update
      // consistent within the pixel.
      for (int x = 0; x < owner.width; ++x) {

        //  Bail out immediately if aborted
        if (isCancelled()) { return null; }

        //  Reset weighting sum
        weightingSum = 0.0;

        //  - Map to material lightness
        for (int channel = 0; channel < owner.channels; ++channel) {
          
          //  Bail out immediately if aborted
          if (isCancelled()) { return null; }

          //  Look up level of the current sample
          luminance = owner.levelIndex[((BufferedImage) owner.images[1]).getRaster().
                  getSample(x, y, channel)];

          //  Clamp overly dark pixels to minimum possible output tone
          if (luminance == 0) { temp[channel] = owner.offset; } 

          //  Scale luminance by density curve using lookup
          else {

            // The raster level indexes levelIndex, and its rounded result indexes densityAt. That
            // value times 100,000 then indexes valueAt: 0.5 reads entry 50,000, so a value of 1.0
            // needs 100,001 entries.
            luminance = owner.densityAt[(int) Math.round(luminance)];
            
            //  Calculate weighting of current level
            weightingSum += owner.ratioWeight(luminance);

            //  Look up resulting levels
            temp[channel] = owner.valueAt[(int) Math.round(luminance * 100_000) ];
          }
          
          //  Bail out immediately if aborted
          if (isCancelled()) { return null; }
          
        } // for(channel)

        //  Apply mono/color level mix
        temp = ChannelMixer.mix(temp, 
                (weightingSum / owner.channels) * owner.mixWeight, owner.maxValue);
        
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
  } // balanceRows()
  
} // CLASS: ChannelBalanceWorker
