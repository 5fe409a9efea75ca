/*
 * Frames JSON messages on a Netty channel. Outgoing text is written in pieces of at most
 * Max_length characters and flushed once. Incoming bytes collect in a caller-owned StringBuffer,
 * and each complete top-level JSON object is cut out of it and decoded as UTF-8.
 */
package bee.cloud.service.communicate.socket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
		// Each pass queues one slice, so a 300-character message goes out as 0–128, 128–256 and
		// 256–300, all pushed by the single flush below.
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
	/**
	 * 接收数据：字节按原样存入缓存（不拆分UTF-8字符），取出其中完整的JSON对象
	 * @param sb	缓存数据
	 * @param buf	收到的数据
	 * @return		完整的JSON对象文本
	 */
	public static List<String> read(StringBuffer sb, ByteBuf buf) {
		// ISO-8859-1 maps each byte to one char, so a UTF-8 character split across two reads stays
		// intact until its object is complete and re-decoded below; the ByteBuf is released here,
		// so callers must not use it afterwards.
		sb.append(buf.toString(StandardCharsets.ISO_8859_1));
		buf.release();
		List<String> list = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				list.add(new String(sb.substring(0, i + 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				sb.delete(0, i + 1);
				// Restarts the scan on the shortened buffer with depth 0 and quoted false; given
				// {"a":"}"}{"b" the first object is returned and {"b" waits for the next read.
				i = -1;
			}
		}
		return list;
	}
}
