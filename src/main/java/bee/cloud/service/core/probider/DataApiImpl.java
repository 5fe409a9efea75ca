/*
 * Serializable DataApi that ignores the command's routing fields and passes only its datas to
 * DBE.execute.
 */
package bee.cloud.service.core.probider;

import bee.cloud.core.db.DBE;
import bee.cloud.service.core.DataApi;
import bee.cloud.service.core.PathCommand;
import bee.cloud.service.core.result.Results;

import java.io.Serializable;

public class DataApiImpl implements DataApi  , Serializable  {

	@Override
	public Results execute(PathCommand pathc) {
		Results rets = new Results();
		// DBE's output goes to succeed on a new Results.
		return rets.succeed(DBE.execute(pathc.datas));
	}
}
