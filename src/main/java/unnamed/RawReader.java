package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

/**
 * Reads a camera RAW file through LibRaw's command-line tools (Debian's libraw-bin): load() reads
 * the metadata with raw-identify, fill() the sensor values with dcraw_emu (no scaling, no
 * interpolation, one colour per pixel in a 3-sample 16-bit raster), takes off the black level
 * with CfaBlackSubtractWorker and scales by the white level to linear float 0..1. A CFA frame's
 * black-subtracted samples are also kept as 16-bit values for the demosaic.
 */
public class RawReader extends FrameReader {

	protected int black;
	/** The black level of each site of a repeating pattern (rows by columns) over the common part in black. */
	private int[][] siteBlack = { { 0 } };

	public Object[] load(File file) {
		Object[] result = new Object[2];
		this.file = file;
		try {
			String text = new String(run("raw-identify", "-v", file.getPath()).readAllBytes());
			if (!text.contains("Camera:")) {
				throw new IOException(text.trim());
			}
			for (String line : text.split("\\R")) {
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (line.startsWith("Timestamp:")) {
					timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).parse(value));
				} else if (line.startsWith("Camera:")) {
					model = value.replaceFirst(" ID: .*", "");
				} else if (line.startsWith("ISO speed:")) {
					iso = Double.valueOf(value);
				} else if (line.startsWith("Shutter:")) {
					// "1/100.0" below a second, "30.0 sec" above
					value = value.replace("sec", "").trim();
					exposure = value.startsWith("1/") ? 1.0 / Double.parseDouble(value.substring(2)) : Double.parseDouble(value);
				} else if (line.startsWith("Image size:")) {
					String[] size = value.split("\\s*x\\s*");
					width = Double.parseDouble(size[0]);
					height = Double.parseDouble(size[1]);
				} else if (line.startsWith("Filter pattern:") && value.length() >= 4) {
					cfaPattern = value.substring(0, 4);
				} else if (line.startsWith("black:")) {
					black = Integer.parseInt(value);
				} else if (line.startsWith("BlackLevelRepeatDim:")) {
					String[] size = value.split("\\s*x\\s*");
					siteBlack = new int[Integer.parseInt(size[0])][Integer.parseInt(size[1])];
				} else if (line.startsWith("cblack[")) {
					// per colour (0 .. 3) or per site of the pattern (6 ..): the common part goes to black;
					// dcraw_emu -k 0 takes off the rest per colour itself, the rest per site is taken off in fill()
					int[] levels = Arrays.stream(value.split("\\s+")).mapToInt(Integer::parseInt).toArray();
					int common = Arrays.stream(levels).min().getAsInt();
					black += common;
					for (int i = 0; line.startsWith("cblack[6") && i < levels.length; i++) {
						siteBlack[i / siteBlack[0].length][i % siteBlack[0].length] = levels[i] - common;
					}
				}
			}
			colorInfo = "16-bit GRAY";
			result[0] = true;
		} catch (IOException | ParseException | RuntimeException e) {
			JTextArea textArea = new JTextArea();
			textArea.append("This RAW file can't be read by LibRaw." + System.lineSeparator() + System.lineSeparator() + e.getMessage());
			result[0] = false;
			result[1] = textArea;
		}
		return result;
	}

	/** The output of a LibRaw tool; a tool that can't run or fails throws with its message. */
	private static InputStream run(String... command) throws IOException {
		Process process = new ProcessBuilder(command).start();
		byte[] out = process.getInputStream().readAllBytes();
		// the tools tell of a file they can't read on stderr, with no output and often exit status 0
		String error = new String(process.getErrorStream().readAllBytes()).trim();
		try {
			if ((process.waitFor() != 0 || !error.isEmpty()) && out.length == 0) {
				throw new IOException(error.isEmpty() ? command[0] + " failed on " + command[command.length - 1] : error);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return new ByteArrayInputStream(out);
	}

	/** The sensor values, as dcraw_emu writes them with the given black and saturation levels. */
	private WritableRaster sensor(String... levels) throws IOException {
		ArrayList<String> command = new ArrayList<>(Arrays.asList("dcraw_emu", "-4", "-T", "-o", "0", "-r", "1", "1", "1", "1", "-disinterp", "-c", "0", "-t", "0", "-j"));
		command.addAll(Arrays.asList(levels));
		command.addAll(Arrays.asList("-Z", "-", file.getPath()));
		BufferedImage image = ImageIO.read(run(command.toArray(new String[0])));
		if (image == null || image.getRaster().getNumBands() != 3 && image.getRaster().getNumBands() != 1) {
			throw new IOException("LibRaw gave no image for " + file.getName());
		}
		if (image.getRaster().getNumBands() == 1) {
			// a mono sensor: dcraw_emu writes one band, given on as three alike
			int w = image.getWidth(), h = image.getHeight();
			WritableRaster three = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, w, h, 3, null);
			int[] grey = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
			for (int b = 0; b < 3; b++) {
				three.setSamples(0, 0, w, h, b, grey);
			}
			return three;
		}
		return image.getRaster();
	}

	/** Slot 1 gets the black-subtracted sensor values as linear float 0..1; 17-20 and 22 the metadata. */
	public void fill(Object[] data) throws IOException, ExecutionException, InterruptedException {
		WritableRaster raw = sensor("-k", "0", "-S", "65535");
		int w = raw.getWidth(), h = raw.getHeight();
		int white = whiteLevel(raw, sensor("-k", "0"));
		// the colour of each pixel is the one sample LibRaw filled; a mono sensor fills all three alike
		boolean cfa = true, grey = true;
		int[] pixel = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raw.getPixel(x, y, pixel);
				cfa &= (pixel[0] == 0 ? 0 : 1) + (pixel[1] == 0 ? 0 : 1) + (pixel[2] == 0 ? 0 : 1) <= 1;
				grey &= pixel[0] == pixel[1] && pixel[1] == pixel[2];
			}
		}
		cfaPattern = cfa && !grey ? pattern(raw) : "no";
		CfaBlackSubtractWorker subtract = new CfaBlackSubtractWorker(raw, black);
		subtract.run();
		raw = (WritableRaster) subtract.get();
		int bands = cfa || grey ? 1 : 3;
		float[] samples = new float[w * h * bands];
		// the CFA samples, 0..65535 for black to white
		short[] cfaValues = cfaPattern.equals("no") ? null : new short[w * h];
		double range = Math.max(1, white - black);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raw.getPixel(x, y, pixel);
				int rest = siteBlack[y % siteBlack.length][x % siteBlack[0].length];
				for (int b = 0; b < 3; b++) {
					pixel[b] = Math.max(0, pixel[b] - rest);
				}
				for (int b = 0; b < bands; b++) {
					double v = bands == 3 ? pixel[b] : cfa ? pixel[0] + pixel[1] + pixel[2] : pixel[0];
					samples[(y * w + x) * bands + b] = (float) Math.min(1.0, v / range);
				}
				if (cfaValues != null) {
					cfaValues[y * w + x] = (short) Math.round(65535 * Math.min(1.0, (pixel[0] + pixel[1] + pixel[2]) / range));
				}
			}
		}
		cfaSamples = cfaValues;
		data[1] = GeneralImageLoader.floatImage(samples, w, h, bands);
		fillHeader(data);
	}

	/**
	 * LibRaw's white level: the second image holds the values scaled so that white gives 65535,
	 * so the brightest pixel that is not clipped gives it back.
	 */
	private static int whiteLevel(Raster raw, Raster scaled) {
		int[] a = raw.getPixels(0, 0, raw.getWidth(), raw.getHeight(), (int[]) null);
		int[] b = scaled.getPixels(0, 0, raw.getWidth(), raw.getHeight(), (int[]) null);
		int best = -1;
		for (int i = 0; i < a.length; i++) {
			if (b[i] > 0 && b[i] < 65535 && (best < 0 || a[i] > a[best])) {
				best = i;
			}
		}
		return best < 0 ? 65535 : (int) Math.round(a[best] * 65535.0 / b[best]);
	}

	/** The colour filter pattern from the pixels' colours: four letters for Bayer, 36 for X-Trans. */
	private static String pattern(Raster raw) {
		StringBuilder letters = new StringBuilder();
		int[] pixel = new int[3];
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 6; x++) {
				long[] sum = new long[3];
				for (int yy = y; yy < raw.getHeight(); yy += 6) {
					for (int xx = x; xx < raw.getWidth(); xx += 6) {
						raw.getPixel(xx, yy, pixel);
						sum[0] += pixel[0];
						sum[1] += pixel[1];
						sum[2] += pixel[2];
					}
				}
				letters.append(sum[0] >= sum[1] && sum[0] >= sum[2] ? 'R' : sum[1] >= sum[2] ? 'G' : 'B');
			}
		}
		String p = letters.toString();
		String bayer = p.substring(0, 2) + p.substring(6, 8);
		boolean repeats = true;
		for (int i = 0; i < 36; i++) {
			repeats &= p.charAt(i) == bayer.charAt((i / 6 % 2) * 2 + i % 2);
		}
		return repeats ? bayer : p;
	}
}
