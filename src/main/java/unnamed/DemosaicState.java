package unnamed;

import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import javax.swing.SwingWorker;

import talbeVik.TalbeVik;

/**
 * A CFA frame being demosaiced: the pixel-interleaved buffer in which every pixel keeps its red,
 * green and blue samples one after the other, the strides and height under the names the band
 * workers read, and the offset of every site of the pattern's tile from the tile origin. The
 * workers rewrite the buffer in place, a band of rows each, on the shared executor.
 */
abstract class DemosaicState {

	/**
	 * The 6x6 X-Trans tile the workers' site names refer to. Every name family counts the eight
	 * red sites, the eight blue sites and the twenty green sites of this tile in raster order. Any
	 * X-Trans pattern is this tile shifted.
	 */
	static final String CANON = "GBGGRG" + "RGRBGB" + "GBGGRG" + "GRGGBG" + "BGBRGR" + "GRGGBG";

	/** Unsigned 32-bit samples go up to 4294967295. */
	static final long maxValue = 0xFFFFFFFFL;

	final WritableRaster raster;
	final String cfa;
	/** 2 for a Bayer pattern, 6 for X-Trans: bands start on the first row of a tile. */
	final int period;
	/** The 36 X-Trans site offsets: red sites, blue sites, green sites, each in raster order of CANON. */
	final int[] sites = new int[36];
	int height, rows;
	/** Elements per image row; the float red/blue worker reads it as width. */
	int rowStride, stride, width;
	int pixelStride, pixelStep, colStep, colStride, columnStep, columnStride, step, channels, bytesPerPixel;

