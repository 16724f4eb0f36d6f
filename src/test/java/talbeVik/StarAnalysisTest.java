/*
 * Writes 16-bit PNG star fields with Gaussian stars of known centre, amplitude and FWHM, then
 * loads three star frames, an empty light and a dark once in @BeforeAll and runs 3) ANALYSE STARS
 * on them. The tests read the measurements back from MainFrame.checkboxTable and go on to check
 * sorting, the lights-to-stack slider and cancelling the analysis. All tests share that single
 * analysed frame list, and sorting moves its rows, so each lookup goes through row(file). The
 * cancel tests reset StarAnalysisState.analysisCancelled so that later tests start clean.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.FrameListTest.row;
import static talbeVik.TalbeVikTest.onEdt;
import static talbeVik.TalbeVikTest.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.Registration;
import unnamed.SortTask;
import unnamed.StarAnalysisState;
import unnamed.StarAnalysisWorker;

/** 3) ANALYSE STARS on star fields with known Gaussian stars, then the sort order and the lights to stack. */
public class StarAnalysisTest {

	static File dir, sharp, wide, oval, empty, dark;
	static List<double[]> sharpStars, wideStars, ovalStars;

	/** Writes a 320 x 240 frame with that many stars on a grid (FWHM fx by fy); returns their centres. */
	static List<double[]> frame(File file, long seed, int stars, double fx, double fy) throws Exception {
		Random random = new Random(seed);
		List<double[]> centres = new ArrayList<double[]>();
		for (int s = 0; s < stars; s++) {
			// Six columns 54 px apart and rows 46 px apart, plus jitter; star 7 falls in column 1,
			// row 1, at x 79 to 89 and y 68 to 76, with an amplitude between 0.08 and 0.68.
			centres.add(new double[] { 25 + (s % 6) * 54 + random.nextDouble() * 10, 22 + (s / 6) * 46 + random.nextDouble() * 8, 0.08 + 0.6 * random.nextDouble() });
		}
		// The noise reuses this seed, so each file comes out identical on every run.
		frame(file, 320, 240, seed, centres, fx, fy);
		return centres;
	}

	/** Writes a 16-bit PNG: Gaussian stars {x, y, amplitude} (FWHM fx by fy) on 0.1 with noise 0.004. */
	static void frame(File file, int w, int h, long seed, List<double[]> centres, double fx, double fy) throws Exception {
		Random random = new Random(seed);
		double[] image = new double[w * h];
		for (int i = 0; i < image.length; i++) {
			// A background of 0.1 with Gaussian noise of standard deviation 0.004, the values the
			// checks on fields 6 and 8 expect back.
			image[i] = 0.1 + 0.004 * random.nextGaussian();
		}
		// Converts FWHM to Gaussian sigma (FWHM = 2.3548σ); a FWHM of 3 gives σ ≈ 1.274.
		double sx = fx / 2.3548, sy = fy / 2.3548;
		for (double[] c : centres) {
			// Each star is drawn only within a 15 px box clipped to the image, which for these
			// widths covers far more than the visible profile.
			for (int y = Math.max(0, (int) c[1] - 15); y <= Math.min(h - 1, c[1] + 15); y++) {
				for (int x = Math.max(0, (int) c[0] - 15); x <= Math.min(w - 1, c[0] + 15); x++) {
					image[y * w + x] += c[2] * Math.exp(-(x - c[0]) * (x - c[0]) / (2 * sx * sx) - (y - c[1]) * (y - c[1]) / (2 * sy * sy));
				}
			}
		}
		BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		for (int i = 0; i < image.length; i++) {
			// Values above 1 saturate at 65535 before scaling to the 16-bit range.
			png.getRaster().setSample(i % w, i / w, 0, (int) Math.round(Math.min(1, image[i]) * 65535));
		}
		ImageIO.write(png, "png", file);
	}

	/** Loads the frames with the load controls into an empty frame list, then presses 3) ANALYSE STARS. */
	@BeforeAll
	static void analyse() throws Exception {
		TalbeVikTest.start();
		dir = Files.createTempDirectory("lights").toFile();
		sharp = new File(dir, "sharp.png");
		wide = new File(dir, "wide.png");
		oval = new File(dir, "oval.png");
		empty = new File(dir, "empty.png");
		dark = new File(dir, "dark.png");
		// Widths 3, 4 and 3.5 by 5 give a clear quality order: sharp, then wide, then oval.
		sharpStars = frame(sharp, 1, 30, 3, 3);
		wideStars = frame(wide, 2, 30, 4, 4);
		ovalStars = frame(oval, 3, 30, 3.5, 5);
		// The empty light and the dark carry noise only, with no stars.
		frame(empty, 4, 0, 3, 3);
		frame(dark, 5, 0, 3, 3);
		// Empties the frame list so that row numbers depend only on the loads below.
		RegistrationTest.frameList(new float[0][][], -1, null);
		// Three loads mix a dark in among the lights, which the lights count and the sort order
		// must skip.
		FrameListTest.loadControl("load light", sharp, oval);
		FrameListTest.loadControl("load dark", dark);
		FrameListTest.loadControl("load light", empty, wide);
		onEdt(() -> {
			TalbeVik.showStarsCheckBox.setSelected(true);
			TalbeVik.analyseStarsButton.doClick();
			return null;
		});
		// Both flags are needed: the analysis state and the worker finish separately.
		waitFor(() -> StarAnalysisState.analysisDone && StarAnalysisWorker.done);
	}

