package unnamed;

import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

/**
 * A Bayer frame being demosaiced, with 16-bit or 32-bit samples. In each 2x2 cell from an even
 * row and column, offsetH is the red site, offsetJ the blue site, offsetI the green site in the
 * red row and offsetG the green site in the blue row, each at its own colour's sample.
 */
class ImageBuffer extends DemosaicState {

	static final int shortClip = 65535;
	static final long intClip = maxValue;

	int[] intData;
	short[] shortData;

	ImageBuffer(WritableRaster raster, String cfa) {
		super(raster, cfa);
		if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_INT) {
			intData = ((java.awt.image.DataBufferInt) raster.getDataBuffer()).getData();
		} else {
			shortData = ((java.awt.image.DataBufferUShort) raster.getDataBuffer()).getData();
		}
		int red = cfa.indexOf('R'), blue = cfa.indexOf('B');
		offsetH = red / 2 * stride + red % 2 * step;
		offsetI = red / 2 * stride + (1 - red % 2) * step + 1;
		offsetJ = blue / 2 * stride + blue % 2 * step + 2;
		offsetG = blue / 2 * stride + (1 - blue % 2) * step + 1;
	}

	@Override
	void interpolate(String algorithm) throws InterruptedException, ExecutionException {
		run("", (start, end) -> intData != null ? new IntegerBilinearDemosaicWorker(this, start, end) : new ShortBilinearDemosaicWorker(this, start, end));
	}

	static int clampInt(long value, long max) {
		return clamp(value, max);
	}

	static short clampShort(int value, int max) {
		return ShortXTransDemosaic.clamp(value, max);
	}
}
