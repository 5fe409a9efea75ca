/*
 * Holds string parameters in a HashMap behind protected accessors, so only subclasses and
 * same-package code can reach them.
 */
package bee.cloud.service.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存接口或者返回的参数
 * 
 *
 */
public class Params  {

	private Map<String,String> paramvals = new HashMap<String,String>();
	
	protected Params(){
		
	}

	protected boolean isEmpty(){
		return this.paramvals.isEmpty();
	}
	
	/**
	 * Hands out the live map itself, so a caller's edits change this object.
	 */
	protected Map<String,String> getAll(){
		return this.paramvals;
	}
	
    protected String get(String k){
    	return this.paramvals.get(k);
    }
    protected void put(String k , String v){
    	this.paramvals.put(k, v);
    }
    protected void putAll(Map<String,String> m){
    	this.paramvals.putAll(m);
    }
}
