/*
 * Builds star lists by projecting one fixed random sky through rotated pinhole cameras and a
 * radial lens term, loads them as frames and drives registration through the program's controls.
 * Each test sets options on the event thread, runs registration and checks the result rows. The
 * checks cover the error falling with distortion correction, fitted coefficients that undo and
 * redo the lens, a saved profile feeding the calibrated projective model, and fitted rotations
 * matching the known turns between cameras. The options changed here are reset after every test,
 * and the profile file in the user's home is restored after the test that writes it.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.RegistrationTest.*;
import static talbeVik.TalbeVikTest.*;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.CameraProfileReader;
import unnamed.RadialUndistortion;
import unnamed.RotationMatrices;

/**
 * 4) REGISTER with the distortion correction, the calibrated projective model and camera profiles,
 * on star lists made by pinhole cameras of known focal length turned on the sky, seen through a
 * known radial lens distortion.
 */
public class DistortionTest {

	/**
	 * CX, CY is the image centre and RADIUS the distance from centre to corner, so the r² in
	 * distort is 1 at a corner.
	 */
	static final double CX = W / 2, CY = H / 2, RADIUS = Math.hypot(W / 2.0, H / 2.0);

	@BeforeAll
	static void startProgram() throws Exception {
		TalbeVikTest.start();
	}

	/**
	 * Puts the first distortion and projection model back and turns correction off, so each test
	 * starts from the same choices whatever order JUnit runs them in.
	 */
	@AfterEach
	void defaultOptions() throws Exception {
		onEdt(() -> {
			TalbeVik.distortionModelComboBox.setSelectedIndex(0);
			TalbeVik.projectionModelBox.setSelectedIndex(0);
			TalbeVik.distortionCorrectionCheckBox.setSelected(false);
			return null;
		});
	}

	/** Star directions all over the sky, brightest first. */
	static double[][] stars(int n) {
		// The fixed seed gives the same sky on every call, so frames built from separate
		// stars(6000) calls share their stars.
		Random random = new Random(11);
		double[][] stars = new double[n][];
		for (int i = 0; i < n; i++) {
			// A uniform z in [-1, 1] with a uniform azimuth spreads the directions evenly over the
			// unit sphere, and each vector has length 1.
			double z = 2 * random.nextDouble() - 1;
			double a = 2 * Math.PI * random.nextDouble();
			stars[i] = new double[] { Math.sqrt(1 - z * z) * Math.cos(a), Math.sqrt(1 - z * z) * Math.sin(a), z };
		}
		return stars;
	}

	/** The ideal pixel of a direction for a camera turned by rotation, or null behind it. */
	static double[] ideal(double f, double[][] rotation, double[] d) {
		double[] c = new double[3];
		for (int r = 0; r < 3; r++) {
			// Camera coordinates are the rotation matrix times the direction.
			c[r] = rotation[r][0] * d[0] + rotation[r][1] * d[1] + rotation[r][2] * d[2];
		}
		// A direction with c[2] <= 0 lies at or behind the image plane and gives null; others
		// project with focal length f about the centre, e.g. c = (0.1, 0, 1) with f = 500 lands 50
		// pixels right of CX.
		return c[2] <= 0 ? null : new double[] { f * c[0] / c[2] + CX, f * c[1] / c[2] + CY };
	}

	/** The lens moves a pixel outward by k·r² of its distance to the centre (r in corner distances). */
	static double[] distort(double[] p, double k) {
		// Example: with k = 0.02 a corner pixel has r² = 1 and s = 1.02, so it moves 2% further
		// from the centre; the centre itself stays put.
		double s = 1 + k * (Math.pow(p[0] - CX, 2) + Math.pow(p[1] - CY, 2)) / (RADIUS * RADIUS);
		return new double[] { CX + (p[0] - CX) * s, CY + (p[1] - CY) * s };
	}

