package unnamed;

/**
 * The state of 3) ANALYSE STARS that 4) REGISTER waits on.
 */
public class StarAnalysisState {

	/** Set when an analysis has ended, finished or cancelled; cleared when one starts. */
	public static volatile boolean analysisDone;
	/** Set when the last analysis was cancelled or failed, so its results are not there. */
	public static volatile boolean analysisCancelled;
}