	// The site offsets under every worker's names; run() sets those of the worker it starts.
	int A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z;
	int offsetA, offsetB, offsetC, offsetD, offsetE, offsetF, offsetG, offsetH, offsetI, offsetJ, offsetK, offsetL, offsetM, offsetN, offsetO, offsetP, offsetQ, offsetR, offsetS, offsetT, offsetU, offsetV, offsetW, offsetX, offsetY, offsetZ;
	int offsetG2, offsetH2, offsetGAlt, offsetHAlt, offsetRy, offsetGy, offsetBy, offsetgR, offsetGg, offsetbB, offsetgG, offsetBb;
	int offsetUpperA, offsetUpperB, offsetUpperC, offsetUpperD, offsetUpperE, offsetUpperF, offsetUpperG, offsetUpperH;
	int offA, offB, offC, offD, offE, offF, offG, offH, offI, offJ, offK, offL, offM, offN, offO, offP, offQ, offR, offS, offT, offU, offV, offW, offX, offY, offZ;
	int offg, offh, offi, offj, offk, offl, offm, offn, offo, offp, offq, offr, offs, offt, offu, offv, offw, offx, offy, offz;
	int offBlueA, offBlueB, offBlueC, offBlueD, offBlueE, offBlueF, offBlueG, offBlueH;
	int pA, pB, pC, pD, pE, pF, pG, pH, pI, pJ, pK, pL, pM, pN, pO, pP, ringA, ringB, ringC, ringD, ringE, ringF, ringG, ringH;
	int patA, patB, patC, patD, patE, patF, patG, patH, patI, patJ, patK, patL, patM, patN, patO, patP;
	int altG, altH, altI, altJ, altK, altL, altM, altN, altO, altP, altQ, altR, altS, altT, altU, altV, altW, altX, altY, altZ;
	int borderOffsetA, borderOffsetB, borderOffsetC, borderOffsetD, borderOffsetE, borderOffsetF, borderOffsetG, borderOffsetH;
	int borderOffsetI, borderOffsetJ, borderOffsetK, borderOffsetL, borderOffsetM, borderOffsetN, borderOffsetO, borderOffsetP;
	int hueOffsetG, hueOffsetH, hueOffsetI, hueOffsetJ, hueOffsetK, hueOffsetL, hueOffsetM, hueOffsetN, hueOffsetO, hueOffsetP, hueOffsetQ, hueOffsetR, hueOffsetS, hueOffsetT, hueOffsetU, hueOffsetV, hueOffsetW, hueOffsetX, hueOffsetY, hueOffsetZ;
	int deltaG, deltaH, deltaI, deltaJ, deltaK, deltaL, deltaM, deltaN, deltaO, deltaP, deltaQ, deltaR, deltaS, deltaT, deltaU, deltaV, deltaW, deltaX, deltaY, deltaZ;
	int posG, posH, posI, posJ, posK, posL, posM, posN, posO, posP, posQ, posR, posS, posT, posU, posV, posW, posX, posY, posZ;
	int offset0, offset1, offset2, offset3, offset4, offset5, offset6, offset7, offset8, offset9, offset10, offset11, offset12, offset13, offset14, offset15, offset16, offset17, offset18;
	int offset19, offset20, offset21, offset22, offset23, offset24, offset25, offset26, offset27, offset28, offset29, offset30, offset31, offset32, offset33, offset34, offset35, offset36;
	int offset0x0, offset0x1, offset0x2, offset0x3, offset1x0, offset1x1, offset1x2, offset1x3, offset2x0, offset2x1, offset2x2, offset2x3, offset3x0, offset3x1, offset3x2, offset3x3, offset4x0, offset4x1, offset4x2, offset4x3;
	int channel2Offset0x0, channel2Offset0x1, channel2Offset0x2, channel2Offset0x3, channel2Offset1x0, channel2Offset1x1, channel2Offset1x2, channel2Offset1x3;
	int redOffset0, redOffset1, redOffset2, redOffset3, redOffset4, redOffset5, redOffset6, redOffset7, blueOffset0, blueOffset1, blueOffset2, blueOffset3, blueOffset4, blueOffset5, blueOffset6, blueOffset7;
	int greenOffset0, greenOffset1, greenOffset2, greenOffset3, greenOffset4, greenOffset5, greenOffset6, greenOffset7, greenOffset8, greenOffset9;
	int greenOffset10, greenOffset11, greenOffset12, greenOffset13, greenOffset14, greenOffset15, greenOffset16, greenOffset17, greenOffset18, greenOffset19;
	int colourOffset0, colourOffset1, colourOffset2, colourOffset3, colourOffset4, colourOffset5, colourOffset6, colourOffset7;
	int redSiteOffset1, redSiteOffset2, redSiteOffset3, redSiteOffset4, redSiteOffset5, redSiteOffset6, redSiteOffset7, redSiteOffset8;
	int blueSiteOffset1, blueSiteOffset2, blueSiteOffset3, blueSiteOffset4, blueSiteOffset5, blueSiteOffset6, blueSiteOffset7, blueSiteOffset8;
	int greenSiteOffset1, greenSiteOffset2, greenSiteOffset3, greenSiteOffset4, averageOffset1, averageOffset2, averageOffset3, averageOffset4;
	int leftOffset1, leftOffset2, leftOffset3, leftOffset4, leftOffset5, leftOffset6, leftOffset7, leftOffset8;
	int siteOffset1, siteOffset2, siteOffset3, siteOffset4, siteOffset5, siteOffset6, siteOffset7, siteOffset8, siteOffset9, siteOffset10, siteOffset11, siteOffset12, siteOffset13, siteOffset14, siteOffset15, siteOffset16;
	int patternOffset1, patternOffset2, patternOffset3, patternOffset4, patternOffset5, patternOffset6, patternOffset7, patternOffset8;
	int patternOffset9, patternOffset10, patternOffset11, patternOffset12, patternOffset13, patternOffset14, patternOffset15, patternOffset16;
	int insOffset, neOffset, ineOffset, eOffset, iseOffset, seOffset, seeOffset, eeOffset, wOffset, wwOffset, nwwOffset, nwOffset, nnwOffset, nneOffset, nnOffset, sswOffset;
	int horizontalOffset1, horizontalOffset2, verticalOffset1, verticalOffset2;
	int firstForwardSite, secondForwardSite, thirdForwardSite, fourthForwardSite, fifthForwardSite, sixthForwardSite, seventhForwardSite, eighthForwardSite;
	int firstBackwardSite, secondBackwardSite, thirdBackwardSite, fourthBackwardSite, fifthBackwardSite, sixthBackwardSite, seventhBackwardSite, eighthBackwardSite;
	int firstPairSite, secondPairSite, thirdPairSite, fourthPairSite;
	int verticalPairOffset1, verticalPairOffset2, verticalPairOffset3, verticalPairOffset4, verticalPairOffset5, verticalPairOffset6;
	int horizontalPairOffset1, horizontalPairOffset2, horizontalPairOffset3, horizontalPairOffset4, horizontalPairOffset5, horizontalPairOffset6;
	int upLeftOffset1, upLeftOffset2, upLeftOffset3, upLeftOffset4, upRightOffset1, upRightOffset2, upRightOffset3, upRightOffset4;
	int downLeftOffset1, downLeftOffset2, downLeftOffset3, downLeftOffset4, downRightOffset1, downRightOffset2, downRightOffset3, downRightOffset4;
	int secondChannelVerticalOffset1, secondChannelVerticalOffset2, secondChannelVerticalOffset3, secondChannelVerticalOffset4;
	int secondChannelHorizontalOffset1, secondChannelHorizontalOffset2, secondChannelHorizontalOffset3, secondChannelHorizontalOffset4;
	int firstHorizontalOffset, secondHorizontalOffset, thirdHorizontalOffset, fourthHorizontalOffset, fifthHorizontalOffset, sixthHorizontalOffset;
	int firstVerticalOffset, secondVerticalOffset, thirdVerticalOffset, fourthVerticalOffset, fifthVerticalOffset, sixthVerticalOffset;
	int firstUpLeftOffset, secondUpLeftOffset, thirdUpLeftOffset, fourthUpLeftOffset, firstUpRightOffset, secondUpRightOffset, thirdUpRightOffset, fourthUpRightOffset;
	int firstDownLeftOffset, secondDownLeftOffset, thirdDownLeftOffset, fourthDownLeftOffset, firstDownRightOffset, secondDownRightOffset, thirdDownRightOffset, fourthDownRightOffset;

