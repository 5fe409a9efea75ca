package bee.tool.string;

import bee.tool.ENC;
import bee.tool.Tool;

/**
 * Stand-in for the framework's bee.tool.string.Encrypt: the Self codec that a service provides,
 * and the ip envelope kept in the ep cookie.
 */
public class Encrypt {

	public interface Self {
		String encode(String text);

		String decode(String text);
	}

	/** The ip encrypted with a key made from the time, and a check value. */
	public static ENC.Body encodeEx(String ip) {
		String t = String.valueOf(System.currentTimeMillis());
		return new ENC.Body(Tool.Security.encrypt(ip, t), t, MD5.encode(ip + t).substring(0, 8));
	}

	/** The ip back, or null when the check value does not match. */
	public static String decrypt(String d, String t, String v) {
		String ip = Tool.Security.decrypt(d, t);
		return ip != null && MD5.encode(ip + t).substring(0, 8).equals(v) ? ip : null;
	}
}
