/*
 * Reads the request token from an HttpParam once, at construction, and exposes it alongside a
 * cache that all instances share.
 */
package bee.cloud.service.core.auth;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.service.core.HttpParam;

public class Auth {

	private static final String GROUP = "auth";
	private static final long TIMEOUT = 45L * 60L;
	/**
	 * Chosen once at class load: the "auth" group's cache when that group exists, otherwise the
	 * default cache.
	 */
	private static final Cache cache = CacheManage.hasCache(GROUP) ? CacheManage.getCache(GROUP) : CacheManage.getCache();

	private HttpParam param;
	private String token;

	public Auth(HttpParam param) {
		this.param = param;
		this.init();
	}

	private void init() {
		token = param.getRParam().getToken();
	}

	public Cache getCache() {
		return cache;
	}

	public String getToken() {
		return token;
	}

}
