package bee.cloud.auth;

import lombok.Data;

/**
 * Stand-in for the framework's bee.cloud.auth.Role.
 */
@Data
public class Role {
	private String id;
	private String name;
}
