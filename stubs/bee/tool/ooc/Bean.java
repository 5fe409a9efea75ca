package bee.tool.ooc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's bee.tool.ooc.Bean: one instance per class, made on first use.
 */
public class Bean {

	public static final Bean bean = new Bean();

	private final Map<Class<?>, Object> beans = new ConcurrentHashMap<>();

	public Object getBean(Class<?> clazz) {
		return beans.computeIfAbsent(clazz, c -> {
			try {
				return c.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				return null;
			}
		});
	}
}
