package bee.tool.log;

import cn.hutool.core.util.StrUtil;

/**
 * Stand-in for the framework's bee.tool.log.Log: prints to the console, {} filled in order.
 */
public class Log {

	public static void info(String text, Object... params) {
		System.out.println("[INFO] " + StrUtil.format(text, params));
	}

	public static void error(Object o) {
		System.err.println("[ERROR] " + o);
		if (o instanceof Throwable) {
			((Throwable) o).printStackTrace();
		}
	}
}
