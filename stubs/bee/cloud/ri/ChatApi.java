package bee.cloud.ri;

import bee.cloud.config.BConfig;
import bee.cloud.engine.config.AppConfig;
import bee.tool.Tool;
import bee.tool.log.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the chat-completions service that DeepseekAI calls, on this machine (setting
 * chat.port, default 8090). The answer is made from the request's model, temperature and
 * messages. One longer than the setting chat.max_length (default 200) stops with finish_reason
 * "length" and goes on when the continuation arrives: the same messages followed by
 * "继续之前的回答" and the partial answer. "stream": true gives server-sent "data:" lines and a
 * last [DONE].
 * A request without the key deepseek.api_key gets an error body.
 */
public class ChatApi {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ChatApi::answer);
		server.start();
		Log.info("chat API on http://127.0.0.1:{}/v1/chat/completions", port);
		return server;
	}

	public static void main(String[] args) throws IOException {
		AppConfig.instance("/application.xml");
		start(BConfig.asInt("chat.port", 8090));
	}

	/**
	 * The reply text only echoes the request's model, temperature and messages, whereas the real
	 * service generates its answer with the model.
	 */
	private static void answer(HttpExchange ex) throws IOException {
		JsonNode req = Tool.Json.readTree(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String key = BConfig.get("deepseek.api_key");
		if (Tool.isEmpty(key) || !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization")) || req == null) {
			write(ex, 401, "{\"error\":{\"message\":\"Authentication Fails (no such API key)\",\"type\":\"authentication_error\"}}");
			return;
		}
		JsonNode messages = req.path("messages");
		JsonNode last = messages.get(messages.size() - 1);
		boolean continued = "assistant".equals(last.path("role").asText());
		StringBuilder sb = new StringBuilder("[" + req.path("model").asText());
		if (req.has("temperature")) {
			sb.append(" temperature=").append(req.get("temperature").asText());
		}
		sb.append("]");
		for (int i = 0; i < messages.size() - (continued ? 2 : 0); i++) {
			sb.append(' ').append(messages.get(i).path("role").asText()).append(": ").append(messages.get(i).path("content").asText());
		}
		String text = sb.toString();
		if (continued) {
			String partial = last.path("content").asText();
			text = text.startsWith(partial) ? text.substring(partial.length()) : "";
		}
		int max = BConfig.asInt("chat.max_length", 200);
		String finish = text.length() > max ? "length" : "stop";
		text = text.substring(0, Math.min(max, text.length()));
		// The response carries no "object" or "usage" fields, unlike the real service's responses.
		ObjectNode res = JsonNodeFactory.instance.objectNode();
		res.put("id", "chat-" + Tool.getUUID());
		res.put("created", System.currentTimeMillis() / 1000);
		res.put("model", req.path("model").asText());
		if (!req.path("stream").asBoolean()) {
			ObjectNode choice = res.putArray("choices").addObject();
			choice.put("index", 0);
			choice.putObject("message").put("role", "assistant").put("content", text);
			choice.put("finish_reason", finish);
			write(ex, 200, res.toString());
			return;
		}
		StringBuilder sse = new StringBuilder();
		for (int i = 0; i <= text.length(); i += 20) {
			boolean end = i + 20 > text.length();
			ObjectNode choice = res.putArray("choices").addObject();
			choice.put("index", 0);
			choice.putObject("delta").put("content", text.substring(i, Math.min(i + 20, text.length())));
			if (end) {
				choice.put("finish_reason", finish);
			} else {
				choice.putNull("finish_reason");
			}
			sse.append("data: ").append(res).append("\n\n");
		}
		write(ex, 200, sse.append("data: [DONE]\n\n").toString());
	}

	private static void write(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The Content-Type is application/json even for a streamed answer, whereas the real
		// service sends its server-sent events as text/event-stream.
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
