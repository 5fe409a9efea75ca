/*
 * Shared numeric codes and map keys: 1 to 3 name response formats, 200/300/303/311/312 are status
 * values, and the string constants are the keys Results writes them under.
 */
package bee.cloud.service.core.result;

public class ResultCode {

    /** JSON数据 */
    public static final int JSON = 1;

    /** XML数据 */
    public static final int XML = 2;

    /** HTML页面 */
    public static final int HTML = 3;

    /** 操作成功 */
    public static final int OK = 200;

    /** 操作错误 */
    public static final int ERROR = 300;

    /** 操作超时 */
    public static final int TIMEOUT = 312;

    /** 未登陆 */
    public static final int NOLOGIN = 311;

    /** 操作警告 */
    public static final int WARNING = 303;

    public static final String MESSAGE = "message";

    public static final String RESULT = "result";

    public static final String DATA = "data";

    public static final String STATUS = "status";

}
