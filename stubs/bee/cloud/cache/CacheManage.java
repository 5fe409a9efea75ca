package bee.cloud.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.cloud.cache.CacheManage: one in-memory cache per name.
 */
public class CacheManage {

	private static final String DEFAULT = "default";
	private static final Map<String, Cache> CACHES = new ConcurrentHashMap<>();

	public static Cache getCache() {
		return getCache(DEFAULT);
	}

	public static Cache getCache(String name) {
		return CACHES.computeIfAbsent(name, n -> new Cache());
	}

	public static boolean hasCache(String name) {
		return CACHES.containsKey(name);
	}
}
