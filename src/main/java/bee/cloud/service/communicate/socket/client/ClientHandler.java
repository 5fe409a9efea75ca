/*
 * Client-side Netty inbound handler. On connect it binds the channel to its ClientWork and sends
 * an authentication message carrying its appkey. It then turns each complete JSON object read from
 * the channel into a Msg for the work's receive.
 */
package bee.cloud.service.communicate.socket.client;

import bee.cloud.service.communicate.socket.Util;
import bee.cloud.service.communicate.socket.Work;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Socket 客户端处理器
 */
public class ClientHandler extends ChannelInboundHandlerAdapter {
	// 信息处理者
	private ClientWork work;
	// 接收数据的缓冲区
	private StringBuffer sb = new StringBuffer();
	// 接收数据的结束标记位
	private boolean isEnd = false;
	
	public <T extends ClientWork> ClientHandler(T clientWork) {
		work = clientWork;
	}
	
	//连接建立后，发送自己的APPKEY进行认证
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Must come before send, which writes nothing while the work has no context.
		work.setCtx(ctx);
		Work.Msg msg = new Work.Msg();
		msg.appkey = work.getAppkey();
		msg.from = work.getAppkey();
		work.send(msg);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		for (String json : Util.read(sb, (ByteBuf) msg)) {
			work.receive(new Work.Msg(json));
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}
}
