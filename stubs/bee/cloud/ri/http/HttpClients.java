package bee.cloud.ri.http;

/**
 * Stand-in for the framework's bee.cloud.ri.http.HttpClients.
 */
public class HttpClients {

	public static HttpClient getHttpClient() {
		return new HttpClient();
	}
}
