/*
 * Shrinks a three-sample interleaved image to half its width and height by averaging each 2x2
 * block of samples, and returns a new raster of matching type; signed short input gives an
 * unsigned short raster. binSuperPixels copies the source buffer into an input array field and
 * builds the half-size raster. It points an output array field at that raster's buffer, submits
 * one row task per thread to TalbeVik.executorService, and joins the tasks in order. The row tasks
 * read the dimension, stride and array fields directly, so all of these are set before any task
 * starts. A failure or cancellation stops the remaining tasks and yields null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class SuperPixelDemosaicWorker extends SwingWorker<WritableRaster, Void> {

	/**
	 * These are 255, 65535 and 4294967295, the upper bounds for unsigned 8-, 16- and 32-bit
	 * samples. The last needs a long, and maxByteValue is the bound the byte row task passes to
	 * clampToByte.
	 */
	static final  short maxByteValue = (short)(int)(Math.pow(2.0,8.0) - 1.0);
	static final  int maxUShortValue = (int)(Math.pow(2.0,16.0) - 1.0);
	static final  long maxUIntValue = (long)(Math.pow(2.0,32.0) - 1.0);
	/**
	 * Holds the source raster until binSuperPixels replaces it with the half-size result.
	 */
	private WritableRaster raster = null;
	private int width;
	/**
	 * height, bands, the strides and the arrays are package-visible because the row tasks read
	 * them directly. height is trimmed to even before any task uses it to clamp its range.
	 */
	int height;
	private int dataType;
	int bands;
	/**
	 * srcRowStride is the sample count of one full source row and srcRowSpan the samples of its
	 * even-width part that tasks walk. dstRowStride is the sample count of one output row.
	 */
	int srcRowStride;
	int srcRowSpan;
	int dstRowStride;
	/**
	 * For a given data type, one input/output pair is used. The input is a copy of the source
	 * samples, and the output is the backing array of the new raster, so tasks write results
	 * straight into it.
	 */
	byte byteOutput[];
	short shortOutput[];
	int intOutput[];
	float floatOutput[];
	double doubleOutput[];
	byte byteInput[];
	short shortInput[];
	int intInput[];
	float floatInput[];
	double doubleInput[];
	
	public SuperPixelDemosaicWorker (WritableRaster raster){
		this.raster = raster;
	}
	
	/**
	 * Returns the half-size raster, or null after cancellation, interruption, a task failure or an
	 * unsupported data type.
	 */
	protected WritableRaster binSuperPixels(){
	
		if (isCancelled()) return null;
		// Progress starts at 1, moves through 35 to 95 while the first task runs, and ends at 100.
		setProgress(1);
		width = raster.getWidth();
		height = raster.getHeight();
		// Dropping an odd last row keeps every row pair complete; a 5-row image is binned from 4
		// rows into 2.
		if (height % 2 == 1){ height--;}
		
		bands = 3; //three bands each R G B, etc.

		// The stride is taken before width is trimmed, because stepping between source rows needs
		// the real row length, with three samples per pixel and no row padding. For width 5,
		// srcRowStride is 15, srcRowSpan becomes 12, and the last column is skipped.
		srcRowStride = bands * width;	
		if (width % 2 == 1){ width -= 1;} //strip out edge pixels if odd dimension
		srcRowSpan = bands * width;
		int[] bandOffsets = {0, 1, 2};//for red, green and blue pixels in that order
		// The source buffer's data type selects the branch and the row task used below.
		dataType = raster.getDataBuffer().getDataType();
		
		//Divide the rows into threadCount chunks, each padded by 2 rows on both ends.
		int threadCount = TalbeVik.threadCount;
		// With height 100 and 4 threads, grainSize is 26, giving ranges -2..28, 24..54, 50..80 and
		// 76..106, which the tasks clamp to 0..100. Since threadCount*grainSize is at least height
		// plus threadCount, the last range reaches past the bottom.
		int grainSize = ((height/threadCount) + 1); //The +1 avoids problems of entries left out by imprecision of integer math
		//	grainSize is kept even so that chunks start on the same row of the 2x2 pattern
		if (grainSize % 2 != 0) {grainSize++;} 
		int[][] superGrains = new int[threadCount][2];
		for(int i=0; i <  threadCount; i++){
			// The 2-row padding makes neighbouring ranges overlap by 4 rows. Both tasks bin those
			// rows from the same unchanged input, so they write equal values.
			superGrains[i][0] = ((i*grainSize)-2);//start grain with 2 line pad;
			superGrains[i][1] =  ((i+1)*grainSize+2); //end grain with 2 line pad
		}

		//Destination raster is half size (height/2, width/2) of the original raster
		int superDstRange = (width / 2 * (height/2) * bands);
		// dstRowStride serves both as the scanline stride of the new sample model and as the row
		// step the tasks use in the output.
		dstRowStride = bands * (width / 2);
		
		if (dataType == DataBuffer.TYPE_BYTE){
			byteOutput = ((DataBufferByte)raster.getDataBuffer()).getData();
			byteInput = byteOutput.clone(); //copy buffer so we can feed it to the worker threads
			byteOutput = null;
			// After this, byteInput is the only reference this worker keeps to the source samples.
			raster = null;
			
			PixelInterleavedSampleModel sm; 	

			// Pixel stride equals bands and band offsets are 0, 1 and 2, so output samples are
			// tightly interleaved and match the tasks' t + j/2 indexing.
			sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
					width/2,
					height/2,
					bands,
					dstRowStride,//the number of data elements between a given sample and the corresponding sample in the same column of the next row
					bandOffsets);
			// A null location places the new raster at origin 0,0.
			raster  = WritableRaster.createWritableRaster(sm, 
					new DataBufferByte(superDstRange), 
					null);
			// byteOutput now aliases the new raster's buffer, so the tasks' writes become the
			// result without a copy.
			byteOutput = ((DataBufferByte)raster.getDataBuffer()).getData();
			
			//divide up in threadCount chunks for processing
			ByteBinningRowWorker[] _ByteSoftwareBinning2x2DemosaicWorker = new ByteBinningRowWorker[threadCount];
			// Every task is submitted before any is joined, so they run in parallel on the
			// executor, each with its padded range from superGrains.
			for(int i=0; i < threadCount; i++){ //generate threads
				_ByteSoftwareBinning2x2DemosaicWorker[i] = new ByteBinningRowWorker(this, superGrains[i][0],superGrains[i][1]);
				TalbeVik.executorService.submit(_ByteSoftwareBinning2x2DemosaicWorker[i]);
			}
			// Tasks are joined in index order; a later task that finishes first just waits for its
			// turn.
			for(int i=0; i <  threadCount; i++){
				//Now wait for each worker in order
				while (!_ByteSoftwareBinning2x2DemosaicWorker[i].isDone() ) {//Order result from top to bottom.
					//wait a bit
					try{
						// isDone is polled every millisecond instead of blocking in get(), so
						// progress can be updated while the first task runs.
						Thread.sleep(1);
					}catch (InterruptedException e){
						// If this worker's thread is interrupted while sleeping, each unfinished
						// task is cancelled with interruption and null is returned.
						if (_ByteSoftwareBinning2x2DemosaicWorker != null){
							for (int j = 0; j < threadCount; j++){
								if (_ByteSoftwareBinning2x2DemosaicWorker[j] != null){
									if (!_ByteSoftwareBinning2x2DemosaicWorker[j].isDone()) _ByteSoftwareBinning2x2DemosaicWorker[j].cancel(true);
									_ByteSoftwareBinning2x2DemosaicWorker[j] = null;
								}
							}
							_ByteSoftwareBinning2x2DemosaicWorker = null;
						}
						return null;
					}
					if(i == 0){//rough estimate: overall progress follows the first worker only
						// Maps the first task's progress of 1..100 onto 35..95; for example, 50
						// gives (int)(30 + 35) = 65.
						int progress = (int)(_ByteSoftwareBinning2x2DemosaicWorker[i].getProgress()*0.6+35);
						setProgress(progress);
					}
				}
				try{
					// get() rethrows a task's failure. That failure is reported, and an interrupt,
					// error or task cancellation cancels this whole worker.
					_ByteSoftwareBinning2x2DemosaicWorker[i].get();
					_ByteSoftwareBinning2x2DemosaicWorker[i] = null;
				}catch (InterruptedException e) {
					this.cancel(true);
				}catch (ExecutionException e){
					ErrorReporter.report(e, new String("ByteSoftwareBinning2x2DemosaicWorker"));
					this.cancel(true);
				}catch (CancellationException ignore){
					this.cancel(true);
				}
				// After a cancellation, from the catch blocks above or from outside, the remaining
				// tasks are stopped and null is returned instead of a partial raster.
				if (this.isCancelled()) {
					if (_ByteSoftwareBinning2x2DemosaicWorker != null){
						for (int j = 0; j < threadCount; j++){
							if (_ByteSoftwareBinning2x2DemosaicWorker[j] != null){
								if (!_ByteSoftwareBinning2x2DemosaicWorker[j].isDone()) _ByteSoftwareBinning2x2DemosaicWorker[j].cancel(true);
								_ByteSoftwareBinning2x2DemosaicWorker[j] = null;
							}
						}
						_ByteSoftwareBinning2x2DemosaicWorker = null;
					}
					return null;
				}
			}
			_ByteSoftwareBinning2x2DemosaicWorker = null;
		}else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT){
			if (dataType == DataBuffer.TYPE_USHORT ){
				shortOutput = ((DataBufferUShort)raster.getDataBuffer()).getData();
				shortInput = shortOutput.clone();//copy buffer so we can feed it to worker threads.
				shortOutput = null;
				raster = null;
			}else if (dataType == DataBuffer.TYPE_SHORT){//This line is redundant.  Left in for readability
				shortOutput = ((DataBufferShort)raster.getDataBuffer()).getData();
				shortInput = shortOutput.clone();//copy buffer so we can feed it to worker threads.
				shortOutput = null;
				raster = null;
			}
			// The output type is TYPE_USHORT for either 16-bit source, so a TYPE_SHORT input comes
			// back as an unsigned raster.
			raster  = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(
					DataBuffer.TYPE_USHORT,
					width/2,
					height/2,
					bands,
					dstRowStride,
					bandOffsets), 
					new DataBufferUShort(superDstRange), 
					null);	
			shortOutput = ((DataBufferUShort)raster.getDataBuffer()).getData();
			// These tasks get the same padded ranges and are joined, cancelled and reported in the
			// same way as in the byte branch.
			ShortSoftwareBinning2x2Worker[] _ShortSoftwareBinning2x2DemosaicWorker = new ShortSoftwareBinning2x2Worker[threadCount];
			for(int i=0; i < threadCount; i++){ //generate threads
				_ShortSoftwareBinning2x2DemosaicWorker[i] = new ShortSoftwareBinning2x2Worker(this, superGrains[i][0],superGrains[i][1]);
				TalbeVik.executorService.submit(_ShortSoftwareBinning2x2DemosaicWorker[i]);
			}
			for(int i=0; i <  threadCount; i++){
				//Now wait for each worker in order
				while (!_ShortSoftwareBinning2x2DemosaicWorker[i].isDone() ) {//Order result from top to bottom.
					//wait a bit
					try{
						Thread.sleep(1);
					}catch (InterruptedException e){
						if (_ShortSoftwareBinning2x2DemosaicWorker != null){
							for (int j = 0; j < threadCount; j++){
								if (_ShortSoftwareBinning2x2DemosaicWorker[j] != null){
									if (!_ShortSoftwareBinning2x2DemosaicWorker[j].isDone()) _ShortSoftwareBinning2x2DemosaicWorker[j].cancel(true);
									_ShortSoftwareBinning2x2DemosaicWorker[j] = null;
								}
							}
							_ShortSoftwareBinning2x2DemosaicWorker = null;
						}
						return null;
					}
					if(i == 0){//rough estimate: overall progress follows the first worker only
						int progress = (int)(_ShortSoftwareBinning2x2DemosaicWorker[i].getProgress()*0.6+35);
						setProgress(progress);
					}
				}
				try{
					_ShortSoftwareBinning2x2DemosaicWorker[i].get();
					_ShortSoftwareBinning2x2DemosaicWorker[i] = null;
				}catch (InterruptedException e) {
					this.cancel(true);
				}catch (ExecutionException e){
					ErrorReporter.report(e, new String("ShortSoftwareBinning2x2DemosaicWorker"));
					this.cancel(true);
				}catch (CancellationException ignore){
					this.cancel(true);
				}
				if (this.isCancelled()) {
					if (_ShortSoftwareBinning2x2DemosaicWorker != null){
						for (int j = 0; j < threadCount; j++){
							if (_ShortSoftwareBinning2x2DemosaicWorker[j] != null){
								if (!_ShortSoftwareBinning2x2DemosaicWorker[j].isDone()) _ShortSoftwareBinning2x2DemosaicWorker[j].cancel(true);
								_ShortSoftwareBinning2x2DemosaicWorker[j] = null;
							}
						}
						_ShortSoftwareBinning2x2DemosaicWorker = null;
					}
					return null;
				}
			}
			
			
		}else if (dataType ==  DataBuffer.TYPE_INT){
			// 32-bit integer samples follow the same copy, rebuild and join steps, using the int
			// arrays and IntSoftwareBinning2x2Worker tasks.
			intOutput = ((DataBufferInt)raster.getDataBuffer()).getData();
			intInput = intOutput.clone();//copy buffer so we can feed it to worker threads.
			intOutput = null;
			raster = null;
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(
					DataBuffer.TYPE_INT,
					width/2,
					height/2,
					bands,
					dstRowStride, 
					bandOffsets), 
					new DataBufferInt(superDstRange), 
					null);	
			intOutput = ((DataBufferInt)raster.getDataBuffer()).getData();
			
			
			
			IntSoftwareBinning2x2Worker[] _IntSoftwareBinning2x2DemosaicWorker = new IntSoftwareBinning2x2Worker[threadCount];
			for(int i=0; i < threadCount; i++){ //generate threads
				_IntSoftwareBinning2x2DemosaicWorker[i] = new IntSoftwareBinning2x2Worker(this, superGrains[i][0],superGrains[i][1]);
				TalbeVik.executorService.submit(_IntSoftwareBinning2x2DemosaicWorker[i]);
			}
			for(int i=0; i <  threadCount; i++){
				//Now wait for each worker in order
				while (!_IntSoftwareBinning2x2DemosaicWorker[i].isDone() ) {//Order result from top to bottom.
					//wait a bit
					try{
						Thread.sleep(1);
					}catch (InterruptedException e){
						if (_IntSoftwareBinning2x2DemosaicWorker != null){
							for (int j = 0; j < threadCount; j++){
								if (_IntSoftwareBinning2x2DemosaicWorker[j] != null){
									if (!_IntSoftwareBinning2x2DemosaicWorker[j].isDone()) _IntSoftwareBinning2x2DemosaicWorker[j].cancel(true);
									_IntSoftwareBinning2x2DemosaicWorker[j] = null;
								}
							}
							_IntSoftwareBinning2x2DemosaicWorker = null;
						}
						return null;
					}
					if(i == 0){//rough estimate: overall progress follows the first worker only
						int progress = (int)(_IntSoftwareBinning2x2DemosaicWorker[i].getProgress()*0.6+35);
						setProgress(progress);
					}
				}
				try{
					_IntSoftwareBinning2x2DemosaicWorker[i].get();
					_IntSoftwareBinning2x2DemosaicWorker[i] = null;
				}catch (InterruptedException e) {
					this.cancel(true);
				}catch (ExecutionException e){
					ErrorReporter.report(e, new String("IntegerSoftwareBinning2x2DemosaicWorker"));
					this.cancel(true);
				}catch (CancellationException ignore){
					this.cancel(true);
				}
				if (this.isCancelled()) {
					 if (_IntSoftwareBinning2x2DemosaicWorker != null){
						for (int j = 0; j < threadCount; j++){
							if (_IntSoftwareBinning2x2DemosaicWorker[j] != null){
								if (!_IntSoftwareBinning2x2DemosaicWorker[j].isDone()) _IntSoftwareBinning2x2DemosaicWorker[j].cancel(true);
								_IntSoftwareBinning2x2DemosaicWorker[j] = null;
							}
						}
						_IntSoftwareBinning2x2DemosaicWorker = null;
					}
					return null;
				}
			}
			_IntSoftwareBinning2x2DemosaicWorker = null;
		
			
			
		}else if (dataType == DataBuffer.TYPE_FLOAT){
			// Float samples use the float arrays and FloatBinningRowWorker, which clamps each
			// average into 0 to 1.
			floatOutput = ((DataBufferFloat)raster.getDataBuffer()).getData();
			floatInput = floatOutput.clone(); //copy buffer so we can feed it to the worker threads.
			raster = null;
			intOutput = null;
			raster  = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(
					DataBuffer.TYPE_FLOAT,
					width/2,
					height/2,
					bands,
					dstRowStride, 
					bandOffsets), 
					new DataBufferFloat(superDstRange), 
					null);	
			// floatOutput is reassigned here to the new raster's buffer, replacing the source
			// array it held.
			floatOutput = ((DataBufferFloat)raster.getDataBuffer()).getData();

			FloatBinningRowWorker[] _FloatSoftwareBinning2x2DemosaicWorker = new FloatBinningRowWorker[threadCount];
			for(int i=0; i < threadCount; i++){ //generate threads
				_FloatSoftwareBinning2x2DemosaicWorker[i] = new FloatBinningRowWorker(this, superGrains[i][0],superGrains[i][1]);
				TalbeVik.executorService.submit(_FloatSoftwareBinning2x2DemosaicWorker[i]);
			}
			for(int i=0; i <  threadCount; i++){
				//Now wait for each worker in order
				while (!_FloatSoftwareBinning2x2DemosaicWorker[i].isDone() ) {//Order result from top to bottom.
					//wait a bit
					try{
						Thread.sleep(1);
					}catch (InterruptedException ignore){
						if (_FloatSoftwareBinning2x2DemosaicWorker != null){
							for (int j = 0; j < threadCount; j++){
								if (_FloatSoftwareBinning2x2DemosaicWorker[j] != null){
									if (!_FloatSoftwareBinning2x2DemosaicWorker[j].isDone()) _FloatSoftwareBinning2x2DemosaicWorker[j].cancel(true);
									_FloatSoftwareBinning2x2DemosaicWorker[j] = null;
								}
							}
							_FloatSoftwareBinning2x2DemosaicWorker = null;
						}
						return null;
					}
					if(i == 0){//rough estimate: overall progress follows the first worker only
						int progress = (int)(_FloatSoftwareBinning2x2DemosaicWorker[i].getProgress()*0.6+35);
						setProgress(progress);
					}
				}
				try{
					_FloatSoftwareBinning2x2DemosaicWorker[i].get();
					_FloatSoftwareBinning2x2DemosaicWorker[i] = null;
				}catch (InterruptedException e) {
					this.cancel(true);
				}catch (ExecutionException e){
					ErrorReporter.report(e, new String("FloatSoftwareBinning2x2DemosaicWorker"));
					this.cancel(true);
				}catch (CancellationException ignore){
					this.cancel(true);
				}
				if (this.isCancelled()) {
					if (_FloatSoftwareBinning2x2DemosaicWorker != null){
						for (int j = 0; j < threadCount; j++){
							if (_FloatSoftwareBinning2x2DemosaicWorker[j] != null){
								if (!_FloatSoftwareBinning2x2DemosaicWorker[j].isDone()) _FloatSoftwareBinning2x2DemosaicWorker[j].cancel(true);
								_FloatSoftwareBinning2x2DemosaicWorker[j] = null;
							}
						}
						_FloatSoftwareBinning2x2DemosaicWorker = null;
					}
					return null;
				}
			}
			_FloatSoftwareBinning2x2DemosaicWorker = null;
				
		}else if (dataType == DataBuffer.TYPE_DOUBLE){
			// Double samples take the same route with DoubleBinningRowWorker, whose averages are
			// also clamped into 0 to 1.
			doubleOutput = ((DataBufferDouble)raster.getDataBuffer()).getData();
			doubleInput = doubleOutput.clone(); //copy buffer so we can feed it to the worker threads.
			doubleOutput = null;
			raster = null;
			raster  = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(
					DataBuffer.TYPE_DOUBLE,
					width/2,
					height/2,
					bands,
					dstRowStride, 
					bandOffsets), 
					new DataBufferDouble(superDstRange), 
					null);	
			doubleOutput = ((DataBufferDouble)raster.getDataBuffer()).getData();
			DoubleBinningRowWorker[] _DoubleSoftwareBinning2x2DemosaicWorker = new DoubleBinningRowWorker[threadCount];
			for(int i=0; i < threadCount; i++){ //generate threads
				_DoubleSoftwareBinning2x2DemosaicWorker[i] = new DoubleBinningRowWorker(this, superGrains[i][0],superGrains[i][1]);
				TalbeVik.executorService.submit(_DoubleSoftwareBinning2x2DemosaicWorker[i]);
			}
			for(int i=0; i <  threadCount; i++){
				//Now wait for each worker in order
				while (!_DoubleSoftwareBinning2x2DemosaicWorker[i].isDone() ) {//Order result from top to bottom.
					//wait a bit
					try{
						Thread.sleep(1);
					}catch (InterruptedException e){
						if (_DoubleSoftwareBinning2x2DemosaicWorker != null){
							for (int j = 0; j < threadCount; j++){
								if (_DoubleSoftwareBinning2x2DemosaicWorker[j] != null){
									if (!_DoubleSoftwareBinning2x2DemosaicWorker[j].isDone()) _DoubleSoftwareBinning2x2DemosaicWorker[j].cancel(true);
									_DoubleSoftwareBinning2x2DemosaicWorker[j] = null;
								}
							}
							_DoubleSoftwareBinning2x2DemosaicWorker = null;
						}
						return null;
					}
					if(i == 0){//rough estimate: overall progress follows the first worker only
						int progress = (int)(_DoubleSoftwareBinning2x2DemosaicWorker[i].getProgress()*0.6+35);
						setProgress(progress);
					}
				}
				try{
					_DoubleSoftwareBinning2x2DemosaicWorker[i].get();
					_DoubleSoftwareBinning2x2DemosaicWorker[i] = null;
				}catch (InterruptedException e) {
					this.cancel(true);
				}catch (ExecutionException e){
					ErrorReporter.report(e, new String("DoubleSoftwareBinning2x2DemosaicWorker"));
					this.cancel(true);
				}catch (CancellationException ignore){
					this.cancel(true);
				}
				if (this.isCancelled()) {
					if (_DoubleSoftwareBinning2x2DemosaicWorker != null){
						for (int j = 0; j < threadCount; j++){
							if (_DoubleSoftwareBinning2x2DemosaicWorker[j] != null){
								if (!_DoubleSoftwareBinning2x2DemosaicWorker[j].isDone()) _DoubleSoftwareBinning2x2DemosaicWorker[j].cancel(true);
								_DoubleSoftwareBinning2x2DemosaicWorker[j] = null;
							}
						}
						_DoubleSoftwareBinning2x2DemosaicWorker = null;
					}
					
					return null;
				}
			}
			_DoubleSoftwareBinning2x2DemosaicWorker = null;
		}else {
			//unsupported data type
			cancel(true);
		}
		
		// This returns null for an unsupported data type, and for a cancellation that arrives
		// after the last task was joined.
		if (this.isCancelled()) {
			return null;
		}
		
		//tidy up..
		byteOutput = null;
		shortOutput = null;
		intOutput = null;
		floatOutput = null;
		doubleOutput = null;
		
	    byteInput = null;
	    shortInput = null;
	    intInput = null ;
	    floatInput = null;
	    doubleInput = null;
	    
	    // A cancellation arriving during the tidy-up still yields null.
	    if (this.isCancelled()) {
			return null;
		}
		
		setProgress(100);
		return raster;
	}

	@Override
	public void done() {	
		try {
		    get();//result not used, but this surfaces exceptions from the background work
		} catch (InterruptedException ignore) {
    	} catch (ExecutionException e) {
    		ErrorReporter.report(e, new String("DemosaicSuperPixel"));
        } catch (CancellationException ignore){
		
		}
		// Clearing raster does not change the result, since SwingWorker keeps the value returned
		// by doInBackground for get(). It only drops this worker's own references to the large
		// arrays.
		raster = null;
		shortOutput = null;
		byteOutput = null;
		intOutput = null;
		floatOutput = null;
		doubleOutput = null;
		
	    byteInput = null;
	    shortInput = null;
	    intInput = null ;
	    floatInput = null;
	    doubleInput = null;
	}


	/**
	 * Clamps into 0..clampValue and then narrows. With clampValue 255, both 255 and 300 end as the
	 * signed byte -1, which reads back as 255 when masked with 0xff.
	 */
	static byte clampToByte(int operand, short clampValue){
		if (operand > clampValue) operand = clampValue;
		if (operand < 0) operand = 0;
		return 	(byte)operand;
	}
	/**
	 * Works the same way for 16-bit samples: 65535 narrows to the short -1, whose unsigned reading
	 * is 65535.
	 */
	static short clampToShort(int operand, int clampValue){
		if (operand > clampValue) operand = clampValue;
		if (operand < 0) operand = 0;
		return 	(short)operand;
	}
	/**
	 * The long operand lets values above Integer.MAX_VALUE be clamped before narrowing; 4294967295
	 * narrows to the int -1.
	 */
	static int clampToInt(long operand, long clampValue){
		if (operand > clampValue) operand = clampValue;
		if (operand < 0) operand = 0;
		return 	(int)operand;
	}
	/**
	 * The float operand is widened to double for the comparison with clampValue. NaN fails both
	 * tests and is returned unchanged.
	 */
	static float clampToFloat(float operand, double clampValue){
		if (operand > clampValue) operand = (float) clampValue;
		if (operand < 0) operand = 0f;
		return 	operand;
	}
	
	/**
	 * NaN also passes through unchanged here, since both comparisons are false.
	 */
	static double clampToDouble(double operand, double clampValue){
		if (operand > clampValue) operand = clampValue;
		if (operand < 0) operand = 0;
		return 	operand;
	}

	/**
	 * Runs binSuperPixels on whichever thread runs this worker, and its return value becomes the
	 * result that get() hands back.
	 */
	@Override
	protected WritableRaster doInBackground() {
		return this.binSuperPixels();
	}
}
