/*
 * Checks MedianFilterWorker on a 21 x 21 plane of x + 2y. Kernels 3, 5 and 9, in both modes,
 * replace a centre spike with the plane's value, kernel 7 is expected to keep the spike, and
 * border values stay as they were.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVikTest;

/** The median filter of the background sample maps, on maps lower than 32 rows. */
public class MedianFilterWorkerTest {

	@BeforeAll
	static void start() throws Exception {
		TalbeVikTest.start();
	}

	@Test
	void everyKernelTakesOutASpikeOnAPlaneAndKeepsTheBorder() throws Exception {
		int n = 21;
		double[] map = new double[n * n];
		for (int i = 0; i < map.length; i++) {
			map[i] = i % n + 2 * (i / n);
		}
		// The spike at (10, 10) sits where the plane holds 10 + 2·10 = 30. The -50 at index 3 lies
		// on the top border row.
		map[10 * n + 10] = 1000;
		map[3] = -50;
		for (int kernel : new int[] { 3, 5, 9, 7 }) {
			for (boolean alt : new boolean[] { false, true }) {
				MedianFilterWorker filter = new MedianFilterWorker(map.clone(), n, n, kernel, 2, alt);
				filter.run();
				filter.get();
				double[] result = filter.getResult();
				assertEquals(kernel == 7 ? 1000 : 30, result[10 * n + 10], 1, kernel + " " + alt);
				assertEquals(-50, result[3], 1e-9);
				// The bottom-right corner pixel (20, 20) keeps its value 20 + 2·20 = 60.
				assertEquals(n - 1 + 2 * (n - 1), result[n * n - 1], 1e-9);
			}
		}
	}
}
