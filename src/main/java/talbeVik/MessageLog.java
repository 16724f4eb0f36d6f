package talbeVik;

/** A name of the application log (AppLog). */
public class MessageLog {

	public static void print(String line) {
		AppLog.write(line);
	}
}
