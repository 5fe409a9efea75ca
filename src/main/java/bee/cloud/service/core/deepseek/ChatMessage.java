/*
 * One chat message: who speaks (role) and its text content.
 */
package bee.cloud.service.core.deepseek;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatMessage {
	private String role;
	private String content;
}
