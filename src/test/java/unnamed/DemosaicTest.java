package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import talbeVik.TalbeVik;

/** Demosaics flat-colour mosaics of every sample type with each algorithm. */
class DemosaicTest {

	static final double[] RGB = { 0.3, 0.5, 0.7 };
	/** An X-Trans tile at two phases: one as the camera reads it from its top left pixel, and another. */
	static final String[] XTRANS = { "GGRGGB" + "GGBGGR" + "BRGRBG" + "GGBGGR" + "GGRGGB" + "RBGBRG", "BGGRGG" + "GRBGBR" + "BGGRGG" + "RGGBGG" + "GBRGRB" + "RGGBGG" };

	@BeforeAll
	static void executor() {
		if (TalbeVik.executorService == null) {
			TalbeVik.executorService = Executors.newCachedThreadPool();
		}
		TalbeVik.threadCount = 4;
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

	/** Every pixel of the result holds the expected colour, within one step of an integer type. */
	static void assertColour(WritableRaster result, int width, int height, double... expected) {
		assertEquals(width, result.getWidth());
		assertEquals(height, result.getHeight());
		DataBuffer buffer = result.getDataBuffer();
		int type = buffer.getDataType();
		double scale = type == DataBuffer.TYPE_BYTE ? 255 : type == DataBuffer.TYPE_USHORT ? 65535 : type == DataBuffer.TYPE_INT ? 4294967295.0 : 1;
		for (int i = 0; i < 3 * width * height; i++) {
			assertEquals(expected[i % 3], DemosaicState.get(buffer, i) / scale, 1.01 / scale + 1e-6, "sample " + i % 3 + " of pixel " + i / 3);
		}
	}

	static WritableRaster demosaic(String type, String cfa, int width, int height, int algorithm) throws Exception {
		return DemosaicState.demosaic(mosaic(type, cfa, width, height), width, height, cfa, TalbeVik.interpolations[algorithm]);
	}

	@ParameterizedTest
	@ValueSource(strings = { "byte", "short", "int", "float", "double" })
	void bayerBilinear(String type) throws Exception {
		assertColour(demosaic(type, "RGGB", 40, 30, 0), 40, 30, RGB);
	}

	@ParameterizedTest
	@ValueSource(strings = { "byte", "short", "int", "float", "double" })
	void xTransBilinear(String type) throws Exception {
		for (String cfa : XTRANS) {
			assertColour(demosaic(type, cfa, 48, 42, 0), 48, 42, RGB);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "byte", "short", "int", "float", "double" })
	void xTransAdaptive(String type) throws Exception {
		for (String cfa : XTRANS) {
			assertColour(demosaic(type, cfa, 48, 42, 1), 48, 42, RGB);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "byte", "short", "int", "float", "double" })
	void xTransHaGivesTheRedPlane(String type) throws Exception {
		for (String cfa : XTRANS) {
			assertColour(demosaic(type, cfa, 48, 42, 2), 48, 42, RGB[0], RGB[0], RGB[0]);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "byte", "short", "int", "float", "double" })
	void superPixelHalvesTheFrame(String type) throws Exception {
		assertColour(demosaic(type, "RGGB", 41, 30, 3), 20, 15, RGB);
	}

	/**
	 * Bands run one after the other here, so a band that read its neighbour's rows before they
	 * were worked would keep wrong values at the seam; height - 7 % 6 == 0 at 61 and 67.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 61, 62, 63, 64, 65, 67 })
	void bandsSplitAnyHeight(int height) throws Exception {
		ExecutorService shared = TalbeVik.executorService;
		TalbeVik.executorService = Executors.newSingleThreadExecutor();
		try {
			for (int algorithm = 0; algorithm < 3; algorithm++) {
				assertColour(demosaic("short", XTRANS[0], 50, height, algorithm), 50, height, algorithm == 2 ? new double[] { RGB[0], RGB[0], RGB[0] } : RGB);
			}
		} finally {
			TalbeVik.executorService.shutdown();
			TalbeVik.executorService = shared;
		}
	}
}
