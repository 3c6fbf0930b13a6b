// Stand-in for the platform's CI type name: only the members this project calls.
package com.torrotro.deployit.plugin.api.reflect;

import java.util.Objects;

/**
 * A type name "prefix.Name". Parsing never needs the type to be registered; getDescriptor does.
 */
public final class Type {
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String typeName) {
        int dot = typeName == null ? -1 : typeName.lastIndexOf('.');
        if (dot <= 0 || dot == typeName.length() - 1) {
            throw new IllegalArgumentException("Type name [" + typeName + "] is not of the form prefix.Name");
        }
        return new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    public static Type valueOf(String prefix, String name) {
        return new Type(prefix, name);
    }

    /**
     * The project's own classes get the prefix "xlt"; platform classes the last segment of their
     * package ("base" counts as "udm"), e.g. overthere.Host.
     */
    public static Type valueOf(Class<?> clazz) {
        String pkg = clazz.getName().substring(0, clazz.getName().lastIndexOf('.'));
        String prefix = pkg.startsWith("com.torrotro.xltest") ? "xlt" : pkg.substring(pkg.lastIndexOf('.') + 1);
        return new Type("base".equals(prefix) ? "udm" : prefix, clazz.getSimpleName());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    public boolean instanceOf(Type other) {
        return equals(other) || getDescriptor().getSuperClasses().contains(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && prefix.equals(((Type) o).prefix) && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, name);
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
