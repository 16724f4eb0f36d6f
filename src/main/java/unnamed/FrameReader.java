package unnamed;

import java.io.File;

/**
 * What the frame readers share: load() reads a file's header into the getters (ImageLoader copies
 * them) and gives {Boolean success, message}, fill() puts the pixels as linear float 0..1 and the
 * header into the image-data slots, clear() lets go of the file.
 */
public abstract class FrameReader {

	protected File file;
	protected double width, height;
	protected String model, cfaPattern = "no", colorInfo = "", timestamp;
	protected Double exposure, iso;
	/** A CFA frame's samples in their own type, for the demosaic workers of that type; null for other frames. */
	protected Object cfaSamples;

	public abstract Object[] load(File file);

	public abstract void fill(Object[] data) throws Exception;

	/** Slots 17 to 20 and 22: gain or ISO, exposure, instrument, date and CFA pattern. */
	void fillHeader(Object[] data) {
		data[17] = iso;
		data[18] = exposure;
		data[19] = model;
		data[20] = timestamp;
		data[22] = cfaPattern;
	}

	public void clear() {
		model = null;
		timestamp = null;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public String getModel() {
		return model;
	}

	public String getCfaPattern() {
		return cfaPattern;
	}

	public Object getCfaSamples() {
		return cfaSamples;
	}

	public String getColorInfo() {
		return colorInfo;
	}

	/** The header read computes no histogram. */
	public int[] getHistogram() {
		return null;
	}

	/** The CFA pattern, or "no" for a frame without one. */
	public String getGreyFlag() {
		return cfaPattern;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
