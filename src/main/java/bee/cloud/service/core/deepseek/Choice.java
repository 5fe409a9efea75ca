/*
 * One answer choice: its index, message and finish reason.
 */
package bee.cloud.service.core.deepseek;

import lombok.Data;

@Data
class Choice {
	private int index;
	private ChatMessage message;
	private String finish_reason;
}
