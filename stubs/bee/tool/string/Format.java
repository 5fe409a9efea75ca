package bee.tool.string;

import com.fasterxml.jackson.databind.JsonNode;

import bee.tool.Tool;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the framework's bee.tool.string.Format: text checks and conversions.
 */
public class Format {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean noEmpty(String s) {
		return !isEmpty(s);
	}

	/** True when no value is empty. */
	public static boolean noEmptys(String... values) {
		for (String v : values) {
			if (isEmpty(v)) {
				return false;
			}
		}
		return true;
	}

	public static int strToInt(String s) {
		return strToInt(s, 0);
	}

	/** The default for empty or bad text. */
	public static int strToInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static long strToLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The comma-separated values, trimmed, empty ones left out. */
	public static String[] strToStrArr(String s) {
		return strToSet(s).toArray(new String[0]);
	}

	public static Set<String> strToSet(String s) {
		Set<String> set = new LinkedHashSet<>();
		if (s != null) {
			for (String v : s.split(",")) {
				if (!v.trim().isEmpty()) {
					set.add(v.trim());
				}
			}
		}
		return set;
	}

	public static JsonNode strToJson(String s) {
		return Tool.Json.readTree(s);
	}
}
