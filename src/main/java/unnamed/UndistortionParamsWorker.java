/*
 * Builds one array holding a model's forward distortion coefficients and their fitted inverse, on
 * a Swing background thread. computeParameters samples a grid of points over the image, maps it
 * through the chosen model, then submits that model's inverse-fitting task to the shared executor
 * and polls it until it finishes. The result holds the input coefficients in its first half and
 * the leading inverse parameters in its second half. If no inverse is fitted, a fallback set
 * centred on the image is used instead.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * <p>
 * Class that implements a SwingWorker, a Swing worker thread, to compute the forward
 * and inverse undistortion parameters without blocking the Swing GUI thread.
 * </p><br>
 */
public class UndistortionParamsWorker extends SwingWorker<double[], Void> {

    /**
     * Forward coefficients; their length sets the size of both halves of the result, and done
     * clears this reference.
     */
    private double[] coefficients;

    private int width;

    private int height;

    /**
     * Model name compared with equals, so it must be non-null; the recognised names select the
     * branches below.
     */
    private String model;

    public UndistortionParamsWorker(final double[] coefficients, final int width, final int height, 
            final String model) {
        this.coefficients = coefficients;
        this.width = width;
        this.height = height;
        this.model = model;
    }

    protected double[] computeParameters() {
        if(isCancelled()) {
            return null;
        }

        double[][] distortedGrid = null;

        double[][] undistortedGrid = null;

        double[] inverseParameters = null;

        // For this model both halves are the default coefficients, and no grid or task is created.
        if(model.equals("noUndistortionModel")) {
            //Nothing to do.
            double[] params = new double[2 * RadialUndistortion.defaultCoefficients.length];
            //Ideal undistortion polynomial and its inverse are the same.
            for(int i = 0; i< RadialUndistortion.defaultCoefficients.length; i++) {
                params[i] = RadialUndistortion.defaultCoefficients[i];
                params[i+RadialUndistortion.defaultCoefficients.length] = RadialUndistortion.defaultCoefficients[i];
            }
            inverseParameters = null;
            return params;
        } else {
            //Create distortion grid.
            undistortedGrid = GridUtils.createGrid(10000, width, height);
            if(isCancelled()) {
                return null;
            }

            // Receives the model-mapped copy of each grid point, one row of two values per point.
            distortedGrid = new double[undistortedGrid.length][2];

            //Compute forward (undistortion) model with existing coefficients.
            if (model.equals("radialUndistortion")) {
                RadialUndistortion.undistort(coefficients, undistortedGrid, distortedGrid);
            } else if (model.equals("radialTangentialUndistortion")) {
                RadialTangentialUndistortion.undistort(coefficients, undistortedGrid, distortedGrid);
            }
            if(isCancelled()){
                return null;
            }
        }
        //Now compute corresponding inverse parameters.

        inverseParameters = null;
        if(isCancelled()) {
            return null;
        }

        if (model.equals("radialUndistortion")) {
            RadialModelInverseTask task = new RadialModelInverseTask(distortedGrid, undistortedGrid, coefficients);
            TalbeVik.executorService.submit(task);
            // The worker polls every millisecond instead of blocking. An interrupt of this thread,
            // such as the one cancel(true) delivers, lands in sleep, so the task is cancelled and
            // null is returned.
            while(!task.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (final InterruptedException e1) {
                    task.cancel(true);
                    return null;
                }
            }
            try {
                inverseParameters = task.get();
            } catch(final InterruptedException e) {
                // Each failure cancels this worker itself, so the isCancelled check below turns it
                // into a null result.
                cancel(true);
            } catch (final ExecutionException e) {
                ErrorReporter.report(e,new String("RadialModelInverse"));
                //Task failed so exit, can't continue.
                cancel(true);
            } catch(final CancellationException e) {
                cancel(true);
            }

            task = null;
            if(isCancelled()) {
                return null;
            }
            // The fallback has ten values: the centre, scale 1, zeros, and the centre-to-corner
            // distance at index 9. Example: a 4000x3000 image gives centre (2000, 1500) and
            // distance 2500; centerPoint divides integers, so a width of 4001 still gives 2000.
            if(inverseParameters == null) {
                //Failed to compute an inverse model,
                //default to an identity model centred on the image.
                inverseParameters = new double[10];
                double[] center = Distances.centerPoint(width, height);
                inverseParameters[0] = center[0];
                inverseParameters[1] = center[1];
                inverseParameters[2] = 1;
                inverseParameters[9] = Distances.centerDistance(width, height);
                center = null;
            }
        } else if (model.equals("radialTangentialUndistortion")) {
            RadialTangentialInverseTask task = new RadialTangentialInverseTask(distortedGrid, undistortedGrid, coefficients);
            TalbeVik.executorService.submit(task);
            while(!task.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (final InterruptedException e1) {
                    task.cancel(true);
                    return null;
                }
            }
            try {
                inverseParameters = task.get();
            } catch(final InterruptedException e) {
                cancel(true);
            } catch (final ExecutionException e) {
                ErrorReporter.report(e,new String("RadialTangentialModelInverse"));
                //Task failed so exit, can't continue.
                cancel(true);
            } catch(final CancellationException e) {
                cancel(true);
            }
            task = null;
            if(isCancelled()) {
                return null;
            }
            // Same fallback as the radial branch, but sixteen values long.
            if(inverseParameters == null) {
                //Failed to compute an inverse model,
                //default to an identity model centred on the image.
                inverseParameters = new double[16];
                double[] center = Distances.centerPoint(width, height);
                inverseParameters[0] = center[0];
                inverseParameters[1] = center[1];
                inverseParameters[2] = 1;
                inverseParameters[9] = Distances.centerDistance(width, height);
                center = null;
            }
        }
        distortedGrid = null;
        undistortedGrid = null;
        if(isCancelled()) {
            return null;
        }
        // With n coefficients, forward values fill indexes 0..n-1 and inverse values fill n..2n-1,
        // so the inverse array must hold at least n entries. Example: n = 10 gives 20 values, with
        // the inverse at 10..19.
        double[] coefficientsData = new double[2*coefficients.length];
        for(int i = 0; i< coefficients.length; i++) {
            coefficientsData[i] = coefficients[i];
            coefficientsData[i+coefficients.length] = inverseParameters[i];
        }
        inverseParameters = null;
        return coefficientsData;
    }

    @Override
    public void done() {
        // get() surfaces an exception from computeParameters as ExecutionException so it can be
        // reported.
        try {
            get();
        } catch(final InterruptedException e) {
            //Exit quietly.
        } catch (final ExecutionException e) {
            ErrorReporter.report(e,new String("ForwardAndInverseUndistortionParameterWorker"));
            //Some type of exception, log it but otherwise ignore.
        } catch(final CancellationException e) {
            //User canceled, exit quietly.
        }
        // Clearing happens after get() because the returned array is a new array that does not
        // depend on this reference.
        coefficients = null;
    }

    @Override
    protected double[] doInBackground() {
        return computeParameters();
    }
}