	/**
	 * Takes a buffer made by mosaic() and, for an X-Trans pattern, finds the shift of CANON that
	 * gives it and works out the 36 site offsets from a tile origin at a row and column that are
	 * multiples of 6.
	 */
	DemosaicState(WritableRaster raster, String cfa) {
		this.raster = raster;
		this.cfa = cfa;
		period = cfa.length() == 36 ? 6 : 2;
		height = rows = raster.getHeight();
		rowStride = stride = width = 3 * raster.getWidth();
		pixelStride = pixelStep = colStep = colStride = columnStep = columnStride = step = channels = bytesPerPixel = 3;
		if (period == 2) {
			return;
		}
		int shift = -1;
		for (int candidate = 0; candidate < 36 && shift < 0; candidate++) {
			boolean match = true;
			for (int site = 0; site < 36; site++) {
				match &= cfa.charAt(site) == CANON.charAt((site / 6 - candidate / 6 + 6) % 6 * 6 + (site % 6 - candidate % 6 + 6) % 6);
			}
			shift = match ? candidate : -1;
		}
		if (shift < 0) {
			throw new IllegalArgumentException("not an X-Trans pattern: " + cfa);
		}
		int n = 0;
		for (char colour : "RBG".toCharArray()) {
			for (int site = 0; site < 36; site++) {
				if (CANON.charAt(site) == colour) {
					sites[n++] = (site / 6 + shift / 6) % 6 * rowStride + (site % 6 + shift % 6) % 6 * 3 + "RGB".indexOf(colour);
				}
			}
		}
	}

