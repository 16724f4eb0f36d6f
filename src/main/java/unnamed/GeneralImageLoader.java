package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * Loads one file into the image-data array: slot 1 a pixel-interleaved float image (1 or 3
 * bands) with linear values 0..1, and the header slots filled from the file. get() never gives
 * null unless the load was cancelled.
 */
public class GeneralImageLoader extends SwingWorker<Object[], Void> {

	/** The number of slots of an image-data array. */
	public static final int SLOTS = 49;

	final String title;
	final File file;
	private volatile boolean loaded;
	/** Whether a CFA frame is left as its 1-band mosaic, as a master frame is read. */
	private boolean keepMosaic;

	/*
	 * The arguments follow the call sites (CalibrationWorker, RegistrationWorker). Used here: the
	 * title, the file, the dark scaling (6), the master frames (12-23), the registration results
	 * (24-26) and whether the flat is normalised (45); "linearImage" is the one mode, and the
	 * display, composition, background and lens arguments change nothing in loading. A CFA frame is
	 * demosaiced by the main window's choice, TalbeVik.interpolationCombo, whose index
	 * RegistrationWorker passes as arguments 4 and 5.
	 */
	public GeneralImageLoader(String title, String mode, boolean a2, File file, double lowPoint, double midPoint, double highPoint,
			boolean a7, String stretchType, String colourMap, boolean a10, boolean a11, boolean hasFlat, File flatFile, String flatInfo,
			boolean hasBadPixelMap, File badPixelMapFile, String badPixelMapInfo, boolean hasDark, File darkFile, String darkInfo,
			boolean hasFlatDark, File flatDarkFile, String flatDarkInfo, boolean applyRegistration, Object[][][] registrationResults,
			int frameIndex, Object a27, String channel, Object a29, boolean outputDataMode, boolean a31, boolean a32, double scaleX,
			double scaleY, Object a35, boolean a36, Object settings, String composeMode, String stretchMode, String colorMode,
			String compositionAction, boolean a42, double a43, String frameType, boolean flatNormalized, double[] flatWhiteBalance,
			boolean lensCorrection, Object backgroundModel, Object backgroundDegree, boolean neutralizeBackground, double a51,
			boolean a52, double a53, boolean a54, double a55) {
		this.title = title;
		this.file = file;
		// calibration with the masters and registration by the results of 4) REGISTER
		this.darkScaling = highPoint;
		this.hasDark = hasDark;
		this.darkFile = darkFile;
		this.hasFlat = hasFlat;
		this.flatFile = flatFile;
		this.hasFlatDark = hasFlatDark;
		this.flatDarkFile = flatDarkFile;
		this.flatNormalized = flatNormalized;
		this.hasBadPixelMap = hasBadPixelMap;
		this.badPixelMapFile = badPixelMapFile;
		this.applyRegistration = applyRegistration;
		this.registrationResults = registrationResults;
		this.frameIndex = frameIndex;
	}

	/** A loader for one file alone, with no masters and no registration, as the frame list opens it. */
	public static GeneralImageLoader linear(File file) {
		return new GeneralImageLoader(file.getName(), "linearImage", false, file, 0.0, 0.5, 1.0, true, null, null, false, false, false,
				null, null, false, null, null, false, null, null, false, null, null, false, null, 0, null, null, null, false, false, false, 1.0,
				1.0, null, false, null, null, null, null, "getComposition", false, 0.0, null, false, null, false, null, null, false, 1.0,
				false, 1.0, false, 1.0);
	}

