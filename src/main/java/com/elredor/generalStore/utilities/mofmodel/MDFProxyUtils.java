package com.elredor.generalStore.utilities.mofmodel;

/**
 * Helpers for the dynamic proxies that stand in for model objects.
 */
public final class MDFProxyUtils {

    private MDFProxyUtils() {
    }

    /**
     * @return the value a field of the type has by default in Java: false, zero of the primitive
     *         type, or null for reference types and void.
     */
    public static Object returnJavaDefaultValuePerClassType(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == char.class) {
            return Character.valueOf('\0');
        } else if (type == byte.class) {
            return Byte.valueOf((byte) 0);
        } else if (type == short.class) {
            return Short.valueOf((short) 0);
        } else if (type == int.class) {
            return Integer.valueOf(0);
        } else if (type == long.class) {
            return Long.valueOf(0L);
        } else if (type == float.class) {
            return Float.valueOf(0f);
        } else if (type == double.class) {
            return Double.valueOf(0d);
        }
        return null;
    }
}
