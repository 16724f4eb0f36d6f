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

	/*
	 * The arguments follow the three call sites (notes B-calibration 2.11). The title and the file are
	 * used here, and "linearImage" is the one mode; the display settings (4-10), the master frames
	 * (12-23), the registration results (24-26) and the composition, background and lens
	 * arguments are taken up by the issues that bring their code in. A CFA frame is demosaiced by
	 * the main window's choice, TalbeVik.interpolationCombo, whose index RegistrationWorker passes
	 * as arguments 4 and 5.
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
	}

	/** A loader for one file alone, with no masters and no registration, as the frame list opens it. */
	public static GeneralImageLoader linear(File file) {
		return new GeneralImageLoader(FileNameUtil.getName(file), "linearImage", false, file, 0.0, 0.5, 1.0, true, null, null, false, false, false,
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
		Object[] opened;
		// a CFA frame's samples in its own type, as the reader hands them on
		Object cfa = null;
		switch (type) {
			case "FITS image" -> {
				FitsReader reader = new FitsReader();
				opened = reader.load(file);
				check(opened);
				setProgress(10);
				reader.fill(data);
				cfa = reader.getCfaSamples();
				reader.clear();
			}
			case "TIFF image", "JPEG image", "PNG image" -> {
				TiffReader reader = type.equals("TIFF image") ? new TiffReader() : type.equals("JPEG image") ? new JpegReader() : new PngReader();
				opened = reader.load(file);
				check(opened);
				setProgress(10);
				reader.fill(data);
				reader.clear();
			}
			case "Canon CR2 image", "Nikon NEF image", "Sony ARW image", "Adobe DNG image", "Canon CR3 image", "Pentax PEF image", "Olympus ORF image",
					"Leica RWL image", "Panasonic RW2 image", "Hasselblad FFF image", "Hasselblad 3FR image", "RAW image", "Fujifilm RAF image" -> {
				RawReader reader = TalbeVik.useRawReader ? new RawReader()
						: type.equals("Canon CR2 image") ? new CanonCr2Reader() : type.equals("Nikon NEF image") ? new NikonNefReader() : new RawReader();
				opened = reader.load(file);
				check(opened);
				setProgress(10);
				reader.fill(data);
				cfa = reader.getCfaSamples();
				reader.clear();
			}
			default -> throw new IOException(file.getName() + " : " + type);
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(80);
		if (!"no".equals(data[22])) {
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
		WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bands, width * bands, offsets),
				new DataBufferFloat(samples, samples.length), null);
		ColorSpace space = ColorSpace.getInstance(bands == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		return new BufferedImage(new ComponentColorModel(space, false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT), raster, false, null);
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
}
