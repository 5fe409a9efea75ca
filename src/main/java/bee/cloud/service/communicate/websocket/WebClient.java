/*
 * Starts a WebSocket server on port 9001 through an Interval callback, then reads console tokens
 * in a loop. Each token is echoed back with a greeting and the current time over the context
 * stored by setCtx. Typing # ends the loop.
 */
package bee.cloud.service.communicate.websocket;

import bee.tool.timer.Interval;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Date;
import java.util.Scanner;

public class WebClient {

	private static ChannelHandlerContext ctx;

	public static void setCtx(ChannelHandlerContext ctx) {
		WebClient.ctx = ctx;
	}
	
	public static void main(String[] args) {
		new Interval(1000) {
			@Override
			protected void go() {
				new WebSocketServer().run(9001);
			}
		};
		
		Scanner input = new Scanner(System.in);
		String val = null;
		do {
			System.out.print("请输入：");
			val = input.next();// 获取控制台的字符
			System.out.println("您输入的是：" + val);
			send(val);
		} while (!val.equals("#"));
		System.out.println("你输入了\"#\"，程序已经退出！");
		input.close(); // 关闭Scanner类
	}
	
	private static void send(String request) {
		// Until setCtx has stored a context, input is still read and printed, but nothing is sent.
		if (ctx == null) {
			return;
		}
		ctx.channel().write(new TextWebSocketFrame(request + ", 欢迎使用Netty WebSocket服务， 现在时刻:" + new Date().toString()));
		// In Netty, write only queues the frame, and flush pushes it out to the client.
		ctx.channel().flush();
	}
}
