/*
 * Checks registration against known geometry by scattering stars over a seeded sky and projecting
 * it through rotation-and-shift matrices into per-frame star lists. The lists are written straight
 * into MainFrame.fileTable and checkboxTable, so no images are analysed. Pressing 4) REGISTER then
 * yields each row's forward model, which is compared with the exact frame-to-reference matrix
 * built from the same views. Helpers run in the order sky, view, stars, frameList, register,
 * assertModel, and they share the program's static state in MainFrame, Registration and
 * StarAnalysisState. The last tests drive the register, normalize, work-directory and orientation
 * controls through their dialogs.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.TalbeVikTest.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.MainFrame;
import unnamed.MainWindow;
import unnamed.Registration;
import unnamed.ResultStore;
import unnamed.StarAnalysisState;
import unnamed.StarAnalysisWorker;

/**
 * 4) REGISTER on star lists made from a known star field seen through known shifts and rotations,
 * put into the frame list as the star analysis leaves them.
 */
public class RegistrationTest {

	/**
	 * Frame size; projected stars outside this rectangle are dropped from a frame's list.
	 */
	static final int W = 500, H = 400;

	@BeforeAll
	static void startProgram() throws Exception {
		TalbeVikTest.start();
	}

	/** Stars {x, y, brightness} spread over a sky of the given size. */
	static double[][] sky(int n, double width, double height, long seed) {
		// A fixed seed makes each sky reproducible, and a different seed gives a sky whose stars
		// match none of another's.
		Random random = new Random(seed);
		double[][] stars = new double[n][];
		for (int i = 0; i < n; i++) {
			stars[i] = new double[] { random.nextDouble() * width, random.nextDouble() * height, random.nextDouble() };
		}
		return stars;
	}

	/** Sky to frame: a turn by angle about the sky origin, then a shift. */
	static double[][] view(double angle, double dx, double dy) {
		// Homogeneous 3x3 matrix: rotate about the origin, then add (dx, dy); for example, view(0,
		// -50, -50) maps sky point (100, 80) to frame point (50, 30).
		return new double[][] { { Math.cos(angle), -Math.sin(angle), dx }, { Math.sin(angle), Math.cos(angle), dy }, { 0, 0, 1 } };
	}

	static double[] map(double[][] m, double x, double y) {
		// Applies only the top two rows, which is exact for the affine matrices built by view().
		return new double[] { m[0][0] * x + m[0][1] * y + m[0][2], m[1][0] * x + m[1][1] * y + m[1][2] };
	}

	static double[][] inverse(double[][] m) {
		// Inverts a rotation-plus-shift by transposing the rotation and turning the shift into
		// -Rᵀt, so it holds only for matrices made by view(); for view(0, -50, -50) the result
		// shifts by +50, +50.
		return new double[][] { { m[0][0], m[1][0], -(m[0][0] * m[0][2] + m[1][0] * m[1][2]) },
				{ m[0][1], m[1][1], -(m[0][1] * m[0][2] + m[1][1] * m[1][2]) }, { 0, 0, 1 } };
	}

	/** The star list of the frame: brightest first, x at [1], y at [2], FWHM at [18] and [19]. */
	static float[][] stars(double[][] sky, double[][] skyToFrame) {
		// Sorting by brightness before mapping keeps the list brightest first, and the filter
		// keeps only points inside the frame, so each view of the 600 x 500 sky sees a different
		// subset.
		return Arrays.stream(sky).sorted((a, b) -> Double.compare(b[2], a[2])).map(s -> map(skyToFrame, s[0], s[1]))
				.filter(p -> p[0] >= 0 && p[0] < W && p[1] >= 0 && p[1] < H).map(p -> {
					// The other 17 fields stay zero; registration is given only positions and
					// FWHM.
					float[] star = new float[20];
					star[1] = (float) p[0];
					star[2] = (float) p[1];
					star[18] = 2.5F;
					star[19] = 3.0F;
					return star;
				}).toArray(float[][]::new);
	}

