/*
 * Asks the server for the query item of the error sqlmap. For each element of the result array in
 * the reply, it registers that element's code and message with BeeCode through Tool.callMethod.
 */
package bee.cloud.service.core.work;

import bee.tool.Tool;
import bee.tool.err.BeeCode;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class ErrorWork extends SuperWork {

	public static String GROUP = "error";

	@Override
	protected void exec(JsonNode jn) {
		JsonNode result = jn.get("result");
		init(result);
	}

	private void init(JsonNode jn) {
		if (jn == null) {
			return;
		}
		// A result that is not an array is ignored.
		if (jn.isArray()) {
			int l = jn.size();
			for (int i = 0; i < l; i++) {
				addCode(jn.get(i));
			}
			return;
		}
	}

	private void addCode(JsonNode jn) {
		// Each element is read as an int code field and a text message field.
		Tool.callMethod(BeeCode.class, "addCode", new Object[] { jn.get("code").asInt(), jn.get("message").asText() });
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sqlmapId", "error");
		params.put("itemId", "query");
		return params;
	}

	@Override
	protected String getGroup() {
		return GROUP;
	}
}
