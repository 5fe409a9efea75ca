/*
 * Asks the server for the data sources of the dstype system property, which defaults to def. It
 * turns each element of the reply's result array into a Properties object keyed by its name, then
 * passes the whole map to ConnectionPoolFactory.init in one call.
 */
package bee.cloud.service.core.work;

import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SourceWork extends SuperWork {

	public static String GROUP = "source";

	@Override
	protected void exec(JsonNode jn) {
		JsonNode result = jn.get("result");
		init(result);
	}

	private void init(JsonNode jn) {
		if (jn == null) {
			return;
		}
		if (jn.isArray()) {
			// When two elements have the same name, the later one replaces the earlier one.
			Map<String, Properties> map = new HashMap<String, Properties>();
			int l = jn.size();
			for (int i = 0; i < l; i++) {
				Properties properties = toProperties(jn.get(i));
				map.put(properties.getProperty("name"), properties);
			}
			ConnectionPoolFactory.init(map);
			return;
		}
	}

	private Properties toProperties(JsonNode jn) {

		Properties properties = new Properties();

		String name = jn.get("name").asText();
		properties.setProperty("name", name);

		String json = jn.get("json").asText();
		if (Format.noEmpty(json)) {
			// The json text is a set of key=value lines split on CRLF. Blank lines and lines that
			// start with # are skipped.
			String[] tmp = json.split("\r\n");
			for (String line : tmp) {
				line = line.trim();
				if (Format.isEmpty(line) || line.startsWith("#")) {
					continue;
				}
				// A limit of 2 keeps any later = in the value, so a=b=c gives key a and value b=c.
				// A line with no = maps its key to an empty value.
				String[] kv = line.split("=", 2);
				properties.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}

		// pubsql is set after the json lines, so it overrides a pubsql key from json. In the same
		// way, a name line in json overrides the name set above.
		String pubsql = jn.get("pubsql").asText();
		properties.setProperty("pubsql", pubsql);

		return properties;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sqlmapId", "source");
		params.put("itemId", "query");
		params.put("code", System.getProperty("dstype", "def"));
		return params;
	}

	@Override
	protected String getGroup() {
		return GROUP;
	}
}
