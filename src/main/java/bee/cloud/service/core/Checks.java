/*
 * A static registry of Check callbacks keyed "sqlmapId,itemId": registerCheck splits itemId on
 * ASCII or full-width commas and stores the check under each trimmed id, so ("m", "a， b") yields
 * keys m,a and m,b.
 */
package bee.cloud.service.core;

import java.util.HashMap;
import java.util.Map;

public class Checks {
	
	private static Map<String, Check> checks = new HashMap<>();
	
	private Checks(){}
	
	public static void registerCheck(String sqlmapId, String itemId, Check check){
		String[] itemIds = itemId.split(",|，");
		for(String id : itemIds){
			checks.put(sqlmapId + "," + id.trim(), check);
		}
	}
	
	public static Check getCheck(String sqlmapId, String itemId){
		// The lookup uses itemId exactly as given, with no splitting or trimming.
		return checks.get(sqlmapId + "," + itemId);
	}
	
	public interface Check {
		public void on(UrlVisitor.Method method, String sqlmapId);
	}

}
