package talbeVik;

/** A name of the application log (AppLog). */
public class Logger {

	public static void log(String line) {
		AppLog.write(line);
	}
}
