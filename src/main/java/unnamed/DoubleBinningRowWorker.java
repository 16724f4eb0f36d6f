/*
 * Does the 2x2 block averaging of the byte row task for double samples, over a padded band of rows
 * set by the owner. It reads the owner's doubleInput copy and writes into its doubleOutput at half
 * width and height. Each average is clamped into 0 to 1. Progress is reported only as 1 at the
 * start and 100 at the end.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleBinningRowWorker extends SwingWorker<Void, Void>{
	private int startRow;
	private int endRow;
	final SuperPixelDemosaicWorker owner;
	
	DoubleBinningRowWorker(SuperPixelDemosaicWorker owner, int startRow, int endRow){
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
		// startRow is even because the owner's grain size is even and its padding is 2, so each i
		// begins a block.
		for (int i = this.startRow; i <  this.endRow; i = i + 2){
        	s = owner.srcRowStride * i; //current row beginning pixel index
        	t = owner.dstRowStride * (i/2); //current destination row beginning pixel index
			for (int j = 0; j < owner.srcRowSpan; j = j + 2 * owner.bands){//average each band over the 2x2 block
				// The samples at s+j, one pixel right, one row down and diagonally are averaged.
				// With width 4, i=2 and j=6, output index 9 averages inputs 30, 33, 42 and 45. An
				// average above 1.0 becomes 1.0 and a negative one becomes 0.
				owner.doubleOutput[t + j / 2] = SuperPixelDemosaicWorker.clampToDouble((owner.doubleInput[s + j] + owner.doubleInput[s + j + owner.bands] + owner.doubleInput[s + j + owner.srcRowStride] + owner.doubleInput[s + j + owner.bands + owner.srcRowStride]) / 4.0, 1.0);
	    		owner.doubleOutput[t + j / 2 + 1] = SuperPixelDemosaicWorker.clampToDouble((owner.doubleInput[s + j + 1] + owner.doubleInput[s + j + 1 + owner.bands] + owner.doubleInput[s + j + 1 + owner.srcRowStride] + owner.doubleInput[s + j + 1 + owner.bands + owner.srcRowStride]) / 4.0, 1.0);
	        	owner.doubleOutput[t + j / 2 + 2] = SuperPixelDemosaicWorker.clampToDouble((owner.doubleInput[s + j + 2] + owner.doubleInput[s + j + 2 + owner.bands] + owner.doubleInput[s + j + 2 + owner.srcRowStride] + owner.doubleInput[s + j + 2 + owner.bands + owner.srcRowStride]) /4, 1.0);
			}
			// A cancel takes effect only between row pairs.
			if (this.isCancelled()) return null;
		}
		if (this.isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	
	@Override
	public void done() {
		// A failure inside binRows surfaces here through get() and is reported with a label;
		// interruption and cancellation are dropped.
		try {
		    get();
		} catch (InterruptedException ignore) {

	    } catch (ExecutionException e) {
    		ErrorReporter.report(e, new String("DoubleSoftwareBinning2x2DemosaicWorker"));
    	}catch (CancellationException ignore){
        
        }
	}


	@Override
	protected Void doInBackground() {
		return this.binRows();
	}

}
