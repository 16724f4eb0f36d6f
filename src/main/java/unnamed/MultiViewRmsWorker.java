package unnamed;

import talbeVik.TalbeVik;
import talbeVik.MessageLog;

import javax.swing.SwingWorker;

/**
 * <p>
 * Class to work in the background and compute, for each frame, the RMS
 * error between the reference points and the observations mapped with a
 * fitted transform, returning the largest frame RMS.
 * </p><br>
 */
public class MultiViewRmsWorker extends SwingWorker<double[], Void> {
    
    private double[][][] observations;
    private double[][][] references;
    
    public MultiViewRmsWorker(final double[][][] observations, final double[][][] references){
        this.observations = observations;
        this.references = references;
    }
    
    /**
     * observations[i] and references[i] are paired by index, so references needs at least as many
     * frames. Returns a one-element array with the largest per-frame mean distance, or null on
     * cancel or when a transform can't be fitted.
     */
    protected double[] computeRms(){
        if(isCancelled()){
            return null;
        }
        double rms = 0.0;
        double maxRms = 0.0;
        for(int i=0; i < observations.length; i++){
            if(isCancelled()){
                return null;
            }
            //Compute DDC from image to reference alignments.
            final double[][] ddc = PointTransform.transform(observations[i],references[i]);
            // One unfitted frame discards the whole result.
            if(ddc == null){
                return null;
            }
            if(isCancelled()){
                return null;
            }
            //Transform the observations (main) using the ddc to the reference space (secondary).
            double[][] transformedObservations = new double[observations[i].length][2];
            PointTransform.transform(ddc,observations[i],transformedObservations);
            if(isCancelled()){
                return null;
            }
            //Compute mean distance between reference points and transformed
            //observation points.
            final double frameRms = GridUtils.meanDistance(transformedObservations,references[i]);
            //Release the array so it can be garbage collected.
            transformedObservations = null;
            if(frameRms > maxRms){
                maxRms = frameRms;
            }
            // Sums the squares of the per-frame means. Frames at 1.0 and 3.0 log sqrt((1 + 9) / 2)
            // ≈ 2.24 after frame 2, with a maximum of 3.0.
            rms += frameRms*frameRms;
            MessageLog.print("Multiple View no DDC RMS "+TalbeVik.numberFormat.format(Math.sqrt(rms/(i+1)))+" after frame: "+(i+1));
        }
        // With no frames this is sqrt(0/0), so NaN is logged while 0 is returned.
        rms = Math.sqrt(rms/observations.length);
        MessageLog.print("Multiple View no DDC all frames combined RMS: "+TalbeVik.numberFormat.format(rms)+System.lineSeparator()+"Multiple View no DDC maximum RMS of frame ; "+TalbeVik.numberFormat.format(maxRms));
        double[] rmss = new double[1];
        rmss[0] = maxRms;
        return rmss;
    }
    
    @Override
    public void done(){
        // Only releases the arrays.
        observations = null;
        references = null;
    }
    
    @Override
    protected double[] doInBackground(){
        return computeRms();
    }
}
