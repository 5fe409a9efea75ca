package bee.tool.err;

import bee.tool.log.Log;

import cn.hutool.core.util.StrUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.tool.err.BeeCode: the error messages by code.
 */
public class BeeCode {

	private static final Map<Integer, String> CODES = new ConcurrentHashMap<>();

	public static void addCode(int code, String message) {
		Log.info("BeeCode {} = {}", code, message);
		CODES.put(code, message);
	}

	/** The code's message with {} filled; the code itself when it is unknown. */
	public static String getMessage(int code, Object... params) {
		return StrUtil.format(CODES.getOrDefault(code, String.valueOf(code)), params);
	}
}
