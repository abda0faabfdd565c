package com.welvelin.dpns.client.android;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Creates the optional modules' classes by name, so that a missing module is a failure to handle
 * instead of a missing class at link time.
 */
class DPNSReflectionUtility {

    /**
     * Creates an instance of the named class through its declared constructor whose parameter types
     * are the keys of {@code args}, in their order, with the values as arguments.
     */
    <T> T loadByReflection(final Context context, final String className, final Class<T> type,
            final Map<Class<?>, Object> args) throws DPNSException {
        try {
            final Class<? extends T> theClass = Class.forName(className).asSubclass(type);
            final Constructor<? extends T> constructor =
                    theClass.getDeclaredConstructor(args.keySet().toArray(new Class<?>[0]));
            constructor.setAccessible(true);
            return constructor.newInstance(args.values().toArray());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new DPNSException(String.format("Failed to create an instance of %s", className), e);
        }
    }
}
