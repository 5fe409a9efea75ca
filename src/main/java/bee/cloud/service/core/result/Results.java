/*
 * Builds a JSON response as a map and writes it straight to the servlet response. Callers fill the
 * map through succeed, warning, timeout or nologin, which set the "status" key and then "data" or
 * "message". Then they call build, which serializes the map with Xson, optionally wraps it in a
 * JSONP callback, and writes it with the configured headers, content type and encoding. The error
 * methods return nothing and throw BeeException instead. Every put passes through an override that
 * attaches dictionary data and turns JSON-looking strings into JSON trees.
 */
package bee.cloud.service.core.result;

import bee.cloud.core.Bee;
import bee.cloud.engine.util.Result;
import bee.cloud.engine.util.Utils;
import bee.cloud.engine.util.Xson;
import bee.tool.Tool;
import bee.tool.err.BeeCode;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * JSON数据格式[HASHMAP对象]
 * </br>Map.Entry<String, Object>
 *
 */
public class Results extends HashMap<String, Object> {

    private static final long serialVersionUID = 6057443874165172313L;

    /** 回调函数名称格式,形如callback、jQuery123_456、ns.fn */
    private static final Pattern CALLBACK_PATTERN =
            Pattern.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

    /** 请求的回调函数,形如callback(json); */
    private String callback = null;

    private HttpServletResponse response;

    private String encoding = "UTF-8";

    private String contentType = "application/json;charset=UTF-8";

    private Map<String, String> headers = new HashMap<>();

