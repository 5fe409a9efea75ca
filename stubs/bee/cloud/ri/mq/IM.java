package bee.cloud.ri.mq;

/**
 * Stand-in for the framework's bee.cloud.ri.mq.IM, the message service.
 */
public class IM {

	/** Checks a WebSocket connection's login; the message service provides it. */
	public interface Check {
	}
}
