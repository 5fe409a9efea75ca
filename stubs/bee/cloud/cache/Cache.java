package bee.cloud.cache;

import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the framework's bee.cloud.cache.Cache: an in-memory, thread-safe store of strings,
 * hashes and lists, each key with an optional expiry.
 */
public class Cache {

	private final Map<String, Object> values = new ConcurrentHashMap<>();
	private final Map<String, Long> expires = new ConcurrentHashMap<>();

	private Object value(String key) {
		Long at = expires.get(key);
		if (at != null && at < System.currentTimeMillis()) {
			values.remove(key);
			expires.remove(key);
		}
		return values.get(key);
	}

	private static String text(Object o) {
		return o instanceof String || o instanceof Number || o instanceof Boolean ? o.toString() : Tool.Json.objToJsonString(o);
	}

	/** The key's value when it is of the type, else a new one made and stored. */
	@SuppressWarnings("unchecked")
	private <T> T holder(String key, Class<?> type, Supplier<T> make) {
		synchronized (values) {
			Object v = value(key);
			if (!type.isInstance(v)) {
				v = make.get();
				values.put(key, v);
			}
			return (T) v;
		}
	}

	private Map<String, String> hash(String key) {
		return holder(key, Map.class, ConcurrentHashMap::new);
	}

	public String get(String key) {
		Object v = value(key);
		return v instanceof String ? (String) v : null;
	}

	public void set(String key, String value, long seconds) {
		values.put(key, value);
		expire(key, seconds);
	}

	public void expire(String key, long seconds) {
		expires.put(key, System.currentTimeMillis() + seconds * 1000);
	}

	public String hget(String key, String field) {
		return hgetAll(key).get(field);
	}

	/** An empty map when the key is missing. */
	@SuppressWarnings("unchecked")
	public Map<String, String> hgetAll(String key) {
		Object v = value(key);
		return v instanceof Map ? new HashMap<>((Map<String, String>) v) : new HashMap<>();
	}

	public void hset(String key, String field, String value) {
		hash(key).put(field, value);
	}

	/** Stores each field of the record; objects as JSON. */
	public void hset(String key, CBase record) {
		Map<String, String> hash = hash(key);
		record.getValues().forEach((k, v) -> {
			if (v != null) {
				hash.put(k, text(v));
			}
		});
	}

	public <T> T hgetTable(String key) {
		return hgetTable(key, null);
	}

	/** The record built back from the hash (a CommTable when no class is given); null when missing. */
	@SuppressWarnings("unchecked")
	public <T> T hgetTable(String key, Class<T> clazz) {
		Map<String, String> hash = hgetAll(key);
		if (hash.isEmpty()) {
			return null;
		}
		try {
			CBase record = clazz == null ? new CommTable() : (CBase) clazz.getDeclaredConstructor().newInstance();
			hash.forEach(record::setValue);
			return (T) record;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Stack getStack(String key) {
		return new Stack(holder(key, List.class, ArrayList::new));
	}

	/** A list of strings; objects are kept as JSON. */
	public static class Stack {
		private final List<String> list;

		Stack(List<String> list) {
			this.list = list;
		}

		public void rpush(Object o) {
			synchronized (list) {
				list.add(text(o));
			}
		}

		public List<String> lrange() {
			synchronized (list) {
				return new ArrayList<>(list);
			}
		}
	}
}
