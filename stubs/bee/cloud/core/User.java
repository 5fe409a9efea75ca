package bee.cloud.core;

import bee.cloud.engine.db.core.CBase;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the framework's bee.cloud.core.User: a user record whose id is its primary key.
 */
@Getter
@Setter
public class User extends CBase {
	private long orgId;
	private long roleId;
	// comma-separated
	private String roleIds;

	public Object getUserId() {
		return getPK();
	}
}
