package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Array;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import talbeVik.TalbeVik;
import talbeVik.TalbeVikTest;

/** Loads flat-colour CFA frames of every sample type with each demosaic algorithm. */
class DemosaicTest {

	static final double[] RGB = { 0.3, 0.5, 0.7 };
	/** An X-Trans tile at two phases: one as the camera reads it from its top left pixel, and another. */
	static final String[] XTRANS = { "GGRGGB" + "GGBGGR" + "BRGRBG" + "GGBGGR" + "GGRGGB" + "RBGBRG", "BGGRGG" + "GRBGBR" + "BGGRGG" + "RGGBGG" + "GBRGRB" + "RGGBGG" };

	@TempDir
	static File dir;

	@BeforeAll
	static void startProgram() throws Exception {
		TalbeVikTest.start();
	}

	/** A mosaic of the flat colour RGB in the given sample type, values scaled to its range. */
	static Object mosaic(String type, String cfa, int width, int height) {
		int period = cfa.length() == 36 ? 6 : 2;
		double[] values = new double[width * height];
		for (int i = 0; i < values.length; i++) {
			values[i] = RGB["RGB".indexOf(cfa.charAt(i / width % period * period + i % width % period))];
		}
		switch (type) {
		case "byte": {
			byte[] a = new byte[values.length];
			for (int i = 0; i < a.length; i++) a[i] = (byte) Math.round(values[i] * 255);
			return a;
		}
		case "short": {
			short[] a = new short[values.length];
			for (int i = 0; i < a.length; i++) a[i] = (short) Math.round(values[i] * 65535);
			return a;
		}
		case "int": {
			int[] a = new int[values.length];
			for (int i = 0; i < a.length; i++) a[i] = (int) Math.round(values[i] * 4294967295.0);
			return a;
		}
		case "float": {
			float[] a = new float[values.length];
			for (int i = 0; i < a.length; i++) a[i] = (float) values[i];
			return a;
		}
		default:
			return values;
		}
	}

	/** Every pixel of the result holds the expected colour, within one step (of the frame's sample type) and a bit. */
	static void assertColour(Raster result, int width, int height, double step, double... expected) {
		assertEquals(width, result.getWidth());
		assertEquals(height, result.getHeight());
		DataBuffer buffer = result.getDataBuffer();
		int type = buffer.getDataType();
		double scale = type == DataBuffer.TYPE_BYTE ? 255 : type == DataBuffer.TYPE_USHORT ? 65535 : type == DataBuffer.TYPE_INT ? 4294967295.0 : 1;
		for (int i = 0; i < 3 * width * height; i++) {
			assertEquals(expected[i % 3], DemosaicState.get(buffer, i) / scale, 1.01 * step + 1e-6, "sample " + i % 3 + " of pixel " + i / 3);
		}
	}

	static WritableRaster demosaic(String type, String cfa, int width, int height, int algorithm) throws Exception {
		return DemosaicState.demosaic(mosaic(type, cfa, width, height), width, height, cfa, TalbeVik.interpolations[algorithm]);
	}

