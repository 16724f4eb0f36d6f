/*
 * Writes FITS, TIFF, PNG, JPEG and hand-built DNG files into a temporary directory, then loads
 * them either directly through the image loaders or through the frame list's load control, file
 * chooser, popup menu and row selection. Assertions check the frame list tables, the metadata
 * taken from headers and tags, the scaled float pixel values and the frame shown in the viewer.
 * Helpers that touch Swing state run on the event thread through onEdt, while loading helpers wait
 * on ImageOpenTask's busy flag or on the tables before returning. The DNG helper assembles a
 * little-endian TIFF byte by byte, with its main and secondary directories and pixel data, so raw
 * loading is tested without camera files.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.TalbeVikTest.*;

import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import unnamed.GeneralImageLoader;
import unnamed.ImageLoader;
import unnamed.ImageOpenTask;
import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.ViewerState;

/** Loads frames made here into the frame list, views them and marks the reference. */
public class FrameListTest {

	/**
	 * Files from every test of the class land in this one directory, each under its own name.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void startProgram() throws Exception {
		start();
	}

	/** A FITS file of the pixels with the header cards given as key, value pairs. */
	static File fits(String name, Object pixels, Object... cards) throws Exception {
		return fits(new File(dir, name), pixels, cards);
	}

	/**
	 * Cards are key, value pairs: a String value is stored as text, and any other must be a Number
	 * and is stored as a double; an odd count runs cards[i + 1] past the end.
	 */
	static File fits(File file, Object pixels, Object... cards) throws Exception {
		BasicHDU<?> hdu = Fits.makeHDU(pixels);
		for (int i = 0; i < cards.length; i += 2) {
			if (cards[i + 1] instanceof String text) {
				hdu.getHeader().addValue((String) cards[i], text, "");
			} else {
				hdu.getHeader().addValue((String) cards[i], ((Number) cards[i + 1]).doubleValue(), "");
			}
		}
		Fits fits = new Fits();
		fits.addHDU(hdu);
		fits.write(file);
		return file;
	}

	/**
	 * Runs the linear loader on the calling thread and returns its data array, whose index 1 holds
	 * the BufferedImage that sample reads.
	 */
	static Object[] load(File file) throws Exception {
		GeneralImageLoader loader = GeneralImageLoader.linear(file);
		loader.run();
		return loader.get();
	}

	static float sample(Object[] data, int x, int y, int band) {
		return ((BufferedImage) data[1]).getRaster().getSampleFloat(x, y, band);
	}

	/**
	 * Runs the open task directly on this thread, then polls until its static busy flag drops, so
	 * the tables are filled before the caller reads them.
	 */
	static void open(String frameType, File... files) throws Exception {
		ImageOpenTask task = new ImageOpenTask(false, files, frameType, false, false, false, true, false, null, null);
		task.run();
		waitFor(() -> !ImageOpenTask.busy);
	}

