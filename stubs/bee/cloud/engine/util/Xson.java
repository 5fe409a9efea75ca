package bee.cloud.engine.util;

import bee.tool.Tool;

/**
 * Stand-in for the framework's bee.cloud.engine.util.Xson: JSON text of an object.
 */
public class Xson {

	public static String toJson(Object o) {
		return Tool.Json.objToJsonString(o);
	}
}