	@Override
	protected Object[] doInBackground() throws Exception {
		setProgress(1);
		Object[] data = new Object[SLOTS];
		data[0] = title;
		data[4] = new double[] { 1.0, 0.0, 1.0 };
		data[16] = file;
		data[22] = "no";
		data[23] = 1.0;
		String type = FileNameUtil.getImageType(file);
		FrameReader reader = switch (type) {
			case "FITS image" -> new FitsReader();
			case "TIFF image", "JPEG image", "PNG image" -> new TiffReader();
			case "Canon CR2 image", "Nikon NEF image", "Sony ARW image", "Adobe DNG image", "Canon CR3 image", "Pentax PEF image", "Olympus ORF image",
					"Leica RWL image", "Panasonic RW2 image", "Hasselblad FFF image", "Hasselblad 3FR image", "RAW image", "Fujifilm RAF image" -> new RawReader();
			default -> throw new IOException(file.getName() + " : " + type);
		};
		check(reader.load(file));
		setProgress(10);
		reader.fill(data);
		// a CFA frame's samples in its own type, as the reader hands them on
		Object cfa = reader.getCfaSamples();
		reader.clear();
		if (isCancelled()) {
			return null;
		}
		if (calibrate(data) && cfa != null) {
			// a calibrated CFA frame is demosaiced from its calibrated samples, 0..1
			Raster calibrated = ((BufferedImage) data[1]).getRaster();
			cfa = calibrated.getPixels(0, 0, calibrated.getWidth(), calibrated.getHeight(), (float[]) null);
		}
		setProgress(80);
		if (!keepMosaic && !"no".equals(data[22])) {
			// A CFA frame (slot 22 holds its pattern) is demosaiced by the algorithm chosen in the
			// main window, through the workers of its own sample type, into 3-band float 0..1.
			BufferedImage mosaic = (BufferedImage) data[1];
			WritableRaster rgb = DemosaicState.demosaic(cfa, mosaic.getWidth(), mosaic.getHeight(), (String) data[22],
					(String) TalbeVik.interpolationCombo.getSelectedItem());
			DataBuffer buffer = rgb.getDataBuffer();
			int bufferType = buffer.getDataType();
			double full = bufferType == DataBuffer.TYPE_BYTE ? 255 : bufferType == DataBuffer.TYPE_USHORT ? 65535 : bufferType == DataBuffer.TYPE_INT ? 4294967295.0 : 1;
			float[] samples = new float[3 * rgb.getWidth() * rgb.getHeight()];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (float) (DemosaicState.get(buffer, i) / full);
			}
			data[1] = floatImage(samples, rgb.getWidth(), rgb.getHeight(), 3);
		}
		register(data);
		data[42] = meanAndDeviation(((BufferedImage) data[1]).getRaster());
		loaded = true;
		setProgress(100);
		return data;
	}

	private static void check(Object[] opened) throws IOException {
		if (!(Boolean) opened[0]) {
			throw new IOException(opened[1] instanceof JTextArea ? ((JTextArea) opened[1]).getText() : String.valueOf(opened[1]));
		}
	}

	/** Per band, the mean then the standard deviation: {mean0, sd0, mean1, sd1, ...}. */
	static double[] meanAndDeviation(Raster raster) {
		int bands = raster.getNumBands();
		double[] result = new double[2 * bands];
		float[] row = new float[raster.getWidth() * bands];
		double[] sum = new double[bands], squares = new double[bands];
		for (int y = 0; y < raster.getHeight(); y++) {
			raster.getPixels(0, y, raster.getWidth(), 1, row);
			for (int i = 0; i < row.length; i++) {
				sum[i % bands] += row[i];
				squares[i % bands] += (double) row[i] * row[i];
			}
		}
		double n = (double) raster.getWidth() * raster.getHeight();
		for (int b = 0; b < bands; b++) {
			double mean = sum[b] / n;
			result[2 * b] = mean;
			result[2 * b + 1] = Math.sqrt(Math.max(0, squares[b] / n - mean * mean));
		}
		return result;
	}

	/** A pixel-interleaved float image of 1 or 3 bands over the given samples. */
	public static BufferedImage floatImage(float[] samples, int width, int height, int bands) {
		int[] offsets = bands == 1 ? new int[] { 0 } : new int[] { 0, 1, 2 };
		return image(Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bands, width * bands, offsets),
				new DataBufferFloat(samples, samples.length), null));
	}

	/** The raster, of 1 or 3 bands, with a grey or sRGB component colour model. */
	static BufferedImage image(WritableRaster raster) {
		ColorSpace space = ColorSpace.getInstance(raster.getNumBands() == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		return new BufferedImage(new ComponentColorModel(space, false, false, Transparency.OPAQUE, raster.getDataBuffer().getDataType()), raster, false, null);
	}

	/** isReady, isLoaded and isCalibrated: the file was loaded. */
	public boolean isReady() {
		return loaded;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isCalibrated() {
		return loaded;
	}

	public File getWorkingFile() {
		return file;
	}

	public File getFile() {
		return file;
	}

	// calibration with the masters and registration by the results of 4) REGISTER
	/** The dark is subtracted times this scale (the display's high point in loads without a dark). */
	final double darkScaling;
	final boolean hasDark, hasFlat, hasFlatDark, flatNormalized, hasBadPixelMap, applyRegistration;
	final File darkFile, flatFile, flatDarkFile, badPixelMapFile;
	final Object[][][] registrationResults;
	final int frameIndex;

	/**
	 * Calibrates the frame with its masters: subtracts the scaled master dark, divides by the
	 * master flat (less its dark flat, and scaled to a mean of 1 per band unless it is normalised
	 * already), and replaces the pixels the bad pixel map marks by the mean of their good
	 * neighbours of the same colour (two pixels away in a CFA frame). The values stay within 0..1.
	 * Returns whether a master was applied.
	 */
	boolean calibrate(final Object[] data) throws Exception {
		WritableRaster raster = ((BufferedImage) data[1]).getRaster();
		int width = raster.getWidth(), height = raster.getHeight(), bands = raster.getNumBands();
		float[] pixels = raster.getPixels(0, 0, width, height, (float[]) null);
		if (hasDark) {
			float[] dark = master(darkFile);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] -= (float) (darkScaling * dark[i]);
			}
		}
		if (hasFlat) {
			float[] flat = master(flatFile);
			if (hasFlatDark) {
				float[] flatDark = master(flatDarkFile);
				for (int i = 0; i < flat.length; i++) {
					flat[i] -= flatDark[i];
				}
			}
			double[] mean = new double[bands];
			if (!flatNormalized) {
				for (int i = 0; i < flat.length; i++) {
					mean[i % bands] += flat[i] / (flat.length / (double) bands);
				}
			}
			for (int i = 0; i < pixels.length; i++) {
				double level = flatNormalized ? flat[i] : flat[i] / mean[i % bands];
				if (level > 0) {
					pixels[i] /= level;
				}
			}
		}
		if (hasBadPixelMap) {
			float[] map = master(badPixelMapFile);
			int step = "no".equals(data[22]) ? 1 : 2;
			float[] corrected = pixels.clone();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					for (int b = 0; b < bands; b++) {
						int i = (y * width + x) * bands + b;
						if (map[i] <= 0) {
							continue;
						}
						double sum = 0;
						int n = 0;
						for (int dy = -step; dy <= step; dy += step) {
							for (int dx = -step; dx <= step; dx += step) {
								int xx = x + dx, yy = y + dy, j = (yy * width + xx) * bands + b;
								if (xx >= 0 && yy >= 0 && xx < width && yy < height && map[j] <= 0) {
									sum += pixels[j];
									n++;
								}
							}
						}
						corrected[i] = n > 0 ? (float) (sum / n) : pixels[i];
					}
				}
			}
			pixels = corrected;
		}
		if (!(hasDark || hasFlat || hasBadPixelMap)) {
			return false;
		}
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = Math.min(1f, Math.max(0f, pixels[i]));
		}
		raster.setPixels(0, 0, width, height, pixels);
		return true;
	}

	/** The pixels of a master frame, read as this frame is before any demosaicing. */
	static float[] master(final File file) throws Exception {
		GeneralImageLoader loader = linear(file);
		loader.keepMosaic = true;
		loader.run();
		Raster raster = ((BufferedImage) loader.get()[1]).getRaster();
		return raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (float[]) null);
	}

	/**
	 * Warps a registered frame onto its reference frame: each reference pixel takes the frame's
	 * value, read between its pixels, where the inverse transform of its registration result
	 * (slot 9) puts it, and 0 outside the frame.
	 */
	void register(final Object[] data) {
		if (!applyRegistration || registrationResults == null || !Boolean.TRUE.equals(registrationResults[frameIndex][0][4])) {
			return;
		}
		Object[] inverse = (Object[]) registrationResults[frameIndex][0][9];
		double[][] h = (double[][]) inverse[4];
		int width = (Integer) inverse[1], height = (Integer) inverse[2];
		Raster raster = ((BufferedImage) data[1]).getRaster();
		int w = raster.getWidth(), hh = raster.getHeight(), bands = raster.getNumBands();
		float[] in = raster.getPixels(0, 0, w, hh, (float[]) null);
		float[] out = new float[width * height * bands];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double z = h[2][0] * x + h[2][1] * y + h[2][2];
				double sx = (h[0][0] * x + h[0][1] * y + h[0][2]) / z;
				double sy = (h[1][0] * x + h[1][1] * y + h[1][2]) / z;
				if (!(sx >= 0 && sy >= 0 && sx <= w - 1 && sy <= hh - 1)) {
					continue;
				}
				int x0 = Math.min((int) sx, Math.max(0, w - 2)), y0 = Math.min((int) sy, Math.max(0, hh - 2));
				int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, hh - 1);
				double fx = sx - x0, fy = sy - y0;
				for (int b = 0; b < bands; b++) {
					out[(y * width + x) * bands + b] = (float) ((1 - fy) * ((1 - fx) * in[(y0 * w + x0) * bands + b] + fx * in[(y0 * w + x1) * bands + b])
							+ fy * ((1 - fx) * in[(y1 * w + x0) * bands + b] + fx * in[(y1 * w + x1) * bands + b]));
				}
			}
		}
		data[1] = floatImage(out, width, height, bands);
	}
}
