package bee.cloud.core.db;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's bee.cloud.core.db.SupParam: named text values.
 */
public class SupParam {

	private final Map<String, String> data;

	public SupParam() {
		this(new LinkedHashMap<>());
	}

	protected SupParam(Map<String, String> data) {
		this.data = data;
	}

	public void put(String name, String value) {
		data.put(name, value);
	}

	public String get(String name) {
		return data.get(name);
	}

	@JsonValue
	public Map<String, String> getData() {
		return data;
	}

	public void clear() {
		data.clear();
	}
}
