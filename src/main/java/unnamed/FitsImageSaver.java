/*
 * Converts the image in frameData[1] into a FITS file on a SwingWorker background thread, writing
 * both the pixel data and a header of processing metadata. saveFile reads the raster's data type
 * and band count and splits the image rows into contiguous ranges. It hands each range to a
 * conversion worker that receives this saver, so the buffer, array, size and offset fields set
 * here are the state those workers share. Once every worker has finished, the filled 2D or 3D
 * array becomes an HDU of a Fits object, header cards are added from the constructor arguments,
 * and the result is written to fileName. Progress climbs from 1 to 100 and cancellation is checked
 * between stages; done() then logs the outcome and clears every reference.
 */
package unnamed;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

/**
 * Extends the raw SwingWorker type, so doInBackground returns a plain Object: the written File, or
 * null when the save stops. get() in done() sees that same value, or the exception or cancellation
 * that ended the task.
 */
public class FitsImageSaver extends SwingWorker
{
  /**
   * 2^15 = 32768 is written as BZERO for 16-bit rasters. In FITS the physical value is BZERO +
   * BSCALE × stored value, so with BSCALE 1 a stored short of -32768 reads back as 0 and 32767
   * reads back as 65535.
   */
  static final int UNSIGNED_SHORT_OFFSET = (int) Math.pow(2,15);
  /**
   * 2^31 = 2147483648 as a long is the BZERO for 32-bit integer rasters. Math.pow yields a double
   * that is exact at this size, so the cast gives the exact value; with BSCALE 1 a stored int of
   * -2147483648 reads back as 0.
   */
  static final long UNSIGNED_INT_OFFSET = (long) Math.pow(2,31);
  
	// frame data
	Object[] frameData;
	/**
	 * Compared against TalbeVik.frameTypes entries to decide whether channel offsets apply,
	 * whether BSCALE and BZERO are written, and which classification cards the header gets. equals
	 * is called on it directly, so it must not be null.
	 */
	private String frameType;
	/**
	 * Fallback CFAIMAGE value, used only when cfaPattern is the empty string; it is written even
	 * if it is empty too.
	 */
	private String cfaPatternDefault;
	/**
	 * Written as CFAIMAGE when not empty. equals is called on it in saveFile, so a null value
	 * would throw inside the header block.
	 */
	private String cfaPattern;
	/**
	 * Null means no DATE-OBS card. Values longer than 11 characters are reshaped into a date and
	 * time joined by T; shorter ones are copied unchanged.
	 */
	private String observationDate;
	/**
	 * Rounded to five decimals and written as GAIN for every frame type except frameTypes[10].
	 */
	private double gain;
	/**
	 * Written as INSTRUME when non-null, and also placed into the CALFRAME comment of a bad pixel
	 * map.
	 */
	private String instrument;
	/**
	 * Rounded to five decimals for EXPTIME: 1.234567 × 100000 = 123456.7, Math.round gives 123457,
	 * and dividing by 100000.0 gives 1.23457.
	 */
	private double exposureTime;
  /**
   * A single entry produces one CALIB card; two or more produce CALIB-1, CALIB-2 and so on, one
   * per channel.
   */
  private double[] calibrationValues;
  /**
   * One entry per channel, written as BG-1, BG-2 … after passing each value through
   * NumberRounder.round with 11 as its second argument.
   */
  private double[] backgroundEstimates;
  /**
   * Per-channel dispersions, written as SCALE-n cards through the same NumberRounder step.
   */
  private double[] dispersions;
  /**
   * Per-channel noise levels, written as NOISE-n cards.
   */
  private double[] noiseLevels;
  /**
   * Per-channel signal-to-noise values, written as SNR-n cards.
   */
  private double[] snrValues;
  /**
   * One row per channel. Columns 0 to 3 and 5 and 6 are written as NR cards, and row 0 column 4
   * holds the frame count. A non-null array also adds NUMFRAME and eight NOTE cards that explain
   * the NR keywords.
   */
  private double[][] noiseReductionStats;
	/**
	 * One row per channel. Columns 0 to 3 are Double statistics and column 4 is a String label
	 * appended to the keywords. Row 0 column 5 is an Integer frame count, read only for master
	 * darks, biases and darkflats.
	 */
	private Object[][] masterStats;
	/**
	 * One row per channel. Columns 0 to 2 are Double location, scale and noise values and column 3
	 * is a String label. Row 0 column 4 is an Integer frame count that is always written when the
	 * array is present.
	 */
	private Object[][] flatStats;
	/**
	 * Fixed positions are read whenever the array is non-null. Indices 0, 2, 4, 6, 8, 11 and 12
	 * hold Integer counts; indices 1, 3, 5, 7, 9 and 10 hold Double values, most of them
	 * percentages.
	 */
	private Object[] badPixelStats;
	/**
	 * Index 0 is a per-channel double[] of RMS values, index 1 the degree as a String, and index 2
	 * the iteration count as an Integer.
	 */
	private Object[] lncData;
  /**
   * Row 0 holds per-channel medians and row 1 per-channel standard deviations. The two rows are
   * looped separately, so they may differ in length.
   */
  private double[][] normalizationErrors;
	/**
	 * Per-channel values written as CBG-n cards without rounding.
	 */
	private double[] calibratedBackgrounds;
  /**
   * Each name becomes a FILT-n card, preceded by a FILTNUM count.
   */
  private String[] filterNames;
  /**
   * Each name becomes a SESS-n card, preceded by a SESSNUM count.
   */
  private String[] sessionNames;
	/**
	 * Positional settings array. Indices 0 to 22 are read. Indices 10, 11, 14 and 16 must be Float
	 * objects, and every other index that is read must be a String. Any entry may be null to omit
	 * its card.
	 */
	private Object[] integrationMetadata;
	
	// frame data
	private DataBufferByte byteBuffer;
	/**
	 * Band-major destination [band][row][column] for multi-band 8-bit rasters. It is allocated in
	 * saveFile, filled by the workers, passed to FitsFactory and then cleared.
	 */
	byte [][][] byteFrames3D;
	/**
	 * Destination [row][column] for single-band 8-bit rasters.
	 */
	byte [][] byteFrames2D;
	/**
	 * Backing array of the raster's DataBufferByte. It is fetched only for pixel-interleaved
	 * sample models and stays null otherwise.
	 */
	byte [] byteData;
	
	/**
	 * Holds the raster's DataBufferUShort. Its getData returns a short[], so unsigned and signed
	 * 16-bit rasters both end up in shortData.
	 */
	private DataBufferUShort ushortBuffer;

  /**
   * Used for signed 16-bit rasters; exactly one of this and ushortBuffer is set when the raster is
   * pixel-interleaved.
   */
  private DataBufferShort shortBuffer;
	/**
	 * Band-major 16-bit destination, passed to FitsFactory as short values.
	 */
	short [][][] shortFrames3D;
	/**
	 * Single-band 16-bit destination [row][column].
	 */
	short [][] shortFrames2D;
	/**
	 * Raw 16-bit samples from either short buffer type, fetched only for pixel-interleaved
	 * rasters.
	 */
	short [] shortData;
	
	/**
	 * Raster buffer for 32-bit integer data; the cast in saveFile relies on dataType being
	 * TYPE_INT.
	 */
	private DataBufferInt intBuffer;
	/**
	 * Band-major 32-bit integer destination.
	 */
	int [][][] intFrames3D;
	/**
	 * Single-band 32-bit integer destination.
	 */
	int [][] intFrames2D;
	/**
	 * Raw int samples, fetched only for pixel-interleaved rasters.
	 */
	int[] intData;
	
	/**
	 * Raster buffer for 32-bit float data.
	 */
	private DataBufferFloat floatBuffer;
	/**
	 * Band-major float destination.
	 */
	float [][][] floatFrames3D;
	/**
	 * Single-band float destination.
	 */
	float [][] floatFrames2D;
	/**
	 * Raw float samples, fetched only for pixel-interleaved rasters.
	 */
	float [] floatData;
	
	/**
	 * Raster buffer for 64-bit double data.
	 */
	private DataBufferDouble doubleBuffer;
	/**
	 * Band-major double destination.
	 */
	double [][][] doubleFrames3D;
	/**
	 * Single-band double destination.
	 */
	double [][] doubleFrames2D;
	/**
	 * Raw double samples, fetched only for pixel-interleaved rasters.
	 */
	double [] doubleData;
	
	// frame dimensions
	int offsetX;
	/**
	 * offsetX takes o[0] (left) and offsetY takes o[2] (top). Both are assigned in saveFile before
	 * any worker starts and are not read again in this class; they are fields so that workers
	 * holding this saver can reach them.
	 */
	int offsetY;
	/**
	 * Width of the raster's sample model. When it or the sample height differs from the image
	 * size, the channel offsets from frameData[15] are used instead of zeros.
	 */
	int sampleModelWidth;
	/**
	 * Image width; sets the length of every destination row.
	 */
	int width;
	/**
	 * A value of 1 selects the 2D arrays and Mono workers; any other value selects the 3D arrays
	 * and Color workers.
	 */
	int numBands;
	
	// scaling parameters
	double bscale;
	
	// file data
	private String fileName;
		
