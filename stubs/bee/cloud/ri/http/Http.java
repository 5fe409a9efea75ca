package bee.cloud.ri.http;

import bee.tool.err.BeeException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the framework's bee.cloud.ri.http.Http: a POST of a JSON body on java.net.http.
 */
public class Http {

	private final HttpClient client;
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private String json = "";
	private Response response;

	Http(HttpClient client, String url) {
		this.client = client;
		this.url = url;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setJsonStrParams(String json) {
		this.json = json;
	}

	/** Sends the request and keeps the answer. */
	public Response execute() {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(json));
		headers.forEach(b::header);
		try {
			response = new Response(client.send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
			return response;
		} catch (IOException e) {
			throw new BeeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BeeException(e);
		}
	}

	/** Drops the answer kept from the last execute. */
	public void flushClient() {
		response = null;
	}

	/** Receives a streamed answer line by line. */
	public interface Stream {
		void ask(String line);

		void done();
	}

	public static class Response {
		private final String body;

		Response(String body) {
			this.body = body;
		}

		/** Hands each line of the answer to the stream's ask. */
		public void stream(Stream stream) {
			body.lines().forEach(stream::ask);
		}

		@Override
		public String toString() {
			return body;
		}
	}
}