	/**
	 * Each sky direction becomes one star of a frame list: it is projected, distorted by k and
	 * kept only if it falls inside the W by H image, so stars keep the sky's order.
	 */
	static float[][] frame(double[][] stars, double f, double[][] rotation, double k) {
		List<float[]> list = new ArrayList<>();
		for (double[] d : stars) {
			double[] p = ideal(f, rotation, d);
			if (p != null) {
				p = distort(p, k);
				if (p[0] >= 0 && p[0] < W && p[1] >= 0 && p[1] < H) {
					// Each star is a 20-float record with x in slot 1 and y in slot 2; slots 18
					// and 19 get fixed values and the rest stay 0.
					float[] star = new float[20];
					star[1] = (float) p[0];
					star[2] = (float) p[1];
					star[18] = 2.5F;
					star[19] = 3.0F;
					list.add(star);
				}
			}
		}
		return list.toArray(new float[0][]);
	}

	/** Presses 4) REGISTER in the mode and gives the camera profile dialog its answer. */
	static Object[][][] register(String mode, Consumer<JDialog> answer) throws Exception {
		// Registration runs on a pool thread because it opens the modal profile dialog and would
		// block this one; answerDialog then checks the dialog's title here and passes it to
		// answer, and run.get waits for the rows, rethrowing any failure wrapped.
		CompletableFuture<Object[][][]> run = CompletableFuture.supplyAsync(() -> {
			try {
				return RegistrationTest.register(mode);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answerDialog(d -> {
			assertEquals("Create camera profile", d.getTitle());
			answer.accept(d);
		});
		return run.get();
	}

	/**
	 * Depth-first, every JTextField under c is appended to found in component order; the search
	 * does not descend into text fields themselves.
	 */
	static List<JTextField> fields(Container c, List<JTextField> found) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				found.add((JTextField) child);
			} else if (child instanceof Container) {
				fields((Container) child, found);
			}
		}
		return found;
	}

	static double[][] transpose(double[][] m) {
		return new double[][] { { m[0][0], m[1][0], m[2][0] }, { m[0][1], m[1][1], m[2][1] }, { m[0][2], m[1][2], m[2][2] } };
	}

	/** The calibrated model of the row turns frame rays onto reference rays as rotation does. */
	static void assertRotation(Object[] row, double[][] rotation, double tolerance) {
		// The fitted rotation is element 10 of the model array at index 8 of the row, and each of
		// its three rows must match rotation within tolerance.
		double[][] fitted = (double[][]) ((Object[]) row[8])[10];
		for (int r = 0; r < 3; r++) {
			assertArrayEquals(rotation[r], fitted[r], tolerance);
		}
	}

	@Test
	void distortionCorrectionLowersTheErrorAndItsProfileServesTheCalibratedModel() throws Exception {
		// The test writes a camera profile, so the file is read first and written back in finally,
		// then the model choices are reloaded on the event thread so later tests see the old list.
		Path profiles = Path.of(System.getProperty("user.home"), "APP-cameraProfiles.txt");
		String saved = Files.readString(profiles);
		try {
			correctAndSaveAProfile();
		} finally {
			Files.writeString(profiles, saved);
			onEdt(() -> {
				CameraProfileReader.updateModelChoices();
				return null;
			});
		}
	}

