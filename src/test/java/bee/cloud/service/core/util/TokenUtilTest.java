package bee.cloud.service.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.auth.Role;
import bee.cloud.cache.CacheManage;
import bee.cloud.core.Bee;
import bee.cloud.core.User;
import bee.cloud.engine.ExampleHost;
import bee.cloud.service.core.OnlineVisitor;
import bee.cloud.service.core.listener.StartupListener;
import bee.tool.err.BeeException;

import java.util.Set;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Login tokens and the online user, each step inside a request context set as the host sets it. */
class TokenUtilTest {

	/**
	 * Both agents share one IP, so a failure under OTHER shows the agent is part of the check.
	 */
	static final String PC = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0";
	static final String OTHER = "Mozilla/5.0 (X11; Linux x86_64) Firefox/121.0";

	@BeforeAll
	static void config() {
		StartupListener.init();
	}

	@AfterEach
	void clear() {
		Bee.clear();
	}

	/** A request from the ip and agent carrying the cookies, entered as the host enters it. */
	static MockHttpServletResponse enter(String agent, Cookie... cookies) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login");
		req.setRemoteAddr("10.1.2.3");
		req.addHeader("user-agent", agent);
		if (cookies.length > 0) {
			req.setCookies(cookies);
		}
		MockHttpServletResponse resp = new MockHttpServletResponse();
		ExampleHost.enter(req, resp);
		return resp;
	}

	/**
	 * Saves user 7 under the token and returns the cookies written to the current context's
	 * response, so enter must run first.
	 */
	static Cookie[] login(TokenUtil.Token token) {
		User user = new User();
		user.setValue("id", 7);
		user.setValue("name", "张三");
		user.setOrgId(3);
		user.setRoleId(2);
		user.setRoleIds("1,2");
		TokenUtil.saveAccountBean(token, user);
		return ((MockHttpServletResponse) Bee.getResreq().getHttpServletResponse()).getCookies();
	}

	@Test
	void loginThenOnlineUser() {
		MockHttpServletResponse resp = enter(PC);
		TokenUtil.Token token = TokenUtil.createToken();
		Cookie[] cookies = login(token);
		for (String name : new String[] { "token", "uid", "sign", "time", "ep" }) {
			assertNotNull(resp.getCookie(name), name);
		}
		assertEquals(token.getToken(), resp.getCookie("token").getValue());
		Role role = new Role();
		role.setId("2");
		role.setName("管理员");
		// Role 2 is pushed onto the role list of user 7 in the cache, which getRoles reads below.
		CacheManage.getCache().getStack("auth:roles:7").rpush(role);

		enter(PC, cookies);
		assertTrue(TokenUtil.checkToken(Bee.getRequestParam()));
		OnlineVisitor visitor = new OnlineVisitor();
		assertEquals("张三", visitor.getFieldValue("name"));
		assertEquals(token.getUid(), visitor.getFieldValue("token.uid"));
		assertEquals("张三", visitor.getMap().get("name"));
		// Ids, role ids and the org id come back as strings even though they were set as numbers;
		// "1,2" becomes the set {1, 2}.
		assertEquals("7", visitor.getId());
		assertEquals("2", visitor.getRoleId());
		assertEquals(Set.of("1", "2"), visitor.getRoleIds());
		assertEquals("管理员", visitor.getRoles().get(0).getName());
		assertEquals("3", visitor.getOrgId());
		assertEquals("7", visitor.getOnlineUser(User.class).getUserId());
		assertNotNull(visitor.getOnlineUserByOpenid(token.getToken()));
		assertTrue(TokenUtil.checkWSToken(Bee.getRequestParam()));

		enter(OTHER, cookies);
		// The same cookies sent with another user agent fail the check with code 303.
		assertEquals(303, assertThrows(BeeException.class, () -> TokenUtil.checkWSToken(Bee.getRequestParam())).getCode());
	}

	@Test
	void unknownOrMissingLoginFails() {
		enter(PC, new Cookie("token", "0123456789ABCDEF"));
		// An unknown token makes checkToken return false rather than throw.
		assertFalse(TokenUtil.checkToken(Bee.getRequestParam()));
		System.setProperty("auth.request", "true");
		try {
			// With auth.request set to true, flushToken returns true even for this unknown token.
			assertTrue(TokenUtil.flushToken("0123456789ABCDEF"));
		} finally {
			System.clearProperty("auth.request");
		}
		enter(PC);
		// With no cookies, checkWSToken throws code 303.
		assertEquals(303, assertThrows(BeeException.class, () -> TokenUtil.checkWSToken(Bee.getRequestParam())).getCode());
	}

	@Test
	void orgTokenHoldsForItsIpAndAgentOnly() throws InterruptedException {
		enter(PC);
		TokenUtil.Token token = TokenUtil.createOrgToken();
		// Org tokens contain the letter O.
		assertTrue(token.getToken().contains("O"));
		Cookie[] cookies = login(token);
		// The stored login is set to expire in 1 s; the check below must extend it, or it would be
		// gone after the 1.1 s sleep.
		TokenUtil.getCache().expire(TokenUtil.getKey(token.getToken()), 1);
		enter(PC, cookies);
		assertTrue(TokenUtil.checkToken(Bee.getRequestParam()));
		Thread.sleep(1100);
		assertNotNull(TokenUtil.getToken(token.getToken()), "the check extends the stored login");
		enter(OTHER, cookies);
		// The same org token from another user agent fails even though the IP matches.
		assertFalse(TokenUtil.checkToken(Bee.getRequestParam()));
	}

	@Test
	void cleanTokenClearsCookies() {
		enter(PC);
		Cookie[] cookies = login(TokenUtil.createToken());
		MockHttpServletResponse resp = enter(PC, cookies);
		// All five cookies are reset with max age 0 on the current response, and the request's
		// cookie data is emptied.
		TokenUtil.cleanToken();
		for (String name : new String[] { "token", "uid", "sign", "time", "ep" }) {
			assertEquals(0, resp.getCookie(name).getMaxAge(), name);
		}
		assertTrue(Bee.getRequestParam().cookie.getData().isEmpty());
	}

	@Test
	void mobileDevice() {
		assertTrue(TokenUtil.isMobileDevice("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)"));
		assertFalse(TokenUtil.isMobileDevice(PC));
	}
}
