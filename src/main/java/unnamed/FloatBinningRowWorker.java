/*
 * Averages each 2x2 block of float samples over a padded band of rows, reading the owner's
 * floatInput copy and writing one half-size row of floatOutput per row pair. Each average is
 * clamped into 0 to 1, and indexing matches the other row tasks, with three samples per pixel.
 * Progress is set only to 1 and then 100.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatBinningRowWorker extends SwingWorker<Void, Void>{
	private int startRow;
	private int endRow;
	final SuperPixelDemosaicWorker owner;
	
	FloatBinningRowWorker(SuperPixelDemosaicWorker owner, int startRow, int endRow){
		super();
		this.owner = owner; 
    	this.startRow = startRow; //keep the padded row range within the image
    	if (this.startRow < 0) this.startRow = 0;
    	this.endRow = endRow;
    	if (this.endRow > owner.height ) this.endRow = owner.height;
	}
	protected Void binRows(){
		if (this.isCancelled()) return null;
		setProgress(1);
		int s;
		int t;
		// Each i is the top of a block because the owner starts every range on an even row.
		for (int i = this.startRow; i <  this.endRow; i = i + 2){
        	s = owner.srcRowStride * i; //current row beginning pixel index
        	t = owner.dstRowStride * (i/2); //current destination row beginning pixel index
			for (int j = 0; j < owner.srcRowSpan; j = j + 2 * owner.bands){//average each band over the 2x2 block
				// The sum is formed in float and divided by 4f, so 0.9, 0.9, 0.9 and 0.5 average
				// to 0.8. Four samples of 1.2 give 1.2, which clampToFloat lowers to 1.0.
				owner.floatOutput[t + j / 2] = SuperPixelDemosaicWorker.clampToFloat((owner.floatInput[s + j] + owner.floatInput[s + j + owner.bands] + owner.floatInput[s + j + owner.srcRowStride] + owner.floatInput[s + j + owner.bands + owner.srcRowStride]) / 4f, 1.0);
	    		owner.floatOutput[t + j / 2 + 1] = SuperPixelDemosaicWorker.clampToFloat((owner.floatInput[s + j + 1] + owner.floatInput[s + j + 1 + owner.bands] + owner.floatInput[s + j + 1 + owner.srcRowStride] + owner.floatInput[s + j + 1 + owner.bands + owner.srcRowStride]) / 4f, 1.0);
	        	owner.floatOutput[t + j / 2 + 2] = SuperPixelDemosaicWorker.clampToFloat((owner.floatInput[s + j + 2] + owner.floatInput[s + j + 2 + owner.bands] + owner.floatInput[s + j + 2 + owner.srcRowStride] + owner.floatInput[s + j + 2 + owner.bands + owner.srcRowStride]) /4f, 1.0);
			}
			// Cancellation is seen only after a whole row pair is written.
			if (this.isCancelled()) return null;
		}
		if (this.isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	
	@Override
	public void done() {
		// get() brings out any exception from binRows for reporting; a cancelled or interrupted
		// task is left silent.
		try {
		    get();
		} catch (InterruptedException ignore) {

	    } catch (ExecutionException e) {
    		ErrorReporter.report(e, new String("FloatSoftwareBinning2x2DemosaicWorker"));
    	}catch (CancellationException ignore){
        
        }
	}


	@Override
	protected Void doInBackground() {
		return this.binRows();
	}

}
