package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.TalbeVikTest.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import unnamed.GeneralImageLoader;
import unnamed.ImageOpenTask;
import unnamed.ImageViewer;
import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.Registration;
import unnamed.StarAnalysisState;
import unnamed.StarAnalysisWorker;

/**
 * 4) REGISTER in comet mode on frames made here: a fixed star field seen through known dithers, and
 * a comet moving across it at constant speed, shot every 120 s.
 */
public class CometTest {

	static final int W = 320, H = 240, FRAMES = 5;
	/** Comet speed in px/s, its place at time 0, and the dither of each frame: a turn and a shift (sky to frame). */
	static final double VX = 0.03, VY = 0.0125, X0 = 90, Y0 = 100;
	static final double[][] DITHER = { { 0, 0, 0 }, { 4.3, -2.6, 0.03 }, { -3.7, 3.2, -0.05 }, { 6.1, 1.4, 0.08 }, { -2.2, -4.8, 0.12 } };
	static File dir, dark, starred;
	static File[] lights = new File[FRAMES];

	/** Mid-exposure time of a frame: shots every 120 s, 60 s each. */
	static double time(int i) {
		return 120.0 * i + 30.0;
	}

	/** A sky point in a frame's own pixels. */
	static double[] view(int i, double x, double y) {
		double[] d = DITHER[i];
		return new double[] { Math.cos(d[2]) * x - Math.sin(d[2]) * y + d[0], Math.sin(d[2]) * x + Math.cos(d[2]) * y + d[1] };
	}

	/** The comet in a frame's own pixels. */
	static double[] comet(int i) {
		return view(i, X0 + VX * time(i), Y0 + VY * time(i));
	}

	static File fits(String name, float[][] pixels, String date) throws Exception {
		BasicHDU<?> hdu = Fits.makeHDU(pixels);
		if (date != null) {
			hdu.getHeader().addValue("EXPTIME", 60.0, "");
			hdu.getHeader().addValue("DATE-OBS", date, "");
		}
		Fits fits = new Fits();
		fits.addHDU(hdu);
		File file = new File(dir, name);
		fits.write(file);
		return file;
	}

	static void blob(float[][] image, double x, double y, double sigma, double amplitude) {
		for (int yy = Math.max(0, (int) y - 15); yy < Math.min(H, (int) y + 16); yy++) {
			for (int xx = Math.max(0, (int) x - 15); xx < Math.min(W, (int) x + 16); xx++) {
				image[yy][xx] += amplitude * Math.exp(-((xx - x) * (xx - x) + (yy - y) * (yy - y)) / (2 * sigma * sigma));
			}
		}
	}

