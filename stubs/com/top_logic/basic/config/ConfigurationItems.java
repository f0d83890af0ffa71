/*
 * Stand-in for the framework's configuration items: instances of interfaces made of getters and
 * setters.
 */
package com.top_logic.basic.config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates configuration items.
 */
public class ConfigurationItems {

	/**
	 * A new instance of the given interface, whose getters give what its setters set, and
	 * <code>null</code> before.
	 */
	public static <T> T newItem(Class<T> type) {
		Map<String, Object> values = new HashMap<>();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			switch (name) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "toString":
					return type.getName() + values;
				default:
					if (name.startsWith("set")) {
						values.put(name.substring(3), args[0]);
						return null;
					}
					return values.get(name.substring(3));
			}
		}));
	}

}
