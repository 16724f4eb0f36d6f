/*
 * Demosaics a double-precision X-Trans raster in place, with samples and results in 0..1. The
 * constructor aliases the raster's backing array under several field names. interpolate picks a
 * worker set by comparing the algorithm name with entries of TalbeVik.interpolations, then hands
 * run a string of names and a factory that builds a worker for each row band [start, end).
 */
package unnamed;

import java.awt.image.DataBufferDouble;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import talbeVik.TalbeVik;

/** A double X-Trans frame being demosaiced; samples and results lie in 0..1. */
class DoubleXTransDemosaic extends DemosaicState {

	/**
	 * All four fields point at the same array, so a write through any of them lands in the raster
	 * itself.
	 */
	double[] pixels, data, doublePixels, pixelData;

	DoubleXTransDemosaic(WritableRaster raster, String cfa) {
		super(raster, cfa);
		pixels = data = doublePixels = pixelData = ((DataBufferDouble) raster.getDataBuffer()).getData();
	}

	@Override
	void interpolate(String algorithm) throws InterruptedException, ExecutionException {
		// This choice runs two worker passes, and the second run call begins only after the first
		// one returns.
		if (TalbeVik.interpolations[1].equals(algorithm)) {
			run(names("offset", "ABCDEFGHIJKLMNOP") + " - - - - horizontalOffset1 verticalOffset1 - - - - - - - - verticalOffset2 horizontalOffset2 - - - -",
					(start, end) -> new XTransDemosaicWorker(this, start, end));
			run(names("offset", "ABCDEFGH") + " - - - - - - - - offsetG2 offsetH2" + names("offset", "IJKLMNOPQRSTUVWXYZ"), (start, end) -> new XTransDemosaicWorker2(this, start, end));
		} else if (TalbeVik.interpolations[2].equals(algorithm)) {
			run("- - - - - - - -" + names("colourOffset", 0, 7) + names("greenOffset", 0, 19), (start, end) -> new DoubleHaXTransDemosaicWorker(this, start, end));
		} else {
			run(names("pat", "ABCDEFGHIJKLMNOP") + names("alt", "GHIJKLMNOPQRSTUVWXYZ"), (start, end) -> new XtransDemosaicWorker(this, start, end));
		}
	}

	static double clamp(double value) {
		return limit(value);
	}

	static double limit(double value, double max) {
		return clamp(value, max);
	}

	double clampPixel(double value) {
		return limit(value);
	}

	double blend(double value, double max) {
		return clamp(value, max);
	}
}
