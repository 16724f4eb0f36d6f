/*
 * Reads a TIFF or other ImageIO-readable file in two passes. load() opens the file only to learn
 * the size, bit depth and colour layout and to read the EXIF tags, and it sets loaded on success.
 * fill() then decodes the whole image again into 0..1 float samples. The file field set by load()
 * is what fill() and readExif() read, so load() must run first.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextArea;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

/**
 * Reads a TIFF file through ImageIO (8 or 16 bits, grey or colour): load() reads the size,
 * the sample type and the EXIF tags (camera, ISO, exposure, date), fill() the pixels as linear
 * float 0..1 into the image-data slots.
 */
public class TiffReader extends FrameReader {

	protected int bitDepth;
	protected String comment;
	protected boolean loaded;

	public Object[] load(File file) {
		// Slot 0 is the success flag; on failure slot 1 holds a text area with the exception
		// message for the caller to show.
		Object[] result = new Object[2];
		this.file = file;
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			// createImageInputStream returns null when no stream provider fits the file, so that
			// case reports as "no image reader" too.
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new IOException("no image reader for " + file.getName());
			}
			ImageReader reader = readers.next();
			reader.setInput(in);
			width = reader.getWidth(0);
			height = reader.getHeight(0);
			ImageTypeSpecifier type = reader.getRawImageType(0);
			// getRawImageType may return null, so the first offered destination type stands in for
			// it.
			if (type == null) {
				type = reader.getImageTypes(0).next();
			}
			ColorModel colors = type.getColorModel();
			// Only band 0's sample size is taken, so a 16-bit RGB file reports 16.
			bitDepth = type.getSampleModel().getSampleSize(0);
			// A palette image counts as colour even with one component, since its colours come
			// from the palette.
			boolean grey = colors.getNumColorComponents() == 1 && !(colors instanceof IndexColorModel);
			colorInfo = bitDepth + "-bit " + (grey ? "GRAY" : colors.getColorSpace().isCS_sRGB() ? "sRGB" : "RGB");
			// The reader is released before readExif, which opens the file again on its own.
			reader.dispose();
			readExif();
			loaded = true;
			result[0] = true;
		} catch (IOException | RuntimeException e) {
			JTextArea textArea = new JTextArea();
			textArea.append(e.getMessage());
			result[0] = false;
			result[1] = textArea;
		}
		return result;
	}

	/** The EXIF tags of a TIFF or JPEG file; a file without them keeps the fields empty. */
	private void readExif() {
		try {
			ImageMetadata metadata = Imaging.getMetadata(file);
			TiffImageMetadata exif = metadata instanceof JpegImageMetadata jpeg ? jpeg.getExif() : metadata instanceof TiffImageMetadata tiff ? tiff : null;
			if (exif == null) {
				return;
			}
			model = text(exif, TiffTagConstants.TIFF_TAG_MODEL);
			comment = text(exif, TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION);
			String date = text(exif, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
			date = date != null ? date : text(exif, TiffTagConstants.TIFF_TAG_DATE_TIME);
			// EXIF writes "2023:08:14 22:10:05"; the frame list keeps "2023-08-14T22:10:05"
			timestamp = date == null ? null : date.replaceFirst("^(\\d+):(\\d+):(\\d+) ", "$1-$2-$3T");
			TiffField field = exif.findField(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);
			exposure = field == null ? null : field.getDoubleValue();
			field = exif.findField(ExifTagConstants.EXIF_TAG_ISO);
			// ISO is stored as an int tag and widened to double to match exposure.
			iso = field == null ? null : (double) field.getIntValue();
		} catch (ImageReadException | IOException | RuntimeException ignore) {
			// no metadata that can be read: the frame loads without it
		}
	}

	private static String text(TiffImageMetadata exif, TagInfo tag) throws ImageReadException {
		TiffField field = exif.findField(tag);
		// Trimming drops the padding that fixed-length ASCII tags often carry.
		return field == null ? null : field.getStringValue().trim();
	}

	/** Slot 1 gets the pixels scaled by the largest value of their sample size; 17-20 the EXIF tags, 22 "no": these files hold no colour filter array. */
	public void fill(Object[] data) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			throw new IOException("no image reader for " + file.getName());
		}
		int w = image.getWidth(), h = image.getHeight();
		ColorModel colors = image.getColorModel();
		float[] samples;
		int bands;
		if (colors instanceof ComponentColorModel) {
			Raster raster = image.getRaster();
			int all = raster.getNumBands();
			// Extra bands such as alpha are dropped: grey plus alpha gives 1 band and RGBA gives
			// 3.
			bands = colors.getNumColorComponents() == 1 ? 1 : 3;
			int type = raster.getDataBuffer().getDataType();
			// The divisor is the largest integer of the component size, for example 65535 for 16
			// bits. The long shift keeps 32-bit components from overflowing. Float and double data
			// are taken as already in 0..1.
			double full = type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE ? 1.0 : (1L << colors.getComponentSize(0)) - 1;
			samples = new float[w * h * bands];
			float[] row = new float[w * all];
			for (int y = 0; y < h; y++) {
				raster.getPixels(0, y, w, 1, row);
				for (int x = 0; x < w; x++) {
					for (int b = 0; b < bands; b++) {
						// The row holds every band, so it is indexed with the raster's band count.
						// For example, a 16-bit value of 32768 becomes about 0.5, and anything
						// outside 0..1 is clipped.
						samples[(y * w + x) * bands + b] = (float) Math.min(1.0, Math.max(0.0, row[x * all + b] / full));
					}
				}
			}
		} else {
			bands = 3;
			samples = new float[w * h * 3];
			// Other colour models are converted by getRGB to packed 8-bit sRGB, so this path
			// always yields three bands at 1/255 steps.
			int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < rgb.length; i++) {
				samples[3 * i] = ((rgb[i] >> 16) & 0xFF) / 255f;
				samples[3 * i + 1] = ((rgb[i] >> 8) & 0xFF) / 255f;
				samples[3 * i + 2] = (rgb[i] & 0xFF) / 255f;
			}
		}
		data[1] = GeneralImageLoader.floatImage(samples, w, h, bands);
		fillHeader(data);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public void clear() {
		super.clear();
		// bitDepth and loaded are not reset here.
		comment = null;
	}
}
