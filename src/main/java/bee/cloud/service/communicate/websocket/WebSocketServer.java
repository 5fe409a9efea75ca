/*
 * Runs a Netty WebSocket server on the given port. Each connection's pipeline decodes HTTP and
 * joins each request into one message of at most 65536 bytes. It upgrades requests for path /ws
 * and passes text frames to TextHandler. TextHandler gives the context of each completed handshake
 * to WebClient.setCtx and prints received text to standard output. run blocks its caller until the
 * server channel closes, then shuts down both event loop groups.
 */
package bee.cloud.service.communicate.websocket;

import bee.tool.log.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * WebSocket 服务，地址为 ws://host:port/ws
 */
public class WebSocketServer {

	/**
	 * 启动服务，服务关闭后返回；线程为守护线程，不阻止程序退出
	 */
	public void run(int port) {
		EventLoopGroup boss = new NioEventLoopGroup(1, new DefaultThreadFactory("ws-boss", true));
		// Zero lets Netty pick its default worker thread count; the true flag makes the threads
		// daemons.
		EventLoopGroup worker = new NioEventLoopGroup(0, new DefaultThreadFactory("ws-worker", true));
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(boss, worker).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
							new WebSocketServerProtocolHandler("/ws"), new TextHandler());
				}
			});
			Channel channel = b.bind(port).sync().channel();
			Log.info("WebSocket服务已启动：ws://127.0.0.1:{}/ws", port);
			// Blocks until the server channel closes; the finally block then releases both groups.
			channel.closeFuture().sync();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption after run
			// returns.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Log.error("WebSocket服务异常：" + e);
		} finally {
			boss.shutdownGracefully();
			worker.shutdownGracefully();
		}
	}

	/**
	 * 握手完成后将连接交给 WebClient，并打印收到的文本
	 */
	private static class TextHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
				WebClient.setCtx(ctx);
			}
			// Forwarding the event lets later handlers in the pipeline see the handshake and other
			// user events too.
			super.userEventTriggered(ctx, evt);
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
			System.out.println("收到：" + frame.text());
		}
	}
}
