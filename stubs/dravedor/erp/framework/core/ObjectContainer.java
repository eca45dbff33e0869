/* Stand-in for the ERP framework's object container: one instance per class, made on first use. */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectContainer {
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	public static <T> T getInstance(Class<T> type) {
		return type.cast(INSTANCES.computeIfAbsent(type, key -> {
			try {
				return key.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("无法创建 " + key.getName(), e);
			}
		}));
	}
}
