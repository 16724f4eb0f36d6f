/*
 * Averages each 2x2 block of 8-bit, three-sample interleaved pixels into one output pixel for a
 * band of rows, as a background task that SuperPixelDemosaicWorker submits. It reads the owner's
 * copied byteInput and writes straight into the owner's half-size byteOutput, using the owner's
 * height and strides, so the owner must set these before building the task. Neighbouring tasks
 * share padding rows and write equal values there, since the input is never changed.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteBinningRowWorker extends SwingWorker<Void, Void>{
	private int startRow;
	private int endRow;
	final SuperPixelDemosaicWorker owner;
	
	ByteBinningRowWorker(SuperPixelDemosaicWorker owner, int startRow, int endRow){
		super();
		this.owner = owner; 
    	this.startRow = startRow; //keep the padded row range within the image
    	if (this.startRow < 0) this.startRow = 0;
    	this.endRow = endRow;
    	// The owner has already trimmed height to even, so the last pair i, i+1 stays inside the
    	// input.
    	if (this.endRow > owner.height ) this.endRow = owner.height;
	}
	protected Void binRows(){
		if (this.isCancelled()) return null;
		setProgress(1);
		int s;
		int t;
		// Rows advance two at a time from an even start, so each i is the top row of a block and
		// i/2 its output row; for width 4 and i=2, s=24 and t=6.
		for (int i = startRow; i < endRow; i = i + 2){
        	s = owner.srcRowStride * i; //current row beginning pixel index 
        	t = owner.dstRowStride * (i/2); //current destination row beginning pixel index
			for (int j = 0; j < owner.srcRowSpan; j = j + 2 * owner.bands){//average each band over the 2x2 block
				// Masking with 0xff reads each signed byte as 0 to 255 before summing, and integer
				// division truncates: 255, 255, 0 and 1 give 511/4 = 127. Exactly three samples
				// are written per output pixel, matching the owner's bands of 3.
				owner.byteOutput[t + j / 2] = SuperPixelDemosaicWorker.clampToByte((((owner.byteInput[s + j] & 0xff) + (owner.byteInput[s + j + owner.bands] & 0xff) + (owner.byteInput[s + j + owner.srcRowStride] & 0xff) + (owner.byteInput[s + j + owner.bands + owner.srcRowStride] & 0xff)) / 4), SuperPixelDemosaicWorker.maxByteValue);
	    		owner.byteOutput[t + j / 2 + 1] = SuperPixelDemosaicWorker.clampToByte((((owner.byteInput[s + j + 1] & 0xff) + (owner.byteInput[s + j + 1 + owner.bands] & 0xff) + (owner.byteInput[s + j + 1 + owner.srcRowStride] & 0xff) + (owner.byteInput[s + j + 1 + owner.bands + owner.srcRowStride] & 0xff))/4), SuperPixelDemosaicWorker.maxByteValue);
	        	owner.byteOutput[t + j / 2 + 2] = SuperPixelDemosaicWorker.clampToByte((((owner.byteInput[s + j + 2] & 0xff) + (owner.byteInput[s + j + 2 + owner.bands] & 0xff) + (owner.byteInput[s + j + 2 + owner.srcRowStride] & 0xff) + (owner.byteInput[s + j + 2 + owner.bands + owner.srcRowStride] & 0xff))/4), SuperPixelDemosaicWorker.maxByteValue);
			}
			// Cancellation is checked once per row pair, so a cancelled task still finishes the
			// pair in hand.
			if (this.isCancelled()) return null;
		}
		if (this.isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	
	@Override
	public void done() {
		// get() rethrows a failure from binRows, which goes to ErrorReporter with a label;
		// interruption and cancellation are ignored.
		try {
		    get();
		} catch (InterruptedException ignore) {

	    } catch (ExecutionException e) {
    		ErrorReporter.report(e, new String("ByteSoftwareBinning2x2DemosaicWorker"));
    	}catch (CancellationException ignore){
        
        }
	}


	@Override
	protected Void doInBackground() {
		return this.binRows();
	}

}
