/*
 * A static entry point that maps a BData request to a Result.
 */
package bee.cloud.service.core;

import bee.cloud.engine.util.Result;

public class CommApi {
	
	public static Result execute(BData bdata){
		return null;
	}
	
	private static Result query(BData bdata){
		return null;
	}
	
}
