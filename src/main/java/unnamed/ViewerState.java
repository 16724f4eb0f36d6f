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
 * The state of the viewer (the shown image data, its display range and statistics) and the task
 * that renders image data into MainWindow.standardView: a linear scaling of the data's range to
 * 8 bits. The task listens to itself to show the viewer busy while it renders.
 */
public class ViewerState extends SwingWorker<BufferedImage, Void> implements PropertyChangeListener {

	/** The image data the viewer shows. */
	public static volatile Object[] renderedData;
	/** Set when a render has reached the viewer. */
	public static volatile boolean rendered;
	public static volatile Statistics statistics = new Statistics(0);
	public static int scaleExponent = 1;
	public static final int displayMode = 0, adjustMode = 1;
	/** The data range shown from black to white. */
	static double low, high = 1;

	/** The background level of the shown data: the median of its first band. */
	public record Statistics(double level) {
	}

	final Object[] data;
	final boolean full;

	/**
	 * Renders data, or the shown data when null; full measures the display range and statistics
	 * anew, otherwise the last ones are kept. The mode is displayMode or adjustMode; busy shows the
	 * viewer busy from the start.
	 */
	public ViewerState(Object[] data, boolean full, int mode, boolean busy) {
		this.data = data;
		this.full = full || data != null;
		if (busy) {
			setBusy(true);
		}
	}

	/** Renders the shown data again. */
	public static void refresh(boolean full) {
		if (renderedData != null) {
			ViewerState task = new ViewerState(null, full, displayMode, false);
			task.addPropertyChangeListener(task);
			MainWindow.workers.submit(task);
		}
	}

	public static void setBusy(boolean busy) {
		MainWindow.standardView.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	protected BufferedImage doInBackground() {
		Object[] shown = data != null ? data : renderedData;
		if (shown == null || shown[1] == null) {
			return null;
		}
		Raster raster = ((BufferedImage) shown[1]).getRaster();
		int w = raster.getWidth(), h = raster.getHeight(), bands = raster.getNumBands();
		float[] samples = raster.getPixels(0, 0, w, h, (float[]) null);
		if (full) {
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (float v : samples) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			low = min;
			high = max > min ? max : min + 1;
			float[] first = new float[w * h];
			for (int i = 0; i < first.length; i++) {
				first[i] = samples[i * bands];
			}
			Arrays.sort(first);
			statistics = new Statistics(first[first.length / 2]);
		}
		BufferedImage image = new BufferedImage(w, h, bands == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h * (bands == 1 ? 1 : 3)];
		int step = bands == 1 ? 1 : 3;
		for (int i = 0; i < w * h; i++) {
			for (int b = 0; b < step; b++) {
				pixels[i * step + b] = (int) Math.max(0, Math.min(255, Math.round((samples[i * bands + b] - low) / (high - low) * 255)));
			}
		}
		image.getRaster().setPixels(0, 0, w, h, pixels);
		return image;
	}

	@Override
	protected void done() {
		try {
			BufferedImage image = get();
			if (image != null) {
				if (data != null) {
					renderedData = data;
				}
				MainWindow.standardView.image = image;
				MainWindow.standardView.file = (File) renderedData[16];
				MainWindow.standardView.refresh();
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
}
