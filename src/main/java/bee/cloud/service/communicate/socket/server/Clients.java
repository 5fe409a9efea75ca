/*
 * Static registry of server connections. Channels wait in tmpctxs from activation and enter ctxs,
 * appkeys and ids once authenticated. add and both remove methods keep these three maps in step,
 * linking channel id to context and appkey to channel id in both directions. A timer built from
 * Clear closes waiting channels that never registered.
 */
package bee.cloud.service.communicate.socket.server;

import bee.cloud.service.communicate.socket.table.Appkey;
import bee.tool.Tool;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器客户端列表管理，缓存使用
 */
public final class Clients {
	//服务器通道
	private static Map<ChannelId, ChannelHandlerContext> ctxs = new ConcurrentHashMap<>();
	//用户通道
	private static Map<String, ChannelId> appkeys = new HashMap<>();
	//连接ID
	private static Map<ChannelId, String> ids = new HashMap<>();
	//连接ID对应的私钥 - 待用
	private static Map<String, String> prikeys = new HashMap<>();
	//服务器上的临时客户端通道，如果在一定时问内不注册APPKEY，则自动清除。
	private static Map<Long, ChannelHandlerContext> tmpctxs = new ConcurrentHashMap<>();
	//定时清理缓存数据的间隔时间
	private static int clearTime = 50*1000;
	//启动定时清理缓存功能
	static{
		// Runs once when the class is first used, passing clearTime of 50 000 ms to the
		// Tool.Interval base.
		new Clear(clearTime);
	}
	//检查是否已经存在连接信息
	public static boolean contains(ChannelId id) {
		return ctxs.containsKey(id);
	}
	//检查是否已经存在APPKEY登录信息
	public static boolean contains(String appkey) {
		return appkeys.containsKey(appkey);
	}
	//添加连接信息
	public static void add(String appkey, ChannelHandlerContext ctx) {
		ChannelId id = ctx.channel().id();
		ctxs.put(id, ctx);
		appkeys.put(appkey, id);
		ids.put(id, appkey);
	}
	//获取正常连接的APPKEY信息
	public static ChannelHandlerContext getCtx(String appkey) {
		if(appkeys.containsKey(appkey)) {
			return ctxs.get(appkeys.get(appkey));
		}
		return null;
	}
	/**
	 * 请求连接ID，返回应用的APPKEY
	 * @param id
	 * @return
	 */
	public static String getAppkey(ChannelId id) {
		return ids.get(id);
	}
	/**
	 * 移除连接
	 * @param id
	 */
	public static void remove(ChannelId id) {
		// Also reports the disconnect through Auth.inactive with the appkey found for this
		// channel, which is null for a channel that never authenticated.
		ctxs.remove(id);
		String appkey = ids.remove(id);
		appkeys.remove(appkey);
		Auth.inactive(appkey);
	}
	/**
	 * 添加临时数据，如果在50秒左右登录不成功，则将自动停止连接
	 * @param ctx
	 * @return
	 */
	public static long addTmp(ChannelHandlerContext ctx) {
		long time = System.currentTimeMillis();
		//同一毫秒内的连接顺延一毫秒，不覆盖之前的连接
		while(tmpctxs.putIfAbsent(time, ctx) != null) {
			time++;
		}
		return time;
	}
	//移除访问信息
	public static void remove(String appkey) {
		// Unlike remove(ChannelId), this does not call Auth.inactive.
		ChannelId id = appkeys.remove(appkey);
		if(id!=null) {
			ctxs.remove(id);
			ids.remove(id);
		}
	}
	/**
	 * 定时器，用于清理缓存
	 */
	static class Clear extends Tool.Interval {
		public Clear(int time) {
			super(time);
		}
		@Override
		protected void go() {
			Iterator<Long> it = tmpctxs.keySet().iterator();
			while(it.hasNext()) {
				long time = it.next();
				// Entries older than clearTime are always dropped, but the channel is closed only
				// if it was never registered in ctxs.
				if(System.currentTimeMillis()-time > clearTime) {
					if(tmpctxs.containsKey(time) && !ctxs.containsValue(tmpctxs.get(time))) {
						tmpctxs.get(time).close();
					}
					it.remove();
				}
			}
		}
		
	}
	/**
	 * 访问者信息
	 */
	static class Visitor {
		// 访问者应用的通道id
		ChannelHandlerContext ctx;
		// 访问应用后，与之对应的访问者的APPKEY信息
		Appkey appkey;
	}
}