	@BeforeAll
	static void makeFrames() throws Exception {
		TalbeVikTest.start();
		dir = Files.createTempDirectory("comet").toFile();
		Random random = new Random(11);
		double[][] stars = new double[60][];
		for (int s = 0; s < stars.length; s++) {
			double x, y;
			do {
				x = 15 + random.nextDouble() * (W - 30);
				y = 15 + random.nextDouble() * (H - 30);
				// no star near the comet's path, so the comet stays the brightest thing in its box
			} while (Math.abs(y - Y0 - (x - X0) * VY / VX) < 30 && x > X0 - 40 && x < X0 + VX * time(FRAMES) + 40);
			stars[s] = new double[] { x, y, 0.1 + 0.5 * random.nextDouble() };
		}
		// the master dark: a gradient, and a hot spot brighter than the comet near its place in the third frame
		float[][] masterDark = new float[H][W];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				masterDark[y][x] = 0.02f + 0.0001f * x;
			}
		}
		blob(masterDark, comet(2)[0] + 9, comet(2)[1] - 6, 1.5, 0.6);
		dark = fits("dark.fits", masterDark, null);
		for (int i = 0; i < FRAMES; i++) {
			float[][] image = new float[H][W];
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					image[y][x] = (float) (0.1 + masterDark[y][x] + 0.003 * random.nextGaussian());
				}
			}
			for (double[] s : stars) {
				double[] p = view(i, s[0], s[1]);
				blob(image, p[0], p[1], 1.3, s[2]);
			}
			double[] c = comet(i);
			// in the last frame the comet has grown, so its size fails the check of the comet search
			blob(image, c[0], c[1], i == FRAMES - 1 ? 4.5 : 3.0, 0.3);
			lights[i] = fits("comet" + i + ".fits", image, String.format("2024-03-01T22:%02d:00", 2 * i));
		}
		// the last frame again, with a star brighter than the comet 25 px from it
		double[] s = view(FRAMES - 1, X0 + VX * time(FRAMES - 1) + 18, Y0 + VY * time(FRAMES - 1) - 17);
		float[][] image = (float[][]) new Fits(lights[FRAMES - 1]).readHDU().getKernel();
		blob(image, s[0], s[1], 1.3, 1.0);
		starred = fits("star.fits", image, "2024-03-01T22:08:00");
	}

	/** A new frame list: the master dark, then the lights (light i in row i + 1), the first marked as the reference. */
	static void frameList() throws Exception {
		MainFrame.fileTable = new Object[0][];
		MainFrame.checkboxTable = new Object[0][];
		MainFrame.metadataTable = new Object[0][];
		MainFrame.frameDataTable = new Object[0][];
		new ImageOpenTask(false, new File[] { dark }, TalbeVik.frameTypes[8], false, false, false, true, false, null, null).run();
		waitFor(() -> !ImageOpenTask.busy && MainFrame.fileTable.length == 1);
		new ImageOpenTask(false, lights, TalbeVik.frameTypes[0], false, false, false, true, false, null, null).run();
		waitFor(() -> !ImageOpenTask.busy && MainFrame.fileTable.length == FRAMES + 1);
		MainFrame.fileTable[1][10] = " REF";
		StarAnalysisState.analysisDone = true;
	}

	/** Presses 4) REGISTER in the mode given, answering the first dialog if given. */
	static void press(String mode, String answer) throws Exception {
		Registration.finished = false;
		onEdt(() -> {
			TalbeVik.statusLabel.setText("");
			TalbeVik.registrationModeBox.setSelectedItem(mode);
			MainWindow.updateControls();
			TalbeVik.registerButton.doClick();
			return null;
		});
		if (answer != null) {
			answer(answer);
		}
	}

	/** Presses the button of the dialog shown that has it. */
	static void answer(String button) throws Exception {
		AbstractButton[] found = new AbstractButton[1];
		waitFor(() -> onEdt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				// seen showing under the tree lock, the press is queued after the shown event on which a
				// JOptionPane resets its value (as in answerDialog)
				synchronized (w.getTreeLock()) {
					if (w instanceof javax.swing.JDialog && w.isShowing() && find((javax.swing.JDialog) w, AbstractButton.class, button) != null) {
						found[0] = find((javax.swing.JDialog) w, AbstractButton.class, button);
					}
				}
			}
			return found[0] != null;
		}));
		javax.swing.SwingUtilities.invokeLater(found[0]::doClick);
	}

	static void waitForStatus(String text) throws Exception {
		for (int i = 0; i < 600 && !onEdt(() -> TalbeVik.statusLabel.getText().contains(text)); i++) {
			Thread.sleep(50);
		}
		assertTrue(onEdt(() -> TalbeVik.statusLabel.getText()).contains(text));
	}

	/** Draws a box with the mouse in the viewer, from image pixel (x0, y0) to (x1, y1). */
	static void drawBox(double x0, double y0, double x1, double y1) throws Exception {
		onEdt(() -> {
			ImageViewer view = MainWindow.standardView;
			double scale = Math.min((double) view.getWidth() / view.image.getWidth(), (double) view.getHeight() / view.image.getHeight());
			int left = (view.getWidth() - (int) (view.image.getWidth() * scale)) / 2;
			int top = (view.getHeight() - (int) (view.image.getHeight() * scale)) / 2;
			int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED };
			double[][] at = { { x0, y0 }, { (x0 + x1) / 2, (y0 + y1) / 2 }, { x1, y1 } };
			for (int k = 0; k < 3; k++) {
				view.dispatchEvent(new MouseEvent(view, ids[k], System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) (left + (at[k][0] + 0.5) * scale),
						(int) (top + (at[k][1] + 0.5) * scale), 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
	}

	/** Answers the first comet frame: a box around the comet, confirmed once it is found. */
	static void selectFirstComet() throws Exception {
		waitForStatus("draw a box around the comet");
		assertTrue(onEdt(() -> TalbeVik.confirmCometButton.isEnabled() && TalbeVik.cancelCometButton.isEnabled()));
		double[] c = comet(0);
		drawBox(c[0] - 12, c[1] - 9, c[0] + 10, c[1] + 11);
		waitFor(() -> MainFrame.cometMarked);
		confirm();
	}

	/** Presses Confirm. */
	static void confirm() throws Exception {
		onEdt(() -> {
			TalbeVik.confirmCometButton.doClick();
			return null;
		});
	}

	static void waitForEnd() throws Exception {
		for (int i = 0; i < 1200 && !Registration.finished; i++) {
			Thread.sleep(50);
		}
		assertTrue(Registration.finished);
		assertEquals("4) REGISTER", onEdt(() -> TalbeVik.registerButton.getText()));
		assertFalse(onEdt(() -> TalbeVik.confirmCometButton.isEnabled() || TalbeVik.skipCometButton.isEnabled()));
	}

	static double[] apply(double[][] h, double[] p) {
		double w = h[2][0] * p[0] + h[2][1] * p[1] + h[2][2];
		return new double[] { (h[0][0] * p[0] + h[0][1] * p[1] + h[0][2]) / w, (h[1][0] * p[0] + h[1][1] * p[1] + h[1][2]) / w };
	}

	/** A frame's comet offset from the reference's (frame 0), and its transforms laying its comet on the reference's. */
	static void assertFollowsComet(Object[] row, int i) {
		assertEquals(true, row[4]);
		Object[] forward = (Object[]) row[8];
		Object[] position = ((Object[][]) forward[15])[i + 1];
		assertEquals(true, position[2]);
		assertEquals(VX * (time(i) - time(0)), (Double) position[0], 0.25);
		assertEquals(VY * (time(i) - time(0)), (Double) position[1], 0.25);
		double[] onReference = apply((double[][]) forward[4], comet(i));
		double[] back = apply((double[][]) ((Object[]) row[9])[4], comet(0));
		for (int k = 0; k < 2; k++) {
			assertEquals(comet(0)[k], onReference[k], 0.25);
			assertEquals(comet(i)[k], back[k], 0.25);
		}
	}

	@Test
	void cometModeFollowsTheCometFromTheBoxDrawnAtTheShotTimes() throws Exception {
		frameList();
		press(TalbeVik.registrationModes[2], "Yes");
		selectFirstComet();
		waitForStatus("frame 5 of 5: COMET");
		waitForStatus("confirm, reselect or skip");
		confirm();
		waitForEnd();
		assertFalse(Registration.failed);
		for (int i = 0; i < FRAMES; i++) {
			assertFollowsComet(MainFrame.registeredImages[i + 1][0], i);
		}
		assertTrue(onEdt(() -> TalbeVik.logArea.getText().contains("refined based on time shot metadata")));
		assertEquals(2, onEdt(() -> TalbeVik.registrationModeBox.getSelectedIndex()));
	}

	@Test
	void aBoxDrawnOnTheCheckedFrameIsSearchedWithinItAndConfirmWaitsForAMarkedComet() throws Exception {
		File last = lights[FRAMES - 1];
		lights[FRAMES - 1] = starred;
		try {
			frameList();
		} finally {
			lights[FRAMES - 1] = last;
		}
		press(TalbeVik.registrationModes[2], "No");
		waitForStatus("draw a box around the comet");
		// Confirm before a comet is marked does nothing
		confirm();
		// a tight box on the first frame gives the comet's place as a wide one does
		double[] c = comet(0);
		drawBox(c[0] - 5, c[1] - 5, c[0] + 5, c[1] + 5);
		waitFor(() -> MainFrame.cometMarked);
		confirm();
		waitForStatus("confirm, reselect or skip");
		double x = X0 + VX * time(FRAMES - 1), y = Y0 + VY * time(FRAMES - 1);
		// the search landed on the star: a tight box around the comet is searched within it
		drawBox(x - 4, y - 4, x + 4, y + 4);
		waitFor(() -> MainFrame.cometMarked);
		confirm();
		waitForEnd();
		// the search area the last frame's search enlarged is back to its first size for the box drawn
		assertFalse(MainFrame.searchAreaEnlarged);
		for (int i = 0; i < FRAMES; i++) {
			assertFollowsComet(MainFrame.registeredImages[i + 1][0], i);
		}
	}

	@Test
	void skipLeavesTheFrameShownWithoutCometWhileTheOthersFollowIt() throws Exception {
		frameList();
		press(TalbeVik.registrationModes[2], "No");
		selectFirstComet();
		waitForStatus("confirm, reselect or skip");
		onEdt(() -> {
			TalbeVik.skipCometButton.doClick();
			return null;
		});
		waitForEnd();
		Object[][] positions = (Object[][]) ((Object[]) MainFrame.registeredImages[1][0][8])[15];
		assertEquals(false, positions[FRAMES][2]);
		assertEquals(false, MainFrame.registeredImages[FRAMES][0][4]);
		for (int i = 0; i < FRAMES - 1; i++) {
			assertFollowsComet(MainFrame.registeredImages[i + 1][0], i);
		}
	}

	/** Marks the lights as left out of 3) ANALYSE STARS, then presses 4) REGISTER in normal mode and picks the answer. */
	static void pressWithoutStars(String mode) throws Exception {
		frameList();
		new StarAnalysisWorker().analyse(true, true, null, false, true);
		waitFor(() -> StarAnalysisWorker.done);
		assertEquals(true, MainFrame.checkboxTable[2][8]);
		press(TalbeVik.registrationModes[0], null);
		answerDialog(d -> find(d, JComboBox.class, null).setSelectedItem(mode));
		answer("OK");
	}

	@Test
	void withoutStarsTheDialogOffersNoRegistrationOrCometModeWhichCancelStops() throws Exception {
		pressWithoutStars(TalbeVik.registrationModes[3]);
		waitForEnd();
		assertFalse(Registration.failed);
		for (int i = 0; i < FRAMES; i++) {
			assertEquals("N/A", MainFrame.registeredImages[i + 1][0][5]);
		}

		pressWithoutStars(TalbeVik.registrationModes[2]);
		answer("No");
		waitForStatus("draw a box around the comet");
		waitFor(() -> onEdt(() -> TalbeVik.logArea.getText().contains("comet registration mode (without stars)")));
		MainFrame.registeredImages = null;
		onEdt(() -> {
			TalbeVik.cancelCometButton.doClick();
			return null;
		});
		waitForEnd();
		assertTrue(Registration.failed);
		assertNull(MainFrame.registeredImages);
		assertTrue(onEdt(() -> TalbeVik.logArea.getText().contains("4) REGISTER: cancelled!")));
		assertTrue(onEdt(() -> TalbeVik.registerButton.isEnabled()));
	}

	@Test
	void theLoaderCalibratesWithTheMastersAndWarpsByTheRegistration() throws Exception {
		float[][] light = new float[H][W], dark = new float[H][W], flat = new float[H][W], flatDark = new float[H][W], bad = new float[H][W];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				double signal = 0.2 + 0.001 * x;
				dark[y][x] = 0.01f + 0.0001f * y;
				flatDark[y][x] = 0.02f;
				double gain = 0.8 + 0.4 * x / (W - 1);
				flat[y][x] = (float) (0.5 * gain + flatDark[y][x]);
				light[y][x] = (float) (signal * gain / 1.0 + 2 * dark[y][x]);
			}
		}
		light[50][60] = 1.0f;
		bad[50][60] = 1.0f;
		File[] files = { fits("light.fits", light, null), fits("loaderdark.fits", dark, null), fits("flat.fits", flat, null), fits("flatdark.fits", flatDark, null),
				fits("bad.fits", bad, null) };
		// registered by a shift of (7, -3) px: the reference pixel (x, y) is the frame's (x - 7, y + 3)
		Object[] inverse = new Object[16];
		inverse[1] = W;
		inverse[2] = H;
		inverse[4] = new double[][] { { 1, 0, -7 }, { 0, 1, 3 }, { 0, 0, 1 } };
		Object[][][] results = new Object[1][1][16];
		results[0][0][4] = true;
		results[0][0][9] = inverse;
		GeneralImageLoader loader = new GeneralImageLoader("light", "linearImage", false, files[0], 0.0, 0.0, 2.0, false, null, null, false, false, true,
				files[2], "master flat", true, files[4], "bad pixel map", true, files[1], "master dark", true, files[3], "master dark flat", true, results, 0,
				null, TalbeVik.imageModes[0], null, false, false, false, 1.0, 1.0, null, false, null, null, null, null, "getComposition", false, 0.0,
				TalbeVik.frameTypes[0], false, null, false, null, null, false, 1.0, false, 1.0, false, 1.0);
		loader.run();
		BufferedImage image = (BufferedImage) loader.get()[1];
		// the flat's gain has the mean 1.0, so the calibrated frame is the signal
		for (int[] p : new int[][] { { 20, 10 }, { 200, 100 }, { 300, 230 }, { 67, 47 } }) {
			assertEquals(0.2 + 0.001 * (p[0] - 7), image.getRaster().getSampleFloat(p[0], p[1], 0), 1e-4);
		}
		assertEquals(0.0f, image.getRaster().getSampleFloat(3, 100, 0));
		// a CFA light takes its CFA master dark site by site, before it is demosaiced
		float[][] cfaLight = new float[30][40], cfaDark = new float[30][40];
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				cfaDark[y][x] = 0.005f * x;
				cfaLight[y][x] = 0.3f + cfaDark[y][x];
			}
		}
		TalbeVikTest.onEdt(() -> {
			TalbeVik.interpolationCombo.setSelectedIndex(0);
			return null;
		});
		loader = new GeneralImageLoader("cfa", "linearImage", false, FrameListTest.fits(new File(dir, "cfa-light.fits"), cfaLight, "BAYERPAT", "RGGB"), 0.0, 0.0,
				1.0, false, null, null, false, false, false, null, null, false, null, null, true, FrameListTest.fits(new File(dir, "cfa-dark.fits"), cfaDark, "BAYERPAT",
				"RGGB"), "master dark", false, null, null, false, null, 0, null, TalbeVik.imageModes[0], null, false, false, false, 1.0, 1.0, null, false, null, null, null,
				null, "getComposition", false, 0.0, TalbeVik.frameTypes[0], false, null, false, null, null, false, 1.0, false, 1.0, false, 1.0);
		loader.run();
		for (int b = 0; b < 3; b++) {
			assertEquals(0.3, ((BufferedImage) loader.get()[1]).getRaster().getSampleFloat(20, 15, b), 1e-4);
		}
	}
}