	static void assertFound(File file, List<double[]> planted, double fx, double fy) {
		Object[] row = MainFrame.checkboxTable[row(file)];
		float[][] stars = (float[][]) row[3];
		assertEquals(planted.size(), row[0]);
		assertEquals(planted.size(), stars.length);
		for (double[] c : planted) {
			float[] nearest = stars[0];
			for (float[] s : stars) {
				// Finds the detected star nearest to each planted centre, which must lie within
				// half a pixel.
				nearest = Math.hypot(s[1] - c[0], s[2] - c[1]) < Math.hypot(nearest[1] - c[0], nearest[2] - c[1]) ? s : nearest;
			}
			assertTrue(Math.hypot(nearest[1] - c[0], nearest[2] - c[1]) < 0.5, file + " star at " + c[0] + "," + c[1]);
		}
		for (int i = 1; i < stars.length; i++) {
			// The list must be ordered by field 5, largest first.
			assertTrue(stars[i - 1][5] >= stars[i][5]);
		}
		// Column 2 holds the frame's mean FWHM, which must match the planted width within 10%.
		float[] mean = (float[]) row[2];
		assertEquals(fx, mean[0], fx * 0.1);
		assertEquals(fy, mean[1], fy * 0.1);
		assertEquals(fx, stars[0][18], fx * 0.1);
		assertEquals(fy, stars[0][19], fy * 0.1);
		// The brightest star's fields 6 and 8 must match the planted background and noise.
		assertEquals(0.1, stars[0][6], 0.005);
		assertEquals(0.004, stars[0][8], 0.001);
		assertEquals(320, row[4]);
		assertEquals(240, row[5]);
		assertEquals(false, row[8]);
	}

	@Test
	void analyseStarsMeasuresTheStarsOfEachLight() throws Exception {
		assertFalse(StarAnalysisState.analysisCancelled);
		assertEquals(0, StarAnalysisWorker.pendingCount());
		assertFound(sharp, sharpStars, 3, 3);
		assertFound(wide, wideStars, 4, 4);
		assertFound(oval, ovalStars, 3.5, 5);
		Object[] none = MainFrame.checkboxTable[row(empty)];
		assertEquals(0, none[0]);
		// A light with no stars gets weight 0 and is left out of the stack.
		assertEquals(0f, none[1]);
		assertEquals(false, none[6]);
		// The dark is not analysed, so it gets no star list.
		assertNull(MainFrame.checkboxTable[row(dark)][3]);
		assertEquals(false, MainFrame.checkboxTable[row(dark)][6]);
		float best = (Float) MainFrame.checkboxTable[row(sharp)][1], good = (Float) MainFrame.checkboxTable[row(wide)][1], worse = (Float) MainFrame.checkboxTable[row(oval)][1];
		// The best frame's weight is exactly 1, and the others fall in quality order while staying
		// above 0.
		assertTrue(best == 1f && good < best && worse < good && worse > 0, best + " " + good + " " + worse);
		// Four lights; the dark does not count.
		assertEquals(4, MainWindow.lightCount);
		assertNotNull(MainWindow.standardView.image);
		assertNotNull(MainWindow.standardView.file);
		assertEquals("3) ANALYSE STARS", TalbeVik.analyseStarsButton.getText());
	}

	@Test
	void sortOrdersTheLightsBothWays() throws Exception {
		// The dark has no weight but stays in the middle row in both directions.
		File[] bestFirst = { sharp, wide, dark, oval, empty }, worstFirst = { empty, oval, dark, wide, sharp };
		onEdt(() -> {
			TalbeVik.sortCheckBox.doClick();
			return null;
		});
		assertEquals("sort frames worst to best", TalbeVik.sortCheckBox.getText());
		waitFor(() -> onEdt(() -> row(empty) == 0 && row(oval) == 1 && row(dark) == 2 && row(wide) == 3 && row(sharp) == 4));
		assertEquals(worstFirst[3], MainFrame.fileTable[3][2]);
		assertEquals(0, MainFrame.checkboxTable[0][0]);
		onEdt(() -> {
			TalbeVik.sortCheckBox.doClick();
			return null;
		});
		assertEquals("sort frames best to worst", TalbeVik.sortCheckBox.getText());
		waitFor(() -> onEdt(() -> row(sharp) == 0 && row(wide) == 1 && row(dark) == 2 && row(oval) == 3 && row(empty) == 4));
		assertEquals(bestFirst[0], MainFrame.fileTable[0][2]);
		// Best first, so row 0 now holds the sharp frame's 30 stars.
		assertEquals(30, MainFrame.checkboxTable[0][0]);
		// started with wait on the event thread, the rows are moved when start returns
		assertTrue(onEdt(() -> {
			// In this check the fourth argument picks the direction: true puts the empty frame
			// first, false the sharp one.
			new SortTask().start(false, true, null, true, true);
			boolean sorted = row(empty) == 0 && row(sharp) == 4;
			new SortTask().start(false, true, null, false, true);
			return sorted && row(sharp) == 0;
		}));
	}

