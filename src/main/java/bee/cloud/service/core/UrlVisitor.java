/*
 * Decides whether a request may proceed without login by checking its URI against per-method sets
 * of public paths. Method.nameOf maps a method name case-insensitively and falls back to GET for
 * empty or unknown names, and getUris picks the matching set. The sets are filled once by the
 * static initializer, and isPub tries an exact match first and then treats every entry as a
 * regular expression over the whole URI.
 */
package bee.cloud.service.core;

import bee.tool.string.Format;

import java.util.HashSet;
import java.util.Set;

/**
 * 访问者工具类
 *
 */
public class UrlVisitor {

    public enum Method {
        GET,PUT,POST,DELETE;
        /**
         * An empty name or one such as "PATCH" is therefore checked against the GET set.
         */
        public static Method nameOf(String name){
            if( Format.isEmpty( name ) ){
                return GET;
            }
            switch( name.toLowerCase() ){
                case "get":    return GET;
                case "put":    return PUT;
                case "post":   return POST;
                case "delete": return DELETE;
                default:       return GET;
            }
        }
    }


    //公共Url
    private static final Set<String> PUB_GET_URIS = new HashSet<>();
    private static final Set<String> PUB_POST_URIS = new HashSet<>();
    private static final Set<String> PUB_PUT_URIS = new HashSet<>();
    private static final Set<String> PUB_DELETE_URIS = new HashSet<>();

    /**
     * 方法选择
     *
     */
    private static final Set<String> getUris( Method method ){
        // Any method other than POST, PUT or DELETE, including null, gets the GET set.
        if(Method.POST == method){
            return PUB_POST_URIS;
        }
        if(Method.PUT == method){
            return PUB_PUT_URIS;
        }
        if(Method.DELETE == method){
            return PUB_DELETE_URIS;
        }
        return PUB_GET_URIS;
    }

    /**
     * 公共访问列表初始化
     */
    private static final void init(){
        // Only POST and DELETE to /login are public; the GET and PUT sets stay empty.
        PUB_POST_URIS.add("/login");
        PUB_DELETE_URIS.add("/login");
    }

    /**
     * 判断是否为公开访问
     */
    public static final boolean isPub( Method method , String uri ){
        Set<String> uris = getUris( method );
        //完全匹配
        if( uris.contains( uri ) ){
            return true;
        }
        //正则匹配
        for( String pattern : uris ){
            if( !uri.matches( pattern ) ){
                continue;
            }
            return true;
        }
        return false;
    }

    static {
        init();
    }

}
