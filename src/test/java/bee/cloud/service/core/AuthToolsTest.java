/*
 * Unit checks of small auth helpers. They cover the EncryptBee round trip and its pass-through of
 * text it did not encode, and how Token2 picks an IP and checks a token. They also cover public
 * URL and HTTP method name lookup, and how Checks registers one check under several ids.
 */
package bee.cloud.service.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.cache.CacheManage;
import bee.cloud.service.core.auth.Token2;
import bee.cloud.service.core.listener.StartupListener;
import bee.cloud.service.core.util.EncryptBee;
import bee.tool.err.BeeException;

import org.junit.jupiter.api.Test;

class AuthToolsTest {

	@Test
	void encryptBeeRoundTripAndForeignText() {
		StartupListener.init();
		EncryptBee bee = new EncryptBee();
		String encoded = bee.encode("订单编号-ABCxyz");
		assertNotEquals("订单编号-ABCxyz", encoded);
		assertEquals("订单编号-ABCxyz", bee.decode(encoded));
		// Text that encode did not produce comes back unchanged.
		assertEquals("plain foreign text", bee.decode("plain foreign text"));
	}

	@Test
	void token2IpAndToken() {
		Token2 t = new Token2().setIp("10.0.0.1, 172.16.0.2");
		// From a comma-separated address list, the last address is kept.
		assertEquals("172.16.0.2", t.getIp());
		Token2 other = new Token2().setIp("10.0.0.1, 172.16.0.2");
		t.setAccount("bob");
		other.setAccount("bob");
		// Two tokens built from the same ip and account still differ, while one object returns the
		// same token on every call.
		assertNotEquals(t.getToken(), other.getToken());
		assertEquals(t.getToken(), t.getToken());
		CacheManage.getCache().set("bob", t.getToken(), 60);
		Token2.check(t.getToken(), "bob");
		// Only the token cached for bob passes; another token for the same account fails with code
		// 303.
		assertEquals(303, assertThrows(BeeException.class, () -> Token2.check(other.getToken(), "bob")).getCode());
	}

	@Test
	void publicUrlsAndMethodNames() {
		assertTrue(UrlVisitor.isPub(UrlVisitor.Method.POST, "/login"));
		assertFalse(UrlVisitor.isPub(UrlVisitor.Method.GET, "/login"));
		assertEquals(UrlVisitor.Method.DELETE, UrlVisitor.Method.nameOf("DeLeTe"));
		// An empty name and an unknown one such as patch both fall back to GET.
		assertEquals(UrlVisitor.Method.GET, UrlVisitor.Method.nameOf(""));
		assertEquals(UrlVisitor.Method.GET, UrlVisitor.Method.nameOf("patch"));
	}

	@Test
	void checksRegisteredForEachId() {
		Checks.Check check = (method, sqlmapId) -> {
		};
		// The id list is split on both the ASCII comma and the full-width comma, with spaces
		// trimmed, so "add, edit" as a whole is not an id.
		Checks.registerCheck("user", "add, edit，del", check);
		assertSame(check, Checks.getCheck("user", "edit"));
		assertSame(check, Checks.getCheck("user", "del"));
		assertNull(Checks.getCheck("user", "add, edit"));
	}
}
