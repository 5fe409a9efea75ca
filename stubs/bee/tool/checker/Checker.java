package bee.tool.checker;

import cn.hutool.core.io.FileTypeUtil;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for the framework's bee.tool.checker.Checker: the file type read from the bytes.
 */
public class Checker {

	public static String toType(byte[] bytes) {
		return bytes == null ? null : FileTypeUtil.getType(new ByteArrayInputStream(bytes));
	}
}
