package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.LookupOp;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import talbeVik.AppLog;
import talbeVik.GammaLookupTables;
import talbeVik.TalbeVik;

/**
 * Saves image data (GeneralImageLoader's slots) as FITS, TIFF, PNG or JPEG: converts the image in
 * slot 1 to the chosen bit depth and runs the saver of the format. The result is the written File,
 * or null when the saver did not write it. Failures of its own are reported as
 * "GeneralImageSaver".
 */
public class ImageSaveTask extends SwingWorker<File, Void> implements PropertyChangeListener {

	public static final String[] FORMATS = { "FITS", "TIFF", "PNG", "JPEG" };
	/** FITS takes every depth, TIFF and PNG the first two, JPEG the first. */
	public static final String[] BIT_DEPTHS = { "8 bits integers", "16 bits integers", "32 bits integers", "32 bits floats", "64 bits floats" };
	private static final int[] DATA_TYPES = { DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT, DataBuffer.TYPE_INT, DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE };

	private File file;
	private String format, bitDepth, iccProfile;
	private int quality, dpi;
	/** The image data, and the copy that is saved: its image (slot 1) at the chosen bit depth. */
	private Object[] frameData, data;
	private String observationDate, instrument;
	private double gain, exposureTime;
	private double[] calibratedBackgrounds;
	/** The FITS saver takes its header arguments at once; the others are made when the image is converted. */
	private SwingWorker<?, ?> saver;

	/**
	 * Takes the folder, the name without extension, the format, the bit depth, the JPEG/PNG
	 * quality (0..100), the ICC profile (an IccProfiles name), the dpi and the image data, each
	 * after a boolean, then FitsImageSaver's arguments after its file name. The booleans are not
	 * read: no caller's values give them a meaning.
	 */
	public ImageSaveTask(boolean b0, boolean b1, boolean b2, File folder, boolean b4, String name, boolean b6, String format, boolean b8, String bitDepth,
			boolean b10, int quality, boolean b12, String iccProfile, boolean b14, int dpi, boolean b16, Object[] frameData, String frameType,
			String cfaPatternDefault, String cfaPattern, String observationDate, double gain, String instrument, double exposureTime,
			double[] calibrationValues, double[] backgroundEstimates, double[] dispersions, double[] noiseLevels, double[] snrValues,
			double[][] noiseReductionStats, Object[][] masterStats, Object[][] flatStats, Object[] badPixelStats, Object[] lncData,
			double[][] normalizationErrors, double[] calibratedBackgrounds, String[] filterNames, String[] sessionNames,
			Object[] integrationMetadata, boolean b40) {
		String[] extensions = { ".fits", ".tif", ".png", ".jpg" };
		this.file = new File(folder, name + extensions[java.util.Arrays.asList(FORMATS).indexOf(format)]);
		this.format = format;
		this.bitDepth = bitDepth;
		this.quality = quality;
		this.iccProfile = iccProfile;
		this.dpi = dpi;
		this.frameData = frameData;
		this.data = frameData.clone();
		this.observationDate = observationDate;
		this.gain = gain;
		this.instrument = instrument;
		this.exposureTime = exposureTime;
		this.calibratedBackgrounds = calibratedBackgrounds;
		if (format.equals("FITS")) {
			saver = new FitsImageSaver(file.getPath(), data, frameType, cfaPatternDefault, cfaPattern, observationDate, gain, instrument, exposureTime,
					calibrationValues, backgroundEstimates, dispersions, noiseLevels, snrValues, noiseReductionStats, masterStats, flatStats,
					badPixelStats, lncData, normalizationErrors, calibratedBackgrounds, filterNames, sessionNames, integrationMetadata);
		}
	}

	/**
	 * A task that saves image data as a processed frame, its FITS header from the data's slots: 22
	 * CFA pattern, 20 date, 17 gain, 19 instrument, 18 exposure, 6 background, 9 dispersion, 7
	 * noise, 8 SNR, 30 calibrated background, 43 and 44 filter and session names.
	 */
	public static ImageSaveTask processedFrame(File folder, String name, String format, String bitDepth, int quality, String iccProfile, int dpi, Object[] data) {
		return new ImageSaveTask(false, true, true, folder, true, name, true, format, true, bitDepth, true, quality, true, iccProfile, true, dpi, true, data,
				TalbeVik.frameTypes[4], (String) data[22], "", (String) data[20], number(data[17]), (String) data[19], number(data[18]), null,
				(double[]) data[6], (double[]) data[9], (double[]) data[7], (double[]) data[8], null, null, null, null, null, null, (double[]) data[30],
				(String[]) data[43], (String[]) data[44], null, false);
	}

	private static double number(Object value) {
		return value instanceof Double ? (Double) value : 0;
	}

