package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;

import talbeVik.TalbeVik;

/**
 * The image viewer of the main window: draws the shown image scaled to fit.
 */
public class ImageViewer extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

	private static final long serialVersionUID = 1L;

	public BufferedImage image;
	/** The frame shown; while the star overlay is on, its detected stars are marked. */
	public File file;

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
			int w = (int) (image.getWidth() * scale);
			int h = (int) (image.getHeight() * scale);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
			if (TalbeVik.showStarsCheckBox != null && TalbeVik.showStarsCheckBox.isSelected()) {
				markStars(g, scale, (getWidth() - w) / 2, (getHeight() - h) / 2);
			}
			if (cometSearch()) {
				markComet(g, scale, (getWidth() - w) / 2, (getHeight() - h) / 2);
			}
		}
	}

	/** Circles the stars that 3) ANALYSE STARS found in the frame shown. */
	void markStars(Graphics g, double scale, int left, int top) {
		Object[][] frames = MainFrame.fileTable, boxes = MainFrame.checkboxTable;
		for (int i = 0; frames != null && boxes != null && i < Math.min(frames.length, boxes.length); i++) {
			if (frames[i][2].equals(file) && boxes[i] != null && boxes[i][3] instanceof float[][]) {
				g.setColor(Color.GREEN);
				for (float[] star : (float[][]) boxes[i][3]) {
					int r = (int) Math.max(4, 1.5 * Math.max(star[18], star[19]) * scale);
					g.drawOval((int) (left + (star[1] + 0.5) * scale) - r, (int) (top + (star[2] + 0.5) * scale) - r, 2 * r, 2 * r);
				}
			}
		}
	}

	/** Draws the shown image again. */
	public void refresh() {
		repaint();
	}

	/** Frees the shown image. */
	public void dispose() {
		if (image != null) {
			image.flush();
			image = null;
		}
	}

	// comet mode: the box the user draws around the comet, and the search box and comet found
	/** The corners of the box being drawn, in image pixels; null while none is. */
	int[] dragStart, dragEnd;

	public ImageViewer() {
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/** Whether a comet registration searches the comet, so the box drawn is its selection. */
	static boolean cometSearch() {
		return MainFrame.cometWorker != null && !MainFrame.cometWorker.isDone();
	}

	/** The image pixel under a point of the viewer. */
	int[] toImage(final int x, final int y) {
		double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
		int left = (getWidth() - (int) (image.getWidth() * scale)) / 2;
		int top = (getHeight() - (int) (image.getHeight() * scale)) / 2;
		return new int[] { Math.max(0, Math.min(image.getWidth() - 1, (int) Math.floor((x - left) / scale))),
				Math.max(0, Math.min(image.getHeight() - 1, (int) Math.floor((y - top) / scale))) };
	}

	/** Draws the box being drawn, the comet search box and, once found, a cross on the comet. */
	void markComet(final Graphics g, final double scale, final int left, final int top) {
		if (dragStart != null) {
			g.setColor(Color.YELLOW);
			drawBox(g, scale, left, top, Math.min(dragStart[0], dragEnd[0]), Math.max(dragStart[0], dragEnd[0]), Math.min(dragStart[1], dragEnd[1]),
					Math.max(dragStart[1], dragEnd[1]));
			return;
		}
		if (MainFrame.cometSelectionMade || MainFrame.cometMarked) {
			g.setColor(MainFrame.cometMarked ? Color.GREEN : Color.YELLOW);
			drawBox(g, scale, left, top, MainFrame.cometBoxMinX, MainFrame.cometBoxMaxX, MainFrame.cometBoxMinY, MainFrame.cometBoxMaxY);
		}
		if (MainFrame.cometMarked) {
			int x = (int) (left + (Registration.cometCentroidX + 0.5) * scale);
			int y = (int) (top + (Registration.cometCentroidY + 0.5) * scale);
			g.drawLine(x - 8, y, x + 8, y);
			g.drawLine(x, y - 8, x, y + 8);
		}
	}

	static void drawBox(final Graphics g, final double scale, final int left, final int top, final int minX, final int maxX, final int minY,
			final int maxY) {
		g.drawRect((int) (left + minX * scale), (int) (top + minY * scale), (int) ((maxX - minX + 1) * scale), (int) ((maxY - minY + 1) * scale));
	}

	/** A new box drawn while the comet search runs drops the search under way. */
	@Override
	public void mousePressed(final MouseEvent e) {
		if (image != null && cometSearch() && MainFrame.cometDetectionActive) {
			dragStart = toImage(e.getX(), e.getY());
			dragEnd = dragStart;
			MainFrame.cometMarked = false;
			MainFrame.cometSelectionMade = false;
			MainFrame.cometSelectionReset = true;
			repaint();
		}
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		if (dragStart != null) {
			dragEnd = toImage(e.getX(), e.getY());
			repaint();
		}
	}

	/** The box drawn becomes the comet selection, within which the comet is searched. */
	@Override
	public void mouseReleased(final MouseEvent e) {
		if (dragStart != null) {
			dragEnd = toImage(e.getX(), e.getY());
			MainFrame.cometBoxMinX = Math.min(dragStart[0], dragEnd[0]);
			MainFrame.cometBoxMaxX = Math.max(dragStart[0], dragEnd[0]);
			MainFrame.cometBoxMinY = Math.min(dragStart[1], dragEnd[1]);
			MainFrame.cometBoxMaxY = Math.max(dragStart[1], dragEnd[1]);
			dragStart = null;
			MainFrame.cometSelectionMade = true;
			repaint();
		}
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	// star reduction: tools register the viewer as the listener of its own mouse again after they
	// swap the view; the wheel changes nothing, the viewer fits the image to its size
	public void mouseWheelMoved(MouseWheelEvent e) {
	}
}
