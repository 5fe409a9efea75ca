/*
 * Integration tests that start a databus on port 16669 and BeeWork as appkey work-a. They then
 * check authentication, message routing between appkeys, served data sources and error texts, and
 * startup with no appkey. The tests share the running BeeWork and the cache, so any test that
 * changes a cache record or system property puts it back in a finally block.
 */
package bee.cloud.service.communicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.cache.CacheManage;
import bee.cloud.databus.Databus;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.service.communicate.socket.Work;
import bee.cloud.service.communicate.socket.client.Client;
import bee.cloud.service.communicate.socket.client.ClientWork;
import bee.cloud.service.communicate.socket.client.ClientWorkAdapter;
import bee.cloud.service.communicate.socket.server.Auth;
import bee.cloud.service.core.work.BeeWork;
import bee.tool.err.BeeException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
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
		// Both are set before either start call; the databus value names the same port
		// Databus.start listens on.
		System.setProperty("appkey", "work-a");
		System.setProperty("databus", "127.0.0.1:" + PORT);
		Databus.start(PORT);
		BeeWork.start();
		// Polls at most 100 times, 50 ms apart (about 5 s), until the main source is present,
		// because the tests below read it straight away.
		for (int i = 0; i < 100 && ConnectionPoolFactory.getSource("main") == null; i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Connects a fresh client as the given appkey; got is completed by the first message that
	 * arrives, which for a new connection is the server's auth reply.
	 */
	static ClientWork client(String appkey, CompletableFuture<Work.Msg> got) {
		ClientWork work = new ClientWork(appkey) {
			@Override
			public void receive(Msg data) {
				// A CompletableFuture completes only once, so any later messages are ignored.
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
		// No key may begin with # or be empty, so comment and blank lines of the served source
		// must not turn into properties.
		assertFalse(main.stringPropertyNames().stream().anyMatch(k -> k.startsWith("#") || k.isEmpty()));
		assertNull(ConnectionPoolFactory.getSource("report"), "another dstype is not served");
	}

	@Test
	void listenerGetsMessageSentToItsAppkeyThroughTheServer() throws Exception {
		CompletableFuture<Work.Msg> got = new CompletableFuture<>();
		// Registers a listener for group chat on the running BeeWork, which is connected as
		// work-a.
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
		// Sending only after AUTHOK makes sure the server has accepted work-b before it routes the
		// message.
		assertEquals(Work.AUTHOK, auth.get(5, TimeUnit.SECONDS).status);
		Work.Msg msg = new Work.Msg();
		msg.appkey = "work-a";
		msg.to = "work-a";
		msg.from = "work-b";
		msg.group = "chat";
		// The text holds quotes and a brace inside a JSON-like string and is repeated 20 times, so
		// a long body with such characters must arrive unchanged.
		msg.body = "消息内容{\"a\":\"}\"}".repeat(20);
		other.send(msg);
		Work.Msg in = got.get(5, TimeUnit.SECONDS);
		assertEquals(msg.body, in.body);
		assertEquals("work-b", in.from);
		other.close();
	}

	@Test
	void eachAppkeyIsCheckedAgainstItsOwnRecord() {
		// Each appkey gets its own cache record keyed by its name, both with status 0.
		CacheManage.getCache().hset("auth:app:app-x:ip", "status", "0");
		CacheManage.getCache().hset("auth:app:app-y:ip", "status", "0");
		Auth.check("app-x", "10.0.0.1");
		Auth.check("app-y", "10.0.0.2");
		assertTrue(assertThrows(BeeException.class, () -> Auth.check("app-x", "10.0.0.2")).getMessage().startsWith("APPKEY[app-x]"));
		// An appkey with no record is not thrown on; its result reports status 3.
		assertEquals(3, Auth.check("app-z", "10.0.0.3").getStatus(), "an unregistered appkey");
	}

	@Test
	void mainStartsWhenNoAppkeyIsSet() throws Exception {
		System.clearProperty("appkey");
		URL[] path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(p -> {
			try {
				return new File(p).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}).toArray(URL[]::new);
		// The platform class loader is the parent, so BeeWork is loaded afresh with new static
		// state, and main runs as if no appkey had ever been set.
		try (URLClassLoader fresh = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			Class<?> beeWork = fresh.loadClass(BeeWork.class.getName());
			beeWork.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			assertEquals("YOUR_APPKEY", beeWork.getMethod("getAppkey").invoke(null));
		} finally {
			// Puts the appkey back for the other tests in this class.
			System.setProperty("appkey", "work-a");
		}
	}

	@Test
	void lockedAppkeyIsRefusedAndActivatesNoListener() throws Exception {
		// Any status other than 0 marks the appkey as locked.
		CacheManage.getCache().hset("auth:app:work-c:ip", "status", "1");
		try {
			CompletableFuture<Boolean> activated = new CompletableFuture<>();
			CompletableFuture<Work.Msg> got = new CompletableFuture<>();
			ClientWorkAdapter work = new ClientWorkAdapter("work-c") {
				@Override
				public void receive(Msg data) {
					// The reply first goes through the adapter's own handling, so the test also
					// covers that a refused login activates no registered listener there.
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
			assertTrue(reply.body.contains("APPKEY[work-c]已被锁定"));
			assertFalse(activated.isDone());
		} finally {
			// Unlocks work-c again so later runs start from status 0.
			CacheManage.getCache().hset("auth:app:work-c:ip", "status", "0");
		}
	}
}
