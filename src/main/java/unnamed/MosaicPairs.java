package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Picks the frame pairs of a mosaic's camera calibration: each frame's count pairs with the most
 * matched stars, with all their stars. Gives rows {Integer a, Integer b, int[] star indices} in
 * the order of the edges {a, b, matches}, or null without edges.
 */
public class MosaicPairs {

	public static Object[][] select(final int[][] edges, final int count) {
		if (edges.length == 0) {
			return null;
		}
		Integer[] order = IntStream.range(0, edges.length).boxed().toArray(Integer[]::new);
		Arrays.sort(order, (e, f) -> Integer.compare(edges[f][2], edges[e][2]));
		int frames = 0;
		for (int[] edge : edges) {
			frames = Math.max(frames, Math.max(edge[0], edge[1]) + 1);
		}
		int[] taken = new int[frames];
		boolean[] chosen = new boolean[edges.length];
		for (int e : order) {
			if (taken[edges[e][0]] < count || taken[edges[e][1]] < count) {
				chosen[e] = true;
				taken[edges[e][0]]++;
				taken[edges[e][1]]++;
			}
		}
		List<Object[]> pairs = new ArrayList<>();
		for (int e = 0; e < edges.length; e++) {
			if (chosen[e]) {
				pairs.add(new Object[] { edges[e][0], edges[e][1], IntStream.range(0, edges[e][2]).toArray() });
			}
		}
		return pairs.toArray(new Object[0][]);
	}
}
