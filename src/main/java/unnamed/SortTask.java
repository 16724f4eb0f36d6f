package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import talbeVik.AppLog;

/**
 * Sorts the lights of the frame list (MainWindow.lights) by quality weight, best to worst or
 * worst to best; the lights change places among their own rows of MainFrame.fileTable and
 * MainFrame.checkboxTable, the other frames keep theirs.
 */
public class SortTask extends SwingWorker<Integer[], Void> implements PropertyChangeListener {

	int[] lights;
	boolean worstFirst;

	/**
	 * Starts the sort. The arguments have the shape of StarAnalysisWorker.analyse: the frames
	 * sorted are the analysed lights, so only worstFirst and wait (return when sorted) count.
	 */
	public void start(boolean skipAnalysis, boolean lightsOnly, File[] files, boolean worstFirst, boolean wait) {
		this.lights = MainWindow.lights;
		this.worstFirst = worstFirst;
		if (wait) {
			// run() on the event thread calls done() before it returns
			run();
		} else {
			MainWindow.lightsWorkers.submit(this);
		}
	}

	/** The lights' rows in their new order. */
	@Override
	protected Integer[] doInBackground() {
		Object[][] boxes = MainFrame.checkboxTable;
		Integer[] order = Arrays.stream(lights).boxed().toArray(Integer[]::new);
		Arrays.sort(order, (a, b) -> worstFirst ? Float.compare((Float) boxes[a][1], (Float) boxes[b][1]) : Float.compare((Float) boxes[b][1], (Float) boxes[a][1]));
		return order;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if ("state".equals(event.getPropertyName()) && event.getNewValue() == StateValue.STARTED) {
			AppLog.write("sorting frames " + (worstFirst ? "worst to best" : "best to worst") + "...");
		}
	}

	/** Moves the rows into their new order, on the event thread. */
	@Override
	protected void done() {
		try {
			Integer[] order = get();
			Object[][] frames = MainFrame.fileTable.clone(), boxes = MainFrame.checkboxTable.clone();
			for (int i = 0; i < lights.length; i++) {
				MainFrame.fileTable[lights[i]] = frames[order[i]];
				MainFrame.checkboxTable[lights[i]] = boxes[order[i]];
			}
		} catch (CancellationException | InterruptedException e) {
			return;
		} catch (ExecutionException e) {
			ErrorReporter.report(e.getCause(), "SortTask");
		}
		MainWindow.refreshLights();
	}
}
