package standin;

import java.lang.reflect.Field;

/**
 * Reads and writes a field of a project class by its Java name, for the server-owned fields that
 * the class gives no setter (ids, tokens, features). A wrong name fails loudly.
 */
final class Obj {

    private Obj() {
    }

    /** Sets the field; a number given for a String field, or text for a number field, is converted. */
    static void set(Object target, String name, Object value) {
        try {
            Field f = field(target.getClass(), name);
            Class<?> type = f.getType();
            if (value instanceof Number && type == String.class) {
                value = value.toString();
            } else if (value instanceof String && (type == long.class || type == Long.class)) {
                value = Long.valueOf((String) value);
            } else if (value instanceof String && (type == int.class || type == Integer.class)) {
                value = Integer.valueOf((String) value);
            } else if (value instanceof Long && (type == int.class || type == Integer.class)) {
                value = ((Long) value).intValue();
            }
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException(type.getName() + " has no field " + name);
    }
}
