package bee.cloud.auth;

import bee.tool.log.Log;

/**
 * Stand-in for the framework's bee.cloud.auth.BeeWriter: the resource store is the engine's, so
 * this only logs what it is asked.
 */
public class BeeWriter implements Writer {

	@Override
	public void flushUserResource(String accountId, int seconds) {
		Log.info("flushUserResource {} {}s", accountId, seconds);
	}
}
