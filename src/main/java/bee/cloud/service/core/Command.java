/*
 * Immutable command that describes either an API call (uri and HTTP method) or a SQL map item call
 * (sqlmap id, item id and an optional result key). Each command carries a data parameter set, and
 * the fields that belong to the other kind of command stay null.
 */
package bee.cloud.service.core;

import bee.cloud.core.db.DBE;
import bee.cloud.engine.config.sqlmap.QEnum;

//指令
public class Command {
	public final String uri;            //api uri
    public final QEnum.HttpMethod method;   //http method
    public final String sqlmapId;       //sqlmap id
    public final String itemId;         //子项id:sql item id或api item id
    public final String resultKey;      //结果暂存：resultKey
    public final DBE.Param datas;        //数据集合
    
    //API
    public Command(String uri, QEnum.HttpMethod method, DBE.Param datas) {
    	this.uri = uri;
    	this.method = method;
        this.datas = datas;
        // An API command leaves all SQL-related fields null.
        this.resultKey = this.itemId = this.sqlmapId = null;
    }

    //SQL
    public Command(String sqlmapId, String itemId, DBE.Param datas) {
    	this.uri = null;
    	this.method = null;
    	this.sqlmapId = sqlmapId;
        this.itemId = itemId;
        this.resultKey = null;
        this.datas = datas;
    }

    /**
     * Works like the SQL constructor above but also stores resultKey. Passing a null resultKey
     * gives the same field values as that constructor.
     */
    public Command(String sqlmapId, String itemId, String resultKey, DBE.Param datas) {
    	this.uri = null;
    	this.method = null;
        this.sqlmapId = sqlmapId;
        this.itemId = itemId;
        this.resultKey = resultKey;
        this.datas = datas;
    }
}
