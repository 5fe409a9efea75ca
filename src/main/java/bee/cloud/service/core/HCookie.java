/*
 * Copies every request cookie, by name and value, into the inherited SupParam map when
 * constructed, so getToken can read the entry named token.
 */
package bee.cloud.service.core;

import bee.cloud.core.db.SupParam;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HCookie extends SupParam {

	private HttpServletResponse response;
	private HttpServletRequest request;

	private static final String TOKEN = "token";

	public HCookie(HttpServletResponse response, HttpServletRequest request) {
		this.response = response;
		this.request = request;
		init();
	}

	private void init() {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null, not an empty array, when the request carries no cookies.
		if (cookies == null) {
			return;
		}
		for (Cookie cookie : cookies) {
			String name = cookie.getName();
			String value = cookie.getValue();
			put(name, value);
		}
	}

	public String getToken() {
		return get(TOKEN);
	}

}
