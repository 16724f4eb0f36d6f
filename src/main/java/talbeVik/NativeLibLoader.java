/*
 * Copies native libraries packaged as class-path resources into a new folder under java.io.tmpdir
 * and loads each with System.load. The set of libraries is chosen by substrings of
 * TalbeVik.osName: one converter library for Windows, and libraw, iconv and the converter for
 * Linux or macOS. loadLibraries is the entry point; it starts TalbeVik.log afresh and calls
 * extractAndLoadSingle or extractAndLoadAll. Those helpers append a result line per library and
 * store each File and absolute path in TalbeVik's static fields. The folder name is a fixed prefix
 * plus randomSuffix.
 */
package talbeVik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts the bundled native libraries for the current OS into a fresh folder under
 * java.io.tmpdir and loads them. Progress and errors are appended to TalbeVik.log, and
 * the outcome is recorded in TalbeVik.libLoaded.
 */
public class NativeLibLoader {
	
	protected static void loadLibraries() {

		// Plain assignment rather than +=, so each call replaces any earlier log text with this
		// run's messages.
		TalbeVik.log = "LibRaw 2021-10 snapshot" + " : trying to load library " + "LibRaw 2021-10 snapshot" + System.lineSeparator();
		TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : for raw conversion of camera RAW files (Canon, Nikon, Sony, etc...)" + System.lineSeparator();

		// The checks run in this order and the first match wins; a name matching none of the three
		// extracts and loads nothing.
		if (TalbeVik.osName.contains("win")) {
			TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : Windows OS detected"+ System.lineSeparator();
			extractAndLoadSingle ("resources/libRawConverter.dll" , "AstroPPLib", "libRawConverter.dll");
		} else if (TalbeVik.osName.contains("lin")) {
			TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : Linux OS detected"+ System.lineSeparator();
			extractAndLoadAll ("resources/libiconv.so.2.6.1", "libiconv.so.2.6.1", "resources/libRawConverter.so",  "libRawConverter.so", "resources/libraw.so.22.0.0",  "libraw.so.22.0.0", "AstroPPLib");
	    } else if (TalbeVik.osName.contains("mac") || TalbeVik.osName.contains("osx")) {
	    	TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : MacOS detected"+ System.lineSeparator();
			extractAndLoadAll ("resources/libiconv.2.dylib", "libiconv.2.dylib", "resources/libRawConverter.jnilib",  "libRawConverter.jnilib", "resources/libraw.22.dylib",  "libraw.22.dylib", "AstroPPLib");
		}
		// Reads the flag as the helper last left it; if no branch ran, its value comes from
		// outside this class.
		if (!TalbeVik.libLoaded) {
			TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " loading failed... " + System.lineSeparator();
		}
	}
	
