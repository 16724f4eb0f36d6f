package unnamed;

/**
 * Placeholder for merge: the state of the 3) ANALYSE STARS step, which that step sets.
 */
public class StarAnalysisState {

	public static volatile boolean analysisDone, analysisCancelled;
}
