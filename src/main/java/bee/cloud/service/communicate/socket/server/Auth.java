/*
 * Decides whether an appname may connect from a given IP, using an app record kept as a cache
 * hash, and records the connection's IP and start time in that hash. inactive passes the end time
 * to the database layer.
 */
package bee.cloud.service.communicate.socket.server;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.service.communicate.socket.table.Appkey;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.sql.Timestamp;
import java.util.Map;

public class Auth {
	//私有的身份认证KEY值
	private static final String _AUTH_KEY = "auth:app:key:ip";
	
	private static Appkey loadAppkey(String key) {
		Cache c = CacheManage.getCache();
		// The hash key is the constant with "key" replaced by the name, so appname demo gives
		// auth:app:demo:ip.
		String k = _AUTH_KEY.replace("key", key);
		Map<String,String> val = c.hgetAll(k);
		if(val.isEmpty()) {
			return null;
		}
		Appkey appkey = new Appkey();
		appkey.setAppname(val.get("appname"));
		appkey.setIp(val.get("ip"));
		appkey.setPubkey(val.get("pubkey"));
		appkey.setStatus(Format.strToInt(val.get("status")));
		return appkey;
	}
	/**
	 * 检查请求项目的合法性
	 * @param appname	系统给项目的appname
	 * @param ip		要连接的IP地址
	 * @return			正常返回连接的项目应用信息;异常信息，抛出异常，拒绝继续访问
	 */
	public static Appkey check(String appname, String ip) {
		Appkey appkey = loadAppkey(appname);
		// An unknown appname is not rejected: it gets a new record with status 3 and the caller's
		// IP, and nothing is written to the cache.
		if(appkey == null) {
			appkey = new Appkey();
			appkey.setAppname(appname);
			appkey.setIp(ip);
			appkey.setStatus(3);
			return appkey;
		}
		// A stored IP binds the app to that address, while a record without an IP accepts any
		// address; only status 0 passes the next check.
		if(Format.noEmpty(appkey.getIp()) && !appkey.getIp().equals(ip)) {
			throw new BeeException("APPKEY[" + appname + "]已经与IP["+ appkey.getIp() +"]绑定！");
		}
		if(appkey.getStatus()!=0) {
			throw new BeeException("APPKEY[" + appname + "]已被锁定，请联系客服人员！");
		}
		appkey.setIp(ip);
		Cache c = CacheManage.getCache();
		//保存项目应用的访问信息，包括访问的IP，开始时间及结束时间
		String k = _AUTH_KEY.replace("key", appname);
		c.hset(k, "ip", ip);
		c.hset(k, "start_time", System.currentTimeMillis()+"");
		return appkey;
	}
	
	public static void inactive(String key) {
		if(Format.isEmpty(key)) {
			return;
		}
		RequestParam params = new RequestParam();
		params.put("key", key);
		params.put("end_time", new Timestamp(System.currentTimeMillis()).toString());
		DBE.execute(new DBE.Param("appkey", "up", params));
	}
}
