package bee.cloud.databus;

import bee.cloud.config.BConfig;
import bee.cloud.service.communicate.socket.Work;
import bee.cloud.service.communicate.socket.server.ServerHandler;
import bee.cloud.service.communicate.socket.server.ServerWork;
import bee.tool.Tool;
import bee.tool.log.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the framework's databus server: a Netty server (setting databus.port, default 6669)
 * whose channels run the project's ServerHandler. Its work answers messages to "server" of the
 * groups error and source from databus.json, and passes any other message on to its addressee.
 */
public class Databus {

	private static JsonNode data;

	/** Binds the port and returns the server's channel. */
	public static Channel start(int port) throws InterruptedException {
		try (InputStream is = Databus.class.getResourceAsStream("databus.json")) {
			data = Tool.Json.readTree(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		ServerBootstrap b = new ServerBootstrap();
		b.group(new NioEventLoopGroup(1), new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new ServerHandler(new BusWork()) {
						});
					}
				});
		Channel channel = b.bind(port).sync().channel();
		Log.info("databus listening on {}", port);
		return channel;
	}

	public static void main(String[] args) throws InterruptedException {
		start(BConfig.asInt("databus.port", 6669)).closeFuture().sync();
	}

	static class BusWork extends ServerWork {
		@Override
		public void receive(Work.Msg msg) {
			Log.info("databus {} -> {} [{}]", msg.from, msg.to, msg.group);
			if (!"server".equals(msg.to)) {
				send(msg);
				return;
			}
			ArrayNode result = JsonNodeFactory.instance.arrayNode();
			for (JsonNode row : data.path(msg.group)) {
				if (!"source".equals(msg.group) || row.get("code").asText().equals(msg.params.get("code"))) {
					result.add(row);
				}
			}
			Work.Msg reply = new Work.Msg();
			reply.appkey = msg.from;
			reply.to = msg.from;
			reply.from = "server";
			reply.group = msg.group;
			reply.body = JsonNodeFactory.instance.objectNode().set("result", result).toString();
			send(reply);
		}
	}
}
