package unnamed;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

/**
 * Lays out the result panel when its size changed, or always for a refresh: it shows the tool's
 * full chart when there is room for it, the small one otherwise, and none after a reset. It only
 * changes what the panel holds, never the panel's own size.
 */
class RelayoutTask implements Runnable {

	final boolean refresh;

	RelayoutTask(boolean refresh) {
		this.refresh = refresh;
	}

	@Override
	public void run() {
		JPanel panel = MainWindow.resultPanel;
		if (panel == null || !refresh && panel.getWidth() == ChartResizeListener.cachedWidth && panel.getHeight() == ChartResizeListener.cachedHeight) {
			return;
		}
		ChartResizeListener.cachedWidth = panel.getWidth();
		ChartResizeListener.cachedHeight = panel.getHeight();
		ChartPanel chart = panel.getWidth() >= 360 && panel.getHeight() >= 220 ? ChartResizeListener.finalMasterColorChartFull
				: ChartResizeListener.finalMasterColorChartSmall;
		panel.removeAll();
		if (chart != null) {
			panel.add(chart, BorderLayout.CENTER);
		}
		panel.revalidate();
		panel.repaint();
	}
}
