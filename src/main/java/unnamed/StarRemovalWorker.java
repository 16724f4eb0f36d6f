/*
 * Removes stars from the working image in images[1] and then either leaves the rebuilt background
 * or draws smaller stars back onto it, running as a SwingWorker whose doInBackground calls
 * reduceStars. reduceStars fills the shared StarAnalysis state only where it is still null: the
 * noise models, the filtered and regrouped star table, the untouched original image and the
 * background image. A second run with other settings therefore starts from the cached background
 * and skips detection filtering and removal. Per-star work goes to NoiseEstimateWorker,
 * StarRemovalInterpolater and StarReducerCollector tasks on executors, which are polled every
 * millisecond while progress and status are updated.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.Logger;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground returns the Object[] image array on success, or null whenever a
 * cancellation check fires, and nothing is published in between; progress is driven through
 * setProgress from 1 to 100.
 */
public class StarRemovalWorker extends SwingWorker {

    
    /**
     * Wrapped with Collections.synchronizedList so each call locks the list. This worker is handed
     * to every StarReducerCollector, and reduceStars clears the list at the start of each batch
     * and reads it only after every collector of that batch is done. It is set to null at the end
     * of reduceStars, so one worker instance performs one run.
     */
    List results = Collections.synchronizedList(new ArrayList());
    
Comparator comparator;
/**
 * Caller's image array, or state.images when none is given. reduceStars reads and writes index 1
 * directly as the working image that ends up holding the result, while the whole array goes to the
 * max-value and noise estimators.
 */
private Object[] images;
boolean starless;
private float correctionRadius;
private float haloCorrection;
/**
 * These three package-private settings are rescaled in place at the start of reduceStars, before
 * any interpolater or collector is created, so anything reading them through this worker
 * afterwards sees the rescaled values.
 */
float starSizePercent;
float peakIntensityPercent;
float noiseThreshold;
/**
 * Largest sample value over the image array, used both to build the per-channel noise models and
 * as the upper clamp when reduced pixels are written back.
 */
private float maxValue;
        
/**
 * Human-readable progress label, overwritten by the background thread at each phase and during the
 * interpolation and reducer polling loops.
 */
private String status;
    final StarAnalysis state;
    
    /**
     * state must be non-null because it is dereferenced at once when images is null and throughout
     * reduceStars. noiseThreshold arrives as an int and is widened into the float field.
     */
    public StarRemovalWorker( final StarAnalysis state, Object[] images, boolean starless, float correctionRadius, float haloCorrection, float starSizePercent, float peakIntensityPercent, 
            int noiseThreshold ) {
        super(); 
        this.state = state;
        // Clears the static cache shared through StarAnalysis before a new run begins.
        StarAnalysis.cache = null;
        
        // A null images argument falls back to the analysis' own array, so the result is then
        // written into the array that state already holds.
        if (images == null) {
            this.images = state.images;
        } else {
            this.images = images;
        }
        
        this.starless = starless; 
        this.correctionRadius = correctionRadius;
        this.haloCorrection = haloCorrection;
        this.starSizePercent = starSizePercent;
        this.peakIntensityPercent = peakIntensityPercent;
        this.noiseThreshold = noiseThreshold;
        
        status = "starting reducer/remover";
    }
    
    /**
     * Returns the last label written by reduceStars, for example "interpolation 40 %" or "found
     * star radii".
     */
    public String getStatus() {
        return status;
    }
    
    /**
     * Runs on the event dispatch thread after the background work ends; calling get() here is what
     * surfaces an exception thrown inside reduceStars, which is logged and passed to
     * ErrorReporter, while cancellation and interruption are only logged.
     */
    @Override
    public void done() {
        try {
            get();
        }
        catch (InterruptedException e) {
            Logger.log("STAR REDUCER TOOL: !!! CreateStarReducedImageObject was interrupted!");
        }
        catch (ExecutionException e) {            
            Logger.log("STAR REDUCER TOOL: !!! CreateStarReducedImageObject encountered an execution exception");
            ErrorReporter.report(e, new String("CreateStarReducedImageObject"));
        }
        catch (java.util.concurrent.CancellationException e) {
            Logger.log("STAR REDUCER TOOL: !!! CreateStarReducedImageObject was cancelled!");
        }
        
        // Drops only this worker's reference; the array already returned from doInBackground is
        // still what other callers of get() receive.
        images = null;
        
        return;
    }
    
