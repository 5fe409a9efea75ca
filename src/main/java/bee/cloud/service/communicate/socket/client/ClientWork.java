/*
 * Binds a client-side Work to one channel context, which is set on connect, and sends each message
 * as JSON in 128-character pieces; send and close do nothing until a context is set.
 */
package bee.cloud.service.communicate.socket.client;

import bee.cloud.service.communicate.socket.Util;
import bee.cloud.service.communicate.socket.Work;

import io.netty.channel.ChannelHandlerContext;

/**
 * Socket 客户端消息处理器 
 */
public abstract class ClientWork extends Work {
	private ChannelHandlerContext ctx;
	public ClientWork(String appkey) {
		super();
		setAppkey(appkey);
	}
	public void setCtx(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}
	/**
	 * 发送消息
	 */
	@Override
	public void send(Msg data) {
		if(ctx!=null) {
			Util.writeAndFlush(ctx, data.toString());
		}
	}
	public void close() {
		if(ctx!=null) {
			ctx.close();
		}
	}
}
