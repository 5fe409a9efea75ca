/*
 * Holds one login's account, password, IP, time and extra values, and lazily derives an MD5 token
 * from them plus two random longs; the static check compares a presented token with the one UCache
 * holds for the account and throws code 303 when they differ.
 */
package bee.cloud.service.core.auth;

import bee.cloud.cache.UCache;
import bee.tool.err.BeeException;
import bee.tool.string.MD5;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录信息
 */
public class Token2{
	private static final SecureRandom RANDOM = new SecureRandom();
	private String loginId;// 登录ID
	private String account;// 登录账号
	private String password;// 账号密码
	private long loginTime;// 登录时间
	private String ip;// 登录机器IP地址
	private String token = null;// 登录系统的分配的Token
	private Map<String, String> other;// 临时保存的信息,此信息不会放入token字符串中

	public Token2(){
		loginTime = System.currentTimeMillis();
	}

	public String getPassword(){
		return password;
	}

	public Token2 setPassword(String password){
		this.password = password;
		return this;
	}

	protected long getLoginTime() {
		return loginTime;
	}

	public String getIp(){
		return ip;
	}

	public Token2 setIp(String ip){
		if (ip.lastIndexOf(",") >= 0){
			ip = ip.substring(ip.lastIndexOf(",") + 1).trim();
		}
		this.ip = ip;
		return this;
	}

	public String getToken(){
		// The token is built on the first call and cached, so changing fields afterwards does not
		// change it.
		if (token == null){
			token = MD5.encode(account + password + loginTime + ip
					+ Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
		}
		return token;
	}

	public String getLoginId(){
		return loginId;
	}

	public void setLoginId(String loginId){
		this.loginId = loginId;
	}

	public String getAccount(){
		return account;
	}

	public void setAccount(String account){
		this.account = account;
	}

	public void setOther(String key, String value){
		// The map is created on the first put.
		if (other == null){
			other = new HashMap<String, String>();
		}
		other.put(key, value);
	}

	public Object getOther(String key){
		if (other == null){
			return null;
		}
		return other.get(key);
	}

	public Map<String, String> getOther(){
		return other;
	}
	
	public static void check(String token,String account){
		String bToken= UCache.getToken(account);
		// A null cached token also fails this comparison and leads to the exception.
		if(token.equals(bToken)){
			return;
		}
		throw new BeeException("用户未登录。").setCode(303);
	}
}
