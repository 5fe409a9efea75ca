package bee.tool.err;

import cn.hutool.core.util.StrUtil;

/**
 * Stand-in for the framework's bee.tool.err.BeeException: an unchecked error with a code, a
 * status and other data.
 */
public class BeeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int code;
	private int status = 300;
	private Object other;

	public BeeException(String text) {
		super(text);
	}

	public BeeException(String text, Object[] params) {
		super(StrUtil.format(text, params));
	}

	/** The text comes from BeeCode. */
	public BeeException(int code, Object... params) {
		super(BeeCode.getMessage(code, params));
		this.code = code;
	}

	public BeeException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public int getCode() {
		return code;
	}

	public BeeException setCode(int code) {
		this.code = code;
		return this;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public BeeException setOther(Object other) {
		this.other = other;
		return this;
	}
}
