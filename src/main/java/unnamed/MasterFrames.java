package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import talbeVik.TalbeVik;

/**
 * The calibration masters of each light frame, chosen from the enabled master frames of the frame
 * list that have the light's size: master dark (nearest exposure), master flat, master dark flat
 * and bad pixel map.
 */
public class MasterFrames {

	static final Map<File, Object[]> assigned = new HashMap<>();

	/**
	 * The masters assigned to a light: [0] the light, [1]/[2] dark file and frame type, [3]/[4]
	 * flat, [5]/[6] dark flat, [7]/[8] bad pixel map, [9] flat normalised, [10] flat white balance.
	 */
	public static synchronized Object[] find(final File light) {
		return assigned.get(light);
	}

	static synchronized void assign(final File light, final Object[] masters) {
		assigned.put(light, masters);
	}

	/** Whether the assigned masters of a light are the ones the frame list gives now. */
	static synchronized boolean current(final File light) {
		return Arrays.equals(assigned.get(light), match(light));
	}

	/** The masters the frame list gives for a light now. */
	static Object[] match(final File light) {
		Object[][] table = MainFrame.fileTable;
		Object[] masters = new Object[11];
		masters[0] = light;
		masters[9] = false;
		Object[] row = null;
		for (Object[] r : table) {
			if (light.equals(r[2])) {
				row = r;
			}
		}
		double darkDifference = Double.MAX_VALUE;
		for (Object[] r : table) {
			String type = (String) r[1];
			if (!(Boolean) r[0] || row == null || !Arrays.equals((int[]) r[14], (int[]) row[14])) {
				continue;
			}
			int slot = type.contains(TalbeVik.frameTypes[12]) ? 5 : type.contains(TalbeVik.frameTypes[8]) ? 1
					: type.contains(TalbeVik.frameTypes[7]) ? 3 : type.contains(TalbeVik.frameTypes[6]) ? 7 : -1;
			if (slot == 1) {
				double difference = Math.abs(exposure(r) - exposure(row));
				if (difference >= darkDifference) {
					continue;
				}
				darkDifference = difference;
			}
			if (slot > 0 && (masters[slot] == null || slot == 1)) {
				masters[slot] = r[2];
				masters[slot + 1] = type;
			}
		}
		return masters;
	}

	static double exposure(final Object[] row) {
		return row[4] instanceof Number ? ((Number) row[4]).doubleValue() : 0.0;
	}
}
