/*
 * Signals a login timeout: it passes the error code and any message parameters to BeeException,
 * and both constructors set its status to ResultCode.TIMEOUT (312).
 */
package bee.cloud.service.core.error;

import bee.cloud.service.core.result.ResultCode;
import bee.tool.err.BeeException;

/**
 * 登陆超时错误时抛出该异常 CODE:312
 *
 */
public class TimeoutException extends BeeException {

    private static final long serialVersionUID = -5020387437897774403L;

    public TimeoutException(int code) {
        super(code);
        setStatus(ResultCode.TIMEOUT);
    }

    public TimeoutException(int code, Object... params) {
        super(code, params);
        setStatus(ResultCode.TIMEOUT);
    }

}