	/** Light frames with these star lists in the frame list; the reference gets " REF" unless -1. */
	static void frameList(float[][][] lists, int reference, float[] weights) throws Exception {
		// on the event thread, where the last run's ImageOpenTask.done() replaces these tables too
		onEdt(() -> {
			int n = lists.length;
			// With no lists this empties the frame list, and weights may then be null because the
			// loop body never runs.
			MainFrame.fileTable = new Object[n][17];
			MainFrame.checkboxTable = new Object[n][9];
			for (int i = 0; i < n; i++) {
				// Column 10 carries the reference mark and column 12 the channel, which the
				// channel test changes to "R".
				MainFrame.fileTable[i] = new Object[] { true, TalbeVik.frameTypes[0], new File("light" + i + ".fits"), null, 60.0,
						"2024-01-01T00:00:00", null, null, null, null, i == reference ? " REF" : "", null, "L", null, new int[] { W, H }, null,
						"light" + i };
				// Column 6 true leaves the frame selected, and the star count, mean FWHM and size
				// match what the analysis would store.
				MainFrame.checkboxTable[i] = new Object[] { lists[i].length, weights[i], new float[] { 2.5F, 3.0F, 0.0F }, lists[i], W, H, true,
						null, false };
			}
			// Cleared so the run must settle on a reference from the table itself.
			MainFrame.referenceFile = null;
			return null;
		});
	}

	/** Presses 4) REGISTER in the given mode, answers its dialog if given, and waits for the end. */
	static Object[][][] register(String mode, String answer) throws Exception {
		// The star lists were written directly, so the analysis is flagged as done before the
		// controls are re-evaluated; the assertion below confirms the button is then enabled.
		StarAnalysisState.analysisDone = true;
		onEdt(() -> {
			TalbeVik.registrationModeBox.setSelectedItem(mode);
			MainWindow.updateControls();
			assertTrue(TalbeVik.registerButton.isEnabled());
			TalbeVik.registerButton.doClick();
			return null;
		});
		if (answer != null) {
			// Only when an answer is given; a run that opens no dialog would otherwise hang here.
			answerDialog(d -> find(d, AbstractButton.class, answer).doClick());
		}
		// Polls for at most 1200 × 50 ms, that is one minute.
		for (int i = 0; i < 1200 && !Registration.finished; i++) {
			Thread.sleep(50);
		}
		assertTrue(Registration.finished);
		assertEquals("4) REGISTER", TalbeVik.registerButton.getText());
		// Indexed as [frame row][0][column].
		return MainFrame.registeredImages;
	}

	static Object[][][] register(String mode) throws Exception {
		Object[][][] results = register(mode, null);
		// Callers of this overload expect a successful run.
		assertFalse(Registration.failed);
		return results;
	}

	/** The forward model of a row maps frame points where frameToReference does, within px. */
	static void assertModel(Object[] row, double[][] frameToReference, double px) {
		// Element 4 of column 8 is the 3x3 forward model from frame to reference.
		double[][] h = (double[][]) ((Object[]) row[8])[4];
		for (double[] p : new double[][] { { 0, 0 }, { W, 0 }, { 0, H }, { W, H }, { W / 2.0, H / 2.0 } }) {
			// Projective division; w is 1 for an affine model.
			double w = h[2][0] * p[0] + h[2][1] * p[1] + h[2][2];
			double[] expected = map(frameToReference, p[0], p[1]);
			assertEquals(expected[0], (h[0][0] * p[0] + h[0][1] * p[1] + h[0][2]) / w, px);
			assertEquals(expected[1], (h[1][0] * p[0] + h[1][1] * p[1] + h[1][2]) / w, px);
		}
	}

