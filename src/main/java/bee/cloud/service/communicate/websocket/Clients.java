/*
 * Keeps one static map from a user ID to the Netty ChannelHandlerContext of that user's
 * connection, so a connection can be stored, looked up or dropped by ID.
 */
package bee.cloud.service.communicate.websocket;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理Web客户端的回话类，以UID形式保存
 * 
 */
public final class Clients {

	private static Map<String, ChannelHandlerContext> ctxs = new HashMap<String, ChannelHandlerContext>();

	/**
	 * 添加一个Web客户端到缓存中
	 * 
	 * @param userId
	 *            用户UID
	 * @param ctx
	 *            服务端Context
	 */
	public static void addChannelHandlerContext(String userId, ChannelHandlerContext ctx)
	{
		// A second add for the same user ID replaces the earlier context.
		ctxs.put(userId, ctx);
	}

	/**
	 * 获取一个缓存中的ChannelHandlerContext
	 */
	public static ChannelHandlerContext getCtx(String userId)
	{
		return ctxs.get(userId);
	}

	public static void remove(String userId)
	{
		ctxs.remove(userId);
	}
}
