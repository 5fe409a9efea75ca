/*
 * Immutable request passed to DataApi.execute; it names its target either by URI and HTTP method
 * or by sqlmap id and item id, and always carries the data parameters.
 */
package bee.cloud.service.core;

import bee.cloud.core.db.DBE;
import bee.cloud.engine.config.sqlmap.QEnum;

public class PathCommand {

	public final String uri;
	
	public final QEnum.HttpMethod  method ;

	public final String sqlmapId ;
	
	public final String itemId ;
	
	public final String resultKey;
	
	public final DBE.Param  datas;	
	
	/**
	 * URI form: sqlmapId, itemId and resultKey all stay null.
	 */
	public PathCommand(String uri ,   QEnum.HttpMethod 	 method , DBE.Param datas ){
	 	this.uri = uri;
	 	this.method = method ;
	 	this.datas = datas;
	 	this.resultKey = null;
	 	this.itemId = null;
	 	this.sqlmapId = null;
	}
	
	public PathCommand(String sqlmapId , String itemId , DBE.Param datas  ){
		this.uri = null;
		this.method = null;
		this.sqlmapId = sqlmapId;
		this.itemId = itemId;
		this.resultKey = null;
		this.datas = datas;
	}
	
	/**
	 * Only constructor that sets resultKey; the other two leave it null.
	 */
	public PathCommand(String sqlmapId , String itemId , String resultKey , DBE.Param datas ){
		this.uri = null;
		this.method = null;
		this.sqlmapId = sqlmapId;
		this.itemId = itemId;
		this.resultKey = resultKey;
		this.datas = datas;
	}
}
