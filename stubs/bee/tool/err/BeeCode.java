package bee.tool.err;

import bee.tool.log.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.tool.err.BeeCode: the error messages by code.
 */
public class BeeCode {

	private static final Map<Integer, String> CODES = new ConcurrentHashMap<>();

	public static void addCode(int code, String message) {
		Log.info("BeeCode {} = {}", code, message);
		CODES.put(code, message);
	}

	/** The code's message with {} filled; the code itself when it is unknown. */
	public static String getMessage(int code, Object... params) {
		return fill(CODES.getOrDefault(code, String.valueOf(code)), params);
	}

	/** Replaces each {} with the next parameter. */
	public static String fill(String text, Object... params) {
		StringBuilder sb = new StringBuilder(String.valueOf(text));
		int at = 0;
		for (Object p : params == null ? new Object[0] : params) {
			at = sb.indexOf("{}", at);
			if (at < 0) {
				break;
			}
			String v = String.valueOf(p);
			sb.replace(at, at + 2, v);
			at += v.length();
		}
		return sb.toString();
	}
}
