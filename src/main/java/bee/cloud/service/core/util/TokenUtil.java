/*
 * Issues, stores, refreshes and checks login tokens for the current web request. ReqToken derives
 * a token from the request's IP, user agent and uid/time values, and UserToken reads back what the
 * client sent in cookies or headers. Logged-in accounts are kept as a cache hash keyed by token;
 * authOK mirrors the Token into cookies and extends the cache expiry. checkToken and checkWSToken
 * compare the client's token with the cached or re-derived one. The static cache, key templates
 * and timeout come from configuration in a static initializer, so they are set before any method
 * runs.
 */
package bee.cloud.service.core.util;

import bee.cloud.auth.BeeWriter;
import bee.cloud.auth.Writer;
import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.User;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.ri.mq.IM;
import bee.tool.DEN;
import bee.tool.ENC;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.ooc.Bean;
import bee.tool.string.Encrypt;
import bee.tool.string.Format;
import bee.tool.string.MD5;
import bee.tool.string.RSA;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

import java.util.Iterator;

/**
 * 描述：登录账户工具
 */
public class TokenUtil {


    // 缓存关键字前缀
    private static String CACHE_KEY = "auth";
    // 提交的验证码
    public static final String VERIFY_CODE_KEY = "img_code";
    // 提交的账号
    public static final String ACCOUNT_KEY = "account";
    /**
     * Request parameter name for the submitted password.
     */
    public static final String PASSWORD_KEY  = "password";
    // 验证码的缓存
    public static final String CACHE_VERIFY_CODE_KEY = "auth:verify:code:{token}";
    // 登录错误的次数
    public static final String CACHE_ERROR_NUM = "auth:login:error:{account}";
    // RSA私钥的缓存
    public static final String CACHE_RSA_PRIKEY = "rsa:prikey:$code";

    // 缓存关键字
    private static String CACHE_USER = "auth:user:{token}";
    // 超时时间 分钟
    private static int timeout = 40;

    /**
     * Shared cache obtained once in init; getPriKey and savePriKey guard against it being null,
     * the token methods use it directly.
     */
    private static Cache cache;

    /**
     * Filled lazily by check() on first use; a null lookup result is retried on the next call.
     */
    private static IM.Check wsCheck;

    /**
     * Used after authentication and on refresh to flush the account's resource data.
     */
    private static Writer writer = new BeeWriter();

    /**
     * Lowercase fragments searched for in the lowercased user agent; any single match marks the
     * client as mobile.
     */
    private static String[] deviceArray = new String[]{"android", "mac os", "iphone", "managerproject", "windows phone", "windowswechat","okhttp"};

    private TokenUtil() {}

    /**
     * timeout is in minutes; this returns seconds, e.g. the default 40 gives 2400.
     */
    public static int getTimeout() {
        return timeout * 60;
    }

    public static Cache getCache() {
        return cache;
    }

    /**
     * 验证WS更新鉴权信息接口方法
     *
     * @return
     */
    private static IM.Check check() {
        if (wsCheck != null) {
            return wsCheck;
        }
        return wsCheck = Bee.getBean(IM.Check.class);
    }

    static {
        // Runs once at class load, so the cache, key templates and timeout are ready before any
        // static method is called.
        init();
    }

    /**
     * 获取缓存对象
     */
    private static void init() {
        // Expected form is "prefix;userKeyTemplate", e.g. "sess;sess:user:{token}" gives CACHE_KEY
        // "sess" and CACHE_USER "sess:user:{token}"; a missing or leading semicolon keeps the
        // defaults.
        String prifex = BConfig.get("cache.cache_key.user.prifex");
        if (Format.noEmpty(prifex) && prifex.indexOf(";") > 0) {
            CACHE_KEY = prifex.substring(0, prifex.indexOf(";"));
            CACHE_USER = prifex.substring(prifex.indexOf(";") + 1);
        }
        cache = CacheManage.getCache(CACHE_KEY);
        // Read after the cache is created; falls back to 40 minutes.
        timeout = BConfig.asInt("cache.cache_key.user.timeout", 40);
    }

