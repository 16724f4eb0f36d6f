package unnamed;

import java.io.File;

import nom.tam.fits.FitsException;

/** Reports a FITS file whose data or header could not be built or written. */
public class FitsErrorReporter {

	public static void report(FitsException e, File file) {
		ErrorReporter.report(e, "FITS error in " + file.getPath());
	}
}
