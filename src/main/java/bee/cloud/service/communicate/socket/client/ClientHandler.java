package bee.cloud.service.communicate.socket.client;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Socket 客户端处理器
 */
public class ClientHandler extends ChannelHandlerAdapter {
	// 信息处理者
	private ClientWork work;
	// 接收数据的缓冲区
	private StringBuffer sb = new StringBuffer();
	// 接收数据的结束标记位
	private boolean isEnd = false;
	
	public <T extends ClientWork> ClientHandler(T clientWork) {
		work = clientWork;
	}
	
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method channelActive(ChannelHandlerContext) of type ClientHandler must override or implement a supertype method\n");
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method channelRead(ChannelHandlerContext, Object) of type ClientHandler must override or implement a supertype method\n");
	}

	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method channelReadComplete(ChannelHandlerContext) of type ClientHandler must override or implement a supertype method\n");
	}
}
