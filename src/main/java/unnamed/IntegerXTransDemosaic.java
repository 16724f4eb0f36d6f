/*
 * Demosaics a 32-bit X-Trans frame through the int array behind its raster: interpolate matches
 * the algorithm name against TalbeVik.interpolations to pick the workers that run. Every worker
 * built here gets this object, so they share the pixels array and outputLimit.
 */
package unnamed;

import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import talbeVik.TalbeVik;

/**
 * A 32-bit X-Trans frame being demosaiced. The samples are unsigned: the workers read them with
 * & 0xFFFFFFFFL and the helpers keep the bit pattern of results above 2147483647.
 */
class IntegerXTransDemosaic extends DemosaicState {

	final long outputLimit = maxValue;

	int[] pixels;

	IntegerXTransDemosaic(WritableRaster raster, String cfa) {
		super(raster, cfa);
		// getData hands back the raster's own backing array, so the workers' writes to pixels land
		// in the raster itself.
		pixels = ((DataBufferInt) raster.getDataBuffer()).getData();
	}

	@Override
	void interpolate(String algorithm) throws InterruptedException, ExecutionException {
		if (TalbeVik.interpolations[1].equals(algorithm)) {
			// This algorithm makes two run calls in order; the AdaptiveXTransGreenDemosaicWorker
			// pass finishes before the DemosaicWorker2 pass starts.
			run("firstForwardSite secondForwardSite thirdForwardSite fourthForwardSite fifthForwardSite sixthForwardSite seventhForwardSite eighthForwardSite"
					+ " firstBackwardSite secondBackwardSite thirdBackwardSite fourthBackwardSite fifthBackwardSite sixthBackwardSite seventhBackwardSite eighthBackwardSite"
					+ " - - - - firstPairSite secondPairSite - - - - - - - - thirdPairSite fourthPairSite - - - -", (start, end) -> new AdaptiveXTransGreenDemosaicWorker(this, start, end));
			run(names("off", "ABCDEFGH") + " - - - - - - - -" + names("delta", "GHIJKLMNOPQRSTUVWXYZ"), (start, end) -> new DemosaicWorker2(this, start, end));
		} else if (TalbeVik.interpolations[2].equals(algorithm)) {
			run("- - - - - - - -" + names("offsetUpper", "ABCDEFGH") + names("offset", "GHIJKLMNOPQRSTUVWXYZ"), (start, end) -> new DemosaicBandWorker(this, start, end));
		} else {
			// Any name that matches neither entry, null included, falls through to the bilinear
			// workers.
			run(names("off", "ABCDEFGHIJKLMNOPghijklmnopqrstuvwxyz"), (start, end) -> new IntegerBilinearXtransDemosaicWorker(this, start, end));
		}
	}

	/**
	 * Delegates the rounding to roundToPixel.
	 */
	static int toPixel(double mean) {
		return roundToPixel(mean);
	}
}