	void correctAndSaveAProfile() throws Exception {
		double[][] sky = stars(6000);
		// Four close turns keep every frame overlapping reference frame 0; all share focal length
		// 500 and lens k = 0.02.
		double[][][] turns = { RotationMatrices.toMatrix(new double[] { 0.8, 0.3, 0.1 }),
				RotationMatrices.toMatrix(new double[] { 0.8, 0.35, 0.12 }), RotationMatrices.toMatrix(new double[] { 0.76, 0.3, 0.08 }),
				RotationMatrices.toMatrix(new double[] { 0.83, 0.26, 0.1 }) };
		float[][][] lists = new float[4][][];
		for (int i = 0; i < 4; i++) {
			lists[i] = frame(sky, 500, turns[i], 0.02);
		}
		frameList(lists, 0, new float[] { 1, 1, 1, 1 });
		// A plain run without correction; index 10 of each non-reference frame's first row is the
		// figure the corrected run must bring below a third.
		Object[][][] plain = RegistrationTest.register(TalbeVik.registrationModes[0]);
		double[] before = new double[4];
		for (int i = 1; i < 4; i++) {
			before[i] = ((Number) plain[i][0][10]).doubleValue();
		}

		onEdt(() -> {
			TalbeVik.distortionCorrectionCheckBox.setSelected(true);
			return null;
		});
		// With correction on, the run asks for a profile; the dialog's first two text fields take
		// the camera and lens names before OK saves it.
		Object[][][] corrected = register(TalbeVik.registrationModes[0], d -> {
			List<JTextField> names = fields(d, new ArrayList<>());
			names.get(0).setText("Test Cam");
			names.get(1).setText("TestLens");
			find(d, AbstractButton.class, "OK").doClick();
		});
		// The fitted coefficients are element 3 of frame 1's model; indices 0 to 9 are used to
		// undistort and 10 to 19 below as the inverse.
		double[] coefficients = (double[]) ((Object[]) corrected[1][0][8])[3];
		for (int i = 1; i < 4; i++) {
			assertTrue(((Number) corrected[i][0][10]).doubleValue() < before[i] / 3);
		}
		assertTrue(onEdt(() -> TalbeVik.logArea.getText().contains("Multiple View no DDC all frames combined RMS")));
		// the fitted model undoes the lens: distorted pixels go back where the camera put them
		List<double[]> truth = new ArrayList<>();
		for (double[] d : sky) {
			double[] p = ideal(500, turns[1], d);
			// Ground truth is the ideal pixels of frame 1 strictly inside the image.
			if (p != null && p[0] > 0 && p[0] < W && p[1] > 0 && p[1] < H) {
				truth.add(p);
			}
		}
		// Each truth pixel is distorted, then undistorted in place, and should land back on truth.
		double[][] undone = truth.stream().map(p -> distort(p, 0.02)).toArray(double[][]::new);
		RadialUndistortion.undistort(coefficients, undone, undone);
		// and the inverse half takes them back to where the lens put them
		double[][] redone = truth.stream().map(double[]::clone).toArray(double[][]::new);
		RadialUndistortion.undistort(java.util.Arrays.copyOfRange(coefficients, 10, 20), redone, redone);
		// worst is the largest pixel miss over both directions, and 0.05 pixels must bound it.
		double worst = 0;
		for (int i = 0; i < undone.length; i++) {
			worst = Math.max(worst, Math.hypot(undone[i][0] - truth.get(i)[0], undone[i][1] - truth.get(i)[1]));
			double[] lens = distort(truth.get(i), 0.02);
			worst = Math.max(worst, Math.hypot(redone[i][0] - lens[0], redone[i][1] - lens[1]));
		}
		assertTrue(worst < 0.05);

		// the saved profile is offered in both combos and serves the next registration
		waitFor(() -> onEdt(() -> "TestCam TestLens".equals(TalbeVik.cameraProfileComboBox.getItemAt(2))
				&& "TestCam TestLens".equals(TalbeVik.distortionModelComboBox.getItemAt(2))));
		// The combos offer the saved profile as "TestCam TestLens", without the space typed in
		// "Test Cam"; correction goes off and that profile with the second projection model is
		// chosen, so this run uses the stored coefficients instead of fitting new ones.
		onEdt(() -> {
			TalbeVik.distortionCorrectionCheckBox.setSelected(false);
			TalbeVik.distortionModelComboBox.setSelectedIndex(2);
			TalbeVik.projectionModelBox.setSelectedItem(TalbeVik.projectionModels[1]);
			return null;
		});
		Object[][][] calibrated = RegistrationTest.register(TalbeVik.registrationModes[0]);
		Object[] profile = CameraProfileReader.loadProfile("TestCam TestLens");
		// The profile read back holds exactly the coefficients fitted above.
		assertArrayEquals(coefficients, (double[]) profile[1]);
		for (int i = 1; i < 4; i++) {
			Object[] model = (Object[]) calibrated[i][0][8];
			assertEquals("calibratedProjective radialUndistortion undistortionTransformation", model[0]);
			assertArrayEquals((double[]) profile[1], (double[]) model[3]);
			// The first row of the model's element 8 must equal the first row of the profile's
			// element 0.
			assertArrayEquals(((double[][]) profile[0])[0], ((double[][]) model[8])[0]);
			// Expected rotation R0·Riᵀ: a ray c in camera i has sky direction Riᵀc, which camera 0
			// sees as R0·Riᵀ·c.
			assertRotation(calibrated[i][0], RegistrationTest.times(turns[0], transpose(turns[i])), 1e-4);
		}
	}

