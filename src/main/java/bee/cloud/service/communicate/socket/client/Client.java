/*
 * Opens one outbound TCP connection to host:port on a one-thread Netty event loop and hands the
 * channel's events to a ClientHandler built around the caller's ClientWork. The event loop is shut
 * down when the channel closes, or at once if the connect fails.
 */
package bee.cloud.service.communicate.socket.client;

import bee.tool.log.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Socket 客户端
 */
public class Client {
	private String host;
	private int port;

	public Client(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * 连接服务器，由处理器处理通信
	 */
	public void start(ClientWork work) {
		// A new group is made on each start call; one thread is enough because it serves only this
		// one channel.
		EventLoopGroup group = new NioEventLoopGroup(1);
		Bootstrap b = new Bootstrap();
		b.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new ClientHandler(work));
			}
		});
		try {
			// sync() waits only for the connect, so start returns while the connection stays open;
			// the listener frees the thread once the channel closes.
			b.connect(host, port).sync().channel().closeFuture().addListener(f -> group.shutdownGracefully());
		} catch (Exception e) {
			Log.error("连接服务器[" + host + ":" + port + "]失败：" + e);
			// The close listener is never attached when the connect fails, so the group must be
			// released here.
			group.shutdownGracefully();
		}
	}
}
