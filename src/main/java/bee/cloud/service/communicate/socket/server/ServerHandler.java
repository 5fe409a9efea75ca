package bee.cloud.service.communicate.socket.server;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

/**
 * Socket 服务器端处理器 
 */
public class ServerHandler extends ChannelHandlerAdapter {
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
	public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method channelRead(ChannelHandlerContext, Object) of type ServerHandler must override or implement a supertype method\n");
	}
	//当数据读取完成后
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe method channelReadComplete(ChannelHandlerContext) of type ServerHandler must override or implement a supertype method\n");
	}
	//异常捕捉，打印异常信息并关闭连接
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		ctx.close();
		System.out.println("异常信息：\r\n" + cause.getMessage());
	}
}
