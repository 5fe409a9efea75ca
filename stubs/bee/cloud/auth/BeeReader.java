package bee.cloud.auth;

import bee.cloud.cache.CacheManage;
import bee.tool.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's bee.cloud.auth.BeeReader: a user's roles are the JSON entries of the
 * list "auth:roles:{user id}" in the default cache.
 */
public class BeeReader implements Reader {

	@Override
	public List<Role> getRoleByUserId(String userId) {
		List<Role> roles = new ArrayList<>();
		for (String json : CacheManage.getCache().getStack("auth:roles:" + userId).lrange()) {
			roles.add(Tool.Json.readValue(json, Role.class));
		}
		return roles;
	}
}
