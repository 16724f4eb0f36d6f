package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The image viewer of the main window: draws the shown image scaled to fit.
 */
public class ImageViewer extends JComponent {

	private static final long serialVersionUID = 1L;

	public BufferedImage image;

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
			int w = (int) (image.getWidth() * scale);
			int h = (int) (image.getHeight() * scale);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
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
}
