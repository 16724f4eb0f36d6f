/*
 * A 16-bit X-Trans frame demosaiced in place, with helpers that round and clamp results into
 * unsigned shorts.
 */
package unnamed;

import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import talbeVik.TalbeVik;

/** A 16-bit X-Trans frame being demosaiced, and the helpers that narrow results to unsigned shorts. */
class ShortXTransDemosaic extends DemosaicState {

	static final int clampLimit = 65535, filterMode = 65535;

	/**
	 * Both fields alias the raster's own buffer, so the workers write straight into the raster.
	 */
	short[] pixels, data;

	ShortXTransDemosaic(WritableRaster raster, String cfa) {
		super(raster, cfa);
		pixels = data = ((DataBufferUShort) raster.getDataBuffer()).getData();
	}

	@Override
	void interpolate(String algorithm) throws InterruptedException, ExecutionException {
		// The algorithm is picked by its name in TalbeVik.interpolations; any name not at index 1
		// or 2 gets bilinear. The adaptive algorithm runs two passes in order, green first.
		if (TalbeVik.interpolations[1].equals(algorithm)) {
			run(names("", "ABCDEFGHIJKLMNOP") + " - - - - k l - - - - - - - - u v - - - -", (start, end) -> new AdaptiveXTransGreenWorker(this, start, end));
			run(names("ring", "ABCDEFGH") + " - - - - - - - -" + names("offset", "GHIJKLMNOPQRSTUVWXYZ"), (start, end) -> new ShortAdaptiveXTransDemosaicWorker(this, start, end));
		} else if (TalbeVik.interpolations[2].equals(algorithm)) {
			run("- - - - - - - -" + names("", "ABCDEFGHghijklmnopqrstuvwxyz"), (start, end) -> new ShortHaXTransDemosaicWorker(this, start, end));
		} else {
			run(names("redOffset", 0, 7) + names("blueOffset", 0, 7) + names("greenOffset", 0, 19), (start, end) -> new ShortBilinearXtransDemosaicWorker(this, start, end));
		}
	}

	/**
	 * A short holds the unsigned range, so 70000 clamps to 65535 (stored as the bits of -1), and
	 * -5 clamps to 0.
	 */
	static short clamp(int value, int max) {
		return (short) Math.max(0, Math.min(value, max));
	}

	/**
	 * This rounds half up, so 12.5 gives 13, and 65535.6 rounds to 65536 and clamps to 65535.
	 */
	static short toPixel(double mean) {
		return clamp((int) Math.round(mean), clampLimit);
	}

	static short toSample(double mean) {
		return toPixel(mean);
	}

	static short filterValue(int value, int max) {
		return clamp(value, max);
	}
}
