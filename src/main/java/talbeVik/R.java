package talbeVik;

/** A name of the application log (AppLog). */
public class R {

	public static void log(String line) {
		AppLog.write(line);
	}
}