    /**
     *  获取RSA秘钥
     * @param code
     * @return
     */
    public static RSA.PriKey getPriKey(String code) {
        // Returns null both when there is no cache and when no key was saved for the code, so
        // callers cannot tell these apart.
        if( cache == null)
            return  null;
        // Only the literal "$code" is replaced, e.g. code "abc" gives "rsa:prikey:abc".
        String key = CACHE_RSA_PRIKEY.replace("$code", code);
        String priKey = cache.get(key);
        if(Tool.Format.isEmpty(priKey))
            return null;
        return Tool.RSA.fromPriKey(priKey);
    }

    /**
     *  设置RSA秘钥
     * @param code
     * @param priKey
     */
    public static boolean savePriKey(String code,String priKey){
        if( cache == null)
            return  false;
        String key = CACHE_RSA_PRIKEY.replace("$code", code);
        // Overwrites any key saved earlier for the same code, with a lifetime of 300 passed to the
        // cache, so the key must be used soon after saving.
        cache.set(key,priKey,300);
        return true;
    }

    /**
     * Token values derived from the current request; every field is computed once in the private
     * constructor.
     */
    public static class ReqToken{
        private final RequestParam param;
        // 登录票据
        private final String token;
        // 登录签名
        private final String sign;
        // 客户端唯一标识
        private final String uid;
        // 毫秒
        private final long time;
        // 登录IP
        private final String ip;
        // 客户端
        private final String agent;
        // 是否移动设备
        private final boolean isMobile;
        // 请求地址
        private final String referer;

        private ReqToken(RequestParam param){
            this.param = param;
            this.ip = param.header.getIP();
            this.agent = param.header.getAgent();
            // isMobile is computed first because the uid, time and sign below depend on it. The
            // uid candidates end with a fresh UUID. The time candidates end with 0 on mobile and
            // the current millis on PC. The sign is MD5 of uid on mobile and of ip+agent on PC.
            // The token is MD5(uid+sign+time), so a PC token only matches again from the same IP,
            // agent and time cookie.
            this.isMobile = isMobileDevice(this.agent);
            // 根据前端唯一标识
            this.uid = Tool.Value.toSingle(param.cookie.get("uid"),param.header.get("uid"),param.asText("uid"),Tool.getUUID());
            // 根据时间 如果是PC时间戳
            this.time = Tool.Format.strToLong(Tool.Value.toSingle(param.cookie.get("time"),param.header.get("time"),param.asText("time"),String.valueOf(isMobile?0:System.currentTimeMillis())));
            // 签名 PC登录根据 登录IP和请求的客户端
            this.sign = isMobile?MD5.encode(this.uid).toLowerCase():MD5.encode(this.ip+this.agent).toLowerCase();
            // 登录票据
            this.token = MD5.encode(this.uid+this.sign+this.time);
            // 请求地址
            this.referer = param.header.getReferer();
        }
        /**
         * 打印日志
         */
        public void log(){
            // Called by checkToken to record both sides of a failed or throwing comparison.
            Tool.Log.info("Req IP:{}",this.ip);
            Tool.Log.info("Req Agent:{}",this.agent);
            Tool.Log.info("Req Token:{}",this.token);
            Tool.Log.info("Req Referer:{}",this.referer);
            Tool.Log.info("Req Header:{}",this.param.header);
        }

        public RequestParam getParam() {
            return param;
        }

        public String getToken() {
            return token;
        }

        public String getSign() {
            return sign;
        }

        public String getUid() {
            return uid;
        }

        public long getTime() {
            return time;
        }

        public String getIp() {
            return ip;
        }

        public String getAgent() {
            return agent;
        }

        public boolean isMobile() {
            return isMobile;
        }

        public String getReferer() {
            return referer;
        }
    }

    /**
     * Values the client sends back, read from cookies before headers rather than derived as in
     * ReqToken.
     */
    public static class UserToken{
        private final RequestParam param;
        private final String token;
        private final String sign;
        private final String uid;
        private final long time;
        private final String ip;
        private final boolean isMobile;