    /**
     * Runs in order: rescale settings, snapshot the original, estimate noise, filter and regroup
     * the stars, remove stars by interpolation into a background image, then redraw reduced stars
     * in batches. Each phase that finds its result already in state is skipped. Every cancellation
     * check returns null, leaving images[1] partly modified.
     */
    protected Object[] reduceStars() {
        
        if (isCancelled()) { return null; } setProgress(1);
        
        // Only the log text differs between the two modes here; the starless run omits the three
        // size, peak and noise settings from its log.
        if (starless == false) {            
            Logger.log("STAR REDUCER TOOL: " + state.name + " : creating star reduced image... " + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : correction radius     : " + correctionRadius + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : correct star halo     : " + haloCorrection + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : star size %           : " + TalbeVik.numberFormat.format(starSizePercent) + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : peak intensity %      : " + TalbeVik.numberFormat.format(peakIntensityPercent) + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : noise threshold Kappa : " + TalbeVik.numberFormat.format(noiseThreshold));
        }
        else {
            Logger.log("STAR REDUCER TOOL: " + state.name + " : creating starless image... " + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : correction radius     : " + correctionRadius + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : correct star halo     : " + haloCorrection);
        }
        
        // Percent to fraction, for example 80 becomes 0.8.
        peakIntensityPercent /= 100.0f;
        // The size setting becomes the square of its fraction, for example 50 gives 0.5 squared =
        // 0.25, so it behaves as an area ratio rather than a linear one.
        starSizePercent = MathUtil.pow(starSizePercent / 100.0f, 2.0f);
        
        // The band count of the working image sets how many noise models are built and how many
        // bands are summed, copied and written in every later loop.
        int channels = ((BufferedImage)images[1]).getRaster().getNumBands();
        
        comparator = new StarCountComparator(this);

        
        if (isCancelled()) { return null; }; setProgress(5);
        
        // The untouched original is captured only on the first run; every later merge compares
        // against it so that written pixels never exceed their original value.
        if (state.originalImage == null) {
            state.originalImage = ImageUtil.copy((BufferedImage)images[1], true);
        }
        if (isCancelled()) { return null; }
        
        // Computed before images[1] may be swapped for the cached background further down, so it
        // reflects the arrays as passed in.
        maxValue = (float)StatsUtil.getMaxValue(images);
        
        
        // Noise estimation runs once per analysis; later runs reuse state.noiseLevels and
        // state.noiseModels.
        if (state.noiseModels == null) {
            
            NoiseEstimateWorker noiseWorker = new NoiseEstimateWorker(images, null, 0, 0, 8, true);            
            MainFrame.executor.submit(noiseWorker);

            // Busy-waits with 1 ms sleeps and maps the estimator's progress onto 5 to 10, for
            // example 60 % becomes 5 + 0.05 * 60 = 8. An interrupt turns into cancel(true), which
            // the following check converts into cancelling the estimator and returning null.
            while (noiseWorker.isDone() == false) {
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException iEE) {
                    cancel(true);
                }
                if (isCancelled()) { noiseWorker.cancel(true); return null; }; setProgress((int)(5.0f + 0.05f * noiseWorker.getProgress()));
            }
            
            Object[] obj = null;
        
            // Every failure of get() cancels this worker, so the isCancelled check after it
            // returns before obj is read.
            try { obj = noiseWorker.get(); }
            catch (InterruptedException e) { cancel(true); }
            catch (ExecutionException e) { ErrorReporter.report(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker")); cancel(true); } 
            catch (CancellationException e) { cancel(true); }

            noiseWorker = null;
            if (isCancelled()) { return null; };
            setProgress(10);
            
            
            // obj[0] holds one noise level per band; each level and the image maximum are turned
            // into a model that NoiseModel.apply uses when reduced pixels are written back.
            state.noiseLevels = (double[])obj[0];
            
            state.noiseModels = new double[channels][];
            
            for (int k = 0; k < channels; k++) {
                state.noiseModels[k] = NoiseModel.create(state.noiseLevels[k], maxValue);
            }

            Logger.log("STAR REDUCER TOOL: " + state.name + " : found noise levels... ");
            status = "found noise levels";
        }
        
        
        
        // groupSizes is filled by the regrouping step below and consumed by the interpolation
        // loop; both rely on it listing consecutive slices of state.stars in order.
        if (state.groupSizes == null) {
            state.groupSizes = new ArrayList();
        }
        
        // The star table is built from the detections once and then kept, filtered, radius-tagged
        // and reordered in state for all later runs.
        if (state.stars == null) {
            state.stars = ArrayUtils.toArray(state.detectedStars);
            if (isCancelled()) { return null; };
            setProgress(12);
            
            
            // Only detections whose mean of columns 18 and 19 exceeds this value take part in the
            // statistics and in rejection; the others are neither measured nor removed by the
            // filters.
            float minFwhm = 2.25f;            
            
            //Rejection of false detections
            
            int count = 0;
                        
            // First of two passes with the same conditions: this one counts live entries (column 5
            // non-zero, mean width above minFwhm) to size the array, the next fills it in the same
            // order.
            for (int i = 0; i < state.stars.length; i++) {
                if (state.stars[i][5] != 0) {
                    
                    float high, low;
                    
                    if (state.stars[i][18] >= state.stars[i][19]) { high = state.stars[i][18]; low = state.stars[i][19]; }
                    else { high = state.stars[i][19]; low = state.stars[i][18]; }
                    
                                   
                    if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                    
                    count++;
                }
            }
            
            // Column 7 of every qualifying star, used to derive the two cut levels that the
            // filters compare against.
            float peakValues[] = new float[count];
            
            int cnt = 0;
            
            for (int i = 0; i < state.stars.length; i++) {
                if (state.stars[i][5] != 0) {
                    
                    float high, low;
                    
                    if (state.stars[i][18] >= state.stars[i][19]) { high = state.stars[i][18]; low = state.stars[i][19]; }
                    else { high = state.stars[i][19]; low = state.stars[i][18]; }
                    
                    if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                    
                    peakValues[cnt] = state.stars[i][7];
                    cnt++;
                }
            }
            
            // Median and spread of the column 7 values; the two boolean arguments passed to
            // StatsUtil are kept as given.
            float med = StatsUtil.median(peakValues, true);
            float smd = StatsUtil.deviation(peakValues, med, true);
            
            // For example a median of 0.2 and a spread of 0.05 give stage1 = 0.35 and stage2 =
            // 0.30. Filters 1 and 2 only judge stars below stage1, filters 3 to 5 only stars below
            // the stricter stage2, so bright stars are never rejected by any of them.
            float stage1 = med + 3.0f * smd;
            float stage2 = med + 2.0f * smd;
            
            
            Logger.log("STAR REDUCER TOOL: " + state.name + " : filtering detected stars to reject possible false detections...");
            
            // Reused from here on as the running total of rejected detections over all iterations,
            // reported after the loop.
            count = 0;
            
            
            // Up to five rounds of the five filters; each round recomputes every statistic from
            // the stars still alive, and the loop stops early once a whole round rejects nothing.
            for (int i = 0; i < 5; i++) {
                
                int removed = 0;
                
                // Filter 1 is repeated five times because each rejection shifts the median and
                // deviation that the next repetition measures against.
                for (int j = 0; j < 5; j++) {
                    
                    cnt = 0;
                    
                    // Every filter walks the table three times with the identical skip conditions:
                    // count, fill, then test. The test pass advances cnt only for the same stars
                    // the fill pass stored, so the value at index cnt belongs to star k; changing
                    // a condition in one pass but not the others breaks that pairing.
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage1))    { continue; }
                            
                           cnt++;
                        }
                    }
                    
                    float fwhms[] = new float[cnt];
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            float meanFwhm = (high + low) / 2.0f;
                            
                            if (!(meanFwhm > minFwhm)) { continue; }
                            if(!(state.stars[k][7] < stage1))    { continue; }

                            
                            fwhms[cnt] = meanFwhm;
                            cnt++;
                        }
                    }
                    
