// Stand-in for the platform's commons library: reads a property of an object through its getter,
// or its field when it has no getter.
package com.drarara.commons.util.invocation;

import java.lang.reflect.Field;

public final class InvocationUtils {
    private InvocationUtils() {
    }

    public static Object getSimpleProperty(Object bean, String name) {
        try {
            final String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
                for (var method : type.getDeclaredMethods()) {
                    if (method.getName().equals(getter) && method.getParameterCount() == 0) {
                        method.setAccessible(true);
                        return method.invoke(bean);
                    }
                }
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        return field.get(bean);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No property " + name + " on " + bean.getClass().getName());
    }
}
