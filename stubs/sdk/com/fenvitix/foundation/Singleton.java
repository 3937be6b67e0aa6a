package com.fenvitix.foundation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the international SDK's singleton holder (outside SDK, not rebuilt): one instance
 * of each class, made with its no-argument constructor on first use.
 */
public class Singleton {
    private static final Map<Class<?>, Object> sInstances = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getSingleton(Class<T> clazz) {
        return (T) sInstances.computeIfAbsent(clazz, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
