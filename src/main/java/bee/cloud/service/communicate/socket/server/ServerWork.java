/*
 * Sends a message to the connection registered under the message's appkey field and does nothing
 * when that appkey is not connected; close treats its argument as an appkey in the same way.
 */
package bee.cloud.service.communicate.socket.server;

import bee.cloud.service.communicate.socket.Util;
import bee.cloud.service.communicate.socket.Work;

import io.netty.channel.ChannelHandlerContext;

/**
 * Socket 服务器特定的消息处理方法 
 */
public abstract class ServerWork extends Work {
	@Override
	public void send(Msg data) {
		ChannelHandlerContext ctx = Clients.getCtx(data.appkey);
		if(ctx!=null) {
			Util.writeAndFlush(ctx, data.toString());
		}
	}
	//关闭指定的连接
	public void close(String id) {
		ChannelHandlerContext ctx = Clients.getCtx(id);
		if(ctx!=null) {
			ctx.close();
		}
	}
}