	/**
	 * Stores every argument by reference without copying. If frameData[1], the image to save, is
	 * null, it cancels the task at once. frameData must therefore be non-null and hold at least
	 * two entries, or the index check throws.
	 */
	public FitsImageSaver(
			String fileName,
			Object[] frameData,
			String frameType,
			String cfaPatternDefault,
			String cfaPattern,
			String observationDate,
			double gain,
			String instrument,
			double exposureTime,
      double[] calibrationValues,
      double[] backgroundEstimates,
      double[] dispersions,
      double[] noiseLevels,
      double[] snrValues,
      double[][] noiseReductionStats,
			Object[][] masterStats,
			Object[][] flatStats,
			Object[] badPixelStats,
			Object[] lncData,
      double[][] normalizationErrors,
			double[] calibratedBackgrounds,
      String[] filterNames,
      String[] sessionNames,
			Object[] integrationMetadata)
	{
		this.fileName = fileName;
		this.frameData = frameData;
		
    // Cancelling before the task runs marks it cancelled from the start. saveFile repeats this
    // check, so any call that still reaches it returns null.
    if(this.frameData[1] == null)
        cancel(true);
		
		this.frameType = frameType;
		this.cfaPatternDefault = cfaPatternDefault;
		this.cfaPattern = cfaPattern;
		this.observationDate = observationDate;
		
    this.filterNames = filterNames;
    this.sessionNames = sessionNames;
		this.integrationMetadata = integrationMetadata;
		
		this.gain = gain;
		this.instrument = instrument;
		this.exposureTime = exposureTime;
		this.calibrationValues = calibrationValues;
    this.backgroundEstimates = backgroundEstimates;
    this.dispersions = dispersions;
    this.noiseLevels = noiseLevels;
    this.snrValues = snrValues;
    this.noiseReductionStats = noiseReductionStats;
		this.masterStats = masterStats;
		this.flatStats = flatStats;
		this.badPixelStats = badPixelStats;
		this.lncData = lncData;
    this.normalizationErrors = normalizationErrors;
		this.calibratedBackgrounds = calibratedBackgrounds;
	}
	
