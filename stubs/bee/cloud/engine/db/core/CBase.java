package bee.cloud.engine.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's bee.cloud.engine.db.core.CBase: a table record of named values
 * whose primary key is "id".
 */
public class CBase {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public Object remove(String name) {
		return values.remove(name);
	}

	public Object getPK() {
		return values.get("id");
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
