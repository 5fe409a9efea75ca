package bee.cloud.config;

import bee.tool.string.Format;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.cloud.config.BConfig: the settings that AppConfig loaded, a
 * system property of the same name first.
 */
public class BConfig {

	private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

	public static void put(String key, String value) {
		VALUES.put(key, value);
	}

	public static String get(String key) {
		return System.getProperty(key, VALUES.get(key));
	}

	public static String asText(String key) {
		return get(key);
	}

	public static String asText(String key, String def) {
		String v = get(key);
		return Format.isEmpty(v) ? def : v;
	}

	public static int asInt(String key, int def) {
		return Format.strToInt(get(key), def);
	}

	public static boolean asBoolean(String key) {
		return Boolean.parseBoolean(get(key));
	}

	public static class OutConst {
		/** Whether the key's values leave the service encrypted (setting system.encrypt.pk). */
		public static boolean isEncryptPK(String name) {
			return Format.strToSet(get("system.encrypt.pk")).contains(name);
		}
	}
}
