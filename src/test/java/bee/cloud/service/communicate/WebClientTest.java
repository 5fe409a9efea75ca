package bee.cloud.service.communicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.service.communicate.websocket.WebClient;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebClientTest {

	@Test
	void eachTypedWordReachesTheConnectedClientAndHashEnds() throws Exception {
		InputStream stdin = System.in;
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		Thread main = new Thread(() -> WebClient.main(new String[0]));
		main.start();
		List<String> frames = new CopyOnWriteArrayList<>();
		WebSocket.Listener listener = new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				frames.add(data.toString());
				ws.request(1);
				return null;
			}
		};
		WebSocket ws = null;
		// The server comes up on another thread, so the connect is retried every 200 ms for up to
		// 50 tries (about 10 s) before the test fails.
		for (int i = 0; ws == null; i++) {
			try {
				ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:9001/ws"), listener).join();
			} catch (RuntimeException e) {
				assertTrue(i < 50, "server did not start");
				Thread.sleep(200);
			}
		}
		// Gives the server time to register the finished handshake, so the typed words have a
		// connection to go to.
		Thread.sleep(300);
		console.write("hello 世界\n#\n".getBytes(StandardCharsets.UTF_8));
		console.flush();
		main.join(5000);
		assertFalse(main.isAlive(), "main returns after #");
		// Frames arrive asynchronously; waits up to 50 × 100 ms for all three.
		for (int i = 0; i < 50 && frames.size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(3, frames.size());
		String[] words = { "hello", "世界", "#" };
		for (int i = 0; i < 3; i++) {
			assertTrue(frames.get(i).startsWith(words[i] + ", 欢迎使用Netty WebSocket服务"), frames.get(i));
		}
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(2, TimeUnit.SECONDS);
		// Restores the real standard input for later tests.
		System.setIn(stdin);
	}
}
