package bee.cloud.ri;

import bee.cloud.ri.http.Http;

import lombok.Builder;
import lombok.Data;

/**
 * Stand-in for the framework's bee.cloud.ri.Deepseek: the AI chat service that a project provides.
 */
public interface Deepseek {

	Ack ask(String question);

	Ack ask(String question, String historyID);

	Ack ask(String question, Http.Stream stream);

	Ack ask(String question, String historyID, Http.Stream stream);

	Ack ask(Question question);

	Ack ask(Question question, Http.Stream stream);

	/** An answer: its message is the last choice's message. */
	@Data
	class Ack {
		private String id;
		private long created;
		private String model;
		private Object message;
		private String historyId;
	}

	@Data
	@Builder
	class Question {
		private String question;
		private String historyId;
		private String roleBehavior;
		private double temperature;
	}
}