	@Test
	void lightsToStackSelectsTheBestLights() throws Exception {
		onEdt(() -> {
			// While the slider is adjusting, only the labels follow it: 75% of 4 lights gives "3
			// of 4".
			TalbeVik.lightsStackSlider.setValueIsAdjusting(true);
			TalbeVik.lightsStackSlider.setValue(75);
			return null;
		});
		assertEquals("lights to stack 75%", TalbeVik.lightsStackLabel.getText());
		assertEquals("3 of 4", TalbeVik.lightsStackCountLabel.getText());
		onEdt(() -> {
			TalbeVik.lightsStackSlider.setValue(50);
			// Releasing the slider starts lightsTask; at 50% the two best, sharp and wide, stay
			// selected.
			TalbeVik.lightsStackSlider.setValueIsAdjusting(false);
			return null;
		});
		waitFor(() -> onEdt(() -> MainWindow.lightsTask.isDone() && "2 of 4".equals(TalbeVik.lightsStackCountLabel.getText())));
		assertEquals("lights to stack 50%", TalbeVik.lightsStackLabel.getText());
		assertEquals(true, MainFrame.checkboxTable[row(sharp)][6]);
		assertEquals(true, MainFrame.checkboxTable[row(wide)][6]);
		assertEquals(false, MainFrame.checkboxTable[row(oval)][6]);
		onEdt(() -> {
			// At 100% the count stops at 3 of 4, because the empty light's zero weight keeps it
			// out.
			TalbeVik.lightsStackSlider.setValue(100);
			return null;
		});
		waitFor(() -> onEdt(() -> MainWindow.lightsTask.isDone() && "3 of 4".equals(TalbeVik.lightsStackCountLabel.getText())));
		assertEquals(false, MainFrame.checkboxTable[row(empty)][6]);
		assertEquals(true, MainFrame.checkboxTable[row(oval)][6]);
	}

	@Test
	void pressingTheButtonAgainCancelsTheAnalysisAndLeaves4RegisterOff() throws Exception {
		// A cancelled run must not replace the table, and the identity check below proves that.
		Object[][] before = MainFrame.checkboxTable;
		// no press time: a 68 ms press lets the small frames be analysed before the second press
		onEdt(() -> {
			TalbeVik.analyseStarsButton.doClick(0);
			TalbeVik.analyseStarsButton.doClick(0);
			return null;
		});
		waitFor(() -> StarAnalysisState.analysisDone && StarAnalysisWorker.done && StarAnalysisWorker.pendingCount() == 0);
		assertTrue(StarAnalysisState.analysisCancelled);
		assertSame(before, MainFrame.checkboxTable);
		waitFor(() -> onEdt(() -> "3) ANALYSE STARS".equals(TalbeVik.analyseStarsButton.getText())));
		// A cancelled analysis leaves no usable star lists, so registration stays disabled.
		assertFalse(onEdt(() -> TalbeVik.registerButton.isEnabled()));
		StarAnalysisState.analysisCancelled = false;
	}

	@Test
	void cancellingTheAnalysisThat4RegisterWaitsForLeaves4RegisterOff() throws Exception {
		onEdt(() -> {
			TalbeVik.analyseStarsButton.doClick(0);
			return null;
		});
		// Waits until the analysis has enabled registration, so the next sequence starts from a
		// finished run.
		waitFor(() -> StarAnalysisState.analysisDone && StarAnalysisWorker.done && onEdt(() -> TalbeVik.registerButton.isEnabled()));
		onEdt(() -> {
			// Restarts the analysis and queues a registration that waits for it, then cancels the
			// analysis; the registration must end with it.
			TalbeVik.analyseStarsButton.doClick(0);
			TalbeVik.registerButton.doClick(0);
			TalbeVik.analyseStarsButton.doClick(0);
			return null;
		});
		waitFor(() -> Registration.finished);
		assertTrue(onEdt(() -> TalbeVik.logArea.getText().contains("3) ANALYSE STARS was cancelled, cancelling registration task as well")));
		assertFalse(onEdt(() -> TalbeVik.registerButton.isEnabled()));
		StarAnalysisState.analysisCancelled = false;
	}
}
