package bee.cloud.auth;

/**
 * Stand-in for the framework's bee.cloud.auth.Writer: keeps a user's resources fresh.
 */
public interface Writer {
	void flushUserResource(String accountId, int seconds);
}