        private UserToken(RequestParam param){
            this.param = param;
            this.token = param.getToken();
            this.sign = Tool.Value.toSingle(param.cookie.get("sign"),param.header.get("sign"));
            this.uid = Tool.Value.toSingle(param.cookie.get("uid"),param.header.get("uid"));
            this.time = Tool.Format.strToLong(Tool.Value.toSingle(param.cookie.get("time"),param.header.get("time")));
            // ep carries the IP encoded by Encrypt.encodeEx when the token was issued; it is
            // decoded here, and ip stays null when no ep is sent.
            String ep = Tool.Value.toSingle(param.cookie.get("ep"),param.header.get("ep"));
            DEN den = (DEN) Bean.bean.getBean(DEN.class);
            ENC.Body body = den.toBody(ep);
            this.ip = ep != null?Encrypt.decrypt(body.getD(),body.getT(),body.getV()):null;
            // Judged from the agent of the current request, not from a stored value.
            this.isMobile = isMobileDevice(param.header.getAgent());
        }

        /**
         * 打印日志
         */
        public void log(){
            Tool.Log.info("Login IP:{}",this.ip);
            Tool.Log.info("Login Token:{}",this.token);
            Tool.Log.info("Login sign:{}",this.sign);
            Tool.Log.info("Login uid:{}",this.uid);
            Tool.Log.info("Login Header:{}",this.param.header);
        }
        public RequestParam getParam() {
            return param;
        }

        public String getToken() {
            return token;
        }

        public String getSign() {
            return sign;
        }

        public String getUid() {
            return uid;
        }

        public long getTime() {
            return time;
        }

        public String getIp() {
            return ip;
        }

        public boolean isMobile() {
            return isMobile;
        }
    }

    /**
     * 人机凭证
     */
    @Data
    public static class Token {
        /**
         * Only token, sign, uid, time and ep are printed; this string is what createToken and
         * checkToken log.
         */
        public String toString(){
            return "token="+this.token+"，" +
                    "sign="+this.sign+"，"+
                    "uid="+this.uid+"，"+
                    "time="+this.time+"，"+
                    "ep="+this.ep+"。";
        }
        // 票据
        private String token;
        // 签名
        private String sign;
        // 客户端唯一标识
        private String uid;
        // 时间戳
        private long time;
        // 请求用户的IP
        private String ep;
        // 请求用户的直接客户端工具
        private String wp;
        // 账号
        private String account;
        // 账号ID
        private String accountId;
        // 请求用户的数字签名:由IP和直接客户端工具
        // 以及token和sign签名比对确保用户模糊唯一在同一台设备同一的浏览器仅单个客户端跟后端服务互通
        private String sawp;
        // 超时时间 默认值
        private int expires = timeout;
    }

    /**
     * 创建未登录资源ID TOKEN
     *
     * @return
     */
    public static Token createOrgToken() {
        // Returns null when there is no request in scope.
        RequestParam param = Bee.getRequestParam();
        if (param == null) {
            return null;
        }
        ReqToken rt = new ReqToken(param);
        // The encrypted text is the first 16 chars of uid+md5 followed by md5's second half, keyed
        // by md5's first 16 chars. checkToken recomputes md5 from the current IP and agent,
        // decrypts, and requires that suffix, so the token only validates from the same IP and
        // agent.
        String md5 = Tool.MD5.encode(rt.getIp()+rt.getAgent());
        String strToken = Tool.Security.encrypt((rt.getUid()+md5).substring(0,16)+md5.substring(16),md5.substring(0,16));
        Token token = new Token();
        token.setUid(rt.uid);
        token.setEp(Encrypt.encodeEx(rt.ip).toString());
        StringBuilder sb = new StringBuilder(strToken);
        // One "O" is inserted at a random index below the uid length; checkToken treats tokens
        // containing "O" as these anonymous tokens and strips it before decrypting.
        sb.insert((int)(Math.random()*rt.getUid().length()), "O");
        token.setToken(sb.toString());
        // 默认2小时
        token.setExpires(120);
        return token;
    }

    /**
     * 创建TOKEN 客户端请求中鉴权
     *
     * @return
     */
    public static Token createToken() {
        RequestParam param = Bee.getRequestParam();
        if (param == null) {
            return null;
        }
        ReqToken rt = new ReqToken(param);
        Token token = new Token();
        // expires keeps its default of the configured timeout; ep stores the encoded IP that
        // UserToken decodes later.
        token.setEp(Encrypt.encodeEx(rt.getIp()).toString());
        token.setSign(rt.getSign());
        token.setTime(rt.getTime());
        token.setToken(rt.getToken());
        token.setUid(rt.getUid());
        Tool.Log.info(token.toString());
        return token;
    }