	@Override
	protected File doInBackground() throws Exception {
		AppLog.write("IMAGE SAVER: " + file + " : " + format + ", " + bitDepth + " ...");
		Raster source = ((BufferedImage) frameData[1]).getRaster();
		String path = file.getPath();
		if (format.equals("FITS")) {
			int type = DATA_TYPES[java.util.Arrays.asList(BIT_DEPTHS).indexOf(bitDepth)];
			data[1] = GeneralImageLoader.image(convert(source, type));
		} else {
			// 16-bit first; linear data is gamma encoded there unless the profile takes linear data
			WritableRaster raster = convert(source, DataBuffer.TYPE_USHORT);
			int sourceType = source.getDataBuffer().getDataType();
			if ((sourceType == DataBuffer.TYPE_FLOAT || sourceType == DataBuffer.TYPE_DOUBLE) && !iccProfile.equals("no profile/linear data") && !iccProfile.equals("Linear Gray")) {
				raster = new LookupOp(new GammaLookupTables().getSrgbTable(), null).filter(raster, null);
			}
			if (format.equals("JPEG") || bitDepth.equals(BIT_DEPTHS[0])) {
				raster = convert(raster, DataBuffer.TYPE_BYTE);
			}
			data[1] = GeneralImageLoader.image(raster);
			String timeShot = observationDate == null ? "N/A" : observationDate;
			if (format.equals("TIFF")) {
				saver = new TiffFrameSaver(path, iccProfile, dpi, data, null, null, null, timeShot, gain, instrument, exposureTime, null, null, null, null,
						null, null, false, false, calibratedBackgrounds);
			} else if (format.equals("PNG")) {
				saver = new PngFrameSaver(path, quality, iccProfile, dpi, data, null, null, null, timeShot, gain, instrument, exposureTime, null, null, null,
						null, null, null, false, false);
			} else {
				saver = new JpegFrameSaver(path, path + "-temp.jpg", quality, iccProfile, dpi, data, null, null, null, timeShot, gain, instrument,
						exposureTime, null, null, null, null, null, null, false, false);
			}
		}
		saver.addPropertyChangeListener(this);
		// the saver runs in this task's thread, and reports its own failures
		saver.run();
		try {
			return (File) saver.get();
		} catch (CancellationException | ExecutionException e) {
			return null;
		}
	}

	/**
	 * A pixel-interleaved raster of the data type with 1 band (from 1 or 2) or 3 (from 3 or
	 * more), the samples scaled from the source type's range to the target's: 0..1 for float and
	 * double, 0 to the largest unsigned value for integers.
	 */
	static WritableRaster convert(Raster source, int dataType) {
		int width = source.getWidth(), height = source.getHeight();
		int bands = source.getNumBands() < 3 ? 1 : 3;
		int sourceType = source.getDataBuffer().getDataType();
		boolean floating = dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE;
		double targetMax = floating ? 1 : Math.pow(2, DataBuffer.getDataTypeSize(dataType)) - 1;
		WritableRaster target = Raster.createWritableRaster(new PixelInterleavedSampleModel(dataType, width, height, bands, width * bands, bands == 1 ? new int[] { 0 } : new int[] { 0, 1, 2 }), null);
		double[] row = new double[width];
		int[] integers = new int[width];
		for (int b = 0; b < bands; b++) {
			int size = source.getSampleModel().getSampleSize(b);
			double sourceMax = sourceType == DataBuffer.TYPE_FLOAT || sourceType == DataBuffer.TYPE_DOUBLE ? 1 : Math.pow(2, size) - 1;
			for (int y = 0; y < height; y++) {
				source.getSamples(source.getMinX(), source.getMinY() + y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					// signed 16 and 32-bit samples hold unsigned values
					double v = (row[x] < 0 && sourceMax > 1 ? row[x] + Math.pow(2, size) : row[x]) / sourceMax;
					row[x] = floating ? v : Math.round(Math.min(1, Math.max(0, v)) * targetMax);
					integers[x] = (int) (long) row[x];
				}
				if (floating) {
					target.setSamples(0, y, width, 1, b, row);
				} else {
					target.setSamples(0, y, width, 1, b, integers);
				}
			}
		}
		return target;
	}

	/** Passes the saver's progress on. */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() == saver && "progress".equals(event.getPropertyName())) {
			setProgress((Integer) event.getNewValue());
		}
	}

	@Override
	protected void done() {
		try {
			File saved = get();
			AppLog.write("IMAGE SAVER: " + file + (saved == null ? " : not saved" : " : saved"));
		} catch (InterruptedException | CancellationException e) {
			AppLog.write("IMAGE SAVER: " + file + " : cancelled");
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "GeneralImageSaver");
		}
	}

	/** Lets go of the image data and the saver. */
	public void cleanup() {
		if (saver != null) {
			saver.removePropertyChangeListener(this);
		}
		saver = null;
		frameData = null;
		data = null;
	}
}
