/*
 * Holds one login's account, password, client IP, login time and extra key/value data, and derives
 * a session token string from them. The static check compares a presented token with the one
 * cached for the account and throws a timeout error, carrying an IP and its looked-up address,
 * when they differ.
 */
package bee.cloud.service.core.auth;

import bee.cloud.cache.UCache;
import bee.cloud.service.core.error.TimeoutException;
import bee.tool.ip.IPSeeker;
import bee.tool.string.MD5;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 登陆令牌，主要是用于权限验证使用
 */
public class Token {
	private static final SecureRandom RANDOM = new SecureRandom();

	private String loginId;
	private String account;
	private String password;
	// 登陆时间
	private long loginTime;
	private String ip;
	private String token = null;
	private Map<String, String> other;


	public Token() {
		// Login time is fixed at construction and feeds the token hash.
		this.loginTime = System.currentTimeMillis();
	}

	public String getPassword() {
		return password;
	}

	public Token setPassword(String password) {
		this.password = password;
		return this;
	}

	protected long getLoginTime() {
		return loginTime;
	}

	public String getIp() {
		return ip;
	}

	public Token setIp(String ip) {
		if(ip.lastIndexOf(",") >= 0){
			ip = ip.substring(ip.lastIndexOf(",") + 1).trim();
		}
		this.ip = ip;
		return this;
	}

	public String getToken() {
		// Computed once on first call, so later changes to account, password or ip leave the token
		// unchanged; two random longs make tokens differ even for identical fields.
		if (null == this.token) {
			this.token = MD5.encode(account + password + loginTime + ip
					+ Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
		}
		return this.token;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}


	/**
	 * 设置其他信息
	 * @param key
	 * @param value
	 */
	public void setOther(String key, String value) {
		if (this.other == null) {
			this.other = new HashMap<String, String>();
		}
		this.other.put(key, value);
	}

	/**
	 * 获取其他信息
	 * @param key
	 * @return
	 */
	public Object getOther(String key) {
		if (this.other == null) {
			return null;
		}
		return this.other.get(key);
	}

	/**
	 * 获取其他信息
	 * @return
	 */
	public Map<String, String> getOther() {
		return this.other;
	}


	public static void check(String token, String account){
		String bToken = UCache.getToken(account);
		// A null token argument throws NullPointerException here.
		if(token.equals(bToken)){
			return;
		}
		User user = new User(bToken);
		throw new TimeoutException(
				200005,
				user.getIp(),
				IPSeeker.getInstance().getAddress(user.getIp()));
	}
}
