package talbeVik;

/** A name of the application log (AppLog). */
public class Log {

	public static void write(String line) {
		AppLog.write(line);
	}
}
