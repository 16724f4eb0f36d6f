package unnamed;

import java.io.File;
import java.util.Locale;

/**
 * File names: the name without its extension, and the type label ImageLoader reads a file by,
 * taken from the extension.
 */
public class FileNameUtil {

	/** "M31.fits" gives "M31"; a name without a dot stays whole. */
	public static String getBaseName(String name) {
		name = new File(name).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String getBaseName(File file) {
		return getBaseName(file.getName());
	}

	/** The type label of ImageLoader.loadImage for the file's extension. */
	public static String getImageType(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		String extension = name.substring(name.lastIndexOf('.') + 1);
		return switch (extension) {
			case "fits", "fit", "fts" -> "FITS image";
			case "tif", "tiff" -> "TIFF image";
			case "cr2" -> "Canon CR2 image";
			case "cr3" -> "Canon CR3 image";
			case "nef" -> "Nikon NEF image";
			case "arw" -> "Sony ARW image";
			case "dng" -> "Adobe DNG image";
			case "pef" -> "Pentax PEF image";
			case "orf" -> "Olympus ORF image";
			case "rwl" -> "Leica RWL image";
			case "rw2" -> "Panasonic RW2 image";
			case "fff" -> "Hasselblad FFF image";
			case "3fr" -> "Hasselblad 3FR image";
			case "raf" -> "Fujifilm RAF image";
			case "crw", "nrw", "srw", "sr2", "srf", "mrw", "kdc", "dcr", "erf", "mef", "mos", "iiq", "x3f", "raw" -> "RAW image";
			case "jpg", "jpeg" -> "JPEG image";
			case "png" -> "PNG image";
			default -> "unsupported image";
		};
	}
}