	/**
	 * Demosaics a CFA frame. samples holds one sample a pixel, row by row: byte, short (unsigned 16
	 * bit), int (unsigned 32 bit), float or double (0..1). cfa is the pattern from the top left
	 * pixel: "RGGB", "BGGR", "GRBG" or "GBRG", or the 36 letters of a 6x6 X-Trans tile, row by row.
	 * algorithm is one of TalbeVik.interpolations: adaptive and Ha serve X-Trans frames, super
	 * pixel Bayer frames, and bilinear both; any other choice gives bilinear. Returns a 3-band
	 * pixel-interleaved raster (R, G, B) of the samples' type: half size for super pixel, else full
	 * size.
	 */
	static WritableRaster demosaic(Object samples, int width, int height, String cfa, String algorithm) throws InterruptedException, ExecutionException {
		int type = samples instanceof byte[] ? DataBuffer.TYPE_BYTE : samples instanceof short[] ? DataBuffer.TYPE_USHORT
				: samples instanceof int[] ? DataBuffer.TYPE_INT : samples instanceof float[] ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_DOUBLE;
		if (cfa.length() == 4) {
			if (TalbeVik.interpolations[3].equals(algorithm)) {
				SuperPixelDemosaicWorker binning = new SuperPixelDemosaicWorker(mosaic(samples, width, height, type, cfa, 1, true));
				binning.run();
				return binning.get();
			}
			// The Bayer workers are 16 and 32 bit: bytes go through the 16-bit one, floats and
			// doubles through the 32-bit one at full scale.
			int work = type == DataBuffer.TYPE_BYTE ? DataBuffer.TYPE_USHORT : type == DataBuffer.TYPE_USHORT ? type : DataBuffer.TYPE_INT;
			double scale = type > DataBuffer.TYPE_INT ? maxValue : 1;
			ImageBuffer bayer = new ImageBuffer(mosaic(samples, width, height, work, cfa, scale, false), cfa);
			bayer.interpolate(algorithm);
			bayer.fillMargin(2);
			WritableRaster result = bayer.raster;
			if (work != type) {
				result = newRaster(type, width, height);
				for (int i = 0; i < 3 * width * height; i++) {
					put(result.getDataBuffer(), i, get(bayer.raster.getDataBuffer(), i) / scale);
				}
			}
			return result;
		}
		WritableRaster raster = mosaic(samples, width, height, type, cfa, 1, false);
		DemosaicState state = type == DataBuffer.TYPE_BYTE ? new ByteXTransDemosaic(raster, cfa)
				: type == DataBuffer.TYPE_USHORT ? new ShortXTransDemosaic(raster, cfa)
				: type == DataBuffer.TYPE_INT ? new IntegerXTransDemosaic(raster, cfa)
				: type == DataBuffer.TYPE_FLOAT ? new FloatXTransDemosaic(raster, cfa) : new DoubleXTransDemosaic(raster, cfa);
		state.interpolate(algorithm);
		if (TalbeVik.interpolations[2].equals(algorithm)) {
			// The Ha workers fill the red plane only; the frame shows it in all three bands.
			DataBuffer buffer = raster.getDataBuffer();
			for (int i = 0; i < buffer.getSize(); i += 3) {
				put(buffer, i + 1, get(buffer, i));
				put(buffer, i + 2, get(buffer, i));
			}
		}
		// The workers leave 6 rows and columns at each edge unset, and the outermost ones they
		// do set read the unset ones.
		state.fillMargin(8);
		return raster;
	}

	/** Runs the chosen algorithm's workers of this buffer's sample type. */
	abstract void interpolate(String algorithm) throws InterruptedException, ExecutionException;

