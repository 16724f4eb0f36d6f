package unnamed;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import talbeVik.AppLog;
import talbeVik.TalbeVik;

/**
 * Selects the best lights to stack: the percentage of the lights-to-stack slider, by quality
 * weight; lights without stars are never selected. Column 6 of MainFrame.checkboxTable holds the
 * selection.
 */
public class LightsStackTask extends SwingWorker<Integer, Void> {

	final int[] lights;
	final int percent;

	public LightsStackTask(int[] lights) {
		this.lights = lights;
		this.percent = TalbeVik.lightsStackSlider.getValue();
	}

	@Override
	protected Integer doInBackground() {
		return select(lights, percent);
	}

	/** Selects the best percent of the lights (rows of the frame list) and returns how many. */
	static int select(int[] lights, int percent) {
		if (lights == null) {
			return 0;
		}
		Object[][] boxes = MainFrame.checkboxTable;
		Integer[] best = Arrays.stream(lights).boxed().toArray(Integer[]::new);
		Arrays.sort(best, (a, b) -> Float.compare((Float) boxes[b][1], (Float) boxes[a][1]));
		// truncated like the slider's count: 33% of 10 lights gives 3
		int count = (int) (percent / 100f * lights.length), selected = 0;
		for (int i = 0; i < best.length; i++) {
			boolean stack = i < count && (Integer) boxes[best[i]][0] > 0;
			boxes[best[i]][6] = stack;
			selected += stack ? 1 : 0;
		}
		return selected;
	}

	@Override
	protected void done() {
		try {
			AppLog.write("3) ANALYSE STARS: lights to stack " + TalbeVik.percentFormat.format(percent) + "%: " + get() + " of " + (lights == null ? 0 : lights.length));
		} catch (CancellationException | InterruptedException e) {
			return;
		} catch (ExecutionException e) {
			ErrorReporter.report(e.getCause(), "LightsStackTask");
		}
		MainWindow.refreshLights();
	}
}