	@Test
	void oneLightWithDistortionCorrectionOffersNoProfile() throws Exception {
		// One light frame only, with correction on; the test passes when registration returns
		// without any dialog being answered.
		frameList(new float[][][] { frame(stars(6000), 500, RotationMatrices.toMatrix(new double[] { 0.8, 0.3, 0.1 }), 0.02) }, 0, new float[] { 1 });
		onEdt(() -> {
			TalbeVik.distortionCorrectionCheckBox.setSelected(true);
			return null;
		});
		// the profile dialog, modal, would hold the run's end
		RegistrationTest.register(TalbeVik.registrationModes[0]);
	}

	@Test
	void calibratedMosaicRecoversTheTurnsBetweenItsFrames() throws Exception {
		double[][] sky = stars(6000);
		double[][][] turns = new double[3][][];
		float[][][] lists = new float[3][][];
		for (int i = 0; i < 3; i++) {
			// Three turns whose second angle steps by 0.35, seen with focal length 700 and lens k
			// = 0.01.
			turns[i] = RotationMatrices.toMatrix(new double[] { 0.1, 0.35 * i - 1.0, 0.02 * i });
			lists[i] = frame(sky, 700, turns[i], 0.01);
		}
		frameList(lists, 0, new float[] { 1, 1, 1 });
		onEdt(() -> {
			TalbeVik.distortionCorrectionCheckBox.setSelected(true);
			TalbeVik.projectionModelBox.setSelectedItem(TalbeVik.projectionModels[1]);
			return null;
		});
		// Registration mode 1 with correction on; Cancel closes the profile dialog without saving,
		// and each non-reference row must hold true at index 4 and give the right rotation.
		Object[][][] results = register(TalbeVik.registrationModes[1], d -> find(d, AbstractButton.class, "Cancel").doClick());
		for (int i = 1; i < 3; i++) {
			assertEquals(true, results[i][0][4]);
			assertRotation(results[i][0], RegistrationTest.times(turns[0], transpose(turns[i])), 1e-4);
		}
	}

	@Test
	void calibratedModelWithoutProfileOrCorrectionCalibratesTheCameras() throws Exception {
		double[][] sky = stars(6000);
		double[][][] turns = { RotationMatrices.toMatrix(new double[] { 0.8, 0.3, 0.1 }),
				RotationMatrices.toMatrix(new double[] { 0.86, 0.3, 0.1 }), RotationMatrices.toMatrix(new double[] { 0.8, 0.24, 0.15 }) };
		float[][][] lists = new float[3][][];
		for (int i = 0; i < 3; i++) {
			// k = 0 gives undistorted frames, so with correction off and no profile chosen the
			// calibrated model alone must find the rotations.
			lists[i] = frame(sky, 500, turns[i], 0.0);
		}
		frameList(lists, 0, new float[] { 1, 1, 1 });
		onEdt(() -> {
			TalbeVik.projectionModelBox.setSelectedItem(TalbeVik.projectionModels[1]);
			return null;
		});
		Object[][][] results = RegistrationTest.register(TalbeVik.registrationModes[0]);
		for (int i = 1; i < 3; i++) {
			assertRotation(results[i][0], RegistrationTest.times(turns[0], transpose(turns[i])), 1e-4);
		}
	}
}
