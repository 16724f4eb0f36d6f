/*
 * Builds a 200 x 150 field of 24 Gaussian stars as a mono FITS and a three-band FITS, opens both
 * as lights and drives the star reduction tool from the main window. The tests adjust its sliders,
 * run calculate, switch to remove stars, cancel a run and save the result. Images are compared
 * through ViewerState.renderedData, whose element 1 is the shown BufferedImage and element 16 its
 * file. Helpers find the tool's controls by text or by order inside the scroll pane's view. Each
 * test must open the tool with open() and close it with closeWith(), so the next test starts from
 * the main window.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.TalbeVikTest.find;
import static talbeVik.TalbeVikTest.onEdt;
import static talbeVik.TalbeVikTest.waitFor;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.ViewerState;

/** The star reduction tool on star fields made here, opened from the main window on a light frame of the frame list. */
public class StarReductionTest {

	static final int W = 200, H = 150;
	/**
	 * Also serves as the unit of the tolerances: background changes must stay below half of it.
	 */
	static final double NOISE = 0.004;
	static File dir, mono, colour;
	static List<double[]> stars = new ArrayList<double[]>();

	/** Gaussian stars (FWHM 3) on a background of 0.1 (+0.02 per band) with noise 0.004, 32-bit float FITS. */
	@BeforeAll
	static void start() throws Exception {
		TalbeVikTest.start();
		dir = Files.createTempDirectory("starreduction").toFile();
		// One seed drives both the star positions and the noise.
		Random random = new Random(7);
		for (int s = 0; s < 24; s++) {
			// Six columns 32 px apart and four rows 34 px apart, so at FWHM 3 the stars do not
			// overlap; amplitudes run from 0.1 to 0.6.
			stars.add(new double[] { 20 + (s % 6) * 32 + random.nextDouble() * 6, 20 + (s / 6) * 34 + random.nextDouble() * 6, 0.1 + 0.5 * random.nextDouble() });
		}
		float[][][] planes = new float[3][H][W];
		for (int b = 0; b < 3; b++) {
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					// The backgrounds are 0.1, 0.12 and 0.14, which height() subtracts again.
					double v = 0.1 + 0.02 * b + NOISE * random.nextGaussian();
					for (double[] s : stars) {
						// σ = 1.274 is FWHM 3 / 2.3548, and stars fade by 20% per band, so band 2
						// holds 60% of band 0; each star is summed at every pixel.
						v += s[2] * (1 - 0.2 * b) * Math.exp(-((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1])) / (2 * 1.274 * 1.274));
					}
					planes[b][y][x] = (float) v;
				}
			}
		}
		// The mono file is band 0 alone, and the colour file holds all three planes.
		mono = fits("field.fits", planes[0]);
		colour = fits("field-rgb.fits", planes);
		FrameListTest.open(TalbeVik.frameTypes[0], mono, colour);
		// The tool's save is expected to write into this directory, and the save test looks for
		// its file here.
		MainWindow.workDir = dir;
	}

	static File fits(String name, Object pixels) throws Exception {
		Fits fits = new Fits();
		fits.addHDU(Fits.makeHDU(pixels));
		File file = new File(dir, name);
		fits.write(file);
		return file;
	}

	/** Shows the frame, presses "star reduction" and waits for the tool to show its copy of the frame. */
	static Container open(File file) throws Exception {
		// Kept so the wait below can tell a fresh render from the one already shown.
		Object[] before = ViewerState.renderedData;
		onEdt(() -> {
			// Cleared first, so the selection below is always a change, even if the file was
			// already selected.
			MainFrame.frameListTable.clearSelection();
			return null;
		});
		FrameListTest.select(file);
		waitFor(() -> ViewerState.renderedData != before && file.equals(ViewerState.renderedData[16]));
		Object[] shown = ViewerState.renderedData;
		onEdt(() -> {
			TalbeVik.starReductionButton.doClick();
			return null;
		});
		// The tool is ready once its own copy has replaced the shown data and calculate is
		// enabled.
		waitFor(() -> onEdt(() -> TalbeVik.toolScrollPane.isShowing() && ViewerState.renderedData != shown && button("calculate").isEnabled()));
		return (Container) TalbeVik.toolScrollPane.getViewport().getView();
	}

	static AbstractButton button(String text) {
		return find((Container) TalbeVik.toolScrollPane.getViewport().getView(), AbstractButton.class, text);
	}

	/** The tool's sliders: correction radius, star halo, star size, peak intensity, threshold. */
	static JSlider slider(int index) {
		List<JSlider> sliders = new ArrayList<JSlider>();
		// Takes only direct children in component order; the indices follow the list in the
		// comment above.
		for (var c : ((Container) TalbeVik.toolScrollPane.getViewport().getView()).getComponents()) {
			if (c instanceof JSlider s) {
				sliders.add(s);
			}
		}
		return sliders.get(index);
	}

	/** Presses calculate and gives the image it shows when done. */
	static Object[] calculate() throws Exception {
		onEdt(() -> {
			button("calculate").doClick();
			return null;
		});
		// Both buttons are enabled again only once the run has ended with a result.
		waitFor(() -> onEdt(() -> button("calculate").isEnabled() && button("save").isEnabled()));
		return ViewerState.renderedData;
	}

	static void press(String text) throws Exception {
		onEdt(() -> {
			button(text).doClick();
			return null;
		});
	}

	static void closeWith(String text) throws Exception {
		press(text);
		// Closing must put back the main panel and the right side of the split pane.
		waitFor(() -> onEdt(() -> TalbeVik.mainPanel.isAncestorOf(TalbeVik.defaultContent) && TalbeVik.splitPane.isAncestorOf(TalbeVik.rightComponent)));
		assertFalse(TalbeVik.toolScrollPane.isShowing());
	}

	static double sample(Object[] data, int x, int y, int band) {
		return ((BufferedImage) data[1]).getRaster().getSampleDouble(x, y, band);
	}

	/** The brightest of the 3x3 pixels at the centre of a star, above the background. */
	static double height(Object[] data, double[] star, int band) {
		// Starting at 0 makes a star pushed below the background count as height 0.
		double h = 0;
		for (int y = -1; y <= 1; y++) {
			for (int x = -1; x <= 1; x++) {
				h = Math.max(h, sample(data, (int) Math.round(star[0]) + x, (int) Math.round(star[1]) + y, band) - 0.1 - 0.02 * band);
			}
		}
		return h;
	}

	static void assertPeaksBelow(double part, Object[] input, Object[] output, int band) {
		for (double[] star : stars) {
			// Every star must fall below that fraction of its input height, not just on average.
			assertTrue(height(output, star, band) < part * height(input, star, band), "band " + band + " star at " + star[0] + "," + star[1]);
		}
	}

	/** The pixels of a band that differ between the two images. */
	static int changed(Object[] a, Object[] b, int band) {
		Raster r = ((BufferedImage) a[1]).getRaster(), s = ((BufferedImage) b[1]).getRaster();
		int n = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Exact comparison, so any pixel the tool touched counts, however slightly.
				n += r.getSampleFloat(x, y, band) != s.getSampleFloat(x, y, band) ? 1 : 0;
			}
		}
		return n;
	}

	/** The root mean square difference between the images more than 12 pixels from every star. */
	static double backgroundChange(Object[] a, Object[] b, int band) {
		double sum = 0;
		int n = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean far = true;
				for (double[] s : stars) {
					// A pixel counts as background only if it is more than 12 px from every star.
					far &= Math.hypot(x - s[0], y - s[1]) > 12;
				}
				if (far) {
					sum += Math.pow(sample(a, x, y, band) - sample(b, x, y, band), 2);
					n++;
				}
			}
		}
		return Math.sqrt(sum / n);
	}

	@Test
	void calculateReducesOrRemovesTheStarsAndTheToggleSwapsTheViewer() throws Exception {
		open(mono);
		Object[] original = ViewerState.renderedData;
		onEdt(() -> {
			// Slider 2 is the star size; 50 should bring each peak well below its original height.
			slider(2).setValue(50);
			return null;
		});
		assertEquals("star size %: 50", label("star size %"));
		Object[] reduced = calculate();
		assertNotSame(original, reduced);
		assertPeaksBelow(0.6, original, reduced, 0);
		// The background RMS change must stay below 0.002, so the reduction leaves the sky alone.
		assertTrue(backgroundChange(original, reduced, 0) < NOISE / 2);

		press("remove stars");
		// Remove stars disables the size slider but keeps the correction radius.
		assertFalse(slider(2).isEnabled());
		assertTrue(slider(0).isEnabled());
		Object[] starless = calculate();
		for (double[] star : stars) {
			// What is left at each star must be below 5 × noise, that is 0.02.
			assertTrue(height(starless, star, 0) < 5 * NOISE, "star left at " + star[0] + "," + star[1]);
		}
		assertTrue(backgroundChange(original, starless, 0) < NOISE / 2);

		// The toggle shows the original image, and the button then offers to go back.
		press("show original/reduced");
		waitFor(() -> ViewerState.renderedData == original);
		assertEquals("show reduced", button("show reduced").getText());
		press("show reduced");
		waitFor(() -> ViewerState.renderedData == starless);
		closeWith("cancel");
	}

	static String label(String start) throws Exception {
		return onEdt(() -> {
			for (var c : ((Container) TalbeVik.toolScrollPane.getViewport().getView()).getComponents()) {
				if (c instanceof javax.swing.JLabel l && l.getText().startsWith(start)) {
					return l.getText();
				}
			}
			return null;
		});
	}

	@Test
	void colourStarsShrinkAndTheRadiusAndHaloSlidersWidenTheCorrection() throws Exception {
		open(colour);
		Object[] original = ViewerState.renderedData;
		onEdt(() -> {
			slider(2).setValue(50);
			// Halo 0, so the first run changes the narrowest area.
			slider(1).setValue(0);
			return null;
		});
		Object[] narrow = calculate();
		for (int band = 0; band < 3; band++) {
			assertPeaksBelow(0.6, original, narrow, band);
			assertTrue(backgroundChange(original, narrow, band) < NOISE / 2);
		}
		onEdt(() -> {
			slider(0).setValue(20);
			return null;
		});
		// The slider reads in tenths, so 20 shows as 2.0; commas are turned into points to allow
		// for decimal-comma locales.
		assertEquals("correction radius: 2.0", label("correction radius").replace(',', '.'));
		Object[] wide = calculate();
		// Band 1 must have more than 1.5 times as many changed pixels with the wider radius.
		assertTrue(changed(original, wide, 1) > 1.5 * changed(original, narrow, 1), changed(original, wide, 1) + " vs " + changed(original, narrow, 1));
		onEdt(() -> {
			slider(1).setValue(20);
			return null;
		});
		assertEquals("correct star halo: 2.0", label("correct star halo").replace(',', '.'));
		Object[] halo = calculate();
		// Adding the halo must widen the change further.
		assertTrue(changed(original, halo, 1) > changed(original, wide, 1), changed(original, halo, 1) + " vs " + changed(original, wide, 1));
		closeWith("cancel");
	}

	@Test
	void cancelCalculationStopsTheRunAndCancelEndsWithoutSaving() throws Exception {
		open(mono);
		Object[] original = ViewerState.renderedData;
		onEdt(() -> {
			// at once: doClick() holds each press for 68 ms, in which a warm JVM may finish the run
			button("calculate").doClick(0);
			assertTrue(button("cancel calculation").isEnabled());
			button("cancel calculation").doClick(0);
			return null;
		});
		waitFor(() -> onEdt(() -> button("calculate").isEnabled() && !button("cancel calculation").isEnabled()));
		// A cancelled run leaves nothing to save and keeps the original on screen.
		assertFalse(button("save").isEnabled());
		assertSame(original, ViewerState.renderedData);
		closeWith("cancel");
		// Gives any late write half a second to appear before checking that no file was written.
		Thread.sleep(500);
		assertFalse(new File(dir, "field-starreduced.fits").exists());
	}

	@Test
	void saveWritesTheResultAsFloatFitsAndOpensIt() throws Exception {
		open(mono);
		press("remove stars");
		Object[] starless = calculate();
		closeWith("save");
		// In remove-stars mode the saved name ends in "-starless".
		File saved = new File(dir, "field-starless.fits");
		waitFor(() -> onEdt(() -> FrameListTest.row(saved) >= 0));
		// The saved result joins the frame list as frame type 4.
		assertEquals(TalbeVik.frameTypes[4], MainFrame.fileTable[FrameListTest.row(saved)][1]);
		BasicHDU<?> hdu = new Fits(saved).readHDU();
		// BITPIX -32 is the FITS code for 32-bit IEEE floating point.
		assertEquals(-32, hdu.getBitPix());
		Object[] loaded = FrameListTest.load(saved);
		// The file on disk must hold the pixels shown after calculate, within 1e-6.
		assertEquals(sample(starless, 60, 70, 0), sample(loaded, 60, 70, 0), 1e-6);
		waitFor(() -> ViewerState.renderedData != null && saved.equals(ViewerState.renderedData[16]));
	}
}
