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
import java.nio.file.Files;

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

	@TempDir
	static File dir;

	@BeforeAll
	static void startProgram() throws Exception {
		start();
	}

	/** A FITS file of the pixels with the header cards given as key, value pairs. */
	static File fits(String name, Object pixels, Object... cards) throws Exception {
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
		File file = new File(dir, name);
		fits.write(file);
		return file;
	}

	static Object[] load(File file) throws Exception {
		GeneralImageLoader loader = GeneralImageLoader.linear(file);
		loader.run();
		return loader.get();
	}

	static float sample(Object[] data, int x, int y, int band) {
		return ((BufferedImage) data[1]).getRaster().getSampleFloat(x, y, band);
	}

	static void open(String frameType, File... files) throws Exception {
		ImageOpenTask task = new ImageOpenTask(false, files, frameType, false, false, false, true, false, null, null);
		task.run();
		waitFor(() -> !ImageOpenTask.busy);
	}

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

	static void menu(String text) throws Exception {
		onEdt(() -> {
			for (var item : MainFrame.frameListTable.getComponentPopupMenu().getSubElements()) {
				if (((JMenuItem) item).getText().equals(text)) {
					((JMenuItem) item).doClick();
				}
			}
			return null;
		});
	}

	@Test
	void loadControlFillsTheFrameListReportsTheUnreadableFileAndShowsTheFirst() throws Exception {
		short[][] mono = new short[4][6];
		mono[1][2] = (short) (40000 - 32768);
		File m31 = fits("m31.fits", mono, "BZERO", 32768, "EXPTIME", 120.0, "DATE-OBS", "2023-08-14T22:10:05", "INSTRUME", "ASI1600", "FILTER", "Ha",
				"GAIN", 139.0);
		ComponentColorModel rgb16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster raster = rgb16.createCompatibleWritableRaster(5, 3);
		raster.setPixel(1, 1, new int[] { 65535, 32768, 0 });
		File tif = new File(dir, "rgb16.tif");
		ImageIO.write(new BufferedImage(rgb16, raster, false, null), "tiff", tif);
		BufferedImage grey = new BufferedImage(7, 2, BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setSample(0, 0, 0, 255);
		File png = new File(dir, "grey.png");
		ImageIO.write(grey, "png", png);
		File broken = new File(dir, "broken.tif");
		Files.writeString(broken.toPath(), "not an image");
		int before = MainFrame.fileTable.length;

		SwingUtilities.invokeLater(() -> find(TalbeVik.mainFrame, AbstractButton.class, "load light").doClick());
		answerDialog(d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			chooser.setSelectedFiles(new File[] { m31, broken, tif, png });
			chooser.approveSelection();
		});
		JDialog[] failure = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals("Some frames can't be loaded")) {
					failure[0] = d;
				}
			}
			return failure[0] != null;
		});
		String message = onEdt(() -> find(failure[0], JTextArea.class, null).getText());
		SwingUtilities.invokeLater(() -> failure[0].dispose());
		assertTrue(message.contains("broken.tif") && message.contains("This TIFF file is unsupported or locked by another process."));
		waitFor(() -> !ImageOpenTask.busy);

		assertEquals(before + 3, MainFrame.fileTable.length);
		Object[] first = MainFrame.fileTable[row(m31)];
		assertEquals(true, first[0]);
		assertEquals(TalbeVik.frameTypes[0], first[1]);
		assertEquals(120.0, first[4]);
		assertEquals("2023-08-14T22:10:05", first[5]);
		assertEquals("", first[10]);
		assertEquals("Ha", first[12]);
		assertArrayEquals(new int[] { 6, 4 }, (int[]) first[14]);
		assertEquals("m31.fits", first[16]);
		assertEquals("RGB", MainFrame.fileTable[row(tif)][12]);
		assertEquals("MONO", MainFrame.fileTable[row(png)][12]);
		assertEquals(6, MainFrame.checkboxTable[row(m31)][4]);
		assertEquals(true, MainFrame.checkboxTable[row(m31)][6]);
		assertArrayEquals(new String[] { "INSTRUME", "ASI1600" }, (String[]) MainFrame.metadataTable[row(m31)][1]);
		assertSame(MainFrame.frameDataTable, MainWindow.fileTable);
		assertEquals(m31, MainWindow.fileTable[row(m31)][0]);
		assertEquals(2, ((double[]) MainWindow.fileTable[row(m31)][10]).length);

		waitFor(() -> ViewerState.rendered && ViewerState.renderedData != null && m31.equals(ViewerState.renderedData[16]));
		Object[] shown = ViewerState.renderedData;
		assertEquals(40000 / 65535.0, sample(shown, 2, 1, 0), 1e-6);
		assertEquals(139.0, shown[17]);
		assertEquals("ASI1600", shown[19]);
		assertEquals("no", shown[22]);
		assertArrayEquals(new String[] { "Ha" }, (String[]) shown[43]);
		assertEquals(6, MainWindow.standardView.image.getWidth());
		assertEquals(255, MainWindow.standardView.image.getRaster().getSample(2, 1, 0));
	}

	@Test
	void selectingARowShowsItsFrame() throws Exception {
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
		select(light);
		menu("set as reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("new reference frame set")));
		assertEquals(" REF", MainFrame.fileTable[row(light)][10]);
		assertEquals(light, MainFrame.referenceFile);
		menu("clear reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("no new reference frame set")));
		assertEquals("", MainFrame.fileTable[row(light)][10]);
		assertNull(MainFrame.referenceFile);
		menu("set as reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("new reference frame set")));
		select(dark);
		menu("set as reference frame");
		waitFor(() -> onEdt(() -> TalbeVik.statusLabel.getText().equals("no new reference frame set")));
		assertEquals(light, MainFrame.referenceFile);
		assertEquals("", MainFrame.fileTable[row(dark)][10]);
	}

	@Test
	void fitsOfEachBitpixLoadAsLinearFloatAndCubesAsColour() throws Exception {
		Object[][] cases = { { new byte[][] { { 0, (byte) 255 } }, 1.0 }, { new short[][] { { 0, 16383 } }, 16383 / 32767.0 },
				{ new int[][] { { Integer.MIN_VALUE, -1 } }, Integer.MAX_VALUE / 4294967295.0 }, { new float[][] { { 0f, 0.25f } }, 0.25 },
				{ new double[][] { { 0, 2000 } }, 1.0 } };
		for (int i = 0; i < cases.length; i++) {
			Object[] data = i == 2 ? load(fits("bitpix" + i + ".fits", cases[i][0], "BZERO", 2147483648.0)) : load(fits("bitpix" + i + ".fits", cases[i][0]));
			Raster raster = ((BufferedImage) data[1]).getRaster();
			assertEquals(DataBuffer.TYPE_FLOAT, raster.getDataBuffer().getDataType());
			assertEquals(0.0, raster.getSampleFloat(0, 0, 0), 1e-6);
			assertEquals((Double) cases[i][1], raster.getSampleFloat(1, 0, 0), 1e-6);
		}
		Object[] cube = load(fits("cube.fits", new float[][][] { { { 0.1f } }, { { 0.2f } }, { { 0.3f } } }, "BAYERPAT", "RGGB", "CBG-1", 0.01));
		assertEquals(3, ((BufferedImage) cube[1]).getRaster().getNumBands());
		assertEquals(0.3, sample(cube, 0, 0, 2), 1e-6);
		assertEquals("no", cube[22]);
		assertArrayEquals(new double[] { 0.01 }, (double[]) cube[30]);
		Object[] cfa = load(fits("cfa.fits", new short[][] { { 1, 2 }, { 3, 4 } }, "BAYERPAT", "GRBG"));
		assertEquals("GRBG", cfa[22]);
		assertEquals(1, ((BufferedImage) cfa[1]).getRaster().getNumBands());
	}

	@Test
	void imageLoaderMapsHeaderFrameTypesAndReportsUnsupportedFiles() throws Exception {
		ImageLoader loader = new ImageLoader();
		assertTrue((Boolean) loader.loadImage(fits("type-dark.fits", new short[][] { { 1 } }, "IMAGETYP", "Dark Frame", "BAYERPAT", "RGGB"), "FITS image")[0]);
		assertEquals(TalbeVik.frameTypes[1], loader.getFrameType());
		assertTrue(loader.isBayered());
		assertEquals("RGGB", loader.getCfaPattern());
		loader.loadImage(fits("type-master.fits", new short[][] { { 1 } }, "CALFRAME", TalbeVik.frameTypes[8]), "FITS image");
		assertEquals(TalbeVik.frameTypes[8], loader.getFrameType());
		loader = new ImageLoader();
		loader.loadImage(fits("type-none.fits", new short[][] { { 1 } }), "FITS image");
		assertEquals("frameTypeNotFound", loader.getFrameType());
		Object[] text = new ImageLoader().loadImage(new File(dir, "notes.txt"), unnamed.FileNameUtil.getImageType(new File("notes.txt")));
		assertEquals(false, text[0]);
		assertEquals("This file type is unsupported or locked by another process", ((JTextArea) text[1]).getText());
	}
}
