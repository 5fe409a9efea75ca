package bee.cloud.ri.http;

/**
 * Stand-in for the framework's bee.cloud.ri.http.HttpClient, on java.net.http.
 */
public class HttpClient {

	private final java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();

	public Http createPost(String url) {
		return new Http(client, url);
	}
}
