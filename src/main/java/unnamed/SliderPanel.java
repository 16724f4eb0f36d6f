package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;

import talbeVik.TalbeVik;

/**
 * The display stretch under the image viewer. The stretch slider sets the black point in data
 * units (its middle label BA shows the background level of the shown image), HL the half point of
 * the tone curve, SAT the saturation and SAT.TH the tone below which the saturation fades out. Run
 * renders the view through the local filter; reset goes back to the defaults and the global
 * curve. Each change renders the view through the tone engine of the data's type.
 */
public class SliderPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/** The kernel radius of the local filter. */
	static final int RADIUS = 4;

	JLabel hlLabel, satLabel, satThLabel, baLabel, minLabel, maxLabel;
	JSlider hlSlider, satSlider, satThSlider, stretchSlider;
	JButton runButton, resetButton;
	NumberFormat plainFormat = new DecimalFormat("0");
	NumberFormat percentFormat = NumberFormat.getPercentInstance();
	NumberFormat decimalFormat = new DecimalFormat("0.00");
	NumberFormat baFormat = new DecimalFormat("0.00000");
	NumberFormat scaledFormat = new DecimalFormat("0.000");
	Hashtable<Integer, JComponent> labelsByValue = new Hashtable<Integer, JComponent>();
	/** The largest value of the data, and the data units of one stretch slider step. */
	double rawMax = 65535, scale = 1;
	/** 0 for integer data; 4 for data of 0 to 1 on a slider of 1E06 steps. */
	int displayMode;
	int rangeMin, rangeMax;
	/** Whether the view goes through the local filter. */
	boolean local;
	final StretchSliderListener stretchListener = new StretchSliderListener(this);
	private BufferedImage renderedInput, rendered;
	private String renderedSettings;

	public SliderPanel() {
		super(new BorderLayout());
		stretchSlider = new JSlider(0, (int) rawMax, 0);
		baLabel = new JLabel();
		minLabel = new JLabel();
		maxLabel = new JLabel();
		new StretchSliderUpdate(stretchListener, new ChangeEvent(stretchSlider)).run();
		stretchSlider.setLabelTable(labelsByValue);
		stretchSlider.setPaintLabels(true);
		// the slider paints its labels at their size, so they take the size of each new text
		for (JLabel label : new JLabel[] { baLabel, minLabel, maxLabel }) {
			label.addPropertyChangeListener("text", e -> label.setSize(label.getPreferredSize()));
		}
		stretchSlider.addChangeListener(stretchListener);
		stretchSlider.setToolTipText("black point");
		add(stretchSlider, BorderLayout.NORTH);

		JPanel row = new JPanel(new GridLayout(1, 0, 6, 0));
		hlSlider = new JSlider(1, 10000, 100);
		hlLabel = new JLabel("HL:" + plainFormat.format(hlSlider.getValue()));
		hlSlider.addChangeListener(new HlSliderListener(this));
		hlSlider.setToolTipText("half point of the tone curve: lower is brighter");
		satSlider = new JSlider(0, 300, 100);
		satLabel = new JLabel("SAT:" + percentFormat.format(satSlider.getValue() / 100.0));
		satSlider.addChangeListener(new SatSliderListener(this));
		satThSlider = new JSlider(0, 100, 0);
		satThLabel = new JLabel("SAT.TH:" + percentFormat.format(satThSlider.getValue() / 100.0));
		satThSlider.addChangeListener(new SatThSliderListener(this));
		satThSlider.setToolTipText("tone below which the saturation fades out");
		for (JComponent c : new JComponent[] { hlLabel, hlSlider, satLabel, satSlider, satThLabel, satThSlider }) {
			c.setPreferredSize(new Dimension(90, c.getPreferredSize().height));
			row.add(c);
		}
		runButton = new JButton("run");
		runButton.setToolTipText("render the view through the local contrast filter");
		runButton.addActionListener(new RunActionListener(this));
		resetButton = new JButton("reset");
		resetButton.setToolTipText("back to the default stretch");
		resetButton.addActionListener(new ButtonActionListener(this));
		row.add(runButton);
		row.add(resetButton);
		add(row, BorderLayout.SOUTH);
	}

	/** Sets whether the view goes through the local filter, and renders it. */
	void startProcessing(boolean local) {
		this.local = local;
		ViewerState.refresh(false);
	}

	/**
	 * The defaults for the shown image: the black point at half its background level, the half
	 * point at four times the background's density (so the background shows at a fifth of white),
	 * the colours as they are.
	 */
	void defaults() {
		final double level = ViewerState.statistics.level();
		stretchSlider.setMinimum(0);
		stretchSlider.setMaximum((int) Math.round(rawMax / scale));
		stretchSlider.setValue((int) Math.round(level / 2 / scale));
		hlSlider.setValue((int) Math.round(4 * level / 2 / rawMax * 10000));
		satSlider.setValue(100);
		satThSlider.setValue(0);
	}

	/**
	 * Renders image data (slot 1 the image) with the slider settings through the tone engine of
	 * its type: DensityCurve for floating-point data, BilateralFilter for 16-bit and
	 * ProcessingContext for 8-bit data. New data (full, or another type) gets the defaults and the
	 * global curve.
	 */
	BufferedImage render(Object[] data, boolean full) {
		BufferedImage input = (BufferedImage) data[1];
		final int type = input.getRaster().getDataBuffer().getDataType();
		final boolean floating = type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE;
		final double max = floating ? 1 : input.getSampleModel().getSampleSize(0) > 8 ? 65535 : 255;
		if (full || max != rawMax) {
			rawMax = max;
			scale = floating ? 1E-06 : 1;
			displayMode = floating ? 4 : 0;
			defaults();
			local = false;
			stretchListener.stateChanged(new ChangeEvent(stretchSlider));
			rendered = null;
		}
		final String settings = stretchSlider.getValue() + " " + hlSlider.getValue() + " " + satSlider.getValue() + " " + satThSlider.getValue() + " " + local;
		if (rendered == null || input != renderedInput || !settings.equals(renderedSettings)) {
			BufferedImage result = floating ? new DensityCurve(this, rawMax).process(input, local)
					: rawMax > 255 ? new BilateralFilter(this).process(input, local) : new ProcessingContext(this).process(input, local);
			rendered = new BufferedImage(result.getWidth(), result.getHeight(), BufferedImage.TYPE_INT_RGB);
			rendered.createGraphics().drawImage(result, 0, 0, null);
			renderedInput = input;
			renderedSettings = settings;
		}
		return rendered;
	}

	/** A 3-band sRGB image of the data type holding the input's samples; a mono input fills all three bands. */
	static BufferedImage workImage(BufferedImage input, int dataType) {
		ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, dataType);
		WritableRaster raster = model.createCompatibleWritableRaster(input.getWidth(), input.getHeight());
		Raster source = input.getRaster();
		double[] row = new double[input.getWidth()];
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < input.getHeight(); y++) {
				source.getSamples(0, y, row.length, 1, source.getNumBands() < 3 ? 0 : c, row);
				raster.setSamples(0, y, row.length, 1, c, row);
			}
		}
		return new BufferedImage(model, raster, false, null);
	}

	/** Runs one worker per band of rows on the shared pool and waits for them all; no band ends past the last row. */
	@SuppressWarnings("rawtypes")
	static void runBands(int height, BiFunction<Integer, Integer, SwingWorker> worker) {
		final int bands = Math.max(1, Math.min(TalbeVik.threadCount, height));
		final int wedge = height / bands + 1;
		SwingWorker[] tasks = new SwingWorker[bands];
		for (int k = 0; k < bands; k++) {
			tasks[k] = worker.apply(Math.min(k * wedge, height), Math.min(k * wedge + wedge, height));
			TalbeVik.workerPool.execute(tasks[k]);
		}
		for (SwingWorker task : tasks) {
			try {
				task.get();
			} catch (InterruptedException | ExecutionException e) {
				ErrorReporter.report(e, "display stretch");
			}
		}
	}
}
