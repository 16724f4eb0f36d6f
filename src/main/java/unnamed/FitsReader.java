package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.util.ArrayFuncs;

/**
 * Reads a FITS file: load() reads the header of the first image (mono, CFA or a colour cube of
 * three planes), fill() its pixels as linear float 0..1 and its header keys into the
 * image-data slots, the keys FitsImageSaver writes included; it keeps a CFA frame's samples in
 * the type of its BITPIX for the demosaic.
 */
public class FitsReader extends FrameReader {

	private Fits fits;
	private BasicHDU<?> hdu;
	private Header header;
	private int planes, bitpix;
	private String frameType, colorMode;
	private boolean bayered, linear, loaded;

	/** The frame-type keys: the capture programs' IMAGETYP, then the keys FitsImageSaver writes. */
	private static final String[] FRAME_KEYS = { "IMAGETYP", "FRAMETYP", "CALFRAME", "FRAME", "INTEGRAT", "REJ-MAP", "NOR-MAP", "WEI-MAP", "CALLIGHT" };
	private static final String[] CFA_KEYS = { "BAYERPAT", "CFAIMAGE", "COLORTYP" };

	public Object[] load(File file) {
		Object[] result = new Object[2];
		try {
			fits = new Fits(file);
			hdu = fits.readHDU();
			while (hdu != null && (hdu.getAxes() == null || hdu.getAxes().length < 2)) {
				hdu = fits.readHDU();
			}
			if (hdu == null || hdu.getAxes() == null) {
				throw new FitsException("no image in this file");
			}
			header = hdu.getHeader();
			int[] axes = hdu.getAxes();
			width = axes[axes.length - 1];
			height = axes[axes.length - 2];
			planes = axes.length > 2 && axes[axes.length - 3] == 3 ? 3 : 1;
			bitpix = hdu.getBitPix();
			model = header.getStringValue("INSTRUME");
			cfaPattern = "no";
			for (String key : CFA_KEYS) {
				String value = header.getStringValue(key);
				if (value != null && value.trim().matches("[RGB]{4}|[RGB]{36}") && planes == 1) {
					cfaPattern = value.trim();
					break;
				}
			}
			bayered = !cfaPattern.equals("no");
			colorInfo = Math.abs(bitpix) + "-bit " + (planes == 3 ? "RGB" : "GRAY");
			colorMode = planes == 3 || bayered ? "RGB" : "MONO";
			timestamp = header.getStringValue("DATE-OBS");
			for (String key : FRAME_KEYS) {
				if (frameType == null && header.getStringValue(key) != null) {
					frameType = header.getStringValue(key).trim();
				}
			}
			linear = true;
			loaded = true;
			result[0] = true;
		} catch (FitsException | IOException | RuntimeException e) {
			JTextArea textArea = new JTextArea();
			textArea.append("This FITS file is unsupported or locked by another process." + System.lineSeparator() + System.lineSeparator() + e.getMessage());
			result[0] = false;
			result[1] = textArea;
		}
		return result;
	}

