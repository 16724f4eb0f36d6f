/*
 * Tests the post-processing tools against synthetic lights whose answers are known in advance.
 * light() writes a 3-band float FITS with Gaussian stars, a chosen sky function and seeded noise,
 * then opens it in the program; select() picks its row in the frame table, and press() clicks the
 * tool's button on the event thread. result() waits until the tool's output is saved, listed as a
 * frame and shown in the viewer, and the tests then measure it with box medians, star colour
 * ratios and header cards. Tests share one program state and output directory, so settings changed
 * in a test are set back afterwards.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.TalbeVikTest.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import unnamed.ImageOpenTask;
import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.ViewerState;

/** The post-processing tools on images made here, started from the tool panel as a user does. */
public class PostProcessingTest {

	/**
	 * Static so that the same directory serves as the work directory for every test in the class.
	 */
	@TempDir
	static File dir;
	/**
	 * Every light is 240 x 180, so boxMedians' 6 x 6 grid has boxes of 40 x 30 pixels.
	 */
	static final int W = 240, H = 180;
	/** Star centres on a grid, away from the edges. */
	static final double[][] STARS = new double[30][];

	@BeforeAll
	static void startProgram() throws Exception {
		start();
		for (int s = 0; s < STARS.length; s++) {
			// Six columns 40 px apart and five rows 34 px apart, each shifted a few pixels; for
			// example, star 7 sits at (65, 60). Centres stay between x 20..230 and y 18..162, so
			// starColour's 6 px window never leaves the image.
			STARS[s] = new double[] { 20 + (s % 6) * 40 + (s * 7) % 11, 18 + (s / 6) * 34 + (s * 5) % 9 };
		}
	}

	/**
	 * Gives the sky value of one band at a pixel; star is the summed starlight already computed
	 * for that pixel.
	 */
	interface Pixel {
		double value(int band, double x, double y, double star);
	}

