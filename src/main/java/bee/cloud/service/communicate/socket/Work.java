/*
 * Defines the message envelope and the handler contract that the client and server share.
 * Subclasses implement receive for incoming messages and send for outgoing ones. Msg converts
 * between its public fields and the JSON text handled by Tool.Json. Codes 200 and 300 report
 * processing results, and 600 and 601 report the outcome of appkey authentication.
 */
package bee.cloud.service.communicate.socket;

import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Socket 通讯中的消息处理器 
 */
public abstract class Work {
	// 消息处理后的状态值：消息处理成功
	public static int OK = 200;
	// 消息处理后的状态值：消息处理失败
	public static int ERROR = 300;
	// 消息处理后的状态值：认证成功
	public static int AUTHOK = 600;
	// 消息处理后的状态值：认证失败
	public static int AUTHNO = 601;
	// 收到服务器端或者客户端信息时的处理方法
	public abstract void receive(Msg data);
	// 发送信息
	public abstract void send(Msg data);
	
	//每个连接的appkey值：服务器上将是连接用户传送过来的appkey，客户端是自己的appkey值
	private String appkey;

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	/**
	 * 消息数据包内容 
	 */
	public static class Msg {
		// id: 服务器上是发送方的id值，客户端是自己分配的ID值。回调时会调用
		public String id;
		// 消息接收端的appkey值
		public String appkey;
		// 通讯消息分组
		public String group;
		// 消息发出时间
		public long time;
		// 消息发送方的appkey值
		public String from;
		// 消息接收方的appkey值
		public String to;
		// 消息处理请求时需要带的业务参数
		public String body;
		
		public Msg() {
			this(null);
		}
		/**
		 * A fresh id and the current time are set first; when JSON is given, init overwrites them
		 * with the values it carries.
		 */
		public Msg(String json) {
			id = Tool.getUUID();
			time = System.currentTimeMillis();
			params = new HashMap<>();
			if(Format.noEmpty(json)) {
				init(json);
			}
		}
		/**
		 * 回调请求处理结果状态值
		 */
		public int status = Work.OK;
		
		/**
		 * 消息Map参数 
		 */
		public Map<String,String> params;
		public void addParam(String key, String value) {
			params.put(key, value);
		}
		/**
		 * Scalar nodes give their text, while object or array nodes, whose asText is empty, give
		 * their JSON text instead, so nested body content survives as a string.
		 */
		private String getJNValue(JsonNode jn) {
			if(jn==null) {return null;}
			String val = jn.asText();
			if(Format.isEmpty(val)) {
				val = jn.toString();
			}
			return val;
		}
		private void init(String json) {
			JsonNode jn = Tool.Json.readTree(json);
			if(jn == null) {return;}
			id=getJNValue(jn.get("id"));
			group = getJNValue(jn.get("group"));
			appkey = getJNValue(jn.get("appkey"));
			from=getJNValue(jn.get("from"));
			to = getJNValue(jn.get("to"));
			// Unlike the other fields, time and params are read from their nodes directly, so init
			// expects both keys to be present in the JSON.
			time=jn.get("time").asLong();
			//数据包实体内容
			body=getJNValue(jn.get("body"));
			status = Format.strToInt(getJNValue(jn.get("status")));
			initParams(jn.get("params"));
		}
		private void initParams(JsonNode jn) {
			Iterator<String> names = jn.fieldNames();
			while(names.hasNext()){
				String name = names.next();
				params.put(name, getJNValue(jn.get(name)));
			}
		}
		@Override
		public String toString() {
			return Tool.Json.objToJsonString(this);
		}
	}
	
	
	/**
	 * 测试方法
	 * @param args
	 */
	public static void main(String[] args) {
		Msg msg = new Msg();
		msg.from = "body";
		msg.to = "header";
		msg.addParam("aa", "a1");
		msg.addParam("bb", "b1");
		String ss = msg.toString();
		System.out.println(ss);
		Msg m = new Msg(ss);
		System.out.println(m);
		List<Object> list = new ArrayList<>();
		list.add(123);
		list.add(Boolean.TRUE);
		list.add(123.3);
		list.add(System.currentTimeMillis());
		list.add("fdsfds");
		for(Object o: list) {
			System.out.println(o.toString());
		}
	}
}