    /**
     * 保存账户
     *
     * @param token
     * @param account
     * @param <T>
     */
    public static <T extends CBase> void saveAccountBean(Token token, T account) {
        try {
            // The whole Token is stored in the hash field "token", which getToken reads back as
            // JSON.
            String tKey = getKey(token.getToken());
            account.setValue("token", token);
            account.setValue("_sign", token.getSign());
            // User ids are copied into plain fields so they are part of the cached hash.
            if (account instanceof User) {
                User user = (User) account;
                account.setValue("user_id", user.getUserId());
                account.setValue("org_id", user.getOrgId());
                account.setValue("role_ids", user.getRoleIds());
                account.setValue("role_id", user.getRoleId());
            }
            cache.hset(tKey, account);
            // 维护客户端ID、客户端的工具、IP、token
            // 写入COOKIE信息
            authOK(token);
        } finally {
            // Runs even if caching or authOK throws, so the caller's bean loses the temporary
            // fields; the "token" field itself is left in place.
            account.remove("_sign");
            account.remove("user_id");
            account.remove("org_id");
            account.remove("role_id");
            account.remove("role_ids");

        }
    }

    /**
     * 根据TOKEN获取对象
     *
     * @param stoken
     * @return
     */
    public static Token getToken(String stoken) {
        // An empty token returns null without touching the cache.
        if( Format.isEmpty(stoken))
            return null;
        String tKey = getKey(stoken);
        // A missing key or field returns null, so an expired entry reads as logged out.
        String tokenJson = cache.hget(tKey,"token");
        if( Format.isEmpty(tokenJson))
            return null;
        return Tool.Json.readValue(tokenJson,Token.class);
    }

    /**
     * 授权成功后的客户端Token 刷新
     *
     * @param token
     */
    public static void authOK(Token token) {
        // Nothing is written outside a request/response.
        Bee.Resreq resreq = Bee.getResreq();
        if (resreq == null) {
            return;
        }
        // 写入TOKEN
        resreq.setCookie("token", token.getToken());
        // The request's cookie map is also updated so later code in the same request sees the new
        // token.
        resreq.getRequestParam().cookie.put("token",token.getToken());
        // 转Map
        JsonNode tjson = Tool.Json.objToJson(token);
        // 重载所有的COOKIE数据
        Iterator<String> keys = tjson.fieldNames();
        while( keys.hasNext()){
            String key = keys.next();
            String val = tjson.get(key).asText();
            resreq.setCookie(key,val);
            resreq.getRequestParam().cookie.put(key,val);
        }
        // 刷新Token
        flushToken(token.getToken(), token.getTime() > 0 ? token.getExpires() : 0);
        // 刷新用户的资源信息
        writer.flushUserResource(token.getAccountId(), token.getTime() > 0 ? token.getExpires() * 60 : 7 * 24 * 60 * 60);
    }


    /**
     * 注销客户端TOKEN
     */
    public static void cleanToken() {
        Bee.Resreq resreq = Bee.getResreq();
        // The five token cookies are reset explicitly, then every cookie the request carried.
        resreq.setCookie("token");
        resreq.setCookie("uid");
        resreq.setCookie("sign");
        resreq.setCookie("time");
        resreq.setCookie("ep");
        // 清除所有的COOKIE数据
        Iterator<String> keys = resreq.getRequestParam().cookie.getData().keySet().iterator();
        while( keys.hasNext()){
            String key = keys.next();
            resreq.setCookie(key);
        }
        // Emptying the request's map makes later reads in this request see no token.
        resreq.getRequestParam().cookie.clear();
    }

