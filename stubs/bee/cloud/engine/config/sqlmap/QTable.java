package bee.cloud.engine.config.sqlmap;

/**
 * Stand-in for the framework's bee.cloud.engine.config.sqlmap.QTable: an API served by a table.
 */
public class QTable {
}
