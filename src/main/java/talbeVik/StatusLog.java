package talbeVik;

/** A name of the application log (AppLog). */
public class StatusLog {

	public static void append(String line) {
		AppLog.write(line);
	}
}
