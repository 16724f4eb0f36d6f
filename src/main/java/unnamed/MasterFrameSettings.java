package unnamed;

import java.io.File;

/** Where one kind of output is saved: the work directory or a folder of its own. */
public class MasterFrameSettings {

	public static boolean useWorkDir = true;
	public static File workDir;
}
