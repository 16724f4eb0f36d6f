/*
 * Demosaics a float X-Trans raster in place, with samples and results in 0..1. The constructor
 * aliases the raster's float backing array. interpolate compares the algorithm name with entries
 * of TalbeVik.interpolations and calls run once or twice, each time with a string of names and a
 * factory that builds a worker for a row band [start, end).
 */
package unnamed;

import java.awt.image.DataBufferFloat;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import talbeVik.TalbeVik;

/** A float X-Trans frame being demosaiced; samples and results lie in 0..1. */
class FloatXTransDemosaic extends DemosaicState {

	float[] pixels, floatPixels;

	FloatXTransDemosaic(WritableRaster raster, String cfa) {
		super(raster, cfa);
		// Both fields share one array, so the workers write their results straight into the
		// raster.
		pixels = floatPixels = ((DataBufferFloat) raster.getDataBuffer()).getData();
	}

	@Override
	void interpolate(String algorithm) throws InterruptedException, ExecutionException {
		// This is the only choice with two passes, and the second run call starts only after the
		// first one returns.
		if (TalbeVik.interpolations[1].equals(algorithm)) {
			run(names("redSiteOffset", 1, 8) + names("blueSiteOffset", 1, 8) + " - - - - greenSiteOffset1 greenSiteOffset2 - - - - - - - - greenSiteOffset3 greenSiteOffset4 - - - -",
					(start, end) -> new XTransGreenDemosaicWorker2(this, start, end));
			run(names("off", "ABCDEFGH") + " - - - - - - - -" + names("pos", "GHIJKLMNOPQRSTUVWXYZ"), (start, end) -> new FloatAdaptiveXTransRedBlueDemosaicWorker(this, start, end));
		} else if (TalbeVik.interpolations[2].equals(algorithm)) {
			run("- - - - - - - -" + names("colourOffset", 0, 7) + names("greenOffset", 0, 19), (start, end) -> new FloatHaXTransDemosaicWorker(this, start, end));
		} else {
			// Any algorithm name that matches neither entry, null included, falls through to this
			// worker, which is given 36 numbered offsets.
			run(names("offset", 1, 36), (start, end) -> new FloatBilinearXtransDemosaicWorker(this, start, end));
		}
	}

	static float clamp(float value) {
		return clip(value);
	}

	static float clampTo(float value, double max) {
		return green(value, max);
	}

	float clamp(double value) {
		return clip((float) value);
	}

	float fillEdge(float value, double max) {
		return green(value, max);
	}
}
