package unnamed;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The state of the viewer (the shown image data and its statistics) and the task that shows image
 * data in MainWindow.standardView through the display stretch of the slider panel. The task
 * measures new data in the background and listens to itself to show the viewer busy meanwhile.
 */
public class ViewerState extends SwingWorker<ViewerState.Statistics, Void> implements PropertyChangeListener {

	/** The image data the viewer shows. */
	public static volatile Object[] renderedData;
	/** Set when a render has reached the viewer. */
	public static volatile boolean rendered;
	public static volatile Statistics statistics = new Statistics(null);
	/** The stretch slider spans the data range divided by 16 to the power scaleExponent-1. */
	public static int scaleExponent = 1;
	public static final int displayMode = 0, adjustMode = 1;
	// star reduction: whether the next image keeps the zoom and place of the view; the viewer
	// fits every image to its size, so none keeps them
	public static volatile boolean preserveView;

	final Object[] data;
	final boolean full;

	/**
	 * Shows data, or the shown data when null; full measures the statistics anew and gives the
	 * sliders their defaults. The mode is displayMode or adjustMode; busy shows the viewer busy from
	 * the start.
	 */
	public ViewerState(Object[] data, boolean full, int mode, boolean busy) {
		this.data = data;
		this.full = full || data != null;
		if (busy) {
			setBusy(true);
		}
	}

	/** Renders the shown data again with the slider settings; full when the data are new, which also renews the statistics. */
	public static void refresh(boolean full) {
		if (renderedData == null || MainWindow.sliderPanel == null) {
			return;
		}
		if (full) {
			statistics = new Statistics((BufferedImage) renderedData[1]);
		}
		show(full);
	}

	/** Puts the shown data, rendered with the slider settings, into the viewer. */
	static void show(boolean full) {
		MainWindow.standardView.image = MainWindow.sliderPanel.render(renderedData, full);
		MainWindow.standardView.file = (File) renderedData[16];
		MainWindow.fileNameLabel.setText(String.valueOf(renderedData[0]));
		MainWindow.standardView.refresh();
		rendered = true;
	}

	public static void setBusy(boolean busy) {
		MainWindow.standardView.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	protected Statistics doInBackground() {
		Object[] shown = data != null ? data : renderedData;
		if (shown == null || shown[1] == null) {
			return null;
		}
		return full ? new Statistics((BufferedImage) shown[1]) : statistics;
	}

	@Override
	protected void done() {
		try {
			Statistics measured = get();
			if (measured != null) {
				if (data != null) {
					renderedData = data;
				}
				statistics = measured;
				if (MainWindow.sliderPanel != null) {
					show(full);
				}
			}
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			ErrorReporter.report(e, "ViewerState");
		} catch (java.util.concurrent.CancellationException ignore) {
		}
		rendered = true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("state".equals(event.getPropertyName())) {
			setBusy(event.getNewValue() != StateValue.DONE);
		}
	}

	/** Statistics of the shown image, in its data units. */
	public static class Statistics {
		private final double level;

		/** The background level is the median of the pixels' mean over the colour bands, from up to about 100,000 pixels. */
		Statistics(BufferedImage image) {
			if (image == null) {
				level = 0;
				return;
			}
			Raster raster = image.getRaster();
			final int bands = Math.min(3, raster.getNumBands());
			final int step = Math.max(1, (int) Math.sqrt((double) image.getWidth() * image.getHeight() / 100_000));
			double[] values = new double[((image.getWidth() + step - 1) / step) * ((image.getHeight() + step - 1) / step)];
			int n = 0;
			for (int y = 0; y < image.getHeight(); y += step) {
				for (int x = 0; x < image.getWidth(); x += step) {
					for (int b = 0; b < bands; b++) {
						values[n] += raster.getSampleDouble(x, y, b) / bands;
					}
					n++;
				}
			}
			Arrays.sort(values, 0, n);
			level = values[n / 2];
		}

		public double level() {
			return level;
		}
	}
}
