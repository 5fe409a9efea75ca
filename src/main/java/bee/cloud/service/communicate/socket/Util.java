package bee.cloud.service.communicate.socket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

/**
 * 数据处理工具类
 */
public class Util {
	// 最大长度
	private static int Max_length = 128;
	/**
	 * 分段发送数据
	 * @param ctx
	 * @param msg
	 */
	public static void writeAndFlush(ChannelHandlerContext ctx, String msg) {
		int length = msg.length();
		for(int i = 0;i*Max_length<length; i++) {
			int start = i*Max_length;
			int end = (i+1)*Max_length;
			if(end>length) {
				end = length;
			}
			String tmp = msg.substring(start, end);
			write(ctx, tmp.getBytes());
		}
		ctx.flush();
	}
	/**
	 * 发送数据
	 * @param ctx
	 * @param msg
	 */
	public static void write(ChannelHandlerContext ctx, String msg) {
		write(ctx, msg.getBytes());
	}
	
	public static void writeAndFlush(ChannelHandlerContext ctx, byte[] bytes) {
		ByteBuf buf = Unpooled.copiedBuffer(bytes);
		ctx.pipeline().writeAndFlush(buf);
	}
	public static void write(ChannelHandlerContext ctx, byte[] bytes) {
		ByteBuf buf = Unpooled.copiedBuffer(bytes);
		ctx.write(buf);
		
	}
}
