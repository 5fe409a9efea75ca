/*
 * Holds the body of one chat-completion request, a growable message list plus optional settings,
 * and renders it to JSON with toJsonStr.
 */
package bee.cloud.service.core.deepseek;

import bee.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
class ChatRequest {
	private String model = DeepseekAI.MODEL;
	private boolean stream = false; // 是否流式输出
	private int maxTokens;
	private double temperature;
	private int n;
	private String sessionId;//上下文id
	private List<ChatMessage> messages = new ArrayList<>();

	public ChatRequest(ChatMessage[] messages) {
		for (ChatMessage cm : messages) {
			this.messages.add(cm);
		}
	}

	public void addChatMessage(ChatMessage cm) {
		messages.add(cm);
	}

	/**
	 * Only model and messages are always written; each option is left out while at its default
	 * (false, zero or empty), so setting temperature to 0 sends no temperature field.
	 */
	public String toJsonStr() {		
		Map<String, Object> map = new HashMap<>();
		//必传
		map.put("model", model);
		map.put("messages", messages);
		//可选
		if(stream) {
			map.put("stream", stream);
		}
		if(maxTokens > 0) {
			map.put("max_tokens", maxTokens);
		}
		if(temperature > 0) {
			map.put("temperature", temperature);
		}
		if(n > 0) {
			map.put("n", n);
		}
		if(Tool.noEmpty(sessionId)) {
			map.put("session_id", sessionId);
		}
		return Tool.Json.objToJsonString(map);
	}

}
