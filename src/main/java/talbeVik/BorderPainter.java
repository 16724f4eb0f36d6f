/*
 * Paints a Swing component's background as a solid rectangle in fillColor with a one-pixel outline
 * in borderColor. paint casts the painted object to JComponent and passes the size on to
 * paintFillAndBorder.
 */
package talbeVik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

class BorderPainter implements Painter {
    
    final Color fillColor;
    final Color borderColor;
    final TalbeVik processor;

    BorderPainter(TalbeVik processor, Color fillColor, Color borderColor) {
        this.processor = processor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public void paintFillAndBorder(Graphics2D g, JComponent c, int width, int height) {
        // The fill covers the whole area first so the outline drawn next lies on top of it.
        g.setColor(fillColor);
        g.fillRect(0,0,width,height);
        g.setColor(borderColor);
        g.setStroke(new BasicStroke(1f));
        // drawRect covers one pixel more to the right and below than its size, so for a 100 by 20
        // area the outline spans pixels 0 to 99 and 0 to 19.
        g.drawRect(0,0,width - 1,height - 1);
    }

	@Override
	public void paint(Graphics2D g, Object object, int width, int height) {
		// An object that is not a JComponent makes this cast throw ClassCastException.
		paintFillAndBorder(g,(JComponent)object,width,height);		
	}
 }