	/**
	 * Builds 6 characters, each drawn from the 52-character alphabet. Math.random() lies in [0,
	 * 1), so the index floor(52 * r) is always 0..51; for example, r = 0.5 gives index 26, 'a'.
	 */
	private static String randomSuffix() {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz";
		int suffixLength = 6;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < suffixLength; i++) {
		  sb.append(alphabet.charAt((int) (alphabet.length() * Math.random())));
		}
		return sb.toString();
	}
	
	/**
	 * Loads three libraries in the fixed order libraw, iconv, converter into
	 * tempDir/linuxDir+suffix. The *Path arguments are resource names and the *Str arguments are
	 * the file names inside that folder. Each library has its own try, so a failure is logged and
	 * the next library is still attempted.
	 */
	private static void extractAndLoadAll(String iconvPath, String iconvStr, String converterPath, String converterStr, String librawPath, String librawStr, String linuxDir) {
		String tempDir = System.getProperty("java.io.tmpdir");
		String suffix = randomSuffix();
		String dirName = linuxDir +suffix;
		int read = 0;  
		// One 1024-byte buffer is reused for all three copies; each loop writes only the first
		// read bytes of a chunk, so leftovers from an earlier chunk never reach a file.
		byte[] bytes = new byte[1024];  
		File outDir = new File(tempDir, dirName);
		// mkdir returns false both when the folder already exists and when it cannot be created;
		// the else branch handles only the first case, and in the second nothing is extracted or
		// flagged here.
		if (outDir.mkdir()) {
			TalbeVik.librawFile = new File(outDir, librawStr); 
			try {  
				read = -1;
				// Try-with-resources closes the output stream before System.load runs, so the
				// whole file is written before it is loaded.
				try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(librawPath);  
						FileOutputStream output = new FileOutputStream(TalbeVik.librawFile)) {  
					while ((read = input.read(bytes)) != -1) {  
						output.write(bytes, 0, read);  
					}  
				}
				TalbeVik.librawPath = TalbeVik.librawFile.getAbsolutePath();
				System.load(TalbeVik.librawPath);
				// In this branch only the libraw step sets the flag to true, while the iconv and
				// converter steps can only clear it, so the flag ends true only when all three
				// succeed.
				TalbeVik.libLoaded = true;
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.librawFile + System.lineSeparator();
			} catch (FileNotFoundException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
			catch (java.lang.UnsatisfiedLinkError ule) {
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}			
			
			TalbeVik.iconvFile = new File(outDir, iconvStr); 
			try {  
				read = -1;
				try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(iconvPath);  
						FileOutputStream output = new FileOutputStream(TalbeVik.iconvFile)) {  
					while ((read = input.read(bytes)) != -1) {  
						output.write(bytes, 0, read);  
					}  
				}
				TalbeVik.iconvPath = TalbeVik.iconvFile.getAbsolutePath();
				System.load(TalbeVik.iconvPath); 				
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.iconvFile + System.lineSeparator();
			} catch (FileNotFoundException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
			catch (java.lang.UnsatisfiedLinkError ule) {
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}			
			
			TalbeVik.converterFile = new File(outDir, converterStr); 
			try {  
				read = -1;
				try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(converterPath);  
						FileOutputStream output = new FileOutputStream(TalbeVik.converterFile)) {  
					while ((read = input.read(bytes)) != -1) {  
						output.write(bytes, 0, read);  
					}  
				}
				TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
				System.load(TalbeVik.converterPath); 				
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.converterFile + System.lineSeparator();
			} catch (FileNotFoundException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
			catch (java.lang.UnsatisfiedLinkError ule) {
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
		} else {
			// Reached when the random folder name already exists: each library file found there is
			// deleted, then rewritten from its resource and loaded.
			if (outDir.exists()) {
				
				TalbeVik.librawFile = new File(outDir, librawStr); 
				if (TalbeVik.librawFile.exists()) {
					TalbeVik.librawFile.delete();
					TalbeVik.librawFile = null;
				}
				
				TalbeVik.librawFile = new File(outDir, librawStr);
				try {  
					read = -1;
					try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(librawPath);  
							FileOutputStream output = new FileOutputStream(TalbeVik.librawFile)) {  
						while ((read = input.read(bytes)) != -1) {  
							output.write(bytes, 0, read);  
						}  
					}
					TalbeVik.librawPath = TalbeVik.librawFile.getAbsolutePath();
					System.load(TalbeVik.librawPath);
					TalbeVik.libLoaded = true;
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.librawFile + System.lineSeparator();

				} catch (FileNotFoundException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
				catch (java.lang.UnsatisfiedLinkError ule) {
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
				
				
				TalbeVik.iconvFile = new File(outDir, iconvStr);
				if (TalbeVik.iconvFile.exists()) {
					TalbeVik.iconvFile.delete();
					TalbeVik.iconvFile = null;
				}
				
				TalbeVik.iconvFile = new File(outDir, iconvStr);
				try {  
					read = -1;
					try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(iconvPath);  
							FileOutputStream output = new FileOutputStream(TalbeVik.iconvFile)) {  
						while ((read = input.read(bytes)) != -1) {  
							output.write(bytes, 0, read);  
						}  
					}
					TalbeVik.iconvPath = TalbeVik.iconvFile.getAbsolutePath();
					System.load(TalbeVik.iconvPath);
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.iconvFile  + System.lineSeparator();

				} catch (FileNotFoundException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
				catch (java.lang.UnsatisfiedLinkError ule) {
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}

				TalbeVik.converterFile = new File(outDir, converterStr);
				if (TalbeVik.converterFile.exists()) {
					TalbeVik.converterFile.delete();
					TalbeVik.converterFile = null;
				}
				
				TalbeVik.converterFile = new File(outDir, converterStr);
				try {  
					read = -1;
					try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(converterPath);  
							FileOutputStream output = new FileOutputStream(TalbeVik.converterFile)) {  
						while ((read = input.read(bytes)) != -1) {  
							output.write(bytes, 0, read);  
						}  
					}
					TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
					System.load(TalbeVik.converterPath);
					// Unlike the first branch, the converter step here sets the flag to true
					// again, so after this branch the flag follows the converter's outcome even if
					// libraw or iconv failed.
					TalbeVik.libLoaded = true;
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.converterFile  + System.lineSeparator();

				} catch (FileNotFoundException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
				catch (java.lang.UnsatisfiedLinkError ule) {
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
			}
		}
		tempDir = null; dirName = null; outDir = null;
	}	

	/**
	 * Windows case: the same copy-then-load sequence for a single library into
	 * tempDir/rawDir+suffix, filling converterFile and converterPath. libLoaded reflects this one
	 * load alone.
	 */
	private static void extractAndLoadSingle(String libRawPath, String rawDir, String libRawStr) {
		String tempDir = System.getProperty("java.io.tmpdir");
		String rawSuffix = randomSuffix();
		String dirName = rawDir +rawSuffix;
		File outDir = new File(tempDir, dirName);

		if (outDir.mkdir()) {
			int read = 0;  
			byte[] bytes = new byte[1024];  		
			TalbeVik.converterFile = new File(outDir, libRawStr);
			read = -1;
			try {  
				try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(libRawPath);  
						FileOutputStream output = new FileOutputStream(TalbeVik.converterFile)) {  
					while ((read = input.read(bytes)) != -1) {  
						output.write(bytes, 0, read);  
					}  
				}
				TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
				System.load(TalbeVik.converterPath);
				TalbeVik.libLoaded = true;
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.converterFile  + System.lineSeparator();
			} catch (FileNotFoundException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {  
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
			catch (java.lang.UnsatisfiedLinkError ule) {
				TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}				


			outDir = null;
		} else {
			if (outDir.exists()) {
				// Points the java.library.path property at the existing folder; the load below
				// still uses the library's absolute path.
				System.setProperty("java.library.path", outDir.getAbsolutePath());
				TalbeVik.converterFile = new File(outDir, libRawStr);
				// A leftover file from an earlier run is removed so the library is always written
				// fresh from the resource.
				if (TalbeVik.converterFile.exists()) {
					TalbeVik.converterFile.delete();
					TalbeVik.converterFile = null;
				}
				TalbeVik.converterFile = new File(outDir, libRawStr);
				byte[] bytes = new byte[1024];  	
				int read = -1;
				try {  
					try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(libRawPath);  
							FileOutputStream output = new FileOutputStream(TalbeVik.converterFile)) {  
						while ((read = input.read(bytes)) != -1) {  
							output.write(bytes, 0, read);  
						}  
					}
					TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
					System.load(TalbeVik.converterPath);
					TalbeVik.libLoaded = true;
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : loaded successfully : " + TalbeVik.converterFile + System.lineSeparator();

				} catch (FileNotFoundException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {  
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
				catch (java.lang.UnsatisfiedLinkError ule) {
					TalbeVik.log +=  "LibRaw 2021-10 snapshot" + " : UnsatisfiedLinkError " + ule.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}			
				bytes = null;





				outDir = null;
			}
		}
	}
}
