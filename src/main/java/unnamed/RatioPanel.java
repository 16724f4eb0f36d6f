package unnamed;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The three ratio sliders of the post-processing tools, in thousandths. Middle is the quantile of
 * a background sample box's pixels taken as the box's level (500: the median); lower and upper
 * keep the boxes whose level, or for the models its distance from a first fit, lies between
 * those quantiles of all boxes.
 */
public class RatioPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public final JSlider lowerSlider = slider("lower", 0), middleSlider = slider("middle", 500), upperSlider = slider("upper", 900);

	RatioPanel() {
		super(new GridLayout(0, 2, 2, 2));
		for (JSlider slider : new JSlider[] { lowerSlider, middleSlider, upperSlider }) {
			add((JLabel) slider.getClientProperty("label"));
			add(slider);
		}
	}

	/** A 0..1000 slider whose label shows its ratio. */
	private static JSlider slider(String name, int value) {
		JSlider slider = new JSlider(0, 1000, value);
		slider.setPreferredSize(new Dimension(110, slider.getPreferredSize().height));
		JLabel label = new JLabel();
		slider.putClientProperty("label", label);
		slider.addChangeListener(e -> label.setText(name + " " + slider.getValue() / 1000.0));
		label.setText(name + " " + value / 1000.0);
		return slider;
	}
}
