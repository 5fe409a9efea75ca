/*
 * Tests DeepseekAI against a local HTTP chat server on port 8090. Its answers repeat the model,
 * the options and each sent message as "role: content", so the assertions read back exactly what
 * was sent. They cover reuse of history, a system role placed first, streamed answers sent as JSON
 * lines, continuation after a length cut, and code 901 when the key is wrong.
 */
package bee.cloud.service.core.deepseek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bee.cloud.ri.ChatApi;
import bee.cloud.ri.Deepseek;
import bee.cloud.ri.http.Http;
import bee.cloud.service.core.listener.StartupListener;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DeepseekAI against the chat API stand-in that deepseek.api_url points at. */
class DeepseekAITest {

	static HttpServer server;
	/**
	 * JUnit makes a new test instance per test, so each test gets its own DeepseekAI.
	 */
	final DeepseekAI ai = new DeepseekAI();

	@BeforeAll
	static void start() throws Exception {
		StartupListener.init();
		server = ChatApi.start(8090);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static String content(Deepseek.Ack ack) {
		return ((ChatMessage) ack.getMessage()).getContent();
	}

	/** Collects the streamed content and counts done(). */
	static class Listener implements Http.Stream {
		StringBuilder text = new StringBuilder();
		int done;

		@Override
		public void ask(String line) {
			if (Tool.noEmpty(line)) {
				text.append(Tool.Json.readTree(line).get("choices").get(0).get("delta").get("content").asText());
			}
		}

		@Override
		public void done() {
			done++;
		}
	}

	@Test
	void plainAskAndHistory() {
		Deepseek.Ack first = ai.ask("天空为什么是蓝的？");
		assertEquals("[deepseek-chat] user: 天空为什么是蓝的？", content(first));
		Deepseek.Ack second = ai.ask("那晚上呢？", first.getHistoryId());
		assertEquals(first.getHistoryId(), second.getHistoryId());
		// Passing the first answer's history id keeps the same id and resends the earlier user
		// message before the new one.
		assertEquals("[deepseek-chat] user: 天空为什么是蓝的？ user: 那晚上呢？", content(second));
	}

	@Test
	void roleBehaviourGoesFirstAsSystemMessage() {
		Deepseek.Question q = Deepseek.Question.builder().question("你好").roleBehavior("你是诗人").temperature(1.3).build();
		// The role text goes first as a system message, and a non-default temperature appears next
		// to the model.
		assertEquals("[deepseek-chat temperature=1.3] system: 你是诗人 user: 你好", content(ai.ask(q)));
	}

	@Test
	void streamedAnswerReachesListenerAndDoneOnce() {
		Listener l = new Listener();
		Deepseek.Ack ack = ai.ask("讲一个很长的故事，从前有座山，山里有座庙，庙里有个老和尚在讲故事", l);
		// A streamed ask returns no message; the content reaches only the listener.
		assertNull(ack.getMessage());
		assertEquals("[deepseek-chat] user: 讲一个很长的故事，从前有座山，山里有座庙，庙里有个老和尚在讲故事", l.text.toString());
		assertEquals(1, l.done);
	}

	@Test
	void answerCutForLengthIsContinuedIntoSameListener() {
		// A 30-character limit forces a cut answer, which must be continued so the listener still
		// gets the whole text and exactly one done.
		System.setProperty("chat.max_length", "30");
		try {
			Listener l = new Listener();
			String question = "请把这句话完整地重复三遍：山不在高，有仙则名。水不在深，有龙则灵。";
			ai.ask(question, l);
			assertEquals("[deepseek-chat] user: " + question, l.text.toString());
			assertEquals(1, l.done);
		} finally {
			System.clearProperty("chat.max_length");
		}
	}

	@Test
	void errorBodyGives901() {
		// Asks once with the configured key, so the failure below comes only from swapping the
		// key.
		ai.ask("先用正确的密钥问一次");
		System.setProperty("deepseek.api_key", "another-key");
		try {
			BeeException e = assertThrows(BeeException.class, () -> ai.ask("你好"));
			assertEquals(901, e.getCode());
		} finally {
			System.clearProperty("deepseek.api_key");
		}
	}
}
