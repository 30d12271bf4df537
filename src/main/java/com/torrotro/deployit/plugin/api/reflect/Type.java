package com.torrotro.deployit.plugin.api.reflect;

/**
 * A CI type, named by the full name of its Java class.
 */
public class Type {

    private final Class<?> type;

    private Type(Class<?> type) {
        this.type = type;
    }

    public static Type valueOf(String name) {
        try {
            return valueOf(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown type [" + name + "]", e);
        }
    }

    public static Type valueOf(Class<?> type) {
        return new Type(type);
    }

    /**
     * True when this type's class is, extends or implements the other's.
     */
    public boolean isSubTypeOf(Type other) {
        return other.type.isAssignableFrom(type);
    }

    public boolean instanceOf(Type other) {
        return isSubTypeOf(other);
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