	/** Chooses the files with the load control of that text, and waits until the frame list holds the first. */
	static void loadControl(String control, File... files) throws Exception {
		// The click goes through invokeLater because it opens a modal chooser on the event thread;
		// this thread stays free to find that dialog in answerDialog and approve the files.
		SwingUtilities.invokeLater(() -> find(TalbeVik.mainFrame, AbstractButton.class, control).doClick());
		answerDialog(d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
		// Returns only once the first file has a row, polling the table on the event thread.
		waitFor(() -> onEdt(() -> row(files[0]) >= 0));
	}

	/**
	 * Linear search of column 2, which holds each row's File; -1 when the file has no row.
	 */
	static int row(File file) {
		for (int i = 0; i < MainFrame.fileTable.length; i++) {
			if (file.equals(MainFrame.fileTable[i][2])) {
				return i;
			}
		}
		return -1;
	}

	static void select(File file) throws Exception {
		onEdt(() -> {
			MainFrame.frameListTable.setRowSelectionInterval(row(file), row(file));
			return null;
		});
	}

	/** A right-click on the file's row, as the user opens the frame list's menu. */
	static void rightClick(File file) throws Exception {
		onEdt(() -> {
			java.awt.Rectangle cell = MainFrame.frameListTable.getCellRect(row(file), 0, true);
			// A press with the popup-trigger flag set, one pixel inside the row's first cell,
			// stands in for the user's right button.
			MainFrame.frameListTable.dispatchEvent(new java.awt.event.MouseEvent(MainFrame.frameListTable, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
					java.awt.event.InputEvent.BUTTON3_DOWN_MASK, cell.x + 1, cell.y + 1, 1, true, java.awt.event.MouseEvent.BUTTON3));
			return null;
		});
	}

	static void menu(String text) throws Exception {
		onEdt(() -> {
			// Clicks every popup item whose text equals text.
			for (var item : MainFrame.frameListTable.getComponentPopupMenu().getSubElements()) {
				if (((JMenuItem) item).getText().equals(text)) {
					((JMenuItem) item).doClick();
				}
			}
			// Clearing the selected path closes the popup, so a later rightClick opens it afresh.
			javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
			return null;
		});
	}

	@Test
	void loadControlFillsTheFrameListReportsTheUnreadableFileAndShowsTheFirst() throws Exception {
		short[][] mono = new short[4][6];
		// The stored short is 40000 − 32768; with BZERO 32768 it reads back as 40000, checked
		// later as 40000/65535 ≈ 0.6104.
		mono[1][2] = (short) (40000 - 32768);
		File m31 = fits("m31.fits", mono, "BZERO", 32768, "EXPTIME", 120.0, "DATE-OBS", "2023-08-14T22:10:05", "INSTRUME", "ASI1600", "FILTER", "Ha",
				"GAIN", 139.0);
		// A 5 by 3 16-bit RGB TIFF with one coloured pixel, then an 8-bit grey PNG with one white
		// pixel.
		ComponentColorModel rgb16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster raster = rgb16.createCompatibleWritableRaster(5, 3);
		raster.setPixel(1, 1, new int[] { 65535, 32768, 0 });
		File tif = new File(dir, "rgb16.tif");
		ImageIO.write(new BufferedImage(rgb16, raster, false, null), "tiff", tif);
		BufferedImage grey = new BufferedImage(7, 2, BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setSample(0, 0, 0, 255);
		File png = new File(dir, "grey.png");
		ImageIO.write(grey, "png", png);
		// A text file under a TIFF name, which must be reported and left out of the frame list.
		File broken = new File(dir, "broken.tif");
		Files.writeString(broken.toPath(), "not an image");
		int before = MainFrame.fileTable.length;

		loadControl("load light", m31, broken, tif, png);
		JDialog[] failure = new JDialog[1];
		// The failure dialog is found by its title among all showing windows, polled until it
		// appears.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals("Some frames can't be loaded")) {
					failure[0] = d;
				}
			}
			return failure[0] != null;
		});
		String message = onEdt(() -> find(failure[0], JTextArea.class, null).getText());
		// Disposed through invokeLater so the dialog closes on the event thread.
		SwingUtilities.invokeLater(() -> failure[0].dispose());
		assertTrue(message.contains("broken.tif") && message.contains("This TIFF file is unsupported or locked by another process."));
		waitFor(() -> !ImageOpenTask.busy);

		// Three readable files out of four give three new rows.
		assertEquals(before + 3, MainFrame.fileTable.length);
		Object[] first = MainFrame.fileTable[row(m31)];
		assertEquals(true, first[0]);
		assertEquals(TalbeVik.frameTypes[0], first[1]);
		assertEquals(120.0, first[4]);
		assertEquals("2023-08-14T22:10:05", first[5]);
		assertEquals("", first[10]);
		assertEquals("Ha", first[12]);
		// Size is stored as width then height, {6, 4} for the 6 by 4 array.
		assertArrayEquals(new int[] { 6, 4 }, (int[]) first[14]);
		assertEquals("m31.fits", first[16]);
		assertEquals("RGB", MainFrame.fileTable[row(tif)][12]);
		assertEquals("MONO", MainFrame.fileTable[row(png)][12]);
		assertEquals(6, MainFrame.checkboxTable[row(m31)][4]);
		assertEquals(false, MainFrame.checkboxTable[row(m31)][6]);
		assertArrayEquals(new String[] { "INSTRUME", "ASI1600" }, (String[]) MainFrame.metadataTable[row(m31)][1]);
		// Both names refer to the same array object, not equal copies.
		assertSame(MainFrame.frameDataTable, MainWindow.fileTable);
		assertEquals(m31, MainWindow.fileTable[row(m31)][0]);
		assertEquals(2, ((double[]) MainWindow.fileTable[row(m31)][10]).length);

		// Waits until the viewer renders m31 at width 6 with its bright pixel at (2, 1) above the
		// dark one at (0, 0).
		waitFor(() -> onEdt(() -> ViewerState.renderedData != null && m31.equals(ViewerState.renderedData[16])
				&& MainWindow.standardView.image.getWidth() == 6 && MainWindow.standardView.image.getRaster().getSample(2, 1, 0) > MainWindow.standardView.image.getRaster().getSample(0, 0, 0)));
		Object[] shown = ViewerState.renderedData;
		assertEquals(40000 / 65535.0, sample(shown, 2, 1, 0), 1e-6);
		assertEquals(139.0, shown[17]);
		assertEquals("ASI1600", shown[19]);
		assertEquals("no", shown[22]);
		assertArrayEquals(new String[] { "Ha" }, (String[]) shown[43]);
	}

	@Test
	void selectingARowShowsItsFrame() throws Exception {
		// A 9 by 2 TIFF and an 11 by 3 JPEG opened as frameTypes[2]; selecting each row must
		// change the width shown, so selection drives the viewer.
		ComponentColorModel rgb16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster raster = rgb16.createCompatibleWritableRaster(9, 2);
		raster.setPixel(1, 1, new int[] { 65535, 32768, 0 });
		File tif = new File(dir, "select.tiff");
		ImageIO.write(new BufferedImage(rgb16, raster, false, null), "tiff", tif);
		File jpg = new File(dir, "select.jpg");
		ImageIO.write(new BufferedImage(11, 3, BufferedImage.TYPE_INT_RGB), "jpeg", jpg);
		open(TalbeVik.frameTypes[2], tif, jpg);
		select(tif);
		waitFor(() -> ViewerState.renderedData != null && tif.equals(ViewerState.renderedData[16]));
		// 16-bit samples scale over 65535: 65535 gives 1.0 and 32768 gives about 0.50001.
		assertEquals(1.0, sample(ViewerState.renderedData, 1, 1, 0), 1e-6);
		assertEquals(32768 / 65535.0, sample(ViewerState.renderedData, 1, 1, 1), 1e-6);
		waitFor(() -> MainWindow.standardView.image.getWidth() == 9);
		select(jpg);
		waitFor(() -> MainWindow.standardView.image.getWidth() == 11);
	}

	@Test
	void referenceFrameIsSetOnALightOnlyAndCleared() throws Exception {
		File light = fits("ref-light.fits", new float[][] { { 0.5f } });
		File dark = fits("ref-dark.fits", new float[][] { { 0.5f } });
		open(TalbeVik.frameTypes[0], light);
		open(TalbeVik.frameTypes[1], dark);
		rightClick(light);
		menu("set as reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("new reference frame set")));
		// The reference shows as " REF" in column 10 and in MainFrame.referenceFile.
		assertEquals(" REF", MainFrame.fileTable[row(light)][10]);
		assertEquals(light, MainFrame.referenceFile);
		menu("clear reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("no new reference frame set")));
		assertEquals("", MainFrame.fileTable[row(light)][10]);
		assertNull(MainFrame.referenceFile);
		// No new right-click, so the menu acts on the light row again.
		menu("set as reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("new reference frame set")));
		// A dark frame can't become the reference: the status reports no new reference, the light
		// stays set and the dark row gets no mark.
		rightClick(dark);
		menu("set as reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("no new reference frame set")));
		assertEquals(light, MainFrame.referenceFile);
		assertEquals("", MainFrame.fileTable[row(dark)][10]);
	}

	@Test
	void fitsOfEachBitpixLoadAsLinearFloatAndCubesAsColour() throws Exception {
		// Expected second pixels: byte 255 gives 1.0; short 16383 gives 16383/32767; int with
		// BZERO 2^31 reads MIN_VALUE as 0 and -1 as 2147483647, over 4294967295; float 0.25 stays;
		// double 2000 gives 1.0. Each first pixel must be 0.
		Object[][] cases = { { new byte[][] { { 0, (byte) 255 } }, 1.0 }, { new short[][] { { 0, 16383 } }, 16383 / 32767.0 },
				{ new int[][] { { Integer.MIN_VALUE, -1 } }, Integer.MAX_VALUE / 4294967295.0 }, { new float[][] { { 0f, 0.25f } }, 0.25 },
				{ new double[][] { { 0, 2000 } }, 1.0 } };
		for (int i = 0; i < cases.length; i++) {
			// Only the int case carries a BZERO card.
			Object[] data = i == 2 ? load(fits("bitpix" + i + ".fits", cases[i][0], "BZERO", 2147483648.0)) : load(fits("bitpix" + i + ".fits", cases[i][0]));
			Raster raster = ((BufferedImage) data[1]).getRaster();
			assertEquals(DataBuffer.TYPE_FLOAT, raster.getDataBuffer().getDataType());
			assertEquals(0.0, raster.getSampleFloat(0, 0, 0), 1e-6);
			assertEquals((Double) cases[i][1], raster.getSampleFloat(1, 0, 0), 1e-6);
		}
		// A 3 by 1 by 1 cube loads as three bands with plane 3 in band 2; despite its BAYERPAT
		// card it reports "no" at index 22 and keeps the CBG-1 value at index 30.
		Object[] cube = load(fits("cube.fits", new float[][][] { { { 0.1f } }, { { 0.2f } }, { { 0.3f } } }, "BAYERPAT", "RGGB", "CBG-1", 0.01));
		assertEquals(3, ((BufferedImage) cube[1]).getRaster().getNumBands());
		assertEquals(0.3, sample(cube, 0, 0, 2), 1e-6);
		assertEquals("no", cube[22]);
		assertArrayEquals(new double[] { 0.01 }, (double[]) cube[30]);
		// an empty primary unit before the image extension
		Fits extension = new Fits();
		// A dummy primary unit, then the image, so the loader must look past the first unit.
		extension.addHDU(BasicHDU.getDummyHDU());
		extension.addHDU(Fits.makeHDU(new float[][] { { 0.5f } }));
		extension.write(new File(dir, "extension.fits"));
		assertEquals(0.5, sample(load(new File(dir, "extension.fits")), 0, 0, 0), 1e-6);
	}

	@Test
	void imageLoaderMapsHeaderFrameTypesAndReportsUnsupportedFiles() throws Exception {
		ImageLoader loader = new ImageLoader();
		assertTrue((Boolean) loader.loadImage(fits("type-dark.fits", new short[][] { { 1 } }, "IMAGETYP", "Dark Frame", "BAYERPAT", "RGGB"), "FITS image")[0]);
		assertEquals(TalbeVik.frameTypes[1], loader.getFrameType());
		assertTrue(loader.isBayered());
		assertEquals("RGGB", loader.getCfaPattern());
		// The same loader is reused, and the type now comes from the CALFRAME card.
		loader.loadImage(fits("type-master.fits", new short[][] { { 1 } }, "CALFRAME", TalbeVik.frameTypes[8]), "FITS image");
		assertEquals(TalbeVik.frameTypes[8], loader.getFrameType());
		// A fresh loader for a file with no type cards.
		loader = new ImageLoader();
		loader.loadImage(fits("type-none.fits", new short[][] { { 1 } }), "FITS image");
		assertEquals("frameTypeNotFound", loader.getFrameType());
		// notes.txt is never written; the loader reports the unsupported-type text in a JTextArea.
		Object[] text = new ImageLoader().loadImage(new File(dir, "notes.txt"), unnamed.FileNameUtil.getImageType(new File("notes.txt")));
		assertEquals(false, text[0]);
		assertEquals("This file type is unsupported or locked by another process", ((JTextArea) text[1]).getText());
		// Bytes FF D8 open a JPEG, followed by two junk bytes, so loading must fail and return
		// false.
		Files.write(new File(dir, "broken.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2 });
		assertEquals(false, new ImageLoader().loadImage(new File(dir, "broken.jpg"), "JPEG image")[0]);
	}

	/** One TIFF tag: SHORT (3), LONG (4) and BYTE (1) take int values, ASCII (2) a String, RATIONAL (5) numerator and denominator. */
	static Object[] tag(int tag, int type, Object values) {
		return new Object[] { tag, type, values };
	}

	/** An IFD at offset, its long values (the tags given) written after it; returns the IFD and that data. */
	static byte[] ifd(int offset, Object[]... tags) {
		// Directory layout: a 2-byte entry count, 12 bytes per entry and a 4-byte next-directory
		// offset; out-of-line values go to extra, which holds up to 4096 bytes, each value up to
		// 256.
		ByteBuffer ifd = ByteBuffer.allocate(2 + 12 * tags.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer extra = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		ifd.putShort((short) tags.length);
		for (Object[] t : tags) {
			int type = (Integer) t[1];
			ByteBuffer value = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
			int count;
			if (t[2] instanceof String text) {
				value.put((text + "\0").getBytes(StandardCharsets.US_ASCII));
				// ASCII counts include the trailing NUL.
				count = text.length() + 1;
			} else {
				int[] v = (int[]) t[2];
				// RATIONAL counts pairs: {1, 100} is count 1 and 8 bytes.
				count = type == 5 ? v.length / 2 : v.length;
				for (int x : v) {
					if (type == 1) {
						value.put((byte) x);
					} else if (type == 3) {
						value.putShort((short) x);
					} else {
						value.putInt(x);
					}
				}
			}
			ifd.putShort((short) (int) (Integer) t[0]).putShort((short) type).putInt(count);
			// Values of at most 4 bytes sit inline, zero padded to 4; larger ones go after the
			// directory at absolute offset offset + capacity + extra.position().
			if (value.position() <= 4) {
				ifd.put(Arrays.copyOf(value.array(), 4));
			} else {
				ifd.putInt(offset + ifd.capacity() + extra.position());
				// An odd-length value gets one pad byte so the next starts at an even offset: 15
				// bytes take 16, while a 19-character string plus NUL takes 20 with no pad.
				extra.put(value.array(), 0, value.position() + value.position() % 2);
			}
		}
		// Next-directory offset 0 ends the chain.
		ifd.putInt(0);
		// The directory and its extra data are returned back to back, so the offsets computed
		// above hold once the bytes are written at offset.
		byte[] all = Arrays.copyOf(ifd.array(), ifd.capacity() + extra.position());
		System.arraycopy(extra.array(), 0, all, ifd.capacity(), extra.position());
		return all;
	}

	/**
	 * A Bayer (RGGB) DNG as a camera writes it: black level 256, white level 4095, ISO 800, 1/100 s;
	 * each value lies over its site's black (R, G, G, B), and the tags given replace or add to its own.
	 */
	static File dng(String name, int red, int green, int blue, int[] black, Object[]... tags) throws Exception {
		// 32 by 24 pixels of 16 bits, little-endian, row by row.
		int w = 32, h = 24;
		ByteBuffer pixels = ByteBuffer.allocate(2 * w * h).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The black index y % 2 * 2 + x % 2 maps (0,0) to 0 and red, (1,0) to 1 and (0,1)
				// to 2 and green, (1,1) to 3 and blue; e.g. red 1000 over black 256 stores 1256.
				pixels.putShort((short) (black[y % 2 * 2 + x % 2] + (x % 2 == 0 && y % 2 == 0 ? red : x % 2 == 1 && y % 2 == 1 ? blue : green)));
			}
		}
		byte[] first = null, exif = null;
		// Pass one builds both directories with offsets computed from null arrays; entry sizes
		// don't depend on offset values, so pass two places the second directory after the first
		// and the pixels after it at the right offsets.
		for (int pass = 0; pass < 2; pass++) {
			int exifAt = 8 + (first == null ? 0 : first.length), dataAt = exifAt + (exif == null ? 0 : exif.length);
			// The TreeMap keeps entries in ascending tag order, as TIFF requires, and lets caller
			// tags replace defaults of the same number.
			TreeMap<Integer, Object[]> all = new TreeMap<>();
			for (Object[] t : Arrays.asList(tag(254, 4, new int[] { 0 }), tag(256, 4, new int[] { w }), tag(257, 4, new int[] { h }), tag(258, 3, new int[] { 16 }),
					tag(259, 3, new int[] { 1 }), tag(262, 3, new int[] { 32803 }), tag(271, 2, "Canon"), tag(272, 2, "Canon EOS 600D"),
					tag(273, 4, new int[] { dataAt }), tag(277, 3, new int[] { 1 }), tag(278, 4, new int[] { h }), tag(279, 4, new int[] { 2 * w * h }),
					tag(33421, 3, new int[] { 2, 2 }), tag(33422, 1, new int[] { 0, 1, 1, 2 }), tag(34665, 4, new int[] { exifAt }),
					tag(50706, 1, new int[] { 1, 4, 0, 0 }), tag(50714, 4, new int[] { 256 }), tag(50717, 4, new int[] { 4095 }))) {
				all.put((Integer) t[0], t);
			}
			Arrays.stream(tags).forEach(t -> all.put((Integer) t[0], t));
			first = ifd(8, all.values().toArray(new Object[0][]));
			// The second directory holds the exposure, ISO and date-time values of the doc
			// comment.
			exif = ifd(exifAt, tag(33434, 5, new int[] { 1, 100 }), tag(34855, 3, new int[] { 800 }), tag(36867, 2, "2023:08:14 22:10:05"));
		}
		ByteBuffer file = ByteBuffer.allocate(8 + first.length + exif.length + pixels.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		// "II" marks little-endian order, then 42 and offset 8 of the first directory, as the TIFF
		// header requires.
		file.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8).put(first).put(exif).put(pixels.array());
		File dng = new File(dir, name);
		Files.write(dng.toPath(), file.array());
		return dng;
	}

	@Test
	void bayerDngLoadsWithItsMetadataAndIsDemosaicedFromBlackSubtractedCfaValues() throws Exception {
		File raw = dng("eos.dng", 1000, 2000, 3000, new int[] { 256, 256, 256, 256 });
		onEdt(() -> {
			// Interpolation index 0 is chosen before loading.
			TalbeVik.interpolationCombo.setSelectedIndex(0);
			return null;
		});
		Object[] data = load(raw);
		assertEquals("RGGB", data[22]);
		assertEquals(800.0, data[17]);
		assertEquals(0.01, (Double) data[18], 1e-9);
		assertEquals("Canon EOS 600D", data[19]);
		assertEquals("2023-08-14T22:10:05", data[20]);
		assertEquals(3, ((BufferedImage) data[1]).getRaster().getNumBands());
		// Columns 2 to 29 of row 12 stay clear of the edges; each colour expects its value over
		// 4095 − 256 = 3839, e.g. 1000/3839 ≈ 0.2605.
		for (int x = 2; x < 30; x++) {
			assertEquals(1000 / 3839.0, sample(data, x, 12, 0), 1e-4);
			assertEquals(2000 / 3839.0, sample(data, x, 12, 1), 1e-4);
			assertEquals(3000 / 3839.0, sample(data, x, 12, 2), 1e-4);
		}
		// Through open, the exposure and date land in frame list columns 4 and 5 and the model
		// name in the metadata table.
		open(TalbeVik.frameTypes[0], raw);
		assertEquals(0.01, (Double) MainFrame.fileTable[row(raw)][4], 1e-9);
		assertEquals("2023-08-14T22:10:05", MainFrame.fileTable[row(raw)][5]);
		assertArrayEquals(new String[] { "INSTRUME", "Canon EOS 600D" }, (String[]) MainFrame.metadataTable[row(raw)][1]);

		// A text file with a raw extension; the failure text must begin with the raw decoder's
		// message and end with the file's path.
		File fake = new File(dir, "fake.cr2");
		Files.writeString(fake.toPath(), "not a raw file");
		Object[] failed = new ImageLoader().loadImage(fake, unnamed.FileNameUtil.getImageType(fake));
		assertEquals(false, failed[0]);
		assertTrue(((JTextArea) failed[1]).getText().startsWith("This RAW file can't be read by LibRaw."));
		assertTrue(((JTextArea) failed[1]).getText().endsWith("Cannot decode " + fake.getPath() + ": Input/output error"));
	}

	@Test
	void rawBlackLevelsPerSiteAndPerColourAreTakenOff() throws Exception {
		// The expected 0.3, 0.5 and 0.7 equal 1048, 1748 and 2447 over 4095 − 600 = 3495, e.g.
		// 1048/3495 ≈ 0.2999 and 2447/3495 ≈ 0.7001.
		int[] black = { 600, 620, 640, 660 };
		// The added tags give one black per site of the 2 by 2 pattern, replacing the single
		// default black.
		Object[] sites = load(dng("sites.dng", 1048, 1748, 2447, black, tag(50713, 3, new int[] { 2, 2 }), tag(50714, 3, black)));
		// not a DNG: a camera unknown to LibRaw whose file gives a black level per colour (R, G, B) in tags 28 to 30
		Object[] colours = load(dng("colours.cr2", 1048, 1748, 2447, new int[] { 600, 620, 620, 660 }, tag(28, 3, new int[] { 600 }), tag(29, 3, new int[] { 620 }),
				tag(30, 3, new int[] { 660 }), tag(272, 2, "Canon X1"), tag(50706, 1, new int[4]), tag(50714, 4, new int[] { 0 })));
		for (Object[] data : new Object[][] { sites, colours }) {
			for (int x = 2; x < 30; x++) {
				assertEquals(0.3, sample(data, x, 12, 0), 1e-3);
				assertEquals(0.5, sample(data, x, 12, 1), 1e-3);
				assertEquals(0.7, sample(data, x, 12, 2), 1e-3);
			}
		}
	}

	@Test
	void monoRawLoadsAsOneBand() throws Exception {
		// Overriding tag 262 makes the loader read one band; 1000/3839 ≈ 0.2605 is expected at the
		// centre.
		Object[] mono = load(dng("mono.dng", 1000, 1000, 1000, new int[] { 256, 256, 256, 256 }, tag(262, 3, new int[] { 34892 })));
		assertEquals("no", mono[22]);
		assertEquals(1, ((BufferedImage) mono[1]).getRaster().getNumBands());
		assertEquals(1000 / 3839.0, sample(mono, 16, 12, 0), 1e-4);
	}
}
