package unnamed;

import java.util.concurrent.ExecutorService;

/**
 * The thread pools the program opens; closing the main window releases them.
 */
public class SharedResources {

	public static SharedResources firstResource, secondResource, thirdResource, fourthResource, fifthResource;

	final ExecutorService pool;

	public SharedResources(ExecutorService pool) {
		this.pool = pool;
	}

	public void release() {
		pool.shutdownNow();
	}
}
