package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The registration results the frame list shows, by frame file: the result row of each frame
 * (registered flag in slot 4, "error - matches" in 5, error and match count in 10 and 11, quality
 * score, FWHM and star count in 12 to 14).
 */
public class ResultStore {

	static final Map<File, Object[]> results = new HashMap<>();

	static synchronized void store(final Object[][][] registered) {
		results.clear();
		for (int i = 0; i < registered.length; i++) {
			results.put((File) MainFrame.fileTable[i][2], registered[i][0]);
		}
	}

	/** The result row of a frame, or null when it has none. */
	public static synchronized Object[] get(final File file) {
		return results.get(file);
	}

	public static synchronized void clear() {
		results.clear();
	}
}
