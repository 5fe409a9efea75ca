package bee.cloud.engine.util;

import java.util.Map;

/**
 * Stand-in for the framework's bee.cloud.engine.util.Utils: no data dictionaries are configured
 * here, so a value has none.
 */
public class Utils {

	public static Map<String, Object> findDicts(Object value) {
		return null;
	}
}
