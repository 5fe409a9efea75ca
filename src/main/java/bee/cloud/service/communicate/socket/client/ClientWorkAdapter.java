/*
 * Routes messages the client receives to listeners registered by group name. An AUTHOK reply calls
 * active on every listener; any other message goes to the listener whose key equals its group.
 */
package bee.cloud.service.communicate.socket.client;

import bee.cloud.service.communicate.socket.Work;

import java.util.HashMap;
import java.util.Map;

/**
 * Socket 客户端消息处理器适配器
 */
public class ClientWorkAdapter extends ClientWork {
	public ClientWorkAdapter(String appkey) {
		super(appkey);
	}
	//处理器列表
	private static Map<String,Listener> works = new HashMap<String,Listener>();
	@Override
	public void receive(Msg data) {
		if(data.status == AUTHOK) {
			for(Map.Entry<String,Listener> entry : works.entrySet()) {
				entry.getValue().active(this);
			}
		} else if(works.containsKey(data.group)) {
			works.get(data.group).on(data);
		}
	}
	/**
	 * 注册消息处理器
	 * @param key
	 * @param listener
	 */
	public void add(String key, Listener listener) {
		works.put(key, listener);
	}
	/**
	 * Socket 客户端消息处理接口
	 */
	public static abstract class Listener {
		// 收到服务器端消息后的处理回调
		public abstract void on(Work.Msg data);
		// 与服务器端建立通信后的操作
		public abstract void active(ClientWork client);
	}
}
