package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes one band of the local tone pass, rows startRow up to but not including endRow.
 * Neighbours are always read from owner.planes, and results go only to images[1]. Bands can
 * therefore run at the same time and in any order, since no band's output feeds another band's
 * input.
 */
class LocalToneRowsWorker
  extends SwingWorker {
  
  final BilateralFilter owner;
  int startRow;
  int endRow;
  
  //-----  CONSTRUCTOR  -----
  
  //  Worker to apply bilateral filtering to a range of rows (y). startRow is
  //  the first row to work on, endRow is the last row (exclusive)
  public LocalToneRowsWorker(BilateralFilter owner, int startRow, int endRow) {
      
    this.owner = owner;
    this.startRow = startRow;
    this.endRow = endRow;
  } // CONSTRUCTOR(filter, start, end)
  
  //-----  PUBLIC METHODS  -----
  
  //  Override SwingWorker done() -- wait for the result, ignoring any
  //  exceptions thrown on the worker thread
  @Override 
  public void done() { 
    // done() runs only after doInBackground() has returned, so get() does not block. A failure or
    // cancellation is dropped here, and the band's rows keep whatever images[1] already held,
    // possibly half written.
    try { get(); } 
    catch (InterruptedException | ExecutionException | CancellationException e) {
      //  Just eat any exceptions
    }
  } // done()
  
  //  Override SwingWorker doInBackground()
  @Override
  protected Object doInBackground() {
    // Always returns null; the useful result is what was written into images[1].
    return filterRows();
  } // doInBackground()
  
  //-----  HELPER METHODS  -----
  
  //  Segment of Bilateral Filter number-crunching method, suitable for running
  //  on a background thread
  protected Void filterRows() {
     
    //  Bail out immediately if already aborted
    if (isCancelled()) { return null; }
    
    double sum;
    double convolvedColor;
    double luminance;
    double tone;
    double range;
    double limitUpper;
    double limitLower;
    
    //  Notify start of work
    setProgress(1);
    
    //  Calculate conversion factors
    double divisor = endRow - startRow;
    
    //  Perform convolution - proportion mode

    if (!owner.adaptive) {
     
      // divisor is a double, so progress is a real fraction. For a 50-row band, row 25 reports 2 +
      // 97 * 0.5 = 50.5, truncated to 50. The last row reports under 99, which leaves 100 to the
      // final call. An empty band never divides, because its loop does not run.
      for (int y = startRow; y < endRow; ++y) {
        for (int x = 0; x < owner.width; ++x) {
          
          //  Bail out immediately if aborted
          if (isCancelled()) { return null; }

          // Each channel is filtered on its own. Samples are read with & 0xffff, which keeps only
          // the low 16 bits, so a stored -1 reads as 65535.
          for (int channel = 0; channel < owner.channels; ++channel) {

            //  Start with the pixel's own value
            sum = (owner.planes[channel][y][x] & 0xffff) * 1.0;
            
            //  Bail out immediately if aborted
            if (isCancelled()) { return null; }
            
            //  Calculate Gaussian-weighted convolution average of all neighbors
            
            //  If pixel is in bounds, process it efficiently
            if ( x >= owner.kernelRadius && x < owner.width - owner.kernelRadius &&
                 y >= owner.kernelRadius && y < owner.height - owner.kernelRadius )
            {
              // Fast path: the whole kernel window lies inside the image, so no bounds checks are
              // needed. It does not divide by the weight total, so it matches the edge path only
              // while the kernel weights sum to 1.
              sum = 0;
              for (int yk = 0; yk < owner.kernelSize; ++yk) {
                for (int xk = 0; xk < owner.kernelSize; ++xk) {

                  //  Calculate source value
                  convolvedColor = (owner.planes[channel]
                          [y + (yk - owner.kernelRadius)][x + (xk - owner.kernelRadius)]) & 0xffff;

                  //  Add weighted source value to total
                  sum += owner.kernel[yk][xk] * convolvedColor;

                } // for(xk)
              } // for(yk)

             //  If pixel is out-of-bounds, process it more carefully
            } else { 
              
              // Edge path: taps outside the image are dropped and the sum is divided by the
              // weights actually used. For example, a corner pixel with radius 1 uses 4 of the 9
              // taps. If every in-bounds weight is zero, tally stays 0 and the division gives NaN
              // or infinity.
              sum = 0.0;
              double tally = 0.0;

              for (int yk = 0; yk < owner.kernelSize; ++yk) {
                for (int xk = 0; xk < owner.kernelSize; ++xk) {

                  //  Calculate coordinates of pixel being convoluted
                  int xOff = x + (xk - owner.kernelRadius);
                  int yOff = y + (yk - owner.kernelRadius);

                  //  If pixel is out of bounds, skip to next
                  if ( xOff < 0 || xOff >= owner.width ||
                       yOff < 0 || yOff >= owner.height ) { continue; }

                  //  Calculate source value
                  convolvedColor = (owner.planes[channel]
                          [y + (yk - owner.kernelRadius)][x + (xk - owner.kernelRadius)]) & 0xffff;

                  //  Add weighted source value to total
                  sum += owner.kernel[yk][xk] * convolvedColor;

                  //  Add weight to tally
                  tally += owner.kernel[yk][xk];

                } // for(xk)
              } // for(yk)

              //  Scale resulting average
              sum /= tally;

            } 
            
            //  Bail out immediately if aborted
            if (isCancelled()) { return null; }
            
            // Calculate tone

            //  Clamp overly dark pixels to minimum possible output tone
            if (sum == 0) { tone = owner.offset; }
            
            //  With zero strength, use the fixed half-point curve
            else if (owner.edgeSlope == 0.0) {
              
              //  Map luminance based on profile
              range = owner.maxValue;
              // A zero neighbourhood average has already gone to offset, whatever the pixel's own
              // value. Otherwise the tone follows the pixel's ratio to its surroundings. With
              // luminance 1000, sum 1000 and edgeCutOff 1000, the tone is lambda * 0.5 + offset.
              // luminance is assigned inside the expression.
              tone  = BilateralFilter.clamp( ( owner.lambda * (
                        (luminance = (owner.planes[channel][y][x]) & 0xffff)
                        / (sum + owner.edgeCutOff)
                      ) + owner.offset ),
                     range );
              
            // Map tone based on varying sigmoid scaling
            } else {

              range = owner.maxValue;
              // The half-point grows with the pixel's own value: with edgeSlope 1, a full-scale
              // pixel doubles it.
              double varyingHalfPoint  = (1.0 + owner.edgeSlope * 
                      (luminance = (owner.planes[channel][y][x]) & 0xffff)
                      / owner.maxValue) * owner.edgeCutOff;
              // This range makes a full-scale pixel in a full-scale neighbourhood land exactly on
              // maxValue: (maxValue - offset) * (maxValue + h) / maxValue * maxValue / (maxValue +
              // h) + offset = maxValue.
              double varyingRange      = (range - owner.offset)
                      * (range + varyingHalfPoint) / owner.maxValue;
              tone = BilateralFilter.clamp( ( varyingRange *
                        (luminance / (sum + varyingHalfPoint))
                        + owner.offset ),
                      range );
            }

          //  Bail out immediately if aborted
          if (isCancelled()) { return null; }
            
            
          //  Write tonal output to temp image, to be copied into results
          //    when all convolution passes are finished
          ((BufferedImage) owner.images[1]).getRaster().
            setSample(x, y, channel, tone);

          } // for(channel)
        } // for(x)

        //  Notify progress
        setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );
      } // for(y)
      
    //  Perform convolution - percentage mode 
    } else {
      
      //  Calculate upper and lower limits for difference
      limitUpper = 1.0 + owner.adaptiveRange / 100.0;
      // Percentage mode keeps the neighbourhood average within adaptiveRange percent of the pixel. For example,
      // adaptiveRange 20 holds sum between 0.8 and 1.2 times the pixel, which bounds the ratio used for
      // the tone.
      limitLower = 1.0 - owner.adaptiveRange / 100.0;

      for (int y = startRow; y < endRow; ++y) {
        for (int x = 0; x < owner.width; ++x) {
          
          //  Bail out immediately if aborted
          if (isCancelled()) { return null; }

          for (int channel = 0; channel < owner.channels; ++channel) {

            //  Start with the pixel's own value
            sum = (owner.planes[channel][y][x] & 0xffff) * 1.0;

            
            //  Bail out immediately if aborted
            if (isCancelled()) { return null; }
            
            
            //  Calculate Gaussian-weighted convolution average of all neighbors
            
            //  If pixel is in bounds, process it efficiently
            if ( x >= owner.kernelRadius && x < owner.width - owner.kernelRadius &&
                 y >= owner.kernelRadius && y < owner.height - owner.kernelRadius )
            {
              sum = 0;
              for (int yk = 0; yk < owner.kernelSize; ++yk) {
                for (int xk = 0; xk < owner.kernelSize; ++xk) {

                  //  Calculate source value
                  convolvedColor = (owner.planes[channel]
                          [y + (yk - owner.kernelRadius)][x + (xk - owner.kernelRadius)]) & 0xffff;

                  //  Add weighted source value to total
                  sum += owner.kernel[yk][xk] * convolvedColor;

                } // for(xk)
              } // for(yk)

             //  If pixel is out-of-bounds, process it more carefully
            } else { 
              
              sum = 0.0;
              double tally = 0.0;

              for (int yk = 0; yk < owner.kernelSize; ++yk) {
                for (int xk = 0; xk < owner.kernelSize; ++xk) {

                  //  Calculate coordinates of pixel being convoluted
                  int xOff = x + (xk - owner.kernelRadius);
                  int yOff = y + (yk - owner.kernelRadius);

                  //  If pixel is out of bounds, skip to next
                  if ( xOff < 0 || xOff >= owner.width ||
                       yOff < 0 || yOff >= owner.height ) { continue; }

                  //  Calculate source value
                  convolvedColor = (owner.planes[channel]
                          [y + (yk - owner.kernelRadius)][x + (xk - owner.kernelRadius)]) & 0xffff;

                  //  Add weighted source value to total
                  sum += owner.kernel[yk][xk] * convolvedColor;

                  //  Add weight to tally
                  tally += owner.kernel[yk][xk];

                } // for(xk)
              } // for(yk)

              //  Scale resulting average
              sum /= tally;

            } 

            //  Bail out immediately if aborted
            if (isCancelled()) { return null; }
              
            
            //  Clamp sum to percentage below/above original
            luminance = owner.planes[channel][y][x] & 0xffff;
            // A zero pixel collapses both limits to 0, so sum becomes 0 and the tone goes to
            // offset. With adaptiveRange at 100 or more, the lower limit is 0 or negative and has no
            // effect on a non-negative sum.
            if ( sum < luminance * limitLower ) {
              sum = luminance * limitLower;
            } 
            else if ( sum > luminance * limitUpper ) {
              sum = luminance * limitUpper;
            } 

            // Calculate tone

            //  Clamp overly dark pixels to minimum possible output tone
            if (sum == 0) { tone = owner.offset; }
            
            //  With zero strength, use the fixed half-point curve
            else if (owner.edgeSlope == 0.0) {
              
              //  Map luminance based on profile
              range = owner.maxValue;
              tone  = BilateralFilter.clamp( ( owner.lambda * (
                        (luminance = (owner.planes[channel][y][x]) & 0xffff)
                        / (sum + owner.edgeCutOff)
                      ) + owner.offset ),
                     range );
              
            // Map tone based on varying sigmoid scaling
            } else {

              range = owner.maxValue;
              double varyingHalfPoint  = (1.0 + owner.edgeSlope * 
                      (luminance = (owner.planes[channel][y][x]) & 0xffff)
                      / owner.maxValue) * owner.edgeCutOff;
              double varyingRange      = (range - owner.offset)
                      * (range + varyingHalfPoint) / owner.maxValue;
              tone = BilateralFilter.clamp( ( varyingRange *
                        (luminance / (sum + varyingHalfPoint))
                        + owner.offset ),
                      range );
            }

          //  Bail out immediately if aborted
          if (isCancelled()) { return null; }
          
          //  Write processed tone value in temp image, to be copied into
          //    results when all convolution passes are complete
          ((BufferedImage) owner.images[1]).getRaster().
            setSample(x, y, channel, tone);

          } // for(channel)
        } // for(x)

        //  Notify progress
        setProgress( (int) (2 + 97 * ((y - startRow) / divisor) ) );

      } // for(y)
    } // if(adaptive)
    
    //  Done - notify 100%
    setProgress(100);
    
    return null; 
  } // filterRows()
  
} // CLASS: LocalToneRowsWorker