	/**
	 * Writes the mosaic as a FITS file of the BITPIX with its pattern in BAYERPAT (16 and 32-bit
	 * data unsigned through BZERO), chooses the algorithm in the main window, loads the file as a
	 * light and checks the image data and the viewer.
	 */
	static void loads(int bitpix, String cfa, int width, int height, int algorithm, int shownWidth, int shownHeight, double... expected) throws Exception {
		String type = bitpix == 8 ? "byte" : bitpix == 16 ? "short" : bitpix == 32 ? "int" : bitpix == -32 ? "float" : "double";
		Object samples = mosaic(type, cfa, width, height);
		Object rows = Array.newInstance(samples.getClass().getComponentType(), height, width);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Object sample = Array.get(samples, y * width + x);
				// FITS integers are signed: the unsigned values less 2^15 (2^31), with that BZERO
				Array.set(Array.get(rows, y), x, sample instanceof Short v ? (short) (v ^ 0x8000) : sample instanceof Integer v ? v ^ 0x80000000 : sample);
			}
		}
		BasicHDU<?> hdu = Fits.makeHDU(rows);
		hdu.getHeader().addValue("BAYERPAT", cfa, "");
		if (bitpix == 16 || bitpix == 32) {
			hdu.getHeader().addValue("BZERO", bitpix == 16 ? 32768.0 : 2147483648.0, "");
		}
		Fits fits = new Fits();
		fits.addHDU(hdu);
		File file = new File(dir, algorithm + "_" + bitpix + "_" + cfa + ".fits");
		fits.write(file);
		fits.close();
		TalbeVikTest.onEdt(() -> {
			TalbeVik.interpolationCombo.setSelectedIndex(algorithm);
			return null;
		});
		new ImageOpenTask(false, new File[] { file }, TalbeVik.frameTypes[0], false, false, false, true, true, null, null).run();
		TalbeVikTest.waitFor(() -> TalbeVikTest.onEdt(() -> file.equals(MainWindow.standardView.file) && MainWindow.standardView.image.getWidth() == shownWidth));
		Object[] data = ViewerState.renderedData;
		assertEquals(cfa, data[22]);
		assertEquals("RGB", MainFrame.fileTable[MainFrame.fileTable.length - 1][12]);
		Raster raster = ((BufferedImage) data[1]).getRaster();
		assertEquals(3, raster.getNumBands());
		assertColour(raster, shownWidth, shownHeight, bitpix == 8 ? 1 / 255.0 : bitpix == 16 ? 1 / 65535.0 : 0, expected);
		// the viewer shows the colour: blue over green over red, or grey for the red plane
		int rgb = TalbeVikTest.onEdt(() -> MainWindow.standardView.image.getRGB(shownWidth / 2, shownHeight / 2));
		int red = rgb >> 16 & 0xff, green = rgb >> 8 & 0xff, blue = rgb & 0xff;
		assertTrue(expected[0] == expected[2] ? red == green && green == blue : red < green && green < blue, Integer.toHexString(rgb));
	}

	@ParameterizedTest
	@ValueSource(ints = { 8, 16, 32, -32, -64 })
	void bilinear(int bitpix) throws Exception {
		loads(bitpix, "RGGB", 40, 30, 0, 40, 30, RGB);
		for (String cfa : XTRANS) {
			loads(bitpix, cfa, 48, 42, 0, 48, 42, RGB);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 8, 16, 32, -32, -64 })
	void xTransAdaptive(int bitpix) throws Exception {
		for (String cfa : XTRANS) {
			loads(bitpix, cfa, 48, 42, 1, 48, 42, RGB);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 8, 16, 32, -32, -64 })
	void xTransHaGivesTheRedPlane(int bitpix) throws Exception {
		for (String cfa : XTRANS) {
			loads(bitpix, cfa, 48, 42, 2, 48, 42, RGB[0], RGB[0], RGB[0]);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 8, 16, 32, -32, -64 })
	void superPixelHalvesTheFrame(int bitpix) throws Exception {
		loads(bitpix, "RGGB", 41, 30, 3, 20, 15, RGB);
	}

	/**
	 * Bands run one after the other here, so a band that read its neighbour's rows before they
	 * were worked would keep wrong values at the seam; height - 7 % 6 == 0 at 61 and 67.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 61, 62, 63, 64, 65, 67 })
	void bandsSplitAnyHeight(int height) throws Exception {
		ExecutorService shared = TalbeVik.executorService;
		int threads = TalbeVik.threadCount;
		TalbeVik.executorService = Executors.newSingleThreadExecutor();
		TalbeVik.threadCount = 4;
		try {
			for (int algorithm = 0; algorithm < 3; algorithm++) {
				assertColour(demosaic("short", XTRANS[0], 50, height, algorithm), 50, height, 1 / 65535.0, algorithm == 2 ? new double[] { RGB[0], RGB[0], RGB[0] } : RGB);
			}
		} finally {
			TalbeVik.executorService.shutdown();
			TalbeVik.executorService = shared;
			TalbeVik.threadCount = threads;
		}
	}
}
