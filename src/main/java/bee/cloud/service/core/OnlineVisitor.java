/*
 * Resolves the current caller's session data from a cache of hash tables keyed by TokenUtil.getKey
 * of a token or openid. The request-bound lookups read the token from Bee.getRequestParam() and
 * return null when there is no request parameter or the token is empty, so they yield null outside
 * a request that carries a token. getMap feeds the role and organization getters, getOnlineUser
 * feeds getId, and getId in turn feeds getRoles through a BeeReader. Only the openid lookup
 * refreshes the session through TokenUtil.flushToken, and only when a cached user is found.
 */
package bee.cloud.service.core;

import bee.cloud.auth.BeeReader;
import bee.cloud.auth.Reader;
import bee.cloud.auth.Role;
import bee.cloud.core.Bee;
import bee.cloud.core.Visitor;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.service.core.util.TokenUtil;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
/**
 * 提供在线用户信息服务
 *
 */
public class OnlineVisitor implements Visitor {

    /**
     * Source of Role objects for getRoles; each instance creates its own reader.
     */
    private Reader reader = new BeeReader();

    /**
     * 获取在线用户信息
     */
    public <T> T getOnlineUserByOpenid(String openid) {
        // The openid itself is turned into the cache key, not a request token, so this works
        // without a current request.
        String key = TokenUtil.getKey( openid );
        T user = TokenUtil.getCache().hgetTable(key);

        // A miss returns null without touching the session; a hit refreshes the token entry for
        // this openid before returning.
        if (user != null) {//将用户信息刷回会话
            TokenUtil.flushToken( openid , -1);
        }
        return user;
    }

    /**
     * Same lookup as getOnlineUserByOpenid, so it also refreshes the session on a hit.
     */
    public <T> T getVisitorByOpenid(String openid) {
        return getOnlineUserByOpenid( openid );
    }

    public <T> T getOnlineUser(){
        // Delegates with a null target class to the typed lookup below.
        return getOnlineUser( null );
    }

    /**
     * 获取在线用户信息
     *
     */
    public <T> T getOnlineUser(Class<T> clazz ){
        RequestParam param = Bee.getRequestParam();
        if( param == null ){
            return null;
        }
        String token = param.getToken();
        if( Format.isEmpty( token )){
            return null;
        }

        String key = TokenUtil.getKey( token );
        return TokenUtil.getCache().hgetTable( key , clazz);
    }

    /**
     * 根据字段名获取字段值
     *
     */
    public String getFieldValue( String fieldName ) {
        RequestParam param = Bee.getRequestParam();
        if( param == null ){
            return null;
        }
        String token = param.getToken();
        if( Format.isEmpty( token )){
            return null;
        }
        //获取令牌
        String key = TokenUtil.getKey( token );

        // A dotted name such as "profile.city" reads the hash field before the first dot
        // ("profile"), parses that stored value with RequestParam.from and returns its "city"
        // entry; only the first dot splits, so "a.b.c" asks for "b.c", and a name starting with a
        // dot fails the > 0 test and is read as a plain field.
        if( fieldName.indexOf( "." ) > 0 ){//获取二级属性值
            String hget = TokenUtil.getCache().hget( key ,  fieldName.substring(0 , fieldName.indexOf( "."  ) ) );
            if( Tool.Format.isEmpty( hget ) ){
                return null;
            }
            RequestParam data = RequestParam.from( hget );
            return data.asText( fieldName.substring( fieldName.indexOf( "." ) + 1 ) );
        }else{//获取一级属性值
            return TokenUtil.getCache().hget( key ,  fieldName );
        }
    }

    /**
     * 获取在线用户字段值
     *
     */
    public Map<String, String> getMap(){
        RequestParam param = Bee.getRequestParam();
        if( param == null ){
            return null;
        }
        String token = param.getToken();
        if( Format.isEmpty( token )){
            return null;
        }
        String key = TokenUtil.getKey( token );
        // All session fields as strings; getRoleId, getRoleIds and getOrgId read single keys from
        // this map.
        return TokenUtil.getCache().hgetAll(key);
    }

    //获取用户ID
    public String getId(){
        // The session is loaded as a CommTable; the id is its primary key only when the loaded
        // object is a CBase, otherwise null.
        Object user = getOnlineUser( CommTable.class );
        if( user == null ){
            return null;
        }
        if( user instanceof CBase ){//是否数据库用户信息
            return ((CBase)user).getPK().toString();
        }
        return null;
    }

    //角色ID（单）
    public String getRoleId(){
        Map<String, String> map = getMap();
        return map == null ? null : map.get( "role_id" );
    }

    //角色ID（多）
    public Set<String> getRoleIds(){
        Map<String, String> map = getMap();
        if( map == null ){
            return null;
        }
        // role_ids holds one delimited string turned into a set by Tool.Format.strToSet; a missing
        // field gives null, not an empty set.
        String roleIds = map.get( "role_ids" );
        if( roleIds == null ){
            return null;
        }
        return Tool.Format.strToSet( roleIds );
    }

    //角色对象
    public List<Role> getRoles(){
        // getId may return null, and that value is passed straight to the reader.
        return reader.getRoleByUserId( getId() );
    }

    //组织ID
    public String getOrgId(){
        Map<String, String> map = getMap();
        return map == null ? null : map.get( "org_id" );
    }

}
