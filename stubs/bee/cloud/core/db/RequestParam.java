package bee.cloud.core.db;

import bee.tool.Tool;
import bee.tool.file.FileItem;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the framework's bee.cloud.core.db.RequestParam: a request's data (a JSON object, or
 * an array of them), headers, cookies, original values and files.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class RequestParam {

	public final Header header = new Header();
	public final SupParam cookie = new SupParam();
	public final SupParam original = new SupParam();
	private final Map<String, FileItem> files = new LinkedHashMap<>();
	private JsonNode data;
	private String method;

	public RequestParam() {
		this(JsonNodeFactory.instance.objectNode());
	}

	private RequestParam(JsonNode data) {
		this.data = data;
	}

	/** The record of a JSON object's text. */
	public static RequestParam from(String json) {
		RequestParam rp = new RequestParam();
		rp.putAll(Tool.Json.readTree(json));
		return rp;
	}

	public JsonNode getData() {
		return data;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** The request path, as the web entry put it in the header uri. */
	public String getUri() {
		return header.get("uri");
	}

	/** The token cookie, else the token header. */
	public String getToken() {
		return Tool.Value.toSingle(cookie.get("token"), header.get("token"));
	}

	public void put(String name, Object value) {
		((ObjectNode) data).set(name, value instanceof JsonNode ? (JsonNode) value : Tool.Json.objToJson(value));
	}

	/** An object's fields are added; an array replaces the data. */
	public void putAll(JsonNode jn) {
		if (jn != null && jn.isArray()) {
			data = jn;
		} else if (jn != null && jn.isObject()) {
			((ObjectNode) data).setAll((ObjectNode) jn);
		}
	}

	public void putAll(Map<String, String> map) {
		map.forEach(this::put);
	}

	/** Reads the bytes as a JSON object. */
	public void init(RmiData rd) {
		putAll(Tool.Json.readTree(new String(rd.getData(), StandardCharsets.UTF_8)));
	}

	public boolean has(String name) {
		return data.has(name);
	}

	public boolean isArray() {
		return data.isArray();
	}

	public RequestParam get(int index) {
		return new RequestParam(data.get(index));
	}

	public boolean isEmpty(String name) {
		return Tool.isEmpty(asText(name));
	}

	/** Text of the value (JSON for an object or array), null when missing. */
	public String asText(String name) {
		JsonNode v = data.get(name);
		return v == null || v.isNull() ? null : v.isValueNode() ? v.asText() : v.toString();
	}

	public String asText(String name, String def) {
		String v = asText(name);
		return v == null ? def : v;
	}

	public void addFileItem(String name, FileItem item) {
		files.put(name, item);
	}

	/** Header names are matched without regard to case. */
	public static class Header extends SupParam {
		Header() {
			super(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		}

		public String getIP() {
			return get("ip");
		}

		public String getAgent() {
			return get("user-agent");
		}

		public String getReferer() {
			return get("referer");
		}
	}
}