	/** Slot 1 gets the pixels; 4, 6-9, 17-20, 22, 30, 43, 44 and 48 the header keys. */
	public void fill(Object[] data) throws FitsException {
		int w = (int) width, h = (int) height, n = w * h;
		Object flat = ArrayFuncs.flatten(hdu.getKernel());
		double bzero = hdu.getBZero(), bscale = hdu.getBScale();
		float[] samples = new float[n * planes];
		double max = 0;
		for (int b = 0; b < planes; b++) {
			for (int i = 0; i < n; i++) {
				float v = (float) (bzero + bscale * raw(flat, b * n + i));
				samples[i * planes + b] = v;
				max = Math.max(max, v);
			}
		}
		// Integers scale by the largest value their type holds (BZERO makes them unsigned);
		// floating-point data is kept when it is already 0..1 and scaled by its maximum otherwise.
		double full = switch (bitpix) {
			case BasicHDU.BITPIX_BYTE -> bzero + bscale * 255;
			case BasicHDU.BITPIX_SHORT -> bzero + bscale * Short.MAX_VALUE;
			case BasicHDU.BITPIX_INT -> bzero + bscale * Integer.MAX_VALUE;
			case BasicHDU.BITPIX_LONG -> bzero + bscale * Long.MAX_VALUE;
			default -> Math.max(1.0, max);
		};
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (float) Math.min(1.0, Math.max(0.0, samples[i] / full));
		}
		if (bayered) {
			cfaSamples = ownType(flat, n, bzero, bscale, full);
		}
		data[1] = GeneralImageLoader.floatImage(samples, w, h, planes);
		((double[]) data[4])[0] = bscale;
		data[6] = numbered("BG-");
		data[7] = numbered("NOISE-");
		data[8] = numbered("SNR-");
		data[9] = numbered("SCALE-");
		iso = value("GAIN", "ISOSPEED");
		exposure = value("EXPTIME", "EXPOSURE");
		fillHeader(data);
		data[30] = numbered("CBG-");
		data[43] = texts("FILT-");
		if (data[43] == null && header.getStringValue("FILTER") != null) {
			data[43] = new String[] { header.getStringValue("FILTER").trim() };
		}
		data[44] = texts("SESS-");
		data[48] = value("AD-PED");
	}

	private static double raw(Object a, int i) {
		if (a instanceof byte[] b) {
			return b[i] & 0xFF;
		} else if (a instanceof short[] s) {
			return s[i];
		} else if (a instanceof int[] n) {
			return n[i];
		} else if (a instanceof long[] l) {
			return l[i];
		} else if (a instanceof float[] f) {
			return f[i];
		}
		return ((double[]) a)[i];
	}

	/**
	 * The samples, 0..1 as fill() makes them, in the type of the BITPIX at the full range of that
	 * type: bytes 0..255, 16-bit 0..65535, 32-bit 0..4294967295 (unsigned), floats and doubles (64-bit
	 * integers too) 0..1.
	 */
	private Object ownType(Object flat, int n, double bzero, double bscale, double full) {
		double top = switch (bitpix) {
			case BasicHDU.BITPIX_BYTE -> 255;
			case BasicHDU.BITPIX_SHORT -> 65535;
			case BasicHDU.BITPIX_INT -> 4294967295.0;
			default -> 1;
		};
		Object own = switch (bitpix) {
			case BasicHDU.BITPIX_BYTE -> new byte[n];
			case BasicHDU.BITPIX_SHORT -> new short[n];
			case BasicHDU.BITPIX_INT -> new int[n];
			case BasicHDU.BITPIX_FLOAT -> new float[n];
			default -> new double[n];
		};
		for (int i = 0; i < n; i++) {
			double v = top * Math.min(1.0, Math.max(0.0, (bzero + bscale * raw(flat, i)) / full));
			if (own instanceof byte[] b) {
				b[i] = (byte) Math.round(v);
			} else if (own instanceof short[] s) {
				s[i] = (short) Math.round(v);
			} else if (own instanceof int[] a) {
				a[i] = (int) Math.round(v);
			} else if (own instanceof float[] f) {
				f[i] = (float) v;
			} else {
				((double[]) own)[i] = v;
			}
		}
		return own;
	}

	/** The value of the first of the keys that the header holds; null when it holds none. */
	private Double value(String... keys) {
		for (String key : keys) {
			if (header.containsKey(key)) {
				return header.getDoubleValue(key);
			}
		}
		return null;
	}

	/** The values of the keys prefix1, prefix2, ... as long as they go on; null when there is none. */
	private double[] numbered(String prefix) {
		ArrayList<Double> values = new ArrayList<>();
		while (header.containsKey(prefix + (values.size() + 1))) {
			values.add(header.getDoubleValue(prefix + (values.size() + 1)));
		}
		return values.isEmpty() ? null : values.stream().mapToDouble(Double::doubleValue).toArray();
	}

	private String[] texts(String prefix) {
		ArrayList<String> values = new ArrayList<>();
		while (header.containsKey(prefix + (values.size() + 1))) {
			values.add(header.getStringValue(prefix + (values.size() + 1)).trim());
		}
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	/** The header read computes no colour curves. */
	public double[] getRedCurve() {
		return null;
	}

	public double[] getBlueCurve() {
		return null;
	}

	public boolean isBayered() {
		return bayered;
	}

	public boolean isLinear() {
		return linear;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String getFrameType() {
		return frameType;
	}

	public String getColorMode() {
		return colorMode;
	}

	/** Closes the file and drops the header. */
	@Override
	public void clear() {
		try {
			if (fits != null) {
				fits.close();
			}
		} catch (IOException ignore) {
		}
		fits = null;
		hdu = null;
		header = null;
	}
}
