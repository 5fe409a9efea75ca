package bee.cloud.engine.db.pool;

import bee.tool.log.Log;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.cloud.engine.db.pool.ConnectionPoolFactory: keeps and logs the
 * data sources it is given; no pool is opened.
 */
public class ConnectionPoolFactory {

	private static final Map<String, Properties> SOURCES = new ConcurrentHashMap<>();

	public static void init(Map<String, Properties> sources) {
		sources.forEach((name, p) -> Log.info("data source {}: {}", name, p));
		SOURCES.putAll(sources);
	}

	public static Properties getSource(String name) {
		return SOURCES.get(name);
	}
}