	/**
	 * A 3-band 32-bit float FITS light with noise 0.002; star is the sum of Gaussian stars
	 * (sigma 1.5, peak 0.25 to 0.5) at (x, y). Header: 120 s, gain 800, TestCam, a date.
	 */
	static File light(String name, Pixel pixel, Object... cards) throws Exception {
		// Seeding with the name's hash makes each light's noise the same on every run.
		Random random = new Random(name.hashCode());
		// The cube is indexed [band][row][column], the layout Fits.makeHDU turns into a 3-band
		// image.
		float[][][] cube = new float[3][H][W];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				double star = 0;
				for (int s = 0; s < STARS.length; s++) {
					double dx = x - STARS[s][0], dy = y - STARS[s][1];
					// The peak cycles through 0.25, 0.375 and 0.5 as s % 3 goes 0, 1, 2.
					star += (0.25 + 0.25 * (s % 3) / 2) * Math.exp(-(dx * dx + dy * dy) / (2 * 1.5 * 1.5));
				}
				for (int b = 0; b < 3; b++) {
					cube[b][y][x] = (float) (pixel.value(b, x, y, star) + 0.002 * random.nextGaussian());
				}
			}
		}
		BasicHDU<?> hdu = Fits.makeHDU(cube);
		hdu.getHeader().addValue("EXPTIME", 120.0, "");
		hdu.getHeader().addValue("GAIN", 800.0, "");
		hdu.getHeader().addValue("INSTRUME", "TestCam", "");
		hdu.getHeader().addValue("DATE-OBS", "2023-05-01T22:10:00", "");
		// Extra cards come in key and value pairs; each value must be a Double or the cast fails.
		for (int i = 0; i < cards.length; i += 2) {
			hdu.getHeader().addValue((String) cards[i], (Double) cards[i + 1], "");
		}
		Fits fits = new Fits();
		fits.addHDU(hdu);
		File file = new File(dir, name + ".fits");
		fits.write(file);
		fits.close();
		ImageOpenTask task = new ImageOpenTask(false, new File[] { file }, TalbeVik.frameTypes[0], false, false, false, true, false, null, null);
		task.run();
		// Opening ends on another thread, so the light is returned only once the open task is no
		// longer busy.
		waitFor(() -> !ImageOpenTask.busy);
		return file;
	}

	static void select(File file) throws Exception {
		onEdt(() -> {
			// Rows are matched on the file in column 2; if no row matches, the selection is left
			// as it was.
			for (int i = 0; i < MainFrame.fileTable.length; i++) {
				if (file.equals(MainFrame.fileTable[i][2])) {
					MainFrame.frameListTable.setRowSelectionInterval(i, i);
				}
			}
			// The value is ignored; onEdt needs a result to return.
			return null;
		});
	}

	/** Presses the tool's button with the settings' defaults; the results go to dir. */
	static void press(String tool, boolean artificialFlat) throws Exception {
		// Tools write their output to the work directory, so setting it here makes result() and
		// header() find the files in dir.
		MainWindow.workDir = dir;
		onEdt(() -> {
			TalbeVik.includeFirstCheck.setSelected(artificialFlat);
			find(TalbeVik.mainFrame, AbstractButton.class, tool).doClick();
			return null;
		});
	}

	/** Waits until the tool's result is saved, in the frame list and shown in the viewer; returns its data. */
	static Object[] result(String name) throws Exception {
		File file = new File(dir, name + ".fits");
		// Slot 16 of the viewer data holds the shown file; the wait also requires the program to
		// be idle, so the header is written before it is read.
		waitFor(() -> ViewerState.renderedData != null && file.equals(ViewerState.renderedData[16]) && !MainWindow.iAmBusy);
		// Column 1 of the matching row must hold frame type 4, the type the tests expect for tool
		// results.
		assertTrue(Arrays.stream(MainFrame.fileTable).anyMatch(row -> file.equals(row[2]) && TalbeVik.frameTypes[4].equals(row[1])));
		return ViewerState.renderedData;
	}

	static Header header(String name) throws Exception {
		try (Fits fits = new Fits(new File(dir, name + ".fits"))) {
			return fits.getHDU(0).getHeader();
		}
	}

	/** Per band, the medians of the pixels of a 6 x 6 grid of boxes. */
	static double[][] boxMedians(Object[] data) {
		BufferedImage image = (BufferedImage) data[1];
		double[][] medians = new double[3][36];
		for (int b = 0; b < 3; b++) {
			for (int i = 0; i < 36; i++) {
				// Box i covers column i % 6 and row i / 6 of the grid, 40 x 30 pixels each.
				double[] values = image.getRaster().getSamples(i % 6 * (W / 6), i / 6 * (H / 6), W / 6, H / 6, b, (double[]) null);
				Arrays.sort(values);
				// With 1200 values per box, index 600 is taken, the upper of the two middle
				// values.
				medians[b][i] = values[values.length / 2];
			}
		}
		return medians;
	}

	static double spread(double[] values) {
		return Arrays.stream(values).max().getAsDouble() - Arrays.stream(values).min().getAsDouble();
	}

	static double mean(double[] values) {
		return Arrays.stream(values).average().getAsDouble();
	}

	/** The header carries the light's exposure, gain, instrument and date. */
	static void assertLightHeader(Header header) {
		assertEquals(120.0, header.getDoubleValue("EXPTIME"), 1e-9);
		assertEquals(800.0, header.getDoubleValue("GAIN"), 1e-9);
		assertEquals("TestCam", header.getStringValue("INSTRUME"));
		assertEquals("2023-05-01T22:10:00", header.getStringValue("DATE-OBS"));
	}

	@Test
	void removeLightPollutionFlattensAColouredGradient() throws Exception {
		double[] base = { 0.10, 0.13, 0.08 }, slope = { 0.12, 0.08, 0.05 };
		File file = light("gradient", (b, x, y, star) -> base[b] + slope[b] * x / W + 0.04 * y / H + star);
		select(file);
		press("remove light pollution", false);
		Object[] data = result("gradient-lpc");
		double[][] medians = boxMedians(data);
		// Green's mean box median is the reference for both the flatness and the band balance
		// checks.
		double level = mean(medians[1]);
		for (int b = 0; b < 3; b++) {
			// A flat result has each band's box medians within 1% of that level, even though the
			// input's red slope alone adds 0.12 across the width.
			assertTrue(spread(medians[b]) < 0.01 * level, "band " + b + " spread " + spread(medians[b]));
			assertEquals(level, mean(medians[b]), 0.01 * level);
		}
		Header header = header("gradient-lpc");
		assertEquals(-32, header.getIntValue("BITPIX"));
		// Bands 1 and 3 are expected to get the same background card value after the correction.
		assertEquals(header.getDoubleValue("CBG-1"), header.getDoubleValue("CBG-3"), 1e-9);
		assertEquals(((double[]) data[30])[0], header.getDoubleValue("CBG-2"), 1e-6);
		assertLightHeader(header);
		// The tool must also show a single chart in the result panel.
		waitFor(() -> onEdt(() -> MainWindow.resultPanel.getComponentCount() == 1 && MainWindow.resultPanel.getComponent(0) instanceof ChartPanel));
	}

	@Test
	void removeLightPollutionWithLowerRaisedLeavesTheDarkestBoxesOut() throws Exception {
		// The lane removes 0.04 from x 96..143, which darkens parts of box columns 2 and 3.
		File file = light("lane", (b, x, y, star) -> 0.1 + 0.05 * x / W - (x >= 96 && x < 144 ? 0.04 : 0) + star);
		select(file);
		onEdt(() -> {
			// Raising the lower slider makes the tool leave the darkest boxes out of its fit.
			MainWindow.ratioPanel.lowerSlider.setValue(300);
			return null;
		});
		press("remove light pollution", false);
		double[][] medians = boxMedians(result("lane-lpc"));
		onEdt(() -> {
			// Set back to 0 so that later tests run with the default setting.
			MainWindow.ratioPanel.lowerSlider.setValue(0);
			return null;
		});
		// the sky beside the dust lane (box columns 2 and 3) is left flat
		double[] sky = IntStream.range(0, 36).filter(i -> i % 6 < 2 || i % 6 > 3).mapToDouble(i -> medians[1][i]).toArray();
		assertTrue(spread(sky) < 0.005, "spread " + spread(sky));
	}

	@Test
	void calibrateBackgroundOnTheViewerImageMakesTheBandsEqual() throws Exception {
		double[] base = { 0.10, 0.14, 0.07 };
		File file = light("unequal", (b, x, y, star) -> base[b] + star);
		select(file);
		// The selected light must be on show in the viewer before the selection is cleared.
		waitFor(() -> ViewerState.renderedData != null && file.equals(ViewerState.renderedData[16]));
		onEdt(() -> {
			// With no frame selected, the tool is expected to work on the image shown in the
			// viewer.
			MainFrame.frameListTable.clearSelection();
			return null;
		});
		press("calibrate background", false);
		double[][] medians = boxMedians(result("unequal-cbg"));
		assertEquals(mean(medians[1]), mean(medians[0]), 0.001);
		assertEquals(mean(medians[1]), mean(medians[2]), 0.001);
		Header header = header("unequal-cbg");
		for (String key : new String[] { "BG-", "NOISE-", "SNR-", "SCALE-", "CBG-" }) {
			assertTrue(header.containsKey(key + 3), key);
		}
		// The common background is the mean of the three band levels, (0.10 + 0.14 + 0.07) / 3,
		// about 0.1033.
		assertEquals(mean(base), header.getDoubleValue("CBG-1"), 0.001);
		// The measured noise of band 2 must match the 0.002 Gaussian noise added in light().
		assertEquals(0.002, header.getDoubleValue("NOISE-2"), 0.0005);
		assertLightHeader(header);
	}

	/** The stars' mean flux per band within 6 px, above the background. */
	static double[] starColour(Object[] data, double background) {
		BufferedImage image = (BufferedImage) data[1];
		double[] colour = new double[3];
		for (double[] s : STARS) {
			// The window runs 6 px either side of each centre, and the distance test below keeps
			// only a disc of radius 6.
			for (int y = (int) s[1] - 6; y <= s[1] + 6; y++) {
				for (int x = (int) s[0] - 6; x <= s[0] + 6; x++) {
					for (int b = 0; b < 3; b++) {
						// Flux is summed rather than averaged; the tests compare ratios between
						// bands, so the scale cancels.
						colour[b] += Math.hypot(x - s[0], y - s[1]) <= 6 ? image.getRaster().getSampleDouble(x, y, b) - background : 0;
					}
				}
			}
		}
		return colour;
	}

	@Test
	void starColorCalibrationMakesTheStarsWhite() throws Exception {
		// Red stars are 1.3 times as bright as green and blue ones 0.7 times, on the same 0.1 sky.
		double[] cast = { 1.3, 1.0, 0.7 };
		// The CBG cards are expected to mark the light as background calibrated, so the tool
		// starts with no further question.
		File file = light("cast", (b, x, y, star) -> 0.1 + cast[b] * star, "CBG-1", 0.1, "CBG-2", 0.1, "CBG-3", 0.1);
		select(file);
		press("star color calibration", false);
		double[] colour = starColour(result("cast-csc"), 0.1);
		assertEquals(1, colour[0] / colour[1], 0.03);
		assertEquals(1, colour[2] / colour[1], 0.03);
		// The calibration keeps green's background value as it was.
		assertEquals(0.1, header("cast-csc").getDoubleValue("CBG-2"), 1e-6);
		assertLightHeader(header("cast-csc"));
	}

	/** Answers the dialog, and waits until it is gone. */
	static void answer(java.util.function.Consumer<javax.swing.JDialog> answer) throws Exception {
		answerDialog(answer);
		// A dialog closes on the event thread, so the test polls until no dialog is showing before
		// the next step.
		waitFor(() -> onEdt(() -> Arrays.stream(java.awt.Window.getWindows()).noneMatch(w -> w instanceof javax.swing.JDialog && w.isShowing())));
	}

	@Test
	void starColorCalibrationOfAnUncalibratedFileRunsTheChosenToolFirst() throws Exception {
		// Each run gives the tool to choose first, the input name, and the suffix that tool adds
		// to that name.
		String[][] runs = { { "calibrate background", "raw1", "-cbg" }, { "remove light pollution/gradients", "raw2", "-lpc" } };
		for (String[] run : runs) {
			// Backgrounds 0.10, 0.12 and 0.14, star gains 1.2, 1.0 and 0.8, and a shared 0.03
			// slope across the width, with no CBG cards.
			File file = light(run[1], (b, x, y, star) -> 0.1 + 0.02 * b + (1.2 - 0.2 * b) * star + 0.03 * x / W);
			select(file);
			press("star color calibration", false);
			// The first dialog picks the tool to run first; the second is confirmed with OK.
			answer(d -> {
				find(d, JComboBox.class, null).setSelectedItem(run[0]);
				find(d, AbstractButton.class, "OK").doClick();
			});
			answer(d -> find(d, AbstractButton.class, "OK").doClick());
			// The result's name chains both suffixes, for example raw1-cbg-csc, and slot 30 gives
			// its per-band background values.
			double[] calibrated = (double[]) result(run[1] + run[2] + "-csc")[30];
			assertTrue(new File(dir, run[1] + run[2] + ".fits").isFile());
			// Green's background value from slot 30 is taken from every band, since each band's
			// background is expected to match it after calibration.
			double[] colour = starColour(ViewerState.renderedData, calibrated[1]);
			assertEquals(1, colour[0] / colour[1], 0.05);
			assertEquals(1, colour[2] / colour[1], 0.05);
			// The final header's CBG-1 must equal the first value of slot 30.
			assertEquals(calibrated[0], header(run[1] + run[2] + "-csc").getDoubleValue("CBG-1"), 1e-6);
		}
	}

	@Test
	void removeVignettingFlattensARadialFalloffOrMakesAnArtificialFlat() throws Exception {
		double radius = Math.hypot(W, H) / 2;
		// Brightness falls to 1 - 0.35 at the half-diagonal; at pixel (0, 0) the distance is about
		// 149.3 of 150, which gives about 0.653.
		Pixel vignetted = (b, x, y, star) -> (0.2 + star) * (1 - 0.35 * Math.pow(Math.hypot(x + 0.5 - W / 2.0, y + 0.5 - H / 2.0) / radius, 2));
		File file = light("vignetted", vignetted);
		select(file);
		press("remove vignetting", false);
		double[][] medians = boxMedians(result("vignetted-vc"));
		for (int b = 0; b < 3; b++) {
			// The corrected box medians must lie within 2% of each band's mean.
			assertTrue(spread(medians[b]) < 0.02 * mean(medians[b]), "band " + b + " spread " + spread(medians[b]));
		}
		assertLightHeader(header("vignetted-vc"));

		select(file);
		// The same light again, now with the artificial flat option on.
		press("remove vignetting", true);
		// The flat's expected name holds the light's gain, exposure and instrument.
		String flat = "MasterFlat-ISO_gain_800.0-exposure_120.0s-Instrument_TestCam-artificialFlatFromLight";
		waitFor(() -> ViewerState.renderedData != null && new File(dir, flat + ".fits").equals(ViewerState.renderedData[16]));
		Header header = header(flat);
		assertEquals(TalbeVik.frameTypes[7], header.getStringValue("CALFRAME"));
		assertEquals("no", header.getStringValue("CFAIMAGE"));
		BufferedImage image = (BufferedImage) ViewerState.renderedData[1];
		assertEquals(1, image.getRaster().getNumBands());
		// The flat is one band, 1.0 at the centre and about 0.65 at the corner, the inverse of the
		// falloff the correction removes.
		assertEquals(1.0, image.getRaster().getSampleDouble(W / 2, H / 2, 0), 0.01);
		assertEquals(0.65, image.getRaster().getSampleDouble(0, 0, 0), 0.02);
		assertTrue(header.containsKey("CALIB"));
	}

	@Test
	void removeVignettingFindsTheFalloffUnderASkyGradient() throws Exception {
		double radius = Math.hypot(W, H) / 2;
		// A 30% falloff under a left-to-right sky slope, so the corners should be reported at
		// about 70%.
		File file = light("sloped", (b, x, y, star) -> (0.2 + 0.15 * x / W + star) * (1 - 0.3 * Math.pow(Math.hypot(x + 0.5 - W / 2.0, y + 0.5 - H / 2.0) / radius, 2)));
		select(file);
		press("remove vignetting", false);
		result("sloped-vc");
		// The corner level is read from the log line for this light, since the result image shows
		// no falloff.
		Matcher corners = Pattern.compile("sloped.* corners at ([0-9.]+)%").matcher(onEdt(() -> TalbeVik.logArea.getText()));
		assertTrue(corners.find());
		assertEquals(70, Double.parseDouble(corners.group(1)), 1);
	}
}
