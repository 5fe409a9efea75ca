package bee.cloud.engine.config.sqlmap;

import bee.cloud.engine.config.HttpMethods;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.cloud.engine.config.sqlmap.QApi: the API definitions that
 * AppConfig read, found by "METHOD:uri" or by uri.
 */
public class QApi {

	private static final Map<String, HApi> APIS = new ConcurrentHashMap<>();

	public static void add(String method, String uri, HApi api) {
		APIS.put(method.toUpperCase() + ":" + uri, api);
		APIS.put(uri, api);
	}

	public static HApi getApi(String key) {
		int at = key.indexOf(':');
		return APIS.get(at < 0 ? key : key.substring(0, at).toUpperCase() + key.substring(at));
	}

	/** An API that a uri of the application serves. */
	public static class QUri {
	}

	public static class HApi {
		private final Object object;
		private final Map<String, HttpMethods.Param> params = new LinkedHashMap<>();

		public HApi(Object object) {
			this.object = object;
		}

		public Object getObject() {
			return object;
		}

		public Map<String, HttpMethods.Param> getParams() {
			return params;
		}

		public HttpMethods.Param getParam(String name) {
			return params.get(name);
		}
	}
}
