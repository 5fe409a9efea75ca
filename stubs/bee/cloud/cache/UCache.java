package bee.cloud.cache;

/**
 * Stand-in for the framework's bee.cloud.cache.UCache: an account's token, kept under the account
 * in the default cache.
 */
public class UCache {

	public static String getToken(String account) {
		return CacheManage.getCache().get(account);
	}
}