    /**
     * 验证用户的 WS 连接
     * 全局Token检查
     * @return
     */
    public static boolean checkWSToken(RequestParam param) {
        // Passes only when the sent token equals one re-derived from this request, and the cache
        // still holds it. Every failure throws with code 303, so a returned value is always true.
        UserToken ut = new UserToken(param);
        ReqToken rt = new ReqToken(param);
        // A PC match needs the same uid, IP, agent and time as when the token was created.
        boolean ischeck = ut.token != null && ut.token.equalsIgnoreCase(rt.token);
        // 判断TOKEN是否过期并且比对
        // 设备ID没法验证了
        if (ischeck) {
            Token token = getToken(ut.token);
            if (token == null ) {
                throw new BeeException("用户登录超时。").setCode(303);
            }
        } else {
            throw new BeeException("用户未登录。").setCode(303);
        }
        return ischeck;
    }
    /**
     * 全局Token检查
     *
     * @return
     */
    public static boolean checkToken(RequestParam param) {
        // Each failure here returns false instead of throwing.
        if (param == null) {
            return false;
        }
        String utoken = param.getToken();
        if (Format.isEmpty(utoken)) {
            return false;
        }
        // The cached entry must exist; an expired or unknown token fails here.
        Token token = getToken(utoken);
        if (token == null) {
            return false;
        }
        // 进行TOKEN与浏览器的验证
        // 判断TOKEN是否过期
        UserToken ut = new UserToken(param);
        ReqToken rt = new ReqToken(param);
        // 判断 ut.token == token.token 和 TOKEN超时
        if (ut.token != null && ut.token.equalsIgnoreCase(token.token)) {
            // 判断是否第一次登录的令牌实际没有登录先判断IP以及设备是否是第一次登录
            // 如果是第一次登录 或者 原来认证通过后 保持当前的客户端更新认证
            if(ut.token.indexOf("O") >= 0){
                // 验证登录是否有效
                String stoken = ut.token.replace("O","");
                String md5 = Tool.MD5.encode(rt.ip+rt.agent);
                String strToken = Tool.Security.decrypt(stoken,md5.substring(0,16));
                boolean b = Tool.Format.noEmpty(strToken) && strToken.endsWith(md5.substring(16));
                if (b) {
                    // 刷新
                    flushToken(ut.token,120);
                }
                return b;
            }
            try {
                // 刷新Token
                if (ut.isMobile) {
                    flushToken(ut.token, 0);
                } else {
                    flushToken(ut.token);
                }
                return true;
            } catch (Exception e) {
                ut.log();
                rt.log();
                throw e;
            }
        } else {
            // The cached Token is also logged to show which stored value failed to match.
            ut.log();
            rt.log();
            Tool.Log.info(token.toString());
            return false;
        }
    }

    /**
     * Token 缓存KEY
     *
     * @param token
     * @return
     */
    public static String getKey(String token) {
        // For example, the default template with token "abc" gives "auth:user:abc".
        return CACHE_USER.replace("{token}", token);
    }

    /**
     * 刷新TOKEN
     * @param token
     * @return
     */
    public static boolean flushToken(String token){
        // Uses the configured timeout in minutes.
        return flushToken(token , timeout);
    }

    /**
     * 刷新TOKEN
     *
     * @param token
     * @param timeout 分钟
     * @return
     */
    public static boolean flushToken(String token , int timeout) {
        int _timeout = timeout;
        // Zero or negative means 7 days, i.e. 10080 minutes; expire is given seconds, so that
        // becomes 604800.
        if(_timeout <= 0 ) {
            // 默认7天
            _timeout = 7 * 24 * 60;
        }
        String tKey = getKey(token);
        cache.expire(tKey, _timeout * 60);
        // Only when auth.request is enabled is the cached Token read so its account's resources
        // can be flushed with 0.
        if( BConfig.asBoolean("auth.request")){
            Token t = getToken(token);
            if (t != null) {
                String accountId = t.getAccountId();
                writer.flushUserResource(accountId,0);
            }
        }
        return true;
    }

    /**
     * 判断是否是移動設備
     * @param agent
     * @return
     */
    public static boolean isMobileDevice(String agent) {
        // A null agent counts as not mobile; e.g. an agent containing "iPhone" lowercases to
        // "iphone" and matches.
        if(agent == null)
            return false;
        agent=agent.toLowerCase();
        for (int i=0;i<deviceArray.length;i++){
            if (agent.indexOf(deviceArray[i])>=0){
                return true;
            }
        }
        return false;
    }
}
