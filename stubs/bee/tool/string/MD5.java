package bee.tool.string;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.digest.DigestUtil;

/**
 * Stand-in for the framework's bee.tool.string.MD5: upper-case hex digest.
 */
public class MD5 {

	public static String encode(String text) {
		return HexUtil.encodeHexStr(DigestUtil.md5(String.valueOf(text)), false);
	}
}
