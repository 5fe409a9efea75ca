/*
 * Data-layer contract: execute turns one PathCommand into a Results value.
 */
package bee.cloud.service.core;

import bee.cloud.service.core.result.Results;

/**
 * 数据层接口定义
 * 
 */
public interface DataApi {
	
	public Results execute(PathCommand pathc);
}