	static double[][] times(double[][] a, double[][] b) {
		double[][] c = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					c[i][j] += a[i][k] * b[k][j];
				}
			}
		}
		return c;
	}

	@Test
	void normalModeRegistersToTheMarkedReferenceAndMarksAForeignFrame() throws Exception {
		double[][] sky = sky(160, 600, 500, 1);
		// Frame 1 will be the reference, so the other two frames differ from it by small turns and
		// shifts of 10 to 30 px.
		double[][][] views = { view(0.02, -40, -30), view(0, -50, -50), view(-0.03, -70, -40) };
		float[][][] lists = new float[4][][];
		for (int i = 0; i < 3; i++) {
			lists[i] = stars(sky, views[i]);
		}
		// A frame from an unrelated sky, seen like frame 1, so none of its stars correspond to the
		// others.
		lists[3] = stars(sky(160, 600, 500, 2), views[1]);
		// The marked reference has the lowest weight, so passing here shows that the " REF" mark,
		// and not the weight, chooses it.
		frameList(lists, 1, new float[] { 1.0F, 0.5F, 1.0F, 1.0F });
		Object[][][] results = register(TalbeVik.registrationModes[0]);
		assertEquals(new File("light1.fits"), MainFrame.referenceFile);
		assertEquals("ref", results[1][0][5]);
		for (int i : new int[] { 0, 2 }) {
			Object[] row = results[i][0];
			assertEquals(true, row[4]);
			assertTrue(((Number) row[10]).doubleValue() < 0.5);
			assertTrue((Integer) row[11] >= 30);
			// Frame point to sky through inverse(views[i]), then sky to reference frame through
			// views[1].
			assertModel(row, times(views[1], inverse(views[i])), 0.05);
			assertSame(row, ResultStore.get(new File("light" + i + ".fits")));
		}
		assertEquals(false, results[3][0][4]);
		// The unmatched frame is left unregistered and gets -1 in column 12.
		assertEquals(-1.0F, results[3][0][12]);
		waitFor(() -> onEdt(() -> TalbeVik.logArea.getText().contains("4) REGISTER: 3 of 4 light frames registered to light1.fits")));
	}

	@Test
	void loadedLightsAnalysedAndRegisteredGiveTheirShifts() throws Exception {
		double[][] sky = sky(150, 600, 500, 9);
		// Fractional shifts check sub-pixel accuracy after real star detection.
		double[][][] views = { view(0, -50, -50), view(0.01, -38.4, -61.7), view(-0.02, -63.2, -40.5) };
		File dir = Files.createTempDirectory("chain").toFile();
		File[] lights = new File[3];
		for (int i = 0; i < 3; i++) {
			double[][] skyToFrame = views[i];
			lights[i] = new File(dir, "chain" + i + ".png");
			// Renders the stars into PNGs with amplitudes between 0.05 and 0.55 and a FWHM of 3.
			StarAnalysisTest.frame(lights[i], W, H, i, Arrays.stream(sky).map(s -> {
				double[] p = map(skyToFrame, s[0], s[1]);
				return new double[] { p[0], p[1], 0.05 + 0.5 * s[2] };
			}).toList(), 3, 3);
		}
		frameList(new float[0][][], -1, null);
		FrameListTest.loadControl("load light", lights);
		onEdt(() -> {
			TalbeVik.analyseStarsButton.doClick();
			return null;
		});
		waitFor(() -> StarAnalysisState.analysisDone && StarAnalysisWorker.done);
		Object[][][] results = register(TalbeVik.registrationModes[0]);
		// The program picks the reference here, so the expected models are built relative to
		// whichever frame it chose.
		int reference = Arrays.asList(lights).indexOf(MainFrame.referenceFile);
		for (int i = 0; i < 3; i++) {
			assertEquals(true, results[FrameListTest.row(lights[i])][0][4]);
			// A looser 0.2 px, because positions now come from measured pixels rather than exact
			// lists.
			assertModel(results[FrameListTest.row(lights[i])][0], times(views[reference], inverse(views[i])), 0.2);
		}
		assertEquals("ref", onEdt(() -> MainFrame.frameListTable.getValueAt(FrameListTest.row(lights[reference]), 12)));
	}

	@Test
	void failedFramesOfferAReferenceOfTheNextChannelAndKeepTheBetterRun() throws Exception {
		double[][] first = sky(160, 600, 500, 5);
		double[][] second = sky(160, 600, 500, 6);
		// Frame 0 has the highest weight but shares no stars with frames 1 and 2, which see the
		// second sky.
		frameList(new float[][][] { stars(first, view(0, -20, -20)), stars(second, view(0, -20, -20)), stars(second, view(0.02, -40, -30)) }, -1,
				new float[] { 2.0F, 1.0F, 1.0F });
		MainFrame.fileTable[2][12] = "R";
		// "Yes" accepts the offered reference of the other channel, and the checks below expect
		// the run that registered frame 1 to frame 2 to be kept.
		Object[][][] results = register(TalbeVik.registrationModes[0], "Yes");
		assertFalse(Registration.failed);
		assertEquals(new File("light2.fits"), MainFrame.referenceFile);
		assertEquals(true, results[1][0][4]);
		assertEquals(false, results[0][0][4]);
	}

	@Test
	void noFrameToReferenceStopsWithoutTheFailureHelp() throws Exception {
		frameList(new float[][][] { stars(sky(50, 600, 500, 7), view(0, 0, 0)) }, -1, new float[] { 1.0F });
		// With the only frame deselected, no frame can serve as reference.
		MainFrame.checkboxTable[0][6] = false;
		// Cleared so the null check below shows that the failed run stored nothing.
		MainFrame.registeredImages = null;
		// the help, a modal dialog, would hold the run's end
		register(TalbeVik.registrationModes[0], null);
		assertTrue(Registration.failed);
		assertNull(MainFrame.registeredImages);
	}

	@Test
	void mosaicLinksEveryFrameThroughItsOverlaps() throws Exception {
		// Frame i covers sky x from about 350i to 350i+500, so neighbours overlap by about 150 px
		// while frames 0 and 3 share nothing and must be linked through 1 and 2.
		double[][] sky = sky(500, 1550, 420, 3);
		double[][][] views = new double[4][][];
		float[][][] lists = new float[4][][];
		for (int i = 0; i < 4; i++) {
			views[i] = view(0.01 * i, -350 * i, -10 + 3 * i);
			lists[i] = stars(sky, views[i]);
		}
		frameList(lists, -1, new float[] { 2.0F, 1.0F, 1.0F, 1.0F });
		Object[][][] results = register(TalbeVik.registrationModes[1]);
		assertEquals(new File("light0.fits"), MainFrame.referenceFile);
		for (int i = 1; i < 4; i++) {
			assertEquals(true, results[i][0][4]);
			// Column 15 names the frame each one was linked through, which is its left neighbour.
			assertEquals(new File("light" + (i - 1) + ".fits"), results[i][0][15]);
			assertModel(results[i][0], times(views[0], inverse(views[i])), 0.05);
		}
	}

	@Test
	void noRegistrationGivesEveryFrameTheIdentity() throws Exception {
		double[][] sky = sky(100, 600, 500, 4);
		// Frame 1 carries the higher weight and is expected to become the reference.
		frameList(new float[][][] { stars(sky, view(0, 0, 0)), stars(sky, view(0.1, -20, 0)) }, -1, new float[] { 1.0F, 2.0F });
		Object[][][] results = register(TalbeVik.registrationModes[3]);
		assertEquals(new File("light1.fits"), MainFrame.referenceFile);
		for (Object[][] row : results) {
			assertEquals(true, row[0][4]);
			assertEquals("N/A", row[0][5]);
			assertEquals(0, row[0][10]);
			// First row of an identity matrix, whatever turn and shift the frame had.
			assertArrayEquals(new double[] { 1, 0, 0 }, ((double[][]) ((Object[]) row[0][8])[4])[0]);
		}
	}

	@Test
	void registerToggleAsksBeforeDroppingResults() throws Exception {
		Object[][][] results = new Object[1][1][16];
		MainFrame.registeredImages = results;
		// The confirmation is modal, so the click is queued rather than run through onEdt, which
		// would block on it.
		javax.swing.SwingUtilities.invokeLater(() -> TalbeVik.registerCheckBox.doClick());
		answerDialog(d -> find(d, AbstractButton.class, "No").doClick());
		waitFor(() -> onEdt(() -> !TalbeVik.registerCheckBox.isSelected()));
		assertSame(results, MainFrame.registeredImages);
		assertTrue(TalbeVik.registrationModeBox.isEnabled());

		javax.swing.SwingUtilities.invokeLater(() -> TalbeVik.registerCheckBox.doClick());
		// "Yes" drops the results and disables the mode box and the register button, while the box
		// stays ticked.
		answerDialog(d -> find(d, AbstractButton.class, "Yes").doClick());
		waitFor(() -> MainFrame.registeredImages == null);
		waitFor(() -> onEdt(() -> !TalbeVik.registrationModeBox.isEnabled() && !TalbeVik.registerButton.isEnabled()));
		assertTrue(TalbeVik.registerCheckBox.isSelected());

		onEdt(() -> {
			TalbeVik.registerCheckBox.doClick();
			return null;
		});
		assertTrue(TalbeVik.registrationModeBox.isEnabled() && TalbeVik.sameCameraCheckBox.isEnabled());
	}

	@Test
	void workDirectoryCancelKeepsTheResults() throws Exception {
		Object[][][] results = new Object[1][1][16], normalized = new Object[1][1][1];
		MainFrame.registeredImages = results;
		MainFrame.normalizedImages = normalized;
		MainWindow.workDir = null;
		// The flag is set with no directory, so the cancel below must clear it and leave both
		// result sets in place.
		MainWindow.workDirSet = true;
		javax.swing.SwingUtilities.invokeLater(() -> TalbeVik.workDirButton.doClick());
		answerDialog(d -> find(d, javax.swing.JFileChooser.class, null).cancelSelection());
		waitFor(() -> onEdt(() -> !MainWindow.workDirSet));
		assertSame(results, onEdt(() -> MainFrame.registeredImages));
		assertSame(normalized, MainFrame.normalizedImages);
	}

	@Test
	void normalizeToggleAsksBeforeDroppingResults() throws Exception {
		Object[][][] normalized = new Object[1][1][1];
		MainFrame.normalizedImages = normalized;
		// Same pattern as the register toggle: "No" keeps the results, "Yes" drops them and
		// disables the affected controls.
		javax.swing.SwingUtilities.invokeLater(() -> TalbeVik.normalizeCheckBox.doClick());
		answerDialog(d -> find(d, AbstractButton.class, "No").doClick());
		waitFor(() -> onEdt(() -> !TalbeVik.normalizeCheckBox.isSelected()));
		assertSame(normalized, MainFrame.normalizedImages);

		javax.swing.SwingUtilities.invokeLater(() -> TalbeVik.normalizeCheckBox.doClick());
		answerDialog(d -> find(d, AbstractButton.class, "Yes").doClick());
		waitFor(() -> MainFrame.normalizedImages == null);
		waitFor(() -> onEdt(() -> !TalbeVik.normalizeAffected1.isEnabled() && !TalbeVik.normalizeAffected4.isEnabled()));

		onEdt(() -> {
			TalbeVik.normalizeCheckBox.doClick();
			return null;
		});
		assertTrue(TalbeVik.normalizeAffected2.isEnabled() && TalbeVik.normalizeAffected3.isEnabled());
	}

	@Test
	void orientationWaitsForTheRegisteredFrames() throws Exception {
		JSlider rotate = (JSlider) TalbeVik.enableTarget1;
		// With the references not ready, the press only records the request and the slider value
		// stays the same.
		TalbeVik.referencesReady = false;
		MainWindow.orientationRequested = false;
		int before = onEdt(() -> {
			TalbeVik.orientationButton.doClick();
			return rotate.getValue();
		});
		assertTrue(MainWindow.orientationRequested);
		TalbeVik.referencesReady = true;
		TalbeVik.lightsReady = true;
		onEdt(() -> {
			TalbeVik.orientationButton.doClick();
			return null;
		});
		// Turns by 90 and wraps past 180 by subtracting 270, keeping the value within -180 to 180;
		// for example, 120 becomes -150.
		assertEquals(before + 90 > 180 ? before - 270 : before + 90, rotate.getValue());
		MainWindow.orientationRequested = false;
	}
}