                    float fwhmsMed = StatsUtil.median(fwhms, true);
                    // Only the spread above the median is used, so the cut median + 3 * spread
                    // targets detections that are unusually wide.
                    float fwhmsSmd = StatsUtil.upperDeviation(fwhms, fwhmsMed, true);

                    cnt = 0;
                    
                    int cntrmv = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if(!(state.stars[k][7] < stage1))    { continue; }
                            

                             // Rejecting zeroes columns 3 to 7, 16 to 19; with column 5 and both
                             // widths at zero the entry fails every later live test, yet it stays
                             // in the table and still receives a radius below.
                             if (fwhms[cnt] > fwhmsMed + 3.0f * fwhmsSmd) {

                                state.stars[k][3] = 0;
                                state.stars[k][4] = 0;
                                state.stars[k][6] = 0;
                                state.stars[k][7] = 0;
                                state.stars[k][16] = 0;
                                state.stars[k][17] = 0;
                                    
                                state.stars[k][5] = 0;
                                state.stars[k][18] = 0;
                                state.stars[k][19] = 0;
                                    
                                cntrmv++;
                             }
                             cnt++;
                        }
                    }
                    fwhms = null;
                    removed += cntrmv;
                }
                
                // Rejections of filter 1 in this round; later filters derive their own counts by
                // subtracting the earlier ones from the running total.
                int f1r = removed;
                
                Logger.log("STAR REDUCER TOOL: " + state.name + " : filter 1 - reject very big stars with low peaks rejected " + f1r + " stars.");
                
                for (int j = 0; j < 5; j++) {
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage1))    { continue; }
                            
                           cnt++;
                        }
                    }
                    
                    float fwhmRatio[] = new float[cnt];
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage1))    { continue; }
                            
                            // high is the larger of columns 18 and 19, so the ratio is at least 1;
                            // for example 4 and 2 give 2.0, and only ratios far above the median
                            // are rejected.
                            fwhmRatio[cnt] = high / low;
                            cnt++;
                        }
                    }
                    
                    float fwhmRatioMed = StatsUtil.median(fwhmRatio, true);
                    float fwhmRatioSmd = StatsUtil.upperDeviation(fwhmRatio, fwhmRatioMed, true);

                    cnt = 0;
                    
                    int cntrmv = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage1))    { continue; }
                            
                            if (fwhmRatio[cnt] > fwhmRatioMed + 3.0f * fwhmRatioSmd) {
                                    
                                    state.stars[k][3] = 0;
                                    state.stars[k][4] = 0;
                                    state.stars[k][6] = 0;
                                    state.stars[k][7] = 0;
                                    state.stars[k][16] = 0;
                                    state.stars[k][17] = 0;
                                    
                                    state.stars[k][5] = 0;
                                    state.stars[k][18] = 0;
                                    state.stars[k][19] = 0;
                                    cntrmv++;
                            }
                            cnt++;
                        }
                    }
                    fwhmRatio = null;
                    removed += cntrmv;
                }
                
                int f2r = removed - f1r;
                
                Logger.log("STAR REDUCER TOOL: " + state.name + " : filter 2 - reject elliptical stars with low peaks rejected " + f2r + " stars.");
                
                // Filters 3 to 5 consider only stars below stage2 and use the lower deviation, so
                // they reject values unusually far below their median.
                for (int j = 0; j < 5; j++) {
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage2))    { continue; }
                            
                           cnt++;
                        }
                    }
                    
                    float enes[] = new float[cnt];
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            float meanFwhm = (high + low) / 2.0f;
                            
                            if (!(meanFwhm > minFwhm)) { continue; }
                            if(!(state.stars[k][7] < stage2))    { continue; }
                            
                            // Column 5 divided by the squared mean width and by twice column 7;
                            // for example 50 / (2.5 * 2.5) / (2 * 0.4) = 10.
                            enes[cnt] = state.stars[k][5] / (meanFwhm * meanFwhm) / (2.0f * state.stars[k][7]);
                            cnt++;
                        }
                    }
                    
                    float enesMed = StatsUtil.median(enes, true);
                    float enesSmd = StatsUtil.lowerDeviation(enes, enesMed, true);

                    cnt = 0;
                    
                    int cntrmv = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage2))    { continue; }
                            
                            if (enes[cnt] < enesMed - 2.0f * enesSmd) {
                                    
                                    state.stars[k][3] = 0;
                                    state.stars[k][4] = 0;
                                    state.stars[k][6] = 0;
                                    state.stars[k][7] = 0;
                                    state.stars[k][16] = 0;
                                    state.stars[k][17] = 0;
                                    
                                    state.stars[k][5] = 0;
                                    state.stars[k][18] = 0;
                                    state.stars[k][19] = 0;
                                    cntrmv++;
                            }
                            cnt++;
                        }
                    }
                    enes = null;
                    removed += cntrmv;
                }
                
                // removed accumulates over all five filters of this round, so each filter's share
                // is the total minus the counts logged before it.
                int f3r = removed - f2r - f1r;
                
                Logger.log("STAR REDUCER TOOL: " + state.name + " : filter 3 - reject Lum/FWHM^2/peak with lower than median peaks rejected " + f3r + " stars.");
                
                for (int j = 0; j < 5; j++) {
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage2))    { continue; }
                            
                            cnt++;    
                        }
                    }
                    
                    float peakPerFwhm[] = new float[cnt];
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            float meanFwhm = (high + low) / 2.0f;
                            
                            if (!(meanFwhm > minFwhm)) { continue; }
                            if(!(state.stars[k][7] < stage2))    { continue; }
                            // Column 7 per unit of mean width; for example 0.4 / 2.5 = 0.16.
                            peakPerFwhm[cnt] = state.stars[k][7] / meanFwhm;
                            cnt++;
                        }
                    }
                    
                    float peakPerFwhmMed = StatsUtil.median(peakPerFwhm, true);
                    float peakPerFwhmSmd = StatsUtil.lowerDeviation(peakPerFwhm, peakPerFwhmMed, true);

                    cnt = 0;
                    
                    int cntrmv = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage2))    { continue; }
                            
                            if (peakPerFwhm[cnt] < peakPerFwhmMed - 2.0f * peakPerFwhmSmd) {
                                    
                                    state.stars[k][3] = 0;
                                    state.stars[k][4] = 0;
                                    state.stars[k][6] = 0;
                                    state.stars[k][7] = 0;
                                    state.stars[k][16] = 0;
                                    state.stars[k][17] = 0;
                                    
                                    state.stars[k][5] = 0;
                                    state.stars[k][18] = 0;
                                    state.stars[k][19] = 0;
                                    cntrmv++;
                            }
                            cnt++;
                        }
                    }
                    peakPerFwhm = null;
                    removed += cntrmv;
                }
                
                int f4r = removed - f3r - f2r - f1r;
                
                Logger.log("STAR REDUCER TOOL: " + state.name + " : filter 4 - reject Peak/FWHM with lower than median peaks rejected " + f4r + " stars.");
                
                for (int j = 0; j < 5; j++) {

                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage2))    { continue; }
                            
                            cnt++;    
                        }
                    }
                    
                    float lumfw2[] = new float[cnt];
                    
                    cnt = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            float meanFwhm = (high + low) / 2.0f;
                            
                            if (!(meanFwhm > minFwhm)) { continue; }
                            if(!(state.stars[k][7] < stage2))    { continue; }
                            // Same as the filter 3 value but without dividing by the peak, for
                            // example 50 / 6.25 = 8.
                            lumfw2[cnt] = state.stars[k][5] / (meanFwhm * meanFwhm);
                            cnt++;
                        }
                    }
                    
                    float lumfw2Med = StatsUtil.median(lumfw2, true);
                    float lumfw2Smd = StatsUtil.lowerDeviation(lumfw2, lumfw2Med, true);

                    cnt = 0;
                    
                    int cntrmv = 0;
                    
                    for (int k = 0; k < state.stars.length; k++) {
                        if (state.stars[k][5] != 0) {
                    
                            float high, low;
                    
                            if (state.stars[k][18] >= state.stars[k][19]) { high = state.stars[k][18]; low = state.stars[k][19]; }
                            else { high = state.stars[k][19]; low = state.stars[k][18]; }                      
                            
                            if (!(((high + low) / 2.0f) > minFwhm)) { continue; }
                            
                            if (!(state.stars[k][7] < stage2))    { continue; }
                            
                            if (lumfw2[cnt] < lumfw2Med - 2.0f * lumfw2Smd) {
                                    
                                    state.stars[k][3] = 0;
                                    state.stars[k][4] = 0;
                                    state.stars[k][6] = 0;
                                    state.stars[k][7] = 0;
                                    state.stars[k][16] = 0;
                                    state.stars[k][17] = 0;
                                    
                                    state.stars[k][5] = 0;
                                    state.stars[k][18] = 0;
                                    state.stars[k][19] = 0;
                                    cntrmv++;
                            }
                            cnt++;
                        }
                    }
                    lumfw2 = null;
                    removed += cntrmv;
                }
                
                int f5r = removed - f4r - f3r - f2r - f1r;
                
                
                Logger.log("STAR REDUCER TOOL: " + state.name + " : filter 5 - reject Lum/FWHM^2 with lower than median peaks rejected " + f5r + " stars." + System.lineSeparator() + "STAR REDUCER TOOL: " + state.name + " : " +
                        "filter iteration " + (i + 1) + " rejected " + removed + " stars.");
                
                // Advances progress by one per round, from 13 up to at most 17.
                setProgress(12 + (i + 1));
                
                // removed counts the whole round, so a round with no rejections in any filter ends
                // the loop before its zero is added to count.
                if (removed == 0) { break; }
                
                count += removed;
            }
            
            Logger.log("STAR REDUCER TOOL: " + state.name + " : star filter rejected " + count + " star detections of a total of " + state.stars.length + " stars.");
            
            status = "filtered stars...";
            if (isCancelled()) { return null; }; setProgress(17);

            // Multiplies column 8 in the threshold the outward walk compares against: column 6
            // plus three times column 8.
            float snrMultiplier = 3.0f;
            state.maxRadius = 0;
            int R;
            
            
            int l = 1, r = 1, d = 1, U = 1;
            
            int[] sR = new int[4];

            for (int i = 0; i < state.stars.length; i++) {
                if (isCancelled()) { return null; }
                
                
                float high, low;
                
                if (state.stars[i][18] >= state.stars[i][19]) { high = state.stars[i][18]; low = state.stars[i][19]; }
                else { high = state.stars[i][19]; low = state.stars[i][18]; }
                
                // Three times the rounded-up mean width, for example widths 3 and 2 give ceil(2.5)
                // = 3 and R = 9. Any positive mean width gives at least 3, so only zeroed,
                // rejected entries fall below 3 and skip the walk, keeping the minimum radius of
                // 3.
                R = (int)Math.ceil(3.0d * Math.ceil(((double)(high + low) / 2.0f)));
                float r0 = R;
                
                if (R < 3) { R = 3; }
                
                // Measures the star's extent by walking from its rounded centre in four
                // directions; each step sums all bands at offset n and compares with offset n - 1,
                // starting from the centre pixel itself.
                if (r0 >= R) {
                    
                    float snrR;
                    int x1 = Math.round(state.stars[i][1]);
                    int y1 = Math.round(state.stars[i][2]);
                
                    float snrContinuum1;
                    boolean fd = true;
                    l = 1;
                    // walk outwards until the profile stops falling and drops below the star's noise limit
                    while (fd) {

                        snrContinuum1 = 0.0f;
                        for (int ch = 0; ch < channels; ch++) {
                            snrContinuum1 += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1 - (l - 1), y1, ch);
                        }
                        snrR = 0.0f;
                        
                        // Stepping stops one pixel before column 0, and the right and lower walks
                        // stop before width - 1 and height - 1, so the sampled pixel always lies
                        // inside the raster.
                        if ((x1 - l) > 0) {
                            for (int ch = 0; ch < channels; ch++) {
                                snrR += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1 - l, y1, ch);
                            }
                            if((snrR < snrContinuum1) || (snrR > (state.stars[i][6] + (snrMultiplier * state.stars[i][8])))) {
                                l += 1;
                            }
                            else {
                                fd = false;
                            }
                        }
                        else {
                            fd = false;
                        }
                    }
                    
                    fd = true;
                    r = 1;
                    while (fd) {

                        snrContinuum1 = 0.0f;
                        for (int ch = 0; ch < channels; ch++) {
                            snrContinuum1 += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1 + (r - 1), y1, ch);
                        }
                        
                        snrR = 0.0f;
                        if ((x1 + r) < (state.width - 1)) {
                            for (int ch = 0; ch < channels; ch++) {
                                snrR += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1 + r, y1, ch);
                            }
                            if ((snrR < snrContinuum1) || (snrR > (state.stars[i][6] + (snrMultiplier * state.stars[i][8])))) { r += 1; }
                            else { fd = false; }
                        }
                        else { fd = false; }
                    }
                    
                    fd = true;
                    d = 1;
                    while (fd) {

                        snrContinuum1 = 0.0f;
                        for (int ch = 0; ch < channels; ch++) {
                            snrContinuum1 += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1, y1 - (d - 1), ch);
                        }
                        
                        snrR = 0.0f;
                        if ((y1 - d) > 0) {
                            for (int ch = 0; ch < channels; ch++) {
                                snrR += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1, y1 - d, ch);
                            }
                            if ((snrR < snrContinuum1) || (snrR > (state.stars[i][6] + (snrMultiplier * state.stars[i][8])))) { d += 1; }
                            else { fd = false; }
                        }
                        else { fd = false; }
                    }
                    
                    fd = true;
                    U = 1;
                    while (fd) {

                        snrContinuum1 = 0.0f;
                        for (int ch = 0; ch < channels; ch++) {
                            snrContinuum1 += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1, y1 + (U - 1), ch);
                        }
                        
                        snrR = 0.0f;
                        if ((y1 + U) < (state.height - 1)) {
                            for (int ch = 0; ch < channels;ch++) {
                                snrR += ((BufferedImage)images[1]).getRaster().getSampleFloat(x1, y1 + U, ch);
                            }
                            if ((snrR < snrContinuum1) || (snrR > (state.stars[i][6] + (snrMultiplier * state.stars[i][8])))) { U += 1; }
                            else { fd = false; }
                        }
                        else { fd = false; }
                    }
                    
                    // After sorting, index 1 is the second smallest of the four extents; for
                    // example left 5, right 7, down 4, up 9 sort to 4, 5, 7, 9 and give R = 5, so
                    // a single direction running into a neighbouring star does not inflate the
                    // radius.
                    sR[0] = l;
                    sR[1] = r;
                    sR[2] = d;
                    sR[3] = U;
                    
                    Arrays.sort(sR);
                    
                    R = sR[1];
                }
                
                // Scaled by the correction radius and rounded up, then raised to at least 3; for
                // example 5 * 1.5 = 7.5 becomes 8. maxRadius tracks the largest value for the halo
                // step and the grid below.
                R = (int)Math.ceil(correctionRadius * R);
                if (R < 3) { R = 3; }
                
                if (R > state.maxRadius) { state.maxRadius = R; }
                
                state.stars[i][30] = R;
            }
            
            if (isCancelled()) { return null; }; setProgress(25);

            // Second pass, because the halo term needs the maximum radius of all stars from the
            // first pass.
            for (int i = 0; i < state.stars.length; i++) {
                if (isCancelled()) { return null; }

                if (state.stars[i][30] == 0) { continue; }
                
                // Adds halo * radius * (radius / maxRadius)^2, so large stars grow most; for
                // example radius 8, maxRadius 16 and halo 0.5 give 8 + 0.5 * 8 * 0.25 = 9.
                // maxRadius may rise inside this loop, and later stars are then scaled against the
                // larger value.
                state.stars[i][30] = state.stars[i][30] + (haloCorrection * state.stars[i][30] * MathUtil.pow(state.stars[i][30] / state.maxRadius, 2.0f));
                
                // Radii are capped at 100 pixels; maxRadius is raised to the rounded-up radius
                // when a grown star exceeds it.
                if (state.stars[i][30] > 100) { state.stars[i][30] = 100; }
                if (state.stars[i][30] > state.maxRadius) { state.maxRadius = (int)Math.ceil(state.stars[i][30]); }
            }
            
            status = "found star radii";
            
            Logger.log("STAR REDUCER TOOL: " + state.name + " : analysed the individual star radii.." + System.lineSeparator() +
                    "STAR REDUCER TOOL: " + state.name + " : starting with star removal and bacgkround reconstruction...");

            // Columns 31 and 32 become grid cells two maximum radii wide, computed from columns 1
            // and 2; for example maxRadius 20 and coordinate 130 give floor(130 / 40) = 3.
            for (int i = 0; i < state.stars.length; i++) {
                state.stars[i][31] = (float)Math.floor(state.stars[i][1] / (2.0f * state.maxRadius));
                state.stars[i][32] = (float)Math.floor(state.stars[i][2] / (2.0f * state.maxRadius));
            }
            
            Arrays.sort(state.stars, new GridCellComparator(this));
            
            
            // Working copy the grouping loop removes entries from, while psList collects the new
            // order.
            List<float[]> tempStars = new ArrayList<float[]>();
        
            for (int j = 0; j < state.stars.length; j++) {
                if (isCancelled()) { return null; }
            
                tempStars.add(state.stars[j]);
            }
            
            List<float[]> psList = new ArrayList<float[]>();
        
            Integer val = 0;
        
            float lastRow = 0, lastCol = 0;
            float row, col;
            int lastSize = 0;
            int size;
            // Each pass scans the remaining stars and moves out those whose cell differs from the
            // last moved star's cell, recording how many moved as one group. Stars in that same
            // cell wait for a later pass. Passes repeat while the remaining count keeps changing;
            // a pass that moves nothing still appends its 0, which the interpolation loop handles
            // as an empty group.
            while (tempStars.size() > 0) {
                val = 0;
                for (int k = 0; k < tempStars.size(); k++) {
                
                    float[] temp = tempStars.get(k);
                
                    row = temp[31];
                    col = temp[32];
                
                    // The paired comparisons test equality of the float cell indices; a star in
                    // the same cell as the previous pick is skipped in this pass.
                    if ((row <= lastRow) && (row >= lastRow)) {
                        if ((col <= lastCol) && (col >= lastCol)) {
                            continue;
                        }
                    }
                
                    if ((row > lastRow) || (row < lastRow)) {
                        // Found new first object
                    
                        psList.add(temp);
                        val++;
                    
                        lastRow = row;
                        // The picked entry is removed right away so a later pass cannot pick it
                        // again.
                        tempStars.remove(k);
                    
                        continue;
                    }
                    if ((col > lastCol) || (col < lastCol)) {
                        // Found new first object
                    
                        psList.add(temp);
                        val++;
                    
                        lastCol = col;
                        tempStars.remove(k);
                    
                        continue;
                    }
                
                    temp = null;
                }
                
                state.groupSizes.add(val);
                size = tempStars.size();
                if (size != lastSize) {
                    lastSize = size;
                    continue;
                }
                
                // When a pass makes no progress, every remaining star is appended to the order as
                // a group of one, so no star is dropped.
                for (int k = 0; k < tempStars.size(); k++) {
                    psList.add(tempStars.get(k));

                    state.groupSizes.add(1);
                }
                
                break;
            }
            
            tempStars = null;
            
            // The table is replaced by the regrouped order; each row is the same array object that
            // was moved through the lists.
            state.stars = (float[][])null; state.stars = new float[psList.size()][StarAnalysisWorker.COLUMNS];
        
            for (int i = 0; i < psList.size(); i++) {
                float[] temp = psList.get(i);
            
                state.stars[i] = temp; temp = null;
            }
            
            psList = null;
            
            Logger.log("STAR REDUCER TOOL: " + state.name + " : resorted the star list to prevent overlapping corrections in the star population...");
            status = "resorted star list";
        }
        
        if (isCancelled()) { return null; }; setProgress(30);
        
        float x0, y0;
        int x1, x2, y1, y2;
        float rmv;
        
        // Removal runs only when no background image is cached, and its result is saved as that
        // cache.
        if (state.backgroundImage == null) {

            // Start index in state.stars of the current group; the groups are consecutive slices
            // whose lengths come from groupSizes.
            int sp = 0;
            
            for (int c = 0; c < state.groupSizes.size(); c++) {
                
                int sz = state.groupSizes.get(c);
                
                float sx, sy;
                
                // All stars of one group are interpolated in parallel, and the group is finished
                // and merged before the next group is submitted.
                StarRemovalInterpolater[] interpolaters = new StarRemovalInterpolater[sz];
                
                float rw;
                
                for (int m = 0; m < sz; m++) {
                    
                    int t = sp + m;
                    
                    if (t >= state.stars.length) { break; }
                    
                    boolean corrected = false;
                    boolean fd = true;
                    
                    if (isCancelled()) { return null; };
                    
                    x0 = state.stars[t][1];
                    y0 = state.stars[t][2];
                    
                    
                    // The removal box spans from floor(x - radius) to ceil(x + radius); for
                    // example x 50.3 with radius 8 gives 42 to 59.
                    rmv = state.stars[t][30];
                    
                    x1 = (int)Math.floor(x0 - rmv);
                    y1 = (int)Math.floor(y0 - rmv);
                    
                    x2 = (int)Math.ceil(x0 + rmv);
                    y2 = (int)Math.ceil(y0 + rmv);
                    
                    
                    // shrink the radius until the box keeps a 4 pixel margin to the image border
                    while (fd) {                   
                        // The margin is needed because the patch below reads four extra pixels on
                        // every side of the box; a radius shrunk here is also stored back into
                        // column 30 and used later by the reducer.
                        if (x1 < 4) { corrected = true; }
                        if (y1 < 4) { corrected = true; }
                        if (x2 > (state.width - 1 - 4)) { corrected = true; }
                        if (y2 > (state.height - 1 - 4)) { corrected = true; }

                        if (corrected == true) {
                            state.stars[t][30] -= 1.0f;
                            rmv = state.stars[t][30];
                            x1 = (int)Math.floor(x0 - rmv);
                            y1 = (int)Math.floor(y0 - rmv);
                            x2 = (int)Math.ceil(x0 + rmv);
                            y2 = (int)Math.ceil(y0 + rmv);

                            fd = true;
                            corrected = false;
                        }
                        else { fd = false; }
                    }
                    
                    // The patch is the box plus a four-pixel border on each side, and patch index
                    // 4 matches the box's first pixel.
                    int width = x2 - x1, height = y2 - y1;
                    
                    width += 8; height += 8;
                    
                    float[][][] r1 = new float[channels][height][width];
                    
                    // Mask value 1 marks box pixels within radius + 1 of the exact centre; for
                    // example with radius 8 a pixel 8.6 away is masked and one 9.2 away is not.
                    // Border pixels keep 0.
                    byte[][] conv = new byte[height][width];
                    byte valC;
                    
                    for (int ch = 0; ch < channels; ch++) { // Get numercal values
                        for (int a = y1; a < y2; a++) {

                            for (int b = x1; b < x2; b++) {
                                sx = state.stars[t][1] - b;
                                sy = state.stars[t][2] - a;
                            
                                rw = (float)Math.sqrt(sx * sx + sy * sy);
                        
                                valC = 0;
                                if (rw < (rmv + 1)) { valC = 1; }
                                
                                conv[a - y1 + 4][b - x1 + 4] = valC;
                            }
                        }
                    
                        // The patch copies image samples everywhere outside the mask and zeroes
                        // the masked pixels, so the interpolater gets the surroundings with the
                        // star cut out.
                        sx = x2 + 4; sy = y2 + 4;
                        for (int gc = y1 - 4; gc < sy; gc++) {
                            for (int gcb = x1 - 4; gcb < sx; gcb++) {
                                if (conv[gc - y1 + 4][gcb - x1 + 4] == 1) {
                                    r1[ch][gc - y1 + 4][gcb - x1 + 4] = 0.0f;   
                                }
                                else {
                                    r1[ch][gc - y1 + 4][gcb - x1 + 4] = ((BufferedImage)images[1]).getRaster().getSampleFloat(gcb, gc, ch);
                                }
                            }
                        }
                    }
                    
                    // Receives the box, patch, mask and the star's columns 6 and 8; its result
                    // returns the box bounds, the filled patch and the mask, read back in that
                    // order below.
                    interpolaters[m] = new StarRemovalInterpolater(this, x1, x2, y1, y2, r1, conv, state.stars[t][6], state.stars[t][8]);
                    
                    TalbeVik.executor.submit(interpolaters[m]);
                }
                
                for (int m = 0; m < sz; m++) {
                    
                    int t = sp + m;
                    
                    if (t >= state.stars.length) { break; }
                    
                    // Waits for each task in order, updating progress from 30 towards 65 by star
                    // index; an interrupt cancels the whole group and returns null.
                    while (interpolaters[m].isDone() == false) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException iEE) {
                            if (interpolaters != null) {
                                for (int cnt = 0; cnt < interpolaters.length; cnt++) {
                                    if (interpolaters[cnt] != null) {
                                        if (interpolaters[cnt].isDone() == false) { interpolaters[cnt].cancel(true); }
                                        interpolaters[cnt] = null;
                                    }
                                }
                                interpolaters = null;
                            }
                            return null;
                        }
                        setProgress((int)(30.0 + 35.0 * ((double)t / state.stars.length)));
                        status = "interpolation " + (int)(100.0 * ((double)(t + 1) / state.stars.length)) + " %";
                    }
                    
                    try {
                        Object[] obj = interpolaters[m].get();
                        
                        x1 = (Integer)obj[0];
                        x2 = (Integer)obj[1];
                        y1 = (Integer)obj[2];
                        y2 = (Integer)obj[3];
                        float[][][] res1 = (float[][][])obj[4];
                        byte[][] conv = (byte[][])obj[5];
                        
                        for (int a = y1; a < y2; a++) {

                            for (int b = x1; b < x2; b++) {
                               
                                // Only masked pixels are written. When the interpolated value is
                                // below the original, the written value is the lower of the
                                // current pixel and the interpolation; for example original 0.8,
                                // current 0.5 and interpolated 0.3 give 0.3, while interpolated
                                // 0.6 keeps 0.5. Masked pixels whose interpolation is not below
                                // the original stay unchanged.
                                if (conv[a - y1 + 4][b - x1 + 4] == (byte)1) {
                                    for (int ch = 0; ch < channels; ch++) {

                                        float sM = state.originalImage.getRaster().getSampleFloat(b, a, ch);

                                        if (res1[ch][a - y1 + 4][b - x1 + 4] < sM) {
                                            float r0 = ((BufferedImage)images[1]).getRaster().getSampleFloat(b, a, ch);
                                            float f;

                                            if (r0 < sM) {
                                                if (r0 > res1[ch][a - y1 + 4][b - x1 + 4]) { f = res1[ch][a - y1 + 4][b - x1 + 4]; }
                                                else { f = r0; }
                                            }
                                            else { f = res1[ch][a - y1 + 4][b - x1 + 4]; }

                                            ((BufferedImage)images[1]).getRaster().setSample(b, a, ch, f);
                                        }
                                    }
                                }
                            }
                        }
                        
                        interpolaters[m] = null;
                        
                        obj = null; conv = null; res1 = null; 
                    }
                    catch (InterruptedException iEE) { cancel(true); }
                    catch (ExecutionException e) { ErrorReporter.report(e, new String("StarRemovalInterpolater")); cancel(true); } 
                    catch (CancellationException e) { cancel(true); }
                    
                    // Any failure of a task cancels this worker; the check then cancels the
                    // group's unfinished tasks and returns null.
                    if (isCancelled()) {
                        if (interpolaters != null) {
                            for (int cnt = 0; cnt < interpolaters.length; cnt++) {
                                if (interpolaters[cnt] != null) {
                                    if (interpolaters[cnt].isDone() == false) { interpolaters[cnt].cancel(true); }
                                    interpolaters[cnt] = null;
                                }
                            }
                            interpolaters = null;
                        }
                        return null;
                    }
                }
                // Cancels whatever is still running in this group before the next group starts.
                if (interpolaters != null) {
                    for (int cnt = 0; cnt < interpolaters.length; cnt++) {
                        if (interpolaters[cnt] != null) {
                            if (interpolaters[cnt].isDone() == false) { interpolaters[cnt].cancel(true); }
                            interpolaters[cnt] = null;
                        }
                    }
                    interpolaters = null;
                }
                sp += sz;
            }
            
            if (isCancelled()) { return null; }; setProgress(65);
            
            if (starless) {
                Logger.log("STAR REDUCER TOOL: " + state.name + " : finished star removal and bacgkround reconstruction..." + System.lineSeparator() +
                        "STAR REDUCER TOOL: " + state.name + " : constructing the starless image now...");
            }
            else {
                Logger.log("STAR REDUCER TOOL: " + state.name + " : finished star removal and bacgkround reconstruction..." + System.lineSeparator() +
                        "STAR REDUCER TOOL: " + state.name + " : starting with reconstructing reduced stars...");
            }
           
            // The background snapshot is taken after every group has been merged; the reduction
            // below runs in both modes, as in this method the starless flag only selects log text.
            state.backgroundImage = ImageUtil.copy((BufferedImage)images[1], true);
        }
        else {
            // Later runs replace the working image with a copy of the cached background, so every
            // run redraws stars on an unmodified background.
            images[1] = null; 
            images[1] = ImageUtil.copy(state.backgroundImage, true);
        }
        
        if (isCancelled()) { return null; }; setProgress(70);
        
        // Collectors are created 1000 at a time; results holds the pixels of one batch only.
        int batchSize = 1000;
        int sp = 0;
        StarReducerCollector collectors[];
        
        while (sp < state.stars.length) {
            
            results.clear();
            
            collectors = new StarReducerCollector[batchSize];
            
            for (int k = 0; k < batchSize; k++) {
                
                int t = sp + k;
                
                if (t >= state.stars.length) { break; }
                
                if (isCancelled()) { return null; }
                
                // Each collector gets the star position, its final radius from column 30 and the
                // rounded-up maximum radius, and this worker, through which it can reach the
                // shared fields.
                collectors[k] = new StarReducerCollector(this, state.stars[t][1], state.stars[t][2], state.stars[t][30], (int)Math.ceil(state.maxRadius));
                TalbeVik.executor.submit(collectors[k]);
            }
            
            for (int k = 0; k < batchSize; k++) {
                
                int t = sp + k;
                
                if (t >= state.stars.length) { break; }
                
                // Polls each collector with 1 ms sleeps and maps star index onto progress 70 to
                // 99; an interrupt cancels the batch and returns null.
                while (collectors[k].isDone() == false) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException iEE) {
                        if (collectors != null) {
                           for (int cnt = 0; cnt < collectors.length; cnt++) {
                               if (collectors[cnt] != null) {
                                   if (collectors[cnt].isDone() == false) { collectors[cnt].cancel(true); }
                                   collectors[cnt] = null;
                               }
                           }
                           collectors = null;
                        }
                        return null;
                    }
                    setProgress((int)(70.0 + 29.0 * ((double)t / state.stars.length)));
                    status = "reducer " + (int)(100.0 * ((double)(t + 1) / state.stars.length)) + " %";
                }
                
                
                // Only needed for its exceptions; any failure cancels this worker and the
                // following check returns null.
                try { collectors[k].get(); }
                catch (InterruptedException iEE) { cancel(true); }
                catch (ExecutionException e) { ErrorReporter.report(e, new String("StarReducerCollector")); cancel(true); } 
                catch (CancellationException e) { cancel(true); }
                
                if (isCancelled()) {
                    if (collectors != null) {
                       for (int cnt = 0; cnt < collectors.length; cnt++) {
                           if (collectors[cnt] != null) {
                               if (collectors[cnt].isDone() == false) { collectors[cnt].cancel(true); }
                               collectors[cnt] = null;
                           }
                       }
                       collectors = null;
                    }
                    return null;
                }
            }
            
            if (collectors != null) {
                for (int cnt = 0; cnt < collectors.length; cnt++) {
                    if (collectors[cnt] != null) {
                        if (collectors[cnt].isDone() == false) { collectors[cnt].cancel(true); }
                        collectors[cnt] = null;
                    }
                }
                collectors = null;
            }
            
            // each result holds x, y, band and the reduced value of one pixel
            for (int cnt = 0; cnt < results.size(); cnt++) {
                Object[] pixel = (Object[])results.get(cnt);
                int px = (Integer)pixel[0];
                int py = (Integer)pixel[1];
                int ch = (Integer)pixel[2];
                float reduced = (Float)pixel[3];

                float sO = state.originalImage.getRaster().getSampleFloat(px, py, ch);
                float f;

                // A reduced value not below the original is discarded and the original value is
                // written instead.
                if (reduced < sO) {

                            float sM = state.backgroundImage.getRaster().getSampleFloat(px, py, ch);
                            float r0 = ((BufferedImage)images[1]).getRaster().getSampleFloat(px, py, ch);

                            // A pixel that differs from the background was already written by
                            // another star in this batch; the brighter of the two then wins, for
                            // example an existing 0.4 and a reduced 0.3 keep 0.4. Otherwise the
                            // reduced value passes through the channel's noise model.
                            if (r0 != sM) { 
                                if (r0 < reduced) {
                                    f = NoiseModel.apply(reduced, state.noiseModels[ch]);
                                }
                                else { f = r0; }
                            }
                            else { // <- pixels belonging only to 1 star
                                f = NoiseModel.apply(reduced, state.noiseModels[ch]);
                            }
                }
                else { f = sO; }

                // Clamped to the range 0 to maxValue, for example 1.2 with a maximum of 1.0 is
                // written as 1.0.
                if (f > maxValue) { f = maxValue; }
                else if (f < 0) { f = 0; }

                ((BufferedImage)images[1]).getRaster().setSample(px, py, ch, f);
            }
            
        // Advances by a full batch; the inner break on t >= stars.length handles a short final
        // batch.
        sp += batchSize;
        }
        
        if (isCancelled()) { return null; }; setProgress(99);
        
        
        // Releases the pixel list; nothing in this worker uses results after this point.
        results.clear(); results = null;
        if (starless) {
            Logger.log("STAR REDUCER TOOL: " + state.name + " : created the starless image.");
        }
        else {
            Logger.log("STAR REDUCER TOOL: " + state.name + " : created the star reduced image.");
        }
        
        setProgress(100);
        
        // Returns the same array that was passed in or taken from state, with index 1 now holding
        // the starless or star-reduced image.
        return images;
    }
    
    /**
     * Runs on the executor thread; a null return means a cancellation check ended the run early.
     */
    @Override
    protected Object doInBackground() {

        return reduceStars();
    }
    
}