    /**
     * Takes the HttpServletResponse of the current request when Bee.getResreq() has one; otherwise
     * response stays null and setResponse must be called before any build.
     */
    public Results() {
        Bee.Resreq resreq = Bee.getResreq();
        if (resreq != null) {
            setResponse(resreq.getHttpServletResponse());
        }
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public Results addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public String getEncoding() {
        return encoding;
    }

    public Results setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public Results setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Writes raw bytes through the output stream; no JSONP callback is applied on this path.
     */
    public void build(byte[] data) {
        try {
            if (response.isCommitted()) {// 已提交的HTTP响应为结束状态，不能再次设置
                response.reset();
            }
            // Headers are applied only here, so addHeader calls must come before build.
            headers.forEach(
                (key, value) -> response.setHeader(key, value)
            );
            response.setContentType(contentType);
            // Called after setContentType, so this encoding overrides any charset named in
            // contentType.
            response.setCharacterEncoding(encoding);
            ServletOutputStream sos = response.getOutputStream();
            sos.write(data);
            // Any failure, including an I/O error while writing, is rethrown wrapped in a
            // BeeException.
            sos.flush();
            sos.close();
            response.flushBuffer();
        } catch(Exception e) {
            throw new BeeException(e);
        }
    }

    public void build(String data) {
        // Example: callback "jQuery123_456" and data {"status":200} give
        // jQuery123_456({"status":200}).
        if (Format.noEmpty(callback) && CALLBACK_PATTERN.matcher(callback).matches()) {
            data = new StringBuilder(callback).append("(")
                    .append(data).append(")").toString();
        }
        try {
            if (response.isCommitted()) {// 已提交的HTTP响应为结束状态，不能再次设置
                response.reset();
            }
            headers.forEach(
                (key, value) -> response.setHeader(key, value)
            );
            response.setContentType(contentType);
            response.setCharacterEncoding(encoding);
            // The writer is fetched after setCharacterEncoding so it encodes with that value.
            PrintWriter pw = response.getWriter();
            pw.print(data);
            pw.flush();
            pw.close();
        } catch(Exception e) {
            e.printStackTrace();
            throw new BeeException(e);
        }
    }

    public void build() {
        // Serializes this map through toString, which calls Xson.toJson, and writes the result as
        // text.
        build(toString());
    }

    /**
     * 访问成功
     *
     * @param msg 回传数据
     * @return Results
     */
    public Results succeed(Object msg) {
        return succeed(msg, null);
    }

    /**
     * The int is boxed and stored under "data"; it is not looked up as a message code, so
     * succeed(5) yields status 200 with data 5.
     */
    public Results succeed(int code) {
        return succeed(code, null);
    }

    /**
     * 访问成功
     *
     * @param msg 回传数据对象
     * @param other 字典集合数据
     * @return Results
     */
    public Results succeed(Object msg, Map<String, Object> other) {
        // Status is put first, so a "status" entry in other or in a Result can replace OK.
        put(ResultCode.STATUS, ResultCode.OK);
        if (other != null) {
            putAll(other);
        }
        // A Result is merged key by key into this map rather than nested under "data".
        if (msg instanceof Result) {
            Result result = (Result) msg;
            putAll(result);
        } else {
            put(ResultCode.DATA, msg);
        }
        return this;
    }

    @Override
    public Object put(String key, Object value) {
        // 缓存需要的数据字典,客户端最终转换为汉字
        Map<String, Object> dicts = Utils.findDicts(value);
        if (dicts != null && !dicts.isEmpty()) {
            super.put("dict", dicts);
        }
        if (value instanceof String) {
            String str = value.toString();
            // Example: the string {"a":1} is parsed and stored as an object node, so it serializes
            // as nested JSON instead of a quoted string; if readTree returns null, the original
            // string is kept.
            if ((str.startsWith("{") && str.endsWith("}"))
                    || (str.startsWith("[") && str.endsWith("]"))) {
                JsonNode json = Tool.Json.readTree(str);
                if (json != null) {
                    return super.put(key, json);
                }
            }
        }
        return super.put(key, value);
    }

    /**
     * 抛出异常
     *
     * @param msg 异常信息
     * @return Results
     */
    public Results error(Object msg) {
        // An Integer is treated as an error code; any other value is passed on as message text
        // through toString.
        if (msg instanceof Integer) {
            throw new BeeException(((Integer) msg).intValue());
        }
        throw new BeeException(msg.toString());
    }

    /**
     * 抛出异常
     *
     * @param code 异常码
     * @return Results
     */
    public Results error(int code) {
        throw new BeeException(code);
    }

    /**
     * 抛出异常
     *
     * @param code 异常码
     * @param objects 异常信息参数
     * @return Results
     */
    public Results error(int code, Object... objects) {
        throw new BeeException(code, objects);
    }

    /**
     * 警告
     *
     * @param code 状态码
     */
    public Results warning(int code, Object... objects) {
        // The code and its parameters are resolved to text first, and that text becomes the
        // message.
        return warning(BeeCode.getMessage(code, objects));
    }

    /**
     * 警告
     *
     * @param msg 警告信息
     */
    public Results warning(Object msg) {
        // Sets status 303 and puts the warning text under "message"; an Integer argument is
        // resolved through BeeCode with no parameters.
        put(ResultCode.STATUS, ResultCode.WARNING);
        if (msg instanceof Integer) {
            put(ResultCode.MESSAGE, BeeCode.getMessage(((Integer) msg).intValue(), new Object[0]));
        } else {
            put(ResultCode.MESSAGE, msg);
        }
        return this;
    }

    /**
     * 超时
     */
    public Results timeout() {
        return timeout("登陆超时，请重新登陆!");
    }

    /**
     * 超时
     */
    public Results timeout(int code, Object... objects) {
        return timeout(BeeCode.getMessage(code, objects));
    }

    /**
     * 超时
     *
     * @param msg 超时信息
     */
    public Results timeout(Object msg) {
        // Writes ResultCode.NOLOGIN (311) as the status, the same value nologin writes.
        put(ResultCode.STATUS, ResultCode.NOLOGIN);
        put(ResultCode.MESSAGE, msg);
        return this;
    }

    /**
     * 未登陆
     */
    public Results nologin() {
        return nologin("您未登陆系统，请登陆后再试!");
    }

    /**
     * 未登陆
     */
    public Results nologin(int code, Object... objects) {
        return nologin(BeeCode.getMessage(code, objects));
    }

    /**
     * 未登陆
     *
     * @param msg 未登陆信息
     */
    public Results nologin(Object msg) {
        put(ResultCode.STATUS, ResultCode.NOLOGIN);
        put(ResultCode.MESSAGE, msg);
        return this;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        StackTraceElement caller = Tool.getCaller(0);
        if (!caller.getClassName().endsWith("MapSerializer")) {
            return super.entrySet();
        }
        return super.entrySet();
    }

    @Override
    public String toString() {
        // The JSON text that build() writes, and that is wrapped when a callback is set.
        return Xson.toJson(this);
    }

}
