package unnamed;

import java.io.File;
import java.io.IOException;

/** Reports a file that could not be read or written. */
public class IOErrorReporter {

	public static void report(IOException e, File file) {
		ErrorReporter.report(e, "could not write " + file.getPath());
	}
}
