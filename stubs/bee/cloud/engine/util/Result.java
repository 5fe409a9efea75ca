package bee.cloud.engine.util;

import java.util.HashMap;

/**
 * Stand-in for the framework's bee.cloud.engine.util.Result: what the data engine answers.
 */
public class Result extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
