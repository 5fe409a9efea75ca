package bee.cloud.engine.db;

import bee.cloud.engine.db.core.CBase;

/**
 * Stand-in for the framework's bee.cloud.engine.db.CommTable: a record of any table.
 */
public class CommTable extends CBase {
}
