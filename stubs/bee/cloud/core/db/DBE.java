package bee.cloud.core.db;

import bee.cloud.engine.util.Result;
import bee.tool.log.Log;

/**
 * Stand-in for the framework's bee.cloud.core.db.DBE, the data engine: it logs each command and
 * answers with what it ran.
 */
public class DBE {

	public static Result execute(Param param) {
		Log.info("DBE execute {}.{} {}", param.sqlmapId, param.itemId, param.params.getData());
		Result result = new Result();
		result.put("sqlmapId", param.sqlmapId);
		result.put("itemId", param.itemId);
		result.put("params", param.params.getData());
		return result;
	}

	/** A command: the sqlmap, its item and the parameters. */
	public static class Param {
		final String sqlmapId;
		final String itemId;
		final RequestParam params;

		public Param(String sqlmapId, String itemId, RequestParam params) {
			this.sqlmapId = sqlmapId;
			this.itemId = itemId;
			this.params = params;
		}
	}
}
