package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static talbeVik.TalbeVikTest.onEdt;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVikTest;

/** The display stretch under the viewer, on images of each data type shown as the program shows them. */
public class SliderPanelTest {

	@BeforeAll
	static void start() throws Exception {
		TalbeVikTest.start();
	}

	@Test
	void floatImagesGoThroughTheDensityCurve() throws Exception {
		stretch(DataBuffer.TYPE_FLOAT, 1);
	}

	@Test
	void sixteenBitImagesGoThroughTheBilateralFilter() throws Exception {
		stretch(DataBuffer.TYPE_USHORT, 65535);
	}

	@Test
	void eightBitImagesGoThroughTheProcessingContext() throws Exception {
		stretch(DataBuffer.TYPE_BYTE, 255);
	}

	/**
	 * 64 x 37 pixels (the row bands do not divide the height): a background at 5%, a flat patch of
	 * (30%, 20%, 10%) and stripes of 15% and 25%, two pixels wide.
	 */
	static BufferedImage pattern(int dataType, double max) {
		WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(dataType, 64, 37, 3, 192, new int[] { 0, 1, 2 }), null);
		for (int y = 0; y < 37; y++) {
			for (int x = 0; x < 64; x++) {
				for (int b = 0; b < 3; b++) {
					double v = x >= 4 && x < 20 && y >= 4 && y < 20 ? 0.3 - 0.1 * b : x >= 32 && x < 60 && y >= 4 && y < 30 ? (x / 2 % 2 == 0 ? 0.15 : 0.25) : 0.05;
					raster.setSample(x, y, b, max > 1 ? Math.round(v * max) : v);
				}
			}
		}
		return new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, dataType), raster, false, null);
	}

	static double pixel(int x, int y, int band) {
		return MainWindow.standardView.image.getRaster().getSample(x, y, band) / 255.0;
	}

	static double saturation() {
		return pixel(12, 12, 0) - pixel(12, 12, 2);
	}

	static double stripes() {
		return pixel(42, 16, 0) - pixel(40, 16, 0);
	}

	/** Sets a slider as a user's release does and waits for the view. */
	static void move(JSlider slider, int value) throws Exception {
		onEdt(() -> {
			slider.setValue(value);
			return null;
		});
		settle();
	}

	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			onEdt(() -> null);
		}
	}

	void stretch(int dataType, double max) throws Exception {
		SliderPanel panel = MainWindow.sliderPanel;
		BufferedImage image = pattern(dataType, max);
		onEdt(() -> {
			ViewerState.renderedData = new Object[49];
			ViewerState.renderedData[1] = image;
			ViewerState.refresh(true);
			return null;
		});
		settle();
		assertEquals(0.05, ViewerState.statistics.level() / max, 0.002);
		assertEquals("BA:" + (max == 1 ? panel.baFormat : panel.plainFormat).format(ViewerState.statistics.level()), panel.baLabel.getText());
		final double background = pixel(2, 34, 0);
		assertTrue(background > 0.1 && background < 0.35, "background " + background);
		assertEquals(background, pixel(2, 36, 1), 0.005);
		final double stripes = stripes();
		final double saturation = saturation();

		// a higher black point darkens the background; the slider's window follows it
		ViewerState.scaleExponent = 2;
		final int blackPoint = panel.stretchSlider.getValue();
		final double low = (max == 1 ? panel.scaledFormat : panel.plainFormat).parse(panel.minLabel.getText()).doubleValue();
		move(panel.stretchSlider, (int) Math.round(0.04 * max / panel.scale));
		ViewerState.scaleExponent = 1;
		assertTrue(pixel(2, 34, 0) < background - 0.03);
		assertTrue((max == 1 ? panel.scaledFormat : panel.plainFormat).parse(panel.minLabel.getText()).doubleValue() > low);
		move(panel.stretchSlider, blackPoint);

		// a lower half point brightens
		move(panel.hlSlider, panel.hlSlider.getValue() / 2);
		assertEquals("HL:" + panel.hlSlider.getValue(), panel.hlLabel.getText());
		assertTrue(pixel(2, 34, 0) > background + 0.05);

		// more SAT, more colour; a SAT.TH above the patch's tone takes part of it back
		move(panel.satSlider, 200);
		assertEquals("SAT:" + panel.percentFormat.format(2.0), panel.satLabel.getText());
		final double saturated = saturation();
		assertTrue(saturated > 1.3 * saturation, saturation + " " + saturated);
		move(panel.satThSlider, 100);
		assertEquals("SAT.TH:" + panel.percentFormat.format(1.0), panel.satThLabel.getText());
		assertTrue(saturation() < saturated - 0.02);

		// reset brings back the defaults
		onEdt(() -> {
			panel.resetButton.doClick();
			return null;
		});
		settle();
		assertEquals(background, pixel(2, 34, 0), 0.005);
		assertEquals(100, panel.satSlider.getValue());

		// run: the local filter raises the contrast of the stripes and leaves flat areas as the global curve has them
		onEdt(() -> {
			panel.runButton.doClick();
			return null;
		});
		settle();
		assertTrue(panel.local);
		assertEquals(background, pixel(2, 34, 0), 0.01);
		assertEquals(background, pixel(2, 36, 2), 0.01);
		assertTrue(stripes() > 1.3 * stripes, stripes + " " + stripes());
		onEdt(() -> {
			panel.resetButton.doClick();
			return null;
		});
		settle();
		assertFalse(panel.local);
	}
}
