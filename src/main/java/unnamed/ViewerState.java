package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * The state of the image viewer: the shown image data, its statistics, and its refresh through
 * the display stretch of the slider panel. As a task it is a placeholder for merge: the viewer's
 * render task belongs to the viewer step; it holds only the members the registration classes use.
 */
public class ViewerState extends SwingWorker<Object, Void> implements PropertyChangeListener {

	public static final int adjustMode = 1;
	/** Set when the viewer shows the last refresh. */
	public static volatile boolean rendered;
	/** The image data (see GeneralImageLoader's slots) of the image in the viewer. */
	public static Object[] renderedData;
	public static Statistics statistics = new Statistics(null);
	/** The stretch slider spans the data range divided by 16 to the power scaleExponent-1. */
	public static int scaleExponent = 1;

	public ViewerState(Object data, boolean a1, int mode, boolean a3) {
	}

	@Override
	protected Object doInBackground() {
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/** Renders the shown data again; full when the data are new, which also renews the statistics. */
	public static void refresh(boolean full) {
		if (renderedData == null || MainWindow.sliderPanel == null) {
			return;
		}
		if (full) {
			statistics = new Statistics((BufferedImage) renderedData[1]);
		}
		MainWindow.standardView.image = MainWindow.sliderPanel.render(renderedData, full);
		MainWindow.standardView.repaint();
		rendered = true;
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
