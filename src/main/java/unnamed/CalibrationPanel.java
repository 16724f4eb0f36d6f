package unnamed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The values a calibration tool found: the background levels, or the stars and colour gains. */
public class CalibrationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel values = new JLabel();

	CalibrationPanel(String title) {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(title));
		add(values, BorderLayout.NORTH);
		reset();
	}

	/** Empty until the tool that starts now has its values. */
	public void reset() {
		values.setText("-");
	}

	/** Shows the values (HTML lines), from any thread. */
	void show(String text) {
		SwingUtilities.invokeLater(() -> values.setText("<html>" + text + "</html>"));
	}
}
