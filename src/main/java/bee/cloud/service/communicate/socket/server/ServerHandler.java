/*
 * Server-side Netty inbound handler. A new channel is parked in Clients, and each complete JSON
 * object read from it is treated as an authentication request until the channel is registered.
 * After that, messages go to the ServerWork's receive. Closing a channel removes it from Clients.
 */
package bee.cloud.service.communicate.socket.server;

import bee.cloud.service.communicate.socket.Util;
import bee.cloud.service.communicate.socket.Work;
import bee.tool.err.BeeException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;

/**
 * Socket 服务器端处理器 
 */
public class ServerHandler extends ChannelInboundHandlerAdapter {
	//处理器
	private ServerWork work = null;
	//是否已经结束
	private boolean isEnd = false;
	//缓存数据
	private StringBuffer sb = new StringBuffer();
	
	protected <T extends ServerWork> ServerHandler(T serverWork) {
		work = serverWork;
	}
	
	//当通道激活后
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		System.out.println(ctx.channel().localAddress().toString() + " 通道已激活！");
		Clients.addTmp(ctx);
	}
	//当通道失效后
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		System.out.println(ctx.channel().localAddress().toString() + " 通道已经关闭！");
		Clients.remove(ctx.channel().id());
	}

	//当有数据读取后
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
		for (String json : Util.read(sb, (ByteBuf) obj)) {
			Work.Msg msg = new Work.Msg(json);
			// Registration happens inside auth, so the first object authenticates the channel and
			// later objects from the same read already go to work.
			if (Clients.contains(ctx.channel().id())) {
				work.receive(msg);
			} else {
				auth(ctx, msg);
			}
		}
	}
	//新连接的第一条消息：认证APPKEY，成功后注册连接
	private void auth(ChannelHandlerContext ctx, Work.Msg msg) {
		Work.Msg ret = new Work.Msg();
		ret.appkey = msg.appkey;
		ret.to = msg.appkey;
		ret.from = "server";
		try {
			// The check uses the peer's IP text and throws BeeException for a rejected app, which
			// becomes an AUTHNO reply carrying the error text.
			Auth.check(msg.appkey, ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress());
			Clients.add(msg.appkey, ctx);
			work.setAppkey(msg.appkey);
			ret.status = Work.AUTHOK;
		} catch (BeeException e) {
			ret.status = Work.AUTHNO;
			ret.body = e.getMessage();
		}
		Util.writeAndFlush(ctx, ret.toString());
		// The reply is written before closing, so a rejected client still receives the reason.
		if (ret.status == Work.AUTHNO) {
			ctx.close();
		}
	}
	//当数据读取完成后
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}
	//异常捕捉，打印异常信息并关闭连接
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		ctx.close();
		System.out.println("异常信息：\r\n" + cause.getMessage());
	}
}
