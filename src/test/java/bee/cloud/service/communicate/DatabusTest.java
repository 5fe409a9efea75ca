package bee.cloud.service.communicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.cache.CacheManage;
import bee.cloud.databus.Databus;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.service.communicate.socket.Work;
import bee.cloud.service.communicate.socket.client.Client;
import bee.cloud.service.communicate.socket.client.ClientWork;
import bee.cloud.service.communicate.socket.client.ClientWorkAdapter;
import bee.cloud.service.core.work.BeeWork;
import bee.tool.err.BeeException;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BeeWork and other clients against the databus stand-in, which runs the project's ServerHandler. */
class DatabusTest {

	static final int PORT = 16669;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("appkey", "work-a");
		System.setProperty("databus", "127.0.0.1:" + PORT);
		Databus.start(PORT);
		BeeWork.start();
		for (int i = 0; i < 100 && ConnectionPoolFactory.getSource("main") == null; i++) {
			Thread.sleep(50);
		}
	}

	static ClientWork client(String appkey, CompletableFuture<Work.Msg> got) {
		ClientWork work = new ClientWork(appkey) {
			@Override
			public void receive(Msg data) {
				got.complete(data);
			}
		};
		new Client("127.0.0.1", PORT).start(work);
		return work;
	}

	@Test
	void authenticatedWorkLoadsServedCodesAndSources() {
		assertEquals("参数【name】不能为空！", new BeeException(100104, "name").getMessage());
		Properties main = ConnectionPoolFactory.getSource("main");
		assertEquals("jdbc:postgresql://127.0.0.1:5432/bee?ssl=false", main.getProperty("url"));
		assertEquals("bee", main.getProperty("user"));
		assertEquals("select 1", main.getProperty("pubsql"));
		assertFalse(main.stringPropertyNames().stream().anyMatch(k -> k.startsWith("#") || k.isEmpty()));
		assertNull(ConnectionPoolFactory.getSource("report"), "another dstype is not served");
	}

	@Test
	void listenerGetsMessageSentToItsAppkeyThroughTheServer() throws Exception {
		CompletableFuture<Work.Msg> got = new CompletableFuture<>();
		BeeWork.addWork("chat", new BeeWork.Listener() {
			@Override
			public void on(Work.Msg data) {
				got.complete(data);
			}

			@Override
			public void active(ClientWork client) {
			}
		});
		CompletableFuture<Work.Msg> auth = new CompletableFuture<>();
		ClientWork other = client("work-b", auth);
		assertEquals(Work.AUTHOK, auth.get(5, TimeUnit.SECONDS).status);
		Work.Msg msg = new Work.Msg();
		msg.appkey = "work-a";
		msg.to = "work-a";
		msg.from = "work-b";
		msg.group = "chat";
		msg.body = "消息内容{\"a\":\"}\"}".repeat(20);
		other.send(msg);
		Work.Msg in = got.get(5, TimeUnit.SECONDS);
		assertEquals(msg.body, in.body);
		assertEquals("work-b", in.from);
		other.close();
	}

	@Test
	void lockedAppkeyIsRefusedAndActivatesNoListener() throws Exception {
		CacheManage.getCache().hset("auth:app:appname:ip", "status", "1");
		try {
			CompletableFuture<Boolean> activated = new CompletableFuture<>();
			CompletableFuture<Work.Msg> got = new CompletableFuture<>();
			ClientWorkAdapter work = new ClientWorkAdapter("work-c") {
				@Override
				public void receive(Msg data) {
					super.receive(data);
					got.complete(data);
				}
			};
			work.add("probe", new ClientWorkAdapter.Listener() {
				@Override
				public void on(Work.Msg data) {
				}

				@Override
				public void active(ClientWork client) {
					activated.complete(true);
				}
			});
			new Client("127.0.0.1", PORT).start(work);
			Work.Msg reply = got.get(5, TimeUnit.SECONDS);
			assertEquals(Work.AUTHNO, reply.status);
			assertTrue(reply.body.contains("已被锁定"));
			assertFalse(activated.isDone());
		} finally {
			CacheManage.getCache().hset("auth:app:appname:ip", "status", "0");
		}
	}
}
