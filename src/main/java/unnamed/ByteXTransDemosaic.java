/*
 * Demosaics an 8-bit X-Trans frame. The constructor exposes the raster's byte array under two
 * field names. interpolate() picks the workers by algorithm and passes run() field names that
 * receive the 36 site offsets (red, blue, then green). The static helpers narrow results to
 * 0..255.
 */
package unnamed;

import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import talbeVik.TalbeVik;

/** An 8-bit X-Trans frame being demosaiced, and the helpers that narrow results to bytes. */
class ByteXTransDemosaic extends DemosaicState {

	static final int maxValue = 255;

	byte[] pixels, data;

	ByteXTransDemosaic(WritableRaster raster, String cfa) {
		super(raster, cfa);
		// Both names refer to one array, so worker writes land directly in the raster.
		pixels = data = ((DataBufferByte) raster.getDataBuffer()).getData();
	}

	@Override
	void interpolate(String algorithm) throws InterruptedException, ExecutionException {
		if (TalbeVik.interpolations[1].equals(algorithm)) {
			// The green stage must finish first, because the adaptive stage reads the greens it
			// wrote.
			run("offsetRy offsetGy offsetBy offsetgR offsetGg offsetbB offsetgG offsetBb" + names("leftOffset", 1, 8)
					+ " - - - - averageOffset1 averageOffset2 - - - - - - - - averageOffset3 averageOffset4 - - - -", (start, end) -> new XTransGreenDemosaicWorker(this, start, end));
			run(names("offset", 4, 11) + " - - - - - - - - offset12 offset13 offset14 offset15 offset0 offset1" + names("offset", 16, 23) + " offset2 offset3"
					+ names("offset", 24, 27), (start, end) -> new AdaptiveXTransDemosaicWorker(this, start, end));
		} else if (TalbeVik.interpolations[2].equals(algorithm)) {
			// The eight leading dashes skip the red sites.
			run("- - - - - - - - thirdVerticalOffset thirdHorizontalOffset fourthHorizontalOffset fourthVerticalOffset fifthVerticalOffset fifthHorizontalOffset"
					+ " sixthHorizontalOffset sixthVerticalOffset firstDownRightOffset firstDownLeftOffset secondDownRightOffset secondDownLeftOffset"
					+ " firstHorizontalOffset firstVerticalOffset firstUpRightOffset firstUpLeftOffset secondUpRightOffset secondUpLeftOffset thirdDownRightOffset"
					+ " thirdDownLeftOffset fourthDownRightOffset fourthDownLeftOffset secondVerticalOffset secondHorizontalOffset thirdUpRightOffset"
					+ " thirdUpLeftOffset fourthUpRightOffset fourthUpLeftOffset", (start, end) -> new DemosaicWorker(this, start, end));
		} else {
			// Any other choice runs bilinear: sixteen border names for the red and blue sites,
			// twenty hue names for the green sites.
			run(names("borderOffset", "ABCDEFGHIJKLMNOP") + names("hueOffset", "GHIJKLMNOPQRSTUVWXYZ"), (start, end) -> new ByteXtransDemosaicWorker(this, start, end));
		}
	}

	/**
	 * The byte cast keeps the low 8 bits, so 200 is stored as -56 and read back unsigned as 200.
	 */
	static byte clamp(int value, int max) {
		return (byte) Math.max(0, Math.min(value, max));
	}

	/**
	 * For example, 255.6 rounds to 256 and clamps to 255, and -0.4 rounds to 0.
	 */
	static byte toByte(double mean) {
		return clamp((int) Math.round(mean), maxValue);
	}
}
