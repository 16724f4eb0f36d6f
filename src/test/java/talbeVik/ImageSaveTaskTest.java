/*
 * Tests image saving end to end: data() builds a small float image plus the metadata slots of a
 * loaded frame, save() hands them to ImageSaveTask, and each test reads the written file back with
 * ImageIO or nom.tam.fits. The tests check pixel values, bit depths, colour profiles, resolution
 * and FITS header cards. Other tests drive the save dialog through the button, or call
 * FitsImageSaver and JpegFrameSaver directly. Every file goes to one temporary directory made
 * before the tests run, and the shared program is started first through TalbeVikTest.start().
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import unnamed.FitsImageSaver;
import unnamed.ImageSaveTask;
import unnamed.JpegFrameSaver;
import unnamed.ViewerState;

/** Saves image data built as GeneralImageLoader builds it, and reads the files back. */
public class ImageSaveTaskTest {

	/**
	 * Temporary output directory shared by all tests; set once in start(), so every saved file
	 * lands side by side.
	 */
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// The program's window and state must exist before any task or button is used.
		TalbeVikTest.start();
		dir = Files.createTempDirectory("saved").toFile();
	}

	/** Loader-style image data: linear float samples 0..1, pixel-interleaved; sample (x, y, b) = (x + 4y + b/3) / 20. */
	static Object[] data(int bands) {
		// Pixel stride is bands and scanline stride is 5 * bands, so the samples are interleaved;
		// the b / 3 term separates the bands by a third of a step, e.g. (4, 3) holds 0.8, about
		// 0.8167 and about 0.8333 in bands 0 to 2.
		WritableRaster r = Raster.createWritableRaster(new java.awt.image.PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, 5, 4, bands, 5 * bands, bands == 1 ? new int[] { 0 } : new int[] { 0, 1, 2 }), null);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 5; x++) {
				for (int b = 0; b < bands; b++) {
					r.setSample(x, y, b, (x + 4 * y + b / 3f) / 20);
				}
			}
		}
		// The array has 49 slots and most stay null; the tests below check that the filled slots
		// reach the saved file's metadata.
		Object[] d = new Object[49];
		d[0] = "M31.fits";
		// The colour model is linear gray or linear RGB with float samples and no alpha, matching
		// the raster's band count.
		d[1] = new BufferedImage(new java.awt.image.ComponentColorModel(java.awt.color.ColorSpace.getInstance(bands == 1 ? java.awt.color.ColorSpace.CS_GRAY : java.awt.color.ColorSpace.CS_LINEAR_RGB), false, false, 1, DataBuffer.TYPE_FLOAT), r, false, null);
		d[4] = new double[] { 1, 0, 1 };
		d[6] = new double[] { 0.125 };
		d[17] = 800.0;
		d[18] = 120.0;
		d[19] = "EOS600D";
		d[20] = "2021:03:04 22:10:05";
		d[22] = "RGGB";
		d[30] = new double[] { 0.1 };
		d[43] = new String[] { "L" };
		d[44] = new String[] { "night1" };
		return d;
	}

	/**
	 * The task is run directly rather than started, and get() then returns the file it saved; all
	 * other options come from the arguments or stay fixed.
	 */
	static File save(Object[] d, String name, String format, String depth, String profile) throws Exception {
		ImageSaveTask task = new ImageSaveTask(false, true, true, dir, true, name, false, format, false, depth, true, 90, true, profile, true, 300, true, d,
				TalbeVik.frameTypes[4], (String) d[22], "", (String) d[20], (Double) d[17], (String) d[19], (Double) d[18], null, (double[]) d[6], null, null,
				null, null, null, null, null, null, null, (double[]) d[30], (String[]) d[43], (String[]) d[44], null, false);
		task.run();
		return task.get();
	}

	@Test
	void saveDialogWritesTheFileTheUserNamed() throws Exception {
		// The dialog saves whatever the viewer currently holds, so the colour data must be in
		// place before the button is clicked.
		ViewerState.renderedData = data(3);
		// The click is queued on the event thread because it opens a modal dialog; the test thread
		// answers that dialog.
		SwingUtilities.invokeLater(() -> TalbeVik.saveImageButton.doClick());
		JComboBox<?>[] profile = new JComboBox<?>[1];
		TalbeVikTest.answerDialog(d -> {
			List<Component> fields = all(d, new ArrayList<>());
			// Components are indexed in the depth-first order all() returns: combo 0 is the
			// format, combo 2 the profile, text field 0 the folder and text field 1 the file name.
			profile[0] = (JComboBox<?>) fields.stream().filter(c -> c instanceof JComboBox).toArray()[2];
			((JTextField) fields.stream().filter(c -> c instanceof JTextField).toArray()[0]).setText(dir.getPath());
			((JTextField) fields.stream().filter(c -> c instanceof JTextField).toArray()[1]).setText("dialog");
			((JComboBox<?>) fields.stream().filter(c -> c instanceof JComboBox).toArray()[0]).setSelectedItem("PNG");
			TalbeVikTest.find(d, AbstractButton.class, "OK").doClick();
		});
		File png = new File(dir, "dialog.png");
		// Saving finishes on another thread, so the test polls the log for the saver's success
		// line before reading the file.
		TalbeVikTest.waitFor(() -> TalbeVikTest.onEdt(() -> TalbeVik.logArea.getText().contains("IMAGE SAVER: " + png + " : saved")));
		BufferedImage read = ImageIO.read(png);
		assertEquals(5, read.getWidth());
		// Nothing in the answer sets a depth, so 16-bit samples come from the dialog's own
		// defaults.
		assertEquals(16, read.getColorModel().getComponentSize(0));
		// a colour image is not offered "Linear Gray"
		assertEquals(-1, ((javax.swing.DefaultComboBoxModel<?>) profile[0].getModel()).getIndexOf("Linear Gray"));
	}

	/**
	 * Walks the tree depth first, adding each child before its own children, and returns the same
	 * list it was given.
	 */
	static List<Component> all(Container c, List<Component> found) {
		for (Component child : c.getComponents()) {
			found.add(child);
			if (child instanceof Container) {
				all((Container) child, found);
			}
		}
		return found;
	}

	@Test
	void fitsKeepsThePixelsAndHeaderAtEveryDepthMonoAndColour() throws Exception {
		// Index 0 of the three tables is never read because i runs from 1 to 5; index i matches
		// depth BIT_DEPTHS[i - 1].
		double[] zero = { 0, 0, 32768, 2147483648.0, 0, 0 };
		double[] max = { 0, 255, 65535, 4294967295.0, 1, 1 };
		// Positive BITPIX values are integer depths and negative ones are float depths.
		int[] bitpix = { 0, 8, 16, 32, -32, -64 };
		for (int bands : new int[] { 1, 3 }) {
			for (int i = 1; i <= 5; i++) {
				Object[] d = data(bands);
				// Each depth is saved in mono and in colour under its own name, so no file
				// overwrites another.
				File f = save(d, "fits" + bands + i, "FITS", ImageSaveTask.BIT_DEPTHS[i - 1], null);
				BasicHDU<?> hdu = new Fits(f).readHDU();
				Header h = hdu.getHeader();
				assertEquals(bitpix[i], h.getIntValue("BITPIX"));
				assertEquals(bands == 1 ? 2 : 3, h.getIntValue("NAXIS"));
				assertEquals(zero[i], h.getDoubleValue("BZERO"));
				assertEquals(TalbeVik.frameTypes[4], h.getStringValue("FRAME"));
				assertEquals(120.0, h.getDoubleValue("EXPTIME"));
				assertEquals(800.0, h.getDoubleValue("GAIN"));
				assertEquals("EOS600D", h.getStringValue("INSTRUME"));
				// The EXIF-style date in slot 20 has its separators changed to the ISO form.
				assertEquals("2021-03-04T22:10:05", h.getStringValue("DATE-OBS"));
				assertEquals("RGGB", h.getStringValue("CFAIMAGE"));
				assertEquals(0.125, h.getDoubleValue("BG-1"));
				assertEquals(0.1, h.getDoubleValue("CBG-1"));
				assertEquals("L", h.getStringValue("FILT-1"));
				assertEquals("night1", h.getStringValue("SESS-1"));
				Raster source = ((BufferedImage) d[1]).getRaster();
				Object kernel = hdu.getKernel();
				for (int b = 0; b < bands; b++) {
					// A mono image is one 2-D plane; a colour image is read as one plane per band.
					Object plane = bands == 1 ? kernel : Array.get(kernel, b);
					// The kernel is indexed [row][column], so this reads pixel x = 4, y = 3.
					double stored = ((Number) Array.get(Array.get(plane, 3), 4)).doubleValue();
					double expected = source.getSampleFloat(4, 3, b) * max[i];
					// Integer depths are compared exactly after rounding: at 16 bits, 0.8 * 65535
					// = 52428, stored as 52428 - 32768 = 19660 and restored by adding BZERO; float
					// depths allow 1e-6.
					assertEquals(i < 4 ? Math.round(expected) : expected, unsigned(stored, bitpix[i]) + zero[i], i < 4 ? 0 : 1e-6);
				}
			}
		}
		// an observation time without seconds
		Object[] d = data(1);
		d[20] = "2021:03:04 22:10";
		assertEquals("2021-03-04T22:10", new Fits(save(d, "fitsMinutes", "FITS", ImageSaveTask.BIT_DEPTHS[3], null)).readHDU().getHeader().getStringValue("DATE-OBS"));
	}

	/**
	 * Java reads a BITPIX 8 value as a signed byte, so negative values are moved back into 0..255;
	 * for example, 204 is read as -52.
	 */
	static double unsigned(double stored, int bitpix) {
		return bitpix == 8 && stored < 0 ? stored + 256 : stored;
	}

	@Test
	void fitsSaverReadsBandsThroughTheSampleModel() throws Exception {
		for (int type : new int[] { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_INT_RGB }) {
			BufferedImage image = new BufferedImage(3, 2, type);
			// 0x0A141E sets red 10, green 20 and blue 30 at pixel (1, 1), so each band's expected
			// value is 10 * (b + 1).
			image.setRGB(1, 1, 0x0A141E);
			Object[] d = new Object[49];
			d[1] = image;
			File f = new File(dir, "bands" + type + ".fits");
			FitsImageSaver saver = new FitsImageSaver(f.getPath(), d, TalbeVik.frameTypes[4], "no", "", null, 0, null, 0, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null);
			saver.run();
			assertEquals(f, saver.get());
			Object kernel = new Fits(f).readHDU().getKernel();
			// For TYPE_INT_RGB the test expects BZERO 2^31 to be added back; for the byte image no
			// offset is expected.
			double bzero = type == BufferedImage.TYPE_INT_RGB ? 2147483648.0 : 0;
			for (int b = 0; b < 3; b++) {
				// The planes must come out in R, G, B order whether the image stores its bytes as
				// BGR or packs them into one int.
				assertEquals(10 * (b + 1), ((Number) Array.get(Array.get(Array.get(kernel, b), 1), 1)).doubleValue() + bzero);
			}
		}
	}

	@Test
	void tiffPngAndJpegCarryDepthProfileAndDpi() throws Exception {
		// Bit depths 8 and 16 are covered for TIFF, 16 for PNG, and 8 only for JPEG.
		String[][] cases = { { "TIFF", "16" }, { "PNG", "16" }, { "JPEG", "8" }, { "TIFF", "8" } };
		for (String[] c : cases) {
			File f = save(data(3), "rgb" + c[1], c[0], c[1].equals("8") ? ImageSaveTask.BIT_DEPTHS[0] : ImageSaveTask.BIT_DEPTHS[1], "Adobe RGB 1998");
			try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
				ImageReader reader = ImageIO.getImageReaders(in).next();
				reader.setInput(in);
				BufferedImage read = reader.read(0);
				assertEquals(5, read.getWidth(), f.getName());
				assertEquals(4, read.getHeight());
				assertEquals(Integer.parseInt(c[1]), read.getColorModel().getComponentSize(0), f.getName());
				IIOMetadata meta = reader.getImageMetadata(0);
				IIOMetadataNode size = (IIOMetadataNode) ((IIOMetadataNode) meta.getAsTree("javax_imageio_1.0")).getElementsByTagName("HorizontalPixelSize").item(0);
				// 300 dpi is stored as the pixel size in millimetres, 25.4 / 300, about 0.0847.
				assertEquals(25.4 / 300, Double.parseDouble(size.getAttribute("value")), 1e-4, f.getName());
				IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName());
				// The profile is found three ways: PNG by the iCCP chunk's name, JPEG by the ICC
				// profile in the APP2 node, and TIFF by the profile of the colour space the reader
				// built.
				String profile = c[0].equals("PNG") ? ((IIOMetadataNode) tree.getElementsByTagName("iCCP").item(0)).getAttribute("profileName")
						: new String((c[0].equals("JPEG") ? (ICC_Profile) ((IIOMetadataNode) tree.getElementsByTagName("app2ICC").item(0)).getUserObject()
								: ((ICC_ColorSpace) read.getColorModel().getColorSpace()).getProfile()).getData(ICC_Profile.icSigProfileDescriptionTag));
				assertTrue(profile.contains("Adobe RGB"), f.getName() + ": " + profile);
			}
		}
		// an observation date that is not EXIF's 19 characters is left out, and the JPEG is still written
		Object[] dated = data(3);
		// Ten characters instead of the 19 in "2021:03:04 22:10:05".
		dated[20] = "2021-03-04";
		assertTrue(save(dated, "dated", "JPEG", ImageSaveTask.BIT_DEPTHS[0], "Adobe RGB 1998").isFile());
	}

	@Test
	void linearDataIsGammaEncodedUnlessTheProfileTakesLinearData() throws Exception {
		Object[] d = data(1);
		// The linear value at (4, 3) is 0.8.
		double linear = ((BufferedImage) d[1]).getRaster().getSampleDouble(4, 3, 0);
		BufferedImage encoded = ImageIO.read(save(d, "encoded", "PNG", ImageSaveTask.BIT_DEPTHS[1], "sRGB v2.1 java"));
		// The sRGB curve maps 0.8 to 1.055 * 0.8^(1/2.4) - 0.055, about 0.906, or about 59400 of
		// 65535.
		assertEquals(1.055 * Math.pow(linear, 1 / 2.4) - 0.055, encoded.getRaster().getSample(4, 3, 0) / 65535.0, 1e-3);
		// With the linear choice the stored sample stays at 0.8 of full scale, 52428, within 1e-4.
		BufferedImage kept = ImageIO.read(save(d, "linear", "PNG", ImageSaveTask.BIT_DEPTHS[1], "no profile/linear data"));
		assertEquals(linear, kept.getRaster().getSample(4, 3, 0) / 65535.0, 1e-4);
	}

	@Test
	void greyPngGetsNoColourProfileAndEachTextOnce() throws Exception {
		Object[] d = data(1);
		// Clearing the camera and date slots changes which text entries are written; the count
		// below holds with both of them null.
		d[19] = null;
		d[20] = null;
		File f = save(d, "grey", "PNG", ImageSaveTask.BIT_DEPTHS[0], "Adobe RGB 1998");
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
			// An RGB profile was asked for, yet a one-band PNG is expected to carry no iCCP chunk.
			assertEquals(0, tree.getElementsByTagName("iCCP").getLength());
			assertEquals(5, tree.getElementsByTagName("tEXtEntry").getLength());
		}
	}

	@Test
	void jpegThatCannotBeWrittenReturnsNoFile() throws Exception {
		Object[] d = new Object[49];
		// A 16-bit grey image, which this JPEG save is expected to fail on.
		d[1] = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
		File f = new File(dir, "wide.jpg");
		File temp = new File(dir, "wide-temp.jpg");
		JpegFrameSaver saver = new JpegFrameSaver(f.getPath(), temp.getPath(), 90, "no profile/linear data", 300, d, null, null, null, "N/A", 0, null, 0, null,
				null, null, null, null, null, false, false);
		saver.execute();
		// The wait also requires the temp file to be gone, so the saver must delete it even when
		// it fails.
		TalbeVikTest.waitFor(() -> saver.isDone() && !temp.exists());
		// Failure is reported as cancellation and the target file is never created.
		assertThrows(CancellationException.class, saver::get);
		assertFalse(f.exists());
	}
}