	/**
	 * Returns the written File, or null when cancellation is seen at any of its checkpoints. It
	 * converts rows in parallel into an HDU, releases the conversion arrays, fills the header and
	 * writes the file. In the header and write stage, IOException, FitsException and any other
	 * Exception are reported and turned into cancellation instead of escaping.
	 */
	protected File saveFile()
	{
    if(this.frameData[1] == null)
			cancel(true);
		
    if(isCancelled()) return null;
			
    // Math.min(x,100) leaves x unchanged for every value used here. Progress runs 1, then 5, then
    // 5 to 70 during conversion, 70 to 80 through the header, and finally 100.
    setProgress(Math.min(1,100));
		AppLog.write("FITS FRAME SAVER: " + fileName + " : starting...");
    
    // read data type of actual frame
		int dataType = ((BufferedImage)frameData[1]).getRaster().getDataBuffer().getDataType();
    
    // set bscale
    double[] d = (double[])frameData[4];
    // frameData[4], when present, is a double[] whose first entry becomes BSCALE. A zero entry
    // falls back to 1.0, so {0.0} gives 1.0 and {2.5} gives 2.5; a null entry keeps 1.0.
    bscale = 1.0;
    if(d != null) {
      bscale = d[0];
      if(bscale == 0) bscale = 1.0;
		}
    
    // set bzero and scaling comments
    double bzero = 0.0;
    // The comments for the BSCALE and BZERO cards start empty and are filled by the branch that
    // matches the data type.
    String offsetComment = "";
    String scalingComment = "";
    
    // Assigned inside whichever conversion branch runs; the header and write steps both work on
    // this object.
    Fits f = null;
    
    // get frame dimensions
    width = ((BufferedImage)frameData[1]).getWidth();
    // Height comes from the image, not the sample model; it sizes the destination arrays and the
    // row split.
    int height = ((BufferedImage)frameData[1]).getHeight();
    // Band count is read from the raster, so a three-band color image follows the 3D path.
    numBands = ((BufferedImage)frameData[1]).getRaster().getNumBands();
    // Sample model dimensions are compared with the image dimensions below to decide whether
    // masking offsets apply.
    sampleModelWidth = ((BufferedImage)frameData[1]).getSampleModel().getWidth();
    int sampleHeight = ((BufferedImage)frameData[1]).getSampleModel().getHeight();
    
    // get offset of the sample model, calibration frames use no offset
    int[] o = new int [4];
    // Bad pixel maps and master flat, dark, bias and darkflat frames (frameTypes 6, 7, 8, 9 and
    // 12) always get zero offsets.
    if(frameType.equals(TalbeVik.frameTypes[6])								// bad pixel map
    || frameType.equals(TalbeVik.frameTypes[7])								// master flat
    || frameType.equals(TalbeVik.frameTypes[8])								// master dark
    || frameType.equals(TalbeVik.frameTypes[9])								// master bias
    || frameType.equals(TalbeVik.frameTypes[12])) {                           // master darkflat
      // A fresh all-zero array, the same as the one created at its declaration.
      o = new int [4];								
    }
    else {
      // get channel masking offset values
      if(width == sampleModelWidth && height == sampleHeight)
        o = new int [4];
      else {
        // When the image is smaller than its sample model, frameData[15] supplies the offsets as
        // an int[]. Example: a 100×80 image in a 104×84 sample model with {2,2,2,2} gives offsetX
        // 2 and offsetY 2. A null entry keeps zeros.
        if(frameData[15] != null) o = (int[])frameData[15];
      }
    }
    // Only indices 0 and 2 of o are used, so any values at 1 and 3 do not affect this class.
    offsetX = o[0];																	// left
    offsetY = o[2];																	// top
    
		// Checkpoint before the large destination arrays are allocated.
		if(isCancelled()) return null;
		
    setProgress(Math.min(5,100));
		
    // Upper bound on the number of row ranges. Each branch prepares this many slots but starts
    // only as many workers as it takes to reach the last row.
    int threadCount = TalbeVik.threadCount;
    
		// 8-bit data keeps BZERO at 0. FITS defines 8-bit integer data as unsigned, so no shift is
		// needed.
		if (dataType == DataBuffer.TYPE_BYTE) {
      
      bzero = 0.0;
      
      // configure bscale and bzero for unsigned 8 bit
      offsetComment = "offset data range to that of unsigned byte";
      scalingComment = "scaling to 8bit";
      
			// From here to the end of the branch, the two sample-model checks and two band checks
			// lead to four near-identical conversion blocks.
			AppLog.write("FITS FRAME SAVER: " + fileName + " : constructing 8-bits INTEGER databuffer..");
      
      // transfer to byte buffer
      if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {

        // The cast is valid because dataType was TYPE_BYTE. getData hands back the buffer's array
        // itself, which the workers can read through byteData.
        byteBuffer = (DataBufferByte)((BufferedImage)frameData[1]).getRaster().getDataBuffer();
        byteData = byteBuffer.getData();
          
        // A single band takes the 2D array and the Mono worker type.
        if(numBands == 1) {
        
          // allocate multi dimensional array
          byteFrames2D = new byte [height][width];
        
          // Rows are spread as evenly as possible, with the first rowModulo ranges taking one
          // extra row. For height 10 and threadCount 4 this gives 2 rows each with 2 left over, so
          // the ranges are [0,3), [3,6), [6,8) and [8,10).
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          // Starts at 1 and is raised once a range ends at height. With height 3 and threadCount 4
          // the ranges are [0,1), [1,2) and [2,3), so three workers run; height 0 yields one empty
          // range [0,0).
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            // Each range starts where the previous one ended, so the ranges cover the rows without
            // gaps or overlap.
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            // Breaking at the range that reaches height stops empty trailing ranges from getting
            // workers when there are fewer rows than threads.
            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoDataBufferByteWorker [] w = new ConvertMonoDataBufferByteWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Each worker receives this saver plus the start and end row of its range. Which
            // shared fields it reads is decided in the worker's own class.
            w[i] = new ConvertMonoDataBufferByteWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            // Submitted to the shared TalbeVik executor, so the ranges can run concurrently while
            // this thread polls below.
            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          // Workers are awaited in index order. One that finishes early is simply collected when
          // its turn comes.
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                // Polls every millisecond instead of blocking in get(), so progress can be
                // forwarded while worker 0 runs.
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  // An interrupted wait cancels every worker still running and returns null,
                  // without calling cancel on this saver.
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              // Only worker 0's progress is forwarded, scaled into the 5 to 70 band. For example,
              // worker progress 40 gives 5 + (int)(40 × 0.65) = 5 + 26 = 31.
              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              // get() reports how the worker ended: a thrown exception arrives as
              // ExecutionException and is passed to ErrorReporter, and a cancelled worker raises
              // CancellationException. Both cases cancel this saver.
              w[i].get();
              // Clearing finished entries lets the cleanup loop below skip workers that are
              // already done.
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoDataBufferByteWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            // After any failure, the remaining workers are cancelled and the save stops before a
            // Fits object is built.
            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          // Built only after every worker has finished, so the 2D array already holds all rows
          // when FitsFactory.hduFactory wraps it.
          f = new Fits();
          // FitsFactory.hduFactory receives [height][width], so the library writes NAXIS1 as width
          // and NAXIS2 as height. A FitsException here is only printed to standard error and the
          // method continues.
          try { f.addHDU(FitsFactory.hduFactory(byteFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          // Clears this saver's reference to the array once it has been handed to the HDU.
          byteFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          byteFrames3D = new byte [numBands][height][width];
        
          // Same even row split as the single-band case, for example [0,3), [3,6), [6,8) and
          // [8,10) for 10 rows over 4 threads.
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorDataBufferByteWorker [] w = new ConvertColorDataBufferByteWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // The Color worker variant receives the same arguments; its own class decides how it
            // fills the band planes.
            w[i] = new ConvertColorDataBufferByteWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          // Waits on each color worker in turn; an interruption here cancels the rest and abandons
          // the save.
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              // Progress again follows worker 0 only, mapped into the 5 to 70 range.
              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            // Collects the result so that worker exceptions and cancellations turn into
            // cancellation of this saver.
            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorDataBufferByteWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            // Checkpoint after each collected worker; a cancelled saver stops all remaining
            // workers and returns null.
            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          // The 3D array becomes the HDU once every plane is complete.
          f = new Fits();
          try { f.addHDU(FitsFactory.hduFactory(byteFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          // Releases the field; the later cleanup block clears it again along with the other
          // arrays.
          byteFrames3D = null;
        }
      }
      else {
        // Sample models that are not pixel-interleaved skip fetching the raw array. byteData stays
        // null and the BufferedImage worker variants are used instead.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          byteFrames2D = new byte [height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoBufferedImageByteWorker [] w = new ConvertMonoBufferedImageByteWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // The BufferedImage Mono worker gets the same saver and row bounds; only the worker
            // type differs from the interleaved case.
            w[i] = new ConvertMonoBufferedImageByteWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              // Worker 0's progress again drives the 5 to 70 band.
              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              // Failures from the BufferedImage worker are reported under its own class name, so
              // the log shows which converter failed.
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoBufferedImageByteWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          // The 8-bit single-band result is wrapped the same way as in the interleaved branch.
          f = new Fits();
          try { f.addHDU(FitsFactory.hduFactory(byteFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          byteFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          byteFrames3D = new byte [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorBufferedImageByteWorker [] w = new ConvertColorBufferedImageByteWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // The BufferedImage Color worker handles multi-band non-interleaved 8-bit data by row
            // range.
            w[i] = new ConvertColorBufferedImageByteWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              // Progress follows worker 0 only, as in the other blocks.
              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorBufferedImageByteWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	

          // free memory	
          rowRanges = null;
          
          // The 3D byte array becomes the HDU only after all of its rows are converted.
          f = new Fits();
          try { f.addHDU(FitsFactory.hduFactory(byteFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          byteFrames3D = null;
        }
      }
		}
    else
    if(	dataType == DataBuffer.TYPE_USHORT || 
        dataType == DataBuffer.TYPE_SHORT) {
        
      // Unsigned and signed 16-bit rasters share this branch and both use BZERO 32768.
      AppLog.write("FITS FRAME SAVER: " + fileName + " : constructing 16-bits INTEGER databuffer..");
      
      // For unsigned data, BZERO 32768 lets 0 to 65535 be stored as -32768 to 32767. Signed
      // rasters get the same BZERO, which shifts their physical range to 0 to 65535 as well.
      bzero = UNSIGNED_SHORT_OFFSET;
    
      // configure bscale and bzero for unsigned 16 bit
      offsetComment = "offset data range to that of unsigned short";
      scalingComment = "scaling to 16bit";
      
      // transfer to short buffer
      if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
        
        // The cast is chosen by the exact type code, so a TYPE_SHORT raster never goes through the
        // DataBufferUShort cast.
        if(dataType == DataBuffer.TYPE_USHORT) {
          ushortBuffer = (DataBufferUShort)((BufferedImage)frameData[1]).getRaster().getDataBuffer();
          shortData = ushortBuffer.getData();
        }
        else if(dataType == DataBuffer.TYPE_SHORT) {
          shortBuffer = (DataBufferShort)((BufferedImage)frameData[1]).getRaster().getDataBuffer();
          shortData = shortBuffer.getData();
        }
          
        // Single-band 16-bit data goes into shortFrames2D through the DataBuffer Mono worker.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          shortFrames2D = new short [height][width];
        
          // Row split as in the other branches: height / threadCount rows each, with the remainder
          // spread one per range from the start.
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoDataBufferShortWorker [] w = new ConvertMonoDataBufferShortWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // The worker receives its start and end row; both 16-bit variants reach it with
            // shortData already set.
            w[i] = new ConvertMonoDataBufferShortWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              // Worker 0's progress scaled by 0.65 and offset by 5.
              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              // Worker outcome checked; exceptions are reported with the worker's class name and
              // cancel the save.
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoDataBufferShortWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;		
          
          // free memory		
          rowRanges = null;		
                    
          // The short array is handed to the factory, so the HDU stores 16-bit signed integers,
          // which BZERO turns back into unsigned values.
          f = new Fits();
          try { f.addHDU(FitsFactory.hduFactory(shortFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          shortFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          shortFrames3D = new short [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorDataBufferShortWorker [] w = new ConvertColorDataBufferShortWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // The Color DataBuffer worker for 16-bit data, started once per row range.
            w[i] = new ConvertColorDataBufferShortWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                // Reports scaled progress from worker 0 while it is still running.
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorDataBufferShortWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            // Cancels all remaining 16-bit color workers once this saver is cancelled.
            if(isCancelled()) {
              // cancel the workers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;		

          // free memory		
          rowRanges = null;		
          
          f = new Fits();
          // A three-axis 16-bit HDU: width, height, then bands.
          try { f.addHDU(FitsFactory.hduFactory(shortFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          shortFrames3D = null;
        }
      }
      else {
        // Non-interleaved 16-bit rasters skip the raw shortData array and use the BufferedImage
        // worker variants.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          shortFrames2D = new short [height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoBufferedImageShortWorker [] w = new ConvertMonoBufferedImageShortWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Mono worker for 16-bit data.
            w[i] = new ConvertMonoBufferedImageShortWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                // Progress stays inside the 5 to 70 band.
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoBufferedImageShortWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          // The single-band 16-bit array is wrapped as the HDU.
          f = new Fits();
          try { f.addHDU(FitsFactory.hduFactory(shortFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          shortFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          shortFrames3D = new short [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorBufferedImageShortWorker [] w = new ConvertColorBufferedImageShortWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Color worker for multi-band 16-bit data.
            w[i] = new ConvertColorBufferedImageShortWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                progress = (int)(w[i].getProgress() * 0.65); 
                // Only the first range's progress is shown.
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorBufferedImageShortWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The 3D short array becomes the HDU after every range is done.
          try { f.addHDU(FitsFactory.hduFactory(shortFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          shortFrames3D = null;
        }
      }
    }
		else if(dataType == DataBuffer.TYPE_INT) {
      
      // The 32-bit integer branch follows the same four-way layout as the 8-bit and 16-bit
      // branches.
      AppLog.write("FITS FRAME SAVER: " + fileName + " : constructing 32-bits INTEGER databuffer..");
      
      // BZERO of 2147483648, so stored signed ints from -2147483648 to 2147483647 read back as 0
      // to 4294967295.
      bzero = UNSIGNED_INT_OFFSET;
    
      // configure bscale and bzero for unsigned 32 bit
      offsetComment = "offset data range to that of unsigned int";
      scalingComment = "scaling to 32bit";
      
      // transfer to int buffer
      if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {

        // The cast is valid for TYPE_INT; getData returns the buffer's own int array.
        intBuffer = (DataBufferInt)((BufferedImage)frameData[1]).getRaster().getDataBuffer();
        intData = intBuffer.getData();
          
        // The single-band int path uses intFrames2D and ConvertMonoDataBufferIntWorker.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          intFrames2D = new int [height][width];
        
          // Same row split: the remainder rows go one each to the first ranges.
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoDataBufferIntWorker [] w = new ConvertMonoDataBufferIntWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Int Mono worker for one row range.
            w[i] = new ConvertMonoDataBufferIntWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Progress from worker 0, mapped into 5 to 70.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              // A failed or cancelled int worker cancels the whole save.
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoDataBufferIntWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;		
          
          // free memory		
          rowRanges = null;		
                    
          f = new Fits();
          // The int array is wrapped as a 32-bit integer HDU.
          try { f.addHDU(FitsFactory.hduFactory(intFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          intFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          intFrames3D = new int [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorDataBufferIntWorker [] w = new ConvertColorDataBufferIntWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Int Color worker for multi-band data.
            w[i] = new ConvertColorDataBufferIntWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Scaled progress from the first worker.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorDataBufferIntWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the workers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;		

          // free memory		
          rowRanges = null;		
          
          f = new Fits();
          // Three-axis int HDU built from the band-major array.
          try { f.addHDU(FitsFactory.hduFactory(intFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          intFrames3D = null;
        }
      }
      else {
        // Non-interleaved int rasters use the BufferedImage worker variants.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          intFrames2D = new int [height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoBufferedImageIntWorker [] w = new ConvertMonoBufferedImageIntWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Mono worker for int data.
            w[i] = new ConvertMonoBufferedImageIntWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Progress again follows worker 0.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoBufferedImageIntWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The single-band int array becomes the HDU.
          try { f.addHDU(FitsFactory.hduFactory(intFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          intFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          intFrames3D = new int [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorBufferedImageIntWorker [] w = new ConvertColorBufferedImageIntWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Color worker for multi-band int data.
            w[i] = new ConvertColorBufferedImageIntWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Scaled progress from worker 0.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorBufferedImageIntWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The 3D int array becomes the HDU.
          try { f.addHDU(FitsFactory.hduFactory(intFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          intFrames3D = null;
        }
      }
		}
		else if(dataType == DataBuffer.TYPE_FLOAT) {
      
      // Float data keeps BZERO at its initial 0.0, while BSCALE still carries the factor from
      // frameData[4].
      AppLog.write("FITS FRAME SAVER: " + fileName + " : constructing 32-bits FLOAT databuffer..");	
			
			// no offset for floating point data
      offsetComment = "no offset";
			scalingComment = "scale factor";

      // transfer to float buffer
			if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {

        // The cast is valid for TYPE_FLOAT; getData returns the float array that backs the raster.
        floatBuffer = (DataBufferFloat)((BufferedImage)frameData[1]).getRaster().getDataBuffer();
        floatData = floatBuffer.getData();
          
        // The single-band float path fills floatFrames2D.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          floatFrames2D = new float [height][width];
        
          // The row split matches every other branch, so the ranges depend only on height and
          // threadCount.
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoDataBufferFloatWorker [] w = new ConvertMonoDataBufferFloatWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Float Mono worker for one row range.
            w[i] = new ConvertMonoDataBufferFloatWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Progress from worker 0 only.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              // A failure or cancellation of a float worker ends the save.
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoDataBufferFloatWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The float array becomes a 32-bit floating-point HDU.
          try { f.addHDU(FitsFactory.hduFactory(floatFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          floatFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          floatFrames3D = new float [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorDataBufferFloatWorker [] w = new ConvertColorDataBufferFloatWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Float Color worker for multi-band data.
            w[i] = new ConvertColorDataBufferFloatWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Scaled progress from the first range.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorDataBufferFloatWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	

          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // Three-axis float HDU.
          try { f.addHDU(FitsFactory.hduFactory(floatFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          floatFrames3D = null;
        }
			}
			else {
        // Non-interleaved float rasters use the BufferedImage worker variants.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          floatFrames2D = new float [height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoBufferedImageFloatWorker [] w = new ConvertMonoBufferedImageFloatWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Mono worker for float data.
            w[i] = new ConvertMonoBufferedImageFloatWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Progress from worker 0, scaled into 5 to 70.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoBufferedImageFloatWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The single-band float array becomes the HDU.
          try { f.addHDU(FitsFactory.hduFactory(floatFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          floatFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          floatFrames3D = new float [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorBufferedImageFloatWorker [] w = new ConvertColorBufferedImageFloatWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Color worker for multi-band float data.
            w[i] = new ConvertColorBufferedImageFloatWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Scaled progress from worker 0.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorBufferedImageFloatWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The 3D float array becomes the HDU.
          try { f.addHDU(FitsFactory.hduFactory(floatFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          floatFrames3D = null;
        }
      }
		}
		else if(dataType == DataBuffer.TYPE_DOUBLE) {
			
      // Double data also keeps BZERO 0.0 and writes the frameData[4] scale as BSCALE.
      AppLog.write("FITS FRAME SAVER: " + fileName + " : constructing 64-bits DOUBLE databuffer..");
			
			// no offset for floating point data
      offsetComment = "no offset";
			scalingComment = "scale factor";

      // transfer to double buffer
			if(((BufferedImage)frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {

        // The cast is valid for TYPE_DOUBLE; getData returns the raster's double array.
        doubleBuffer = (DataBufferDouble)((BufferedImage)frameData[1]).getRaster().getDataBuffer();
        doubleData = doubleBuffer.getData();
          
        // The single-band double path fills doubleFrames2D.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          doubleFrames2D = new double [height][width];
        
          // Same even split; for 7 rows over 3 threads the ranges are [0,3), [3,5) and [5,7).
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoDataBufferDoubleWorker [] w = new ConvertMonoDataBufferDoubleWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Double Mono worker for one row range.
            w[i] = new ConvertMonoDataBufferDoubleWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Progress from worker 0.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              // Worker outcome is checked, and any failure cancels the save.
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoDataBufferDoubleWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The double array becomes a 64-bit floating-point HDU.
          try { f.addHDU(FitsFactory.hduFactory(doubleFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          doubleFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          doubleFrames3D = new double [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorDataBufferDoubleWorker [] w = new ConvertColorDataBufferDoubleWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // Double Color worker for multi-band data.
            w[i] = new ConvertColorDataBufferDoubleWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Scaled progress from the first worker.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorDataBufferDoubleWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // Three-axis double HDU.
          try { f.addHDU(FitsFactory.hduFactory(doubleFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          doubleFrames3D = null;
        }
			}
			else {
        // Non-interleaved double rasters use the BufferedImage worker variants.
        if(numBands == 1) {
        
          // allocate mutli dimensional array
          doubleFrames2D = new double [height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertMonoBufferedImageDoubleWorker [] w = new ConvertMonoBufferedImageDoubleWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Mono worker for double data.
            w[i] = new ConvertMonoBufferedImageDoubleWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Progress follows worker 0.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertMonoBufferedImageDoubleWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The single-band double array becomes the HDU.
          try { f.addHDU(FitsFactory.hduFactory(doubleFrames2D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          doubleFrames2D = null;
        }
        else {
        
          // allocate mutli dimensional array
          doubleFrames3D = new double [numBands][height][width];
        
          int rowsPerThread = height / threadCount;
          int rowModulo = height % threadCount;
          int[][] rowRanges = new int[threadCount][2];
          int numberOfActuallyUsedWorkers = 1;

          for(int i = 0; i < threadCount; i++) {
            if(i == 0) rowRanges[i][0] = 0;
            else rowRanges[i][0] = rowRanges[i-1][1];

            if(rowModulo > 0) {
              rowRanges[i][1] = rowRanges[i][0] + rowsPerThread + 1; 
              rowModulo--;
            }
            else rowRanges[i][1] = rowRanges[i][0] + rowsPerThread; 

            if(rowRanges[i][1] == height) {
              numberOfActuallyUsedWorkers = i + 1;
              break;
            }
          }

          // copy data
          ConvertColorBufferedImageDoubleWorker [] w = new ConvertColorBufferedImageDoubleWorker[numberOfActuallyUsedWorkers];

          // start the workers
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            // BufferedImage Color worker for multi-band double data.
            w[i] = new ConvertColorBufferedImageDoubleWorker(
                this,
                rowRanges[i][0],
                rowRanges[i][1]);

            TalbeVik.executor.submit(w[i]);
          }
          
          // copy data
          int progress;
          for(int i = 0; i < numberOfActuallyUsedWorkers; i++) {
            while(!w[i].isDone()) {
              try {
                Thread.sleep(1); 
              }
              catch (InterruptedException ignore) {
                // cancel the workers
                if(w != null) {
                  for (int j = 0; j < threadCount; j++) {

                    if(w[j] != null) {
                      if(!w[j].isDone()) w[j].cancel(true);
                      w[j] = null;
                    }
                  }
                  w = null;
                }		

                return null; 
              }

              if(i == 0) {
                // Scaled progress from worker 0.
                progress = (int)(w[i].getProgress() * 0.65); 
                setProgress((5 + progress));
              }
            }

            try {
              w[i].get();
              w[i] = null;
            }
            catch (InterruptedException ignore) { cancel(true); }
            catch (ExecutionException e) {
              ErrorReporter.report(e, new String("ConvertColorBufferedImageDoubleWorker"));			
              cancel(true);
            }
            catch(CancellationException ignore) { 
              cancel(true);
            }

            if(isCancelled()) {
              // cancel the writers
              if(w != null) {
                for (int j = 0; j < threadCount; j++) {

                  if(w[j] != null) {
                    if(!w[j].isDone()) w[j].cancel(true);
                    w[j] = null;
                  }
                }
                w = null;
              }		

              return null; 
            }
          }
          w = null;	
          
          // free memory	
          rowRanges = null;
          
          f = new Fits();
          // The 3D double array becomes the HDU.
          try { f.addHDU(FitsFactory.hduFactory(doubleFrames3D)); }
          catch (FitsException e) {
            e.printStackTrace();
          }
          doubleFrames3D = null;
        }
      }
		}
		
		// free conversion buffers
			byteBuffer = null;
			// Clears every conversion reference whichever branch ran. The source image itself
			// stays reachable through frameData until done().
			byteFrames3D = null;
      byteFrames2D = null;
			byteData = null;
			
      ushortBuffer = null;
      
      shortBuffer = null;
			shortFrames3D = null;
      shortFrames2D = null;
			shortData = null;
			
			intBuffer = null;
			intFrames3D = null;
      intFrames2D = null;
			intData = null;
			
			floatBuffer = null;
			floatFrames3D = null;
      floatFrames2D = null;
			floatData = null;
			
			doubleBuffer = null;
			doubleFrames3D = null;
      doubleFrames2D = null;
			doubleData = null;
			
		// Checkpoint between conversion and header building.
		if(isCancelled()) return null;
			
		// Progress jumps to 70, the top of the conversion band.
		setProgress(Math.min(70,100));
		
		try {
			// The header used below comes from the first HDU returned by f.read(), the one the
			// conversion branch added. Cards added to it therefore end up in the file written at
			// the end.
			AppLog.write("FITS FRAME SAVER: " + fileName + " : creating FITS HEADER...");

			// get primary header
			Header hd = f.read()[0].getHeader();
      
      // add bscale and bzero unless it is a bad pixel map
      if(!frameType.equals(TalbeVik.frameTypes[6]))
      {
        // Bad pixel maps get neither card. Every other type gets BSCALE from frameData[4] and a
        // BZERO that depends on the data type: 0 for 8-bit and floating-point data, 32768 for
        // 16-bit and 2147483648 for 32-bit integers.
        hd.addValue("BSCALE", bscale, scalingComment);
        hd.addValue("BZERO", bzero, offsetComment);
      }
      
      // add creation date comment
			String dateComment = "creation date of " + frameType;
			// Both formatters are set to UTC, so DATE records the save time in UTC whatever the
			// local zone is.
			TimeZone timeZone = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");	
			DateFormat tf = new SimpleDateFormat("HH:mm:ss");	
			df.setTimeZone(timeZone);
			tf.setTimeZone(timeZone);	
			Date today = new Date();
			// substring(0,10) keeps the ten characters of the yyyy-MM-dd pattern, and the final
			// value has the form yyyy-MM-ddTHH:mm:ss.
			String date = df.format(today).substring(0,10);
			String time = tf.format(today);
			String dateString = date + "T" + time;
			// These locals are cleared here so they can be reused for DATE-OBS below.
			today = null;
			date = null;
			time = null;
			df = null;
			tf = null;
			timeZone = null;
			
			// add creation date
			hd.addValue("DATE", dateString, dateComment);
			dateString = null;
      
      // add observation date
      if(this.observationDate != null) {
        
        // add observation date comment
        String observationDateComment = "observation date of " + frameType;
        
        // Values longer than 11 characters are read as a date in characters 0-9, with colons
        // turned into dashes, and a time in characters 11-18, or up to the end of a shorter
        // value. Shorter values go into DATE-OBS unchanged.
        if(this.observationDate.length() > 11) {
          // An input shaped YYYY:MM:DD hh:mm:ss becomes YYYY-MM-DDThh:mm:ss; the character at
          // index 10 is replaced by T.
          date = this.observationDate.substring(0,10).replace(":", "-");
          // Math.min caps the end at the string length, so a 15-character value keeps only
          // characters 11 to 14 as its time.
          time = this.observationDate.substring(11,Math.min(19, this.observationDate.length()));
          dateString = date + "T" + time;

          hd.addValue("DATE-OBS", dateString, observationDateComment);
        }
        else hd.addValue("DATE-OBS", this.observationDate, observationDateComment);
        dateString = null;
        time = null;
        date = null;
        observationDateComment = null;
      }
			
			// Checkpoint after the date cards.
			if(isCancelled()) return null;
			
			setProgress(Math.min(71,100));
			
			// add APP
			hd.addValue("SOFTWARE", "Astro Pixel Processor by Nimbus Works", "software");
			// SOFTWARE and VERSION are fixed literals, written the same way into every file this
			// class saves.
			hd.addValue("VERSION", "1.083-beta4.2", "Astro Pixel Processor version");
			
			// FrameTypes.calibratedLightFrame is tested on its own. A match adds CALLIGHT, and the
			// chain below can still add a second classification card.
			if(frameType.equals(FrameTypes.calibratedLightFrame))								// CALIBRATED LIGHT FRAME
				hd.addValue("CALLIGHT", frameType, "calibrated light frame");
			
			// At most one branch of this chain runs. frameTypes 7, 8, 12 and 9 add a CALFRAME card
			// naming the master type, 10 adds INTEGRAT, and 6 adds CALFRAME with the instrument in
			// its comment.
			if(frameType.equals(TalbeVik.frameTypes[7]))				// MASTER FLAT
				hd.addValue("CALFRAME", frameType, "master flat frame");
			
			else if(frameType.equals(TalbeVik.frameTypes[8]))			// MASTER DARK
				hd.addValue("CALFRAME", frameType, "master dark frame");
			
			else if(frameType.equals(TalbeVik.frameTypes[12]))			// MASTER DARK FLAT
				hd.addValue("CALFRAME", frameType, "master dark flat frame");
      
			else if(frameType.equals(TalbeVik.frameTypes[9]))			// MASTER BIAS
				hd.addValue("CALFRAME", frameType, "master bias frame");
			
			else if(frameType.equals(TalbeVik.frameTypes[10]))	// INTEGRATION
				hd.addValue("INTEGRAT", frameType, "integration of light frames");
      
			else if(frameType.equals(TalbeVik.frameTypes[6])) {			// BPM 
        // String concatenation writes "null" into the comment when instrument is null.
        String bpmComment = "bad pixel map for instrument " + this.instrument;
				hd.addValue("CALFRAME", frameType, bpmComment);
			}
			
			// This check and the three below are independent of the chain above. frameTypes 4, 13,
			// 14 and 15 each add their own marker card.
			if(frameType.equals(TalbeVik.frameTypes[4]))			// PROCESSED FRAMES
				hd.addValue("FRAME", frameType, "frame was processed by Astro Pixel Processor");
			
			if(frameType.equals(TalbeVik.frameTypes[13])) 		// REJECTION MAPS
				hd.addValue("REJ-MAP", frameType, "rejection map of integration process");
			
			if(frameType.equals(TalbeVik.frameTypes[14])) 		// NORMALIZATION MAPS
				hd.addValue("NOR-MAP", frameType, "normalization map of integration process");
			
			if(frameType.equals(TalbeVik.frameTypes[15])) 		// WEIGHT MAPS
				hd.addValue("WEI-MAP", frameType, "weight map of integration process");
			
			// add instrument
			if(instrument != null)
				hd.addValue("INSTRUME", instrument, "instrument name");
      
      // add color filter array pattern
      String patternString = "Color Filter Array pattern";
      String cfaPat = "";
      
      // An empty cfaPattern falls back to the default. CFAIMAGE is written for every frame type,
      // even when both values are empty.
      if(!cfaPattern.equals("")) cfaPat = cfaPattern;
      else cfaPat = cfaPatternDefault;
    
      hd.addValue("CFAIMAGE", cfaPat, patternString);
    
 			// Checkpoint after the classification and pattern cards.
 			if(isCancelled()) return null;
 			
      // initialize the tag counter
			String noteString = "NOTE-";
      // NOTE-n keys are numbered in the order they are added. With integration metadata and noise
      // stats both present, NOTE-1 marks the metadata, NOTE-2 to NOTE-9 hold the NR explanations,
      // and reference or projection notes start at NOTE-10.
      int tagCounter = 1;

      // add integration meta data if applicable
      if(integrationMetadata != null) {
        // The post-increment uses the current tagCounter value in the key and then advances it for
        // the next note.
        hd.addValue(noteString + (tagCounter++), "INTEGRATION METADATA", ""); 
        // The prefix is reset to the same "NOTE-" text after each use, so its value never changes.
        noteString = null;
        noteString = "NOTE-";
      }    

      // add exposure time and gain or iso speed 
			hd.addValue("EXPTIME", Math.round(exposureTime * 100000.0)/100000.0, "exposure time (s)");
		
			// Integrations (frameTypes[10]) get no GAIN card; EXPTIME above is written for every
			// type.
			if(!frameType.equals(TalbeVik.frameTypes[10]))
				hd.addValue("GAIN", Math.round(gain * 100000.0)/100000.0, "gain or ISO depending on instrument");

			// Add number of frames and some statistics if data is present
			if(noiseReductionStats != null) {
				
        // add number of frames
        // {"0"median NR, "1"effective median NR, "2"reference NR, "3"effective reference NR, "4"frames, "5"ideal NR, "6"ratNR}
        int numberOfFrames = (int)Math.round(noiseReductionStats[0][4]);
				// The frame count comes from row 0 column 4, rounded: 24.6 becomes 25.
				hd.addValue("NUMFRAME", numberOfFrames, "number of frames used in this integration");
        numberOfFrames = 0;
        
        // add background estimates if existing
        if (backgroundEstimates != null) {
          // The keyword suffix is the one-based array index, so entry 0 is written as BG-1.
          for(int i = 0; i < backgroundEstimates.length; i++)
          {
            String bgComment = "background estimate of channel " + (i+1);
            hd.addValue("BG-" + (i+1), NumberRounder.round(backgroundEstimates[i],11), bgComment);
          }
        }

        // add dispersion values if existing
        if (dispersions != null) {
          // SCALE-n cards are written here, in the same loop form as the BG-n cards.
          for(int i = 0; i < dispersions.length; i++)
          {
            String dispersionComment = "dispersion of channel " + (i+1);
            hd.addValue("SCALE-" + (i+1), NumberRounder.round(dispersions[i],11), dispersionComment);
          }
        }

        // add Noise Level  values if existing
        if (noiseLevels != null) {
          // NOISE-n cards, one per entry.
          for(int i = 0; i < noiseLevels.length; i++)
          {
            String noiseComment = "noise level of channel " + (i+1);
            hd.addValue("NOISE-" + (i+1), NumberRounder.round(noiseLevels[i],11), noiseComment);
          }
        }

        // add SNR values if existing
        if (snrValues != null) {
          // SNR-n cards, one per entry.
          for(int i = 0; i < snrValues.length; i++)
          {
            String snrComment = "Signal to Noise Ratio of channel " + (i+1);
            hd.addValue("SNR-" + (i+1), NumberRounder.round(snrValues[i],11), snrComment);
          }
        }

				// Eight fixed explanation notes follow, each taking the next NOTE number.
				hd.addValue(noteString + (tagCounter++), "NR = Noise Reduction", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "medNR = noise in median frame / noise in integration", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "refNR = noise in reference frame / noise in integration", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "ideal noise reduction = square root of number of frames", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "the realized/ideal noise reduction ratio should approach 1 ideally", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "the effective noise reduction has a correction for", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "dispersion change between the frame and the integration", ""); 
        noteString = null;
        noteString = "NOTE-";
				hd.addValue(noteString + (tagCounter++), "because dispersion and noise are correlated", ""); 
        noteString = null;
        noteString = "NOTE-";
				
        // Each statistic has its own loop, so cards are grouped by kind (every medNR, then every
        // refNR, and so on) rather than by channel; the suffix is the one-based row index.
        for(int i = 0; i < noiseReductionStats.length; i++) { 
					String noiseReductionComment = "median noise reduction, channel " + (i+1);
					// Column 0, the median noise reduction.
					hd.addValue("medNR-" + (i+1), 		NumberRounder.round(noiseReductionStats[i][0],11), noiseReductionComment);
          noiseReductionComment = null;
        }
        
        for(int i = 0; i < noiseReductionStats.length; i++) { 
					String noiseReductionComment = "reference noise reduction, channel " + (i+1);
					// Column 2, the reference noise reduction.
					hd.addValue("refNR-" + (i+1),		NumberRounder.round(noiseReductionStats[i][2],11), noiseReductionComment);
          noiseReductionComment = null;
        }
        
        for(int i = 0; i < noiseReductionStats.length; i++) { 
					String noiseReductionComment = "ideal noise reduction, channel " + (i+1);
					// Column 5, the ideal noise reduction.
					hd.addValue("idNR-" + (i+1),		NumberRounder.round(noiseReductionStats[i][5],11), noiseReductionComment);
          noiseReductionComment = null;
        }
        
        for(int i = 0; i < noiseReductionStats.length; i++) { 
					String noiseReductionComment = "realized/ideal noise reduction ratio, channel " + (i+1);
					// Column 6, the ratio of realized to ideal reduction.
					hd.addValue("ratNR-" + (i+1), 		NumberRounder.round(noiseReductionStats[i][6],11), noiseReductionComment);
          noiseReductionComment = null;
        }
        
        for(int i = 0; i < noiseReductionStats.length; i++) { 
					String noiseReductionComment = "effective median noise reduction, channel " + (i+1);
					// Column 1, the effective median reduction.
					hd.addValue("medENR-" + (i+1),	NumberRounder.round(noiseReductionStats[i][1],11), noiseReductionComment);
          noiseReductionComment = null;
        }
        
        for(int i = 0; i < noiseReductionStats.length; i++) { 
					String noiseReductionComment = "effective reference noise reduction, channel " + (i+1);
					// Column 3, the effective reference reduction.
					hd.addValue("refENR-" + (i+1),	NumberRounder.round(noiseReductionStats[i][3],11), noiseReductionComment);
          noiseReductionComment = null;
        }
			}
      else {
	
        // add background estimates if existing
        if (backgroundEstimates != null) {
          // Without noise reduction stats, the same BG, SCALE, NOISE and SNR cards are written,
          // but not NUMFRAME or the NR notes.
          for(int i = 0; i < backgroundEstimates.length; i++)
          {
            String bgComment = "background estimate of channel " + (i+1);
            hd.addValue("BG-" + (i+1), NumberRounder.round(backgroundEstimates[i],11), bgComment);
          }
        }

        // add dispersion values if existing
        if (dispersions != null) {
          for(int i = 0; i < dispersions.length; i++)
          {
            String dispersionComment = "dispersion of channel " + (i+1);
            hd.addValue("SCALE-" + (i+1), NumberRounder.round(dispersions[i],11), dispersionComment);
          }
        }

        // add Noise Level  values if existing
        if (noiseLevels != null) {
          for(int i = 0; i < noiseLevels.length; i++)
          {
            String noiseComment = "noise level of channel " + (i+1);
            hd.addValue("NOISE-" + (i+1), NumberRounder.round(noiseLevels[i],11), noiseComment);
          }
        }

        // add SNR values if existing
        if (snrValues != null) {
          for(int i = 0; i < snrValues.length; i++)
          {
            String snrComment = "Signal to Noise Ratio of channel " + (i+1);
            hd.addValue("SNR-" + (i+1), NumberRounder.round(snrValues[i],11), snrComment);
          }
        }
      }	
			
			// add configuration values for integrations
			if(integrationMetadata != null) {
				
				// Entries are read in a fixed card order that differs from their index order: 21,
				// 0, 19, 22, 20 and 1, then 2 through 18.
				if(integrationMetadata[21] != null) {
					hd.addValue("NORMMODE", (String)integrationMetadata[21], "normalization mode");
				}
				if(integrationMetadata[0] != null) {
					hd.addValue("NORMMETH", (String)integrationMetadata[0], "normalization method");
				}
				if(integrationMetadata[19] != null) {
					hd.addValue("NORMSCAL", (String)integrationMetadata[19], "normalization scale/dispersion calculation");
				}
				if(integrationMetadata[22] != null) {
					hd.addValue("FLATBLUR", (String)integrationMetadata[22], "blur method of masterflat");
				}
				// Background neutralization is recorded only for images with more than one band.
				if(integrationMetadata[20] != null && ((BufferedImage)frameData[1]).getRaster().getNumBands() > 1) {
					hd.addValue("NORM-BGN", (String)integrationMetadata[20], "normalization background neutralization");
				}
				if(integrationMetadata[1] != null) {
					// break reference tag into several lines if necessary
					String refTag = (String)integrationMetadata[1];
					// Reference names longer than this limit are split into REF-n pieces of at
					// most 60 characters each.
					int maxPartLength = 60;
					
					if(refTag.length() > maxPartLength) {
						// calculate number of parts for the tag
						int numberOfParts = (int)Math.ceil((float) refTag.length() / (float) maxPartLength);
						
						// add a note line for each tag part
						for(int c = 0; c < numberOfParts; c++) {
							// One NOTE card per piece is written before the pieces themselves. A
							// 130-character name gives ceil(130/60) = 3 notes, then REF-1 and
							// REF-2 with 60 characters each and REF-3 with the last 10.
							hd.addValue(noteString + (tagCounter++), "REF-" + (c+1) + " tag: used reference frame", ""); 
              noteString = null;
              noteString = "NOTE-";
            }
						
						// add the tag parts
						String referencePart = refTag;
						// A remainder longer than 60 characters is cut and the loop continues;
						// otherwise the else branch writes it whole and stops.
						for(int c = 0; c < numberOfParts; c++) {
							
							// process tag covers multiple columns
							if(referencePart.length() > maxPartLength) {
								
								// get next part of reference
								String referenceSample = referencePart.substring(0, maxPartLength);
								
								// add it to the header
								hd.addValue("REF-" + (c+1), referenceSample, "");
                referenceSample = null;
								
								// create next reference
								referencePart = referencePart.substring(maxPartLength);
							}
							// process tag covers only one column
							else { 
								// With exactly 120 characters, the second 60 reach this branch,
								// because the length check is strictly greater than 60.
								hd.addValue("REF-" + (c+1),referencePart, "");
								break;
							}
						}
						refTag = null;
						referencePart = null;
					}
					// fill up reference tag in note and tag value in one line
					else {
						// A name of 60 characters or fewer gets one NOTE and a single REFERENC
						// card.
						hd.addValue(noteString + (tagCounter++), "REFERENC tag: used reference frame", ""); 
            noteString = null;
            noteString = "NOTE-";
            hd.addValue("REFERENC", refTag, ""); 
            refTag = null;
          }
				}
				if(integrationMetadata[2] != null) {
					hd.addValue("COMPMODE", (String)integrationMetadata[2], "composition mode");
				}
				if(integrationMetadata[3] != null) {
					hd.addValue("REGMODE", (String)integrationMetadata[3], "registration mode");
				}
				if(integrationMetadata[4] != null) {
          // The method string is searched for two substrings, which produce the REGMODEL and
          // OPT-DC cards.
          String regMethCom = "registration model";
          String regMethod = (String)integrationMetadata[4];
          Boolean useODC = false;
          String regModel;
          
          // regmethod is composed of model and if optical distortion correction has been applied
          if(regMethod.contains("undistortionTransformation")) useODC = true;
          
          // register model
          if(regMethod.contains("calibratedProjective")) regModel = "calibrated projective";
          else regModel = "projective";
        
					// REGMODEL is "calibrated projective" when the string contains
					// calibratedProjective; any other value, including one with neither substring,
					// gives "projective".
					hd.addValue("REGMODEL", regModel, regMethCom);
          regModel = null;
          regMethod = null;
          regMethCom = null;
          
          // optical distortion correction
          regMethCom = "optical distortion correction";
          // OPT-DC is enabled only when the method string contains undistortionTransformation.
          if(useODC)
            hd.addValue("OPT-DC", "enabled", regMethCom);
          else
            hd.addValue("OPT-DC", "disabled", regMethCom);
          useODC = null;
          regMethCom = null;
          
        }
				if(integrationMetadata[5] != null) {
					hd.addValue("WEIGHTS", (String)integrationMetadata[5], "integration weights");
				}
				if(integrationMetadata[6] != null) {
					hd.addValue("INT-METH", (String)integrationMetadata[6], "integration method");
				}
				if(integrationMetadata[7] != null) {
					hd.addValue("OUTL-REJ", (String)integrationMetadata[7], "outlier rejection filter");
				}
				if(integrationMetadata[8] != null) {
					hd.addValue("OUTL-LN", (String)integrationMetadata[8], "outlier rejection with local normalization");
				}
				if(integrationMetadata[9] != null) {
					hd.addValue("OUTL-DP", (String)integrationMetadata[9], "outlier rejection diffraction protection");
				}
				if(integrationMetadata[10] != null) {
					// The Float cast requires a Float object here. The int argument 1 (2 for
					// DRZ-DROP) sets how many decimals the header library prints for the value.
					hd.addValue("OUTL-KL", ((Float)integrationMetadata[10]).floatValue(), 1, "outlier rejection kappa low");
				}
				if(integrationMetadata[11] != null) {
					hd.addValue("OUTL-KH", ((Float)integrationMetadata[11]).floatValue(), 1, "outlier rejection kappa high");
				}
				if(integrationMetadata[12] != null) {
					hd.addValue("INT-MODE", (String)integrationMetadata[12], "integration mode");
				}
				if(integrationMetadata[13] != null) {
					hd.addValue("INTERPOL", (String)integrationMetadata[13], "data interpolation & resampling filter");
				}
				if(integrationMetadata[14] != null) {
					hd.addValue("DRZ-DROP", ((Float)integrationMetadata[14]).floatValue(), 2, "drizzle droplet size");
				}
				if(integrationMetadata[15] != null) {
					hd.addValue("DRZ-KERN", (String)integrationMetadata[15], "drizzle kernel");
				}
				if(integrationMetadata[16] != null) {
					hd.addValue("INTSCALE", ((Float)integrationMetadata[16]).floatValue(), 1, "integrate scale");
				}
        if(integrationMetadata[17] != null) {
          // add projection type tag add note
          hd.addValue(noteString + (tagCounter++), "PROJECT tag: projection type", "");
          noteString = null;
          noteString = "NOTE-";
          hd.addValue("PROJECT", (String)integrationMetadata[17], ""); 
				}
        if(integrationMetadata[18] != null) {
					hd.addValue("MBBLEND", (String)integrationMetadata[18], "multi-band blending");
				}
				
				// set lnc degree entry to "noLNC" if lnc was not applied in this integration
				if(lncData == null)
					hd.addValue("LNC-DEG", "noLNC", "Local Normalization Correction not applied");
			}
			
			// add local normalization correction values
			if(lncData != null) {
        // The casts fix the element types: a double[] at 0, a String at 1 and an Integer at 2.
        double[] lncrms = (double[])lncData[0];
        String degree = (String)lncData[1];
        // Unboxing requires lncData[2] to be a non-null Integer.
        int iteration = (Integer) lncData[2];

				// When lncData is present this card supplies LNC-DEG; the "noLNC" value above is
				// written only when lncData is null.
				hd.addValue("LNC-DEG", degree, "Local Normalization Correction degree");
				for(int i = 0; i < lncrms.length; i++)
        {
          String lncRmsComment = "Local Normalization Correction RMS of channel " + (i+1);
					// One LNCRMS-n card per channel, rounded through NumberRounder like the other
					// per-channel statistics.
					hd.addValue("LNCRMS-" + (i+1), NumberRounder.round(lncrms[i],11), lncRmsComment);
        }
				hd.addValue("LNC-ITER", iteration, "Local Normalization Correction iterations"); // number of iterations
				lncrms = null;
				degree = null;
			}
			
			// add adaptive pedestal from data calibration
			if(frameData[48] != null) 
				hd.addValue("AD-PED", ValueConverter.convert(((Double)frameData[48]).doubleValue()), 5, "adaptive pedestal from data calibration");
			
			// add filter names
			if(filterNames != null) {
				
				// FILTNUM holds the array length, and the FILT-n cards list the names in array
				// order.
				int num = filterNames.length;
				String filterNumComment;
				
				// A count of 1 gives the singular "filter"; every other count, including 0, gives
				// the plural.
				if(num == 1)
					filterNumComment = "data combined from " + num + " filter";
				else 
					filterNumComment = "data combined from " + num + " filters";
			
				hd.addValue("FILTNUM", num, filterNumComment);

				for(int i = 0; i < num; i++) {
					hd.addValue("FILT-" + (i+1),filterNames[i], "filter used");
				}
			}
      
      // add session names
			if(sessionNames != null) {
				
				// SESSNUM and SESS-n follow the same pattern as the filter cards.
				int num = sessionNames.length;
				String sessionNumComment;
				
				if(num == 1)
					sessionNumComment = "data combined from " + num + " session";
				else 
					sessionNumComment = "data combined from " + num + " sessions";
			
				hd.addValue("SESSNUM", num, sessionNumComment);

				for(int i = 0; i < sessionNames.length; i++) {
					hd.addValue("SESS-" + (i+1),sessionNames[i], "capture session");
				}
			}
			
			setProgress(Math.min(72,100));
			
			// add calibration values if applicable
			if(calibrationValues != null) {
        // A single value gets an unnumbered CALIB key; an empty array produces no card at all.
        if(calibrationValues.length == 1) {
          hd.addValue("CALIB", calibrationValues[0], "calibration value");
        }
        else {
          for(int i = 0; i < calibrationValues.length; i++) {
            String calibrationComment = "calibration value of channel " + (i+1);
            hd.addValue("CALIB-" + (i+1), calibrationValues[i], calibrationComment);
          }
        }
			}
			
			// add calibrated background levels
			if(calibratedBackgrounds != null) {
				// Written as given, without the NumberRounder step applied to most other
				// statistics.
				for(int i = 0 ; i < calibratedBackgrounds.length; i++) {
          String calibratedBgComment = "calibrated background of channel " + (i+1);
					hd.addValue("CBG-" + (i+1),calibratedBackgrounds[i], calibratedBgComment);
        }
			}
			
			// Two checkpoints in a row, with progress 73 and then 75 and nothing done between
			// them.
			if(isCancelled()) return null;
			
			setProgress(Math.min(73,100));
			
			if(isCancelled()) return null;
			
			setProgress(Math.min(75,100));
			
			// add masterStats is existent
			if(masterStats != null) {
				// The channel label is appended directly, so a label "1" yields MEAN1, MED1,
				// SIGMA1 and NOISE1, and the comments read "channel1" with no space.
				for(int i = 0; i < masterStats.length; i++) {
					String channelComment = "mean of channel" + (String)masterStats[i][4];
					hd.addValue("MEAN" + (String)masterStats[i][4], NumberRounder.round(((Double)masterStats[i][0]).doubleValue(),11), channelComment);
          channelComment = null;
				}
				for(int i = 0; i < masterStats.length; i++) {
					String channelComment = "median of channel" + (String)masterStats[i][4];
					hd.addValue("MED" + (String)masterStats[i][4], NumberRounder.round(((Double)masterStats[i][1]).doubleValue(),11), channelComment);
          channelComment = null;
				}
				for(int i = 0; i < masterStats.length; i++) {
					String channelComment = "standard deviation of channel" + (String)masterStats[i][4];
					hd.addValue("SIGMA" + (String)masterStats[i][4], NumberRounder.round(((Double)masterStats[i][2]).doubleValue(),11), channelComment);
          channelComment = null;
        }
				for(int i = 0; i < masterStats.length; i++) {
					String channelComment = "MRS gaussian noise estimate of channel" + (String)masterStats[i][4];
					hd.addValue("NOISE" + (String)masterStats[i][4], NumberRounder.round(((Double)masterStats[i][3]).doubleValue(),11), channelComment);
          channelComment = null;
				}
				// Frame counts come from masterStats[0][5] only for master darks, biases and
				// darkflats; other types get just the four statistics.
				if(frameType.equals(TalbeVik.frameTypes[8]))
					hd.addValue("NUMFRAME", ((Integer)masterStats[0][5]).intValue(), "# number of frames used in MasterDark creation");
				else if(frameType.equals(TalbeVik.frameTypes[9]))
					hd.addValue("NUMFRAME", ((Integer)masterStats[0][5]).intValue(), "# number of frames used in MasterBias creation");
				else if(frameType.equals(TalbeVik.frameTypes[12]))
					hd.addValue("NUMFRAME", ((Integer)masterStats[0][5]).intValue(), "# number of frames used in MasterDarkFlat creation");
			}
			
			if(isCancelled()) return null;
			
			setProgress(Math.min(76,100));
			
			// add flatStats is existent
			if(flatStats != null) {
				// LOK, SCALE and NOISE cards per channel, keyed by the label in column 3.
				for(int i = 0 ; i < flatStats.length; i++) {
					String channelComment = "lokation of channel" + (String)flatStats[i][3];
					hd.addValue("LOK" + (String)flatStats[i][3], NumberRounder.round(((Double)flatStats[i][0]).doubleValue(),11), channelComment);
          channelComment = null;
				}
				for(int i = 0 ; i < flatStats.length; i++) {
					String channelComment = "dispersion/scale of channel" + (String)flatStats[i][3];
					hd.addValue("SCALE" + (String)flatStats[i][3], NumberRounder.round(((Double)flatStats[i][1]).doubleValue(),11), channelComment);
          channelComment = null;
				}
				for(int i = 0 ; i < flatStats.length; i++) {
					String channelComment = "MRS gaussian noise estimate of channel" + (String)flatStats[i][3];
					hd.addValue("NOISE" + (String)flatStats[i][3], NumberRounder.round(((Double)flatStats[i][2]).doubleValue(),11), channelComment);
          channelComment = null;
				}
				// Written whenever flatStats is present, regardless of frameType.
				hd.addValue("NUMFRAME", ((Integer)flatStats[0][4]).intValue(), "# number of frames used in MasterFlat creation");
			}
			
			// add bad pixel map stats
			if(badPixelStats != null) {
				// Counts are unboxed Integers. Kappa and the cold fraction go through
				// TalbeVik.decimalFormat and the percentages through TalbeVik.percentFormat, so
				// those cards hold formatted strings rather than numbers.
				hd.addValue("NPIX", ((Integer)badPixelStats[8]).intValue(), "raw number of pixels");
				hd.addValue("HOTKAPPA", TalbeVik.decimalFormat.format(((Double)badPixelStats[9]).doubleValue()), "kappa value used for hot pixel determination");
				hd.addValue("COLDFRAC", TalbeVik.decimalFormat.format(((Double)badPixelStats[10]).doubleValue()), "percentage used for cold pixel determination");
				hd.addValue("NBADPIX", ((Integer)badPixelStats[0]).intValue(), "number of bad pixels");
				hd.addValue("PBADPIX", TalbeVik.percentFormat.format(((Double)badPixelStats[1]).doubleValue()), "percentage of bad pixels");
				hd.addValue("NHOTPIX", ((Integer)badPixelStats[2]).intValue(), "number of hot pixels");
				hd.addValue("PHOTPIX", TalbeVik.percentFormat.format(((Double)badPixelStats[3]).doubleValue()), "percentage of hot pixels");
				hd.addValue("NCOLDPIX", ((Integer)badPixelStats[4]).intValue(), "number of cold pixels");
				hd.addValue("PCOLDPIX", TalbeVik.percentFormat.format(((Double)badPixelStats[5]).doubleValue()), "percentage of cold pixels");
				hd.addValue("NLINPIX", ((Integer)badPixelStats[6]).intValue(), "number of linear pixels");
				hd.addValue("PLINPIX", TalbeVik.percentFormat.format(((Double)badPixelStats[7]).doubleValue()), "percentage of linear pixels");
				hd.addValue("NUMDARKS", ((Integer)badPixelStats[11]).intValue(), "# of dark frames used in creation of the BPM");
				hd.addValue("NUMFLATS", ((Integer)badPixelStats[12]).intValue(), "# of flat frames used in creation of the BPM");
			}
			
			if(isCancelled()) return null;
			
			setProgress(Math.min(77,100));
			
			if(isCancelled()) return null;
			
			setProgress(Math.min(78,100));
			
			// add normalization error statistics if existing
			if(normalizationErrors != null) {
        // Medians and standard deviations are written in separate loops, as N-MED-n and N-SIG-n
        // cards.
        double[] nMedian = normalizationErrors[0];
        double[] nSigma = normalizationErrors[1];
        for(int i = 0; i < nMedian.length; i++)
        {
          String normalizationComment = "median of normalization errors of channel " + (i+1);
          hd.addValue("N-MED-" + (i+1), NumberRounder.round(nMedian[i],11), normalizationComment);
        }
        for(int i = 0; i < nSigma.length; i++)
        {
          String normalizationComment = "st. dev. of normalization errors of channel " + (i+1);
          hd.addValue("N-SIG-" + (i+1), NumberRounder.round(nSigma[i],11), normalizationComment);
        }
				nMedian = null;
				nSigma = null;
			}
			
			// Clearing the local hd does not discard any cards, since they were added to the
			// header of the HDU inside f.
			noteString = null;
			hd = null;
			
			if(isCancelled()) return null;
			
			// Last progress step before the write.
			setProgress(Math.min(80,100));
		
			// write to disk
			AppLog.write("FITS FRAME SAVER: " + fileName + " : writing to disc...");
			// Opens fileName read-write. f.write serializes the HDU and its header through the
			// buffered stream, and close flushes it.
			BufferedFile bf = new BufferedFile(fileName, "rw");
			f.write(bf);
			bf.close();
			bf = null;
		}
		catch(IOException e) { 
      // Each failure path reports through its own reporter and then cancels, so the check below
      // returns null instead of a File.
      IOErrorReporter.report(e, new File(fileName));
      
			// cancel the worker
			cancel(true);
		}
		catch(FitsException e) { 
      FitsErrorReporter.report(e, new File(fileName));
      	
			// cancel the worker
			cancel(true);
		}
		catch(Exception ex) { 
			
      // show the exception
      JTextArea outputf = new JTextArea();	
      // The message and the exception text are collected in a text area that ExceptionDumper
      // receives together with the target file.
      outputf.append("Encountered an Exception while saving..." + System.lineSeparator());
      outputf.append(ex + System.lineSeparator());
      // A fresh dumper is created for this one report.
      ExceptionDumper appFrameDumper = new ExceptionDumper();
      appFrameDumper.dump(outputf, new File(fileName));
      appFrameDumper = null;
      outputf = null;

      // cancel the worker
			cancel(true);
		}
		
		// After a failed write or an outside cancellation, either of these two identical checks
		// returns null.
		if(isCancelled()) return null;
			
		if(isCancelled()) return null;
			
		setProgress(Math.min(100,100));
		
		// Returns a new File for the path; its contents are not checked here.
		return new File(fileName);
	}
	
	/**
	 * Once task is finished write report to log.
	 */
	@Override
	public void done()
	{
    // get() rethrows how saveFile ended, which selects the log line. Any returned value, including
    // null from an interrupted worker wait, counts as success. The fields are cleared on every
    // path.
    try {
			get();
			
			// Reached whenever saveFile returned without the task being cancelled.
			AppLog.write("FITS FRAME SAVER: " + fileName + " : finished successfully");	
		}
		catch(InterruptedException hiddenAndIgnored) {
			AppLog.write("FITS FRAME SAVER: " + fileName + " : was interrupted");	
			// do nothing here...
		}
		catch(ExecutionException e) {
			AppLog.write("FITS FRAME SAVER: " + fileName + " : encountered an execution exception");	
			// Exceptions that escaped saveFile are reported here under this class's name.
			ErrorReporter.report(e, new String("FitsImageSaver"));
		}
    catch(CancellationException e) 
		{
			// Covers cancellation from the constructor, from a worker failure and from the header
			// or write handlers.
			AppLog.write("FITS FRAME SAVER: " + fileName + " : was cancelled");	
		}
		
		// Clears every reference so the worker object no longer holds the image, the statistics or
		// the conversion arrays once it has finished.
		frameData = null;
		frameType = null;
		cfaPatternDefault = null;
		cfaPattern = null;
		observationDate = null;
		instrument = null;
    calibrationValues = null;
    backgroundEstimates = null;
    dispersions = null;
    noiseLevels = null;
    snrValues = null;
    noiseReductionStats = null;
		masterStats = null;
		flatStats = null;
		badPixelStats = null;
    lncData = null;
    normalizationErrors = null;
		calibratedBackgrounds = null;
    filterNames = null;
    sessionNames = null;
		integrationMetadata = null;
		
		byteBuffer = null;
		byteFrames3D = null;
    byteFrames2D = null;
		byteData = null;
		
		ushortBuffer = null;
   
    shortBuffer = null;
		shortFrames3D = null;
    shortFrames2D = null;
		shortData = null;
		
		intBuffer = null;
		intFrames3D = null;
    intFrames2D = null;
		intData = null;
		
		floatBuffer = null;
		floatFrames3D = null;
    floatFrames2D = null;
		floatData = null;
		
		doubleBuffer = null;
		doubleFrames3D = null;
    doubleFrames2D = null;
		doubleData = null;
	}
	
	/**
	 * SwingWorker calls this on a background thread after execute(); the File or null that
	 * saveFile returns becomes the result of get().
	 */
	@Override
	protected Object doInBackground()
	{
	  // save frame
		return saveFile();
	}
}
