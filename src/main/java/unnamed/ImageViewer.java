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

	// star reduction: tools register the viewer as the listener of its own mouse again after they
	// swap the view; it fits the image to its size, so the mouse changes nothing
	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
	}
}
