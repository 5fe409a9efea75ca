package bee.cloud.auth;

import java.util.List;

/**
 * Stand-in for the framework's bee.cloud.auth.Reader: reads a user's resources.
 */
public interface Reader {
	List<Role> getRoleByUserId(String userId);
}
