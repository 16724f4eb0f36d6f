package unnamed;

import javax.swing.JSlider;

import talbeVik.TalbeVik;

/**
 * Adjusts the orientation of the registered result: each adjustment turns the composition a
 * quarter turn further, through the rotate slider of the composition controls.
 */
public class OrientationTool {

	public void adjust() {
		JSlider rotate = (JSlider) TalbeVik.enableTarget1;
		int angle = rotate.getValue() + 90;
		rotate.setValue(angle > 180 ? angle - 360 : angle);
		talbeVik.Log.write("4) REGISTER: orientation adjusted, rotation " + rotate.getValue() + " degrees");
	}
}
