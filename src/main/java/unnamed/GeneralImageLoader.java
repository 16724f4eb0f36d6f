package unnamed;

import java.io.File;

import javax.swing.SwingWorker;

/**
 * Placeholder for merge: the loader of one frame into image data belongs to the frame-loading
 * step. This holds only the 56-argument constructor RegistrationWorker calls and the members it
 * reads; it loads nothing.
 */
public class GeneralImageLoader extends SwingWorker<Object[], Void> {

	final File file;

	public GeneralImageLoader(String title, String mode, boolean a2, File file, String a4, String a5, double a6, boolean a7,
			String a8, String a9, boolean a10, boolean a11, boolean hasFlat, File flatFile, String flatInfo,
			boolean hasBadPixelMap, File badPixelMapFile, String badPixelMapInfo, boolean hasDark, File darkFile,
			String darkInfo, boolean hasFlatDark, File flatDarkFile, String flatDarkInfo, boolean register,
			Object[][][] registrationResults, int frameIndex, Object a27, String a28, Object a29, boolean a30, boolean a31,
			boolean a32, double a33, double a34, Object a35, boolean a36, Object settings, String composeMode,
			String stretchMode, String colorMode, String compositionAction, boolean a42, double a43, String frameType,
			boolean flatNormalized, double[] flatWhiteBalance, boolean a47, boolean a48, boolean a49, boolean a50,
			double a51, boolean a52, double a53, boolean a54, double a55) {
		this.file = file;
	}

	@Override
	protected Object[] doInBackground() {
		return null;
	}

	public boolean isCalibrated() {
		return false;
	}

	public File getFile() {
		return file;
	}
}
