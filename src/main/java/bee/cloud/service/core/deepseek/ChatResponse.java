/*
 * A chat reply: id, creation time, model and answer choices.
 */
package bee.cloud.service.core.deepseek;

import lombok.Data;

@Data
class ChatResponse {
	private String id;
	private long created;
	private String model;
	private Choice[] choices;
}
