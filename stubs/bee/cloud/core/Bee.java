package bee.cloud.core;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.core.db.RequestParam;
import bee.tool.ooc.Bean;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the framework's bee.cloud.core.Bee: the current thread's request context, which the
 * web entry sets and clears, and the framework's beans and caches.
 */
public class Bee {

	private static final ThreadLocal<Resreq> CONTEXT = new ThreadLocal<>();

	public static void set(HttpServletRequest request, HttpServletResponse response, RequestParam param) {
		CONTEXT.set(new Resreq(response, param));
	}

	public static void clear() {
		CONTEXT.remove();
	}

	public static Resreq getResreq() {
		return CONTEXT.get();
	}

	public static RequestParam getRequestParam() {
		Resreq r = CONTEXT.get();
		return r == null ? null : r.param;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBean(Class<T> clazz) {
		return (T) Bean.bean.getBean(clazz);
	}

	public static Cache getCache(String name) {
		return CacheManage.getCache(name);
	}

	public static class Resreq {
		private final HttpServletResponse response;
		private final RequestParam param;

		Resreq(HttpServletResponse response, RequestParam param) {
			this.response = response;
			this.param = param;
		}

		public HttpServletResponse getHttpServletResponse() {
			return response;
		}

		public RequestParam getRequestParam() {
			return param;
		}

		public void setCookie(String name, String value) {
			Cookie c = new Cookie(name, value);
			c.setPath("/");
			response.addCookie(c);
		}

		/** Removes the cookie. */
		public void setCookie(String name) {
			Cookie c = new Cookie(name, "");
			c.setPath("/");
			c.setMaxAge(0);
			response.addCookie(c);
		}
	}
}