	static WritableRaster newRaster(int type, int width, int height) {
		return WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(type, width, height, 3, 3 * width, new int[] { 0, 1, 2 }), null);
	}

	/**
	 * Puts each CFA sample, times scale, into the band of its own colour; the other bands stay 0.
	 * With spread, the red and blue samples of each 2x2 Bayer cell fill that band in all four of its
	 * pixels and each green sample in its own pixel and its row neighbour, so that a 2x2 mean gives
	 * the cell's colour.
	 */
	static WritableRaster mosaic(Object samples, int width, int height, int type, String cfa, double scale, boolean spread) {
		WritableRaster raster = newRaster(type, width, height);
		DataBuffer buffer = raster.getDataBuffer();
		int period = cfa.length() == 36 ? 6 : 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int band = "RGB".indexOf(cfa.charAt(y % period * period + x % period));
				double value = get(samples, y * width + x) * scale;
				int top = spread && band != 1 ? y & ~1 : y, left = spread ? x & ~1 : x;
				for (int row = top; row < Math.min(height, spread && band != 1 ? top + 2 : y + 1); row++) {
					for (int column = left; column < Math.min(width, spread ? left + 2 : x + 1); column++) {
						put(buffer, 3 * (row * width + column) + band, value);
					}
				}
			}
		}
		return raster;
	}

	/** A sample of an array as an unsigned value: bytes 0..255, shorts 0..65535, ints 0..4294967295. */
	static double get(Object samples, int index) {
		if (samples instanceof byte[]) {
			return ((byte[]) samples)[index] & 0xff;
		} else if (samples instanceof short[]) {
			return ((short[]) samples)[index] & 0xFFFF;
		} else if (samples instanceof int[]) {
			return ((int[]) samples)[index] & 0xFFFFFFFFL;
		}
		return java.lang.reflect.Array.getDouble(samples, index);
	}

	static double get(DataBuffer buffer, int index) {
		return buffer.getDataType() == DataBuffer.TYPE_INT ? buffer.getElem(index) & 0xFFFFFFFFL : buffer.getElemDouble(index);
	}

	static void put(DataBuffer buffer, int index, double value) {
		if (buffer.getDataType() == DataBuffer.TYPE_INT) {
			buffer.setElem(index, (int) (long) value);
		} else {
			buffer.setElemDouble(index, value);
		}
	}

	/** Gives every pixel outside the margin the samples of the nearest pixel inside it. */
	void fillMargin(int margin) {
		int w = raster.getWidth(), h = raster.getHeight();
		Object pixel = null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int insideY = Math.min(Math.max(y, margin), h - 1 - margin), insideX = Math.min(Math.max(x, margin), w - 1 - margin);
				if (insideY != y || insideX != x) {
					pixel = raster.getDataElements(insideX, insideY, pixel);
					raster.setDataElements(x, y, pixel);
				}
			}
		}
	}

	/** prefix + each letter of suffixes, as a list of names for run(). */
	static String names(String prefix, String suffixes) {
		StringBuilder list = new StringBuilder();
		for (char suffix : suffixes.toCharArray()) {
			list.append(' ').append(prefix).append(suffix);
		}
		return list.toString();
	}

	/** prefix + each number from first to last. */
	static String names(String prefix, int first, int last) {
		StringBuilder list = new StringBuilder();
		for (int number = first; number <= last; number++) {
			list.append(' ').append(prefix).append(number);
		}
		return list.toString();
	}

	/**
	 * Runs one stage. The names are the offset fields of the stage's worker, in the order of sites
	 * ("-" for a site the worker does not use). The rows are split into one band a thread, each
	 * starting on the first row of a tile. Every pass of an X-Trans worker reads what the passes
	 * before wrote up to two rows away, so the tile rows either side of each seam between bands are
	 * worked again once all bands are done. No X-Trans tile may start on row height - 7, as it
	 * would read row height.
	 */
	void run(String names, BiFunction<Integer, Integer, SwingWorker<?, ?>> band) throws InterruptedException, ExecutionException {
		String[] fields = names.trim().split("\\s+");
		try {
			for (int site = 0; site < fields.length; site++) {
				if (!fields[site].matches("-?")) {
					DemosaicState.class.getDeclaredField(fields[site]).setInt(this, sites[site]);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		int last = period == 6 ? height - 7 : height;
		int size = period * Math.max(1, (height + period * TalbeVik.threadCount - 1) / (period * TalbeVik.threadCount));
		List<SwingWorker<?, ?>> workers = new ArrayList<SwingWorker<?, ?>>();
		for (int start = 0; start < last; start += size) {
			workers.add(band.apply(start, Math.min(start + size, last)));
			TalbeVik.executorService.submit(workers.get(workers.size() - 1));
		}
		try {
			for (SwingWorker<?, ?> worker : workers) {
				worker.get();
			}
		} catch (InterruptedException | ExecutionException e) {
			for (SwingWorker<?, ?> worker : workers) {
				worker.cancel(true);
			}
			throw e;
		}
		for (int seam = size; period == 6 && seam < last; seam += size) {
			SwingWorker<?, ?> worker = band.apply(seam - 6, Math.min(seam + 6, last));
			worker.run();
			worker.get();
		}
	}

	// The helpers of the green workers that name this class.

	static int clamp(long value, long max) {
		return (int) Math.max(0, Math.min(value, max));
	}

	static int roundToPixel(double value) {
		return clamp(Math.round(value), maxValue);
	}

	static float green(float value, double max) {
		return (float) clamp(value, max);
	}

	static float clip(float value) {
		return green(value, 1.0);
	}

	static double clamp(double value, double max) {
		return Math.max(0, Math.min(value, max));
	}

	static double limit(double value) {
		return clamp(value, 1.0);
	}
}
