// Stand-in for Minecraft 1.20.1's ResourceLocation: a "namespace:path" id with vanilla's character rules.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace or path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) {
        this(namespaceOf(location), pathOf(location));
    }

    /** getNamespace() */
    public String m_135827_() {
        return namespace;
    }

    /** getPath() */
    public String m_135815_() {
        return path;
    }

    /** tryParse(String): null when the text is not a valid location. */
    public static ResourceLocation m_135820_(String location) {
        if (location == null) {
            return null;
        }
        String namespace = namespaceOf(location);
        String path = pathOf(location);
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    /**
     * Vanilla accepts an empty namespace and fails with a NullPointerException on null; this stub
     * returns false for both.
     */
    public static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isEmpty()) {
            return false;
        }
        for (char c : namespace.toCharArray()) {
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null path gives false here, where vanilla's check fails with a NullPointerException.
     */
    public static boolean isValidPath(String path) {
        if (path == null) {
            return false;
        }
        for (char c : path.toCharArray()) {
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    private static String namespaceOf(String location) {
        int separator = location.indexOf(':');
        return separator > 0 ? location.substring(0, separator) : "minecraft";
    }

    private static String pathOf(String location) {
        int separator = location.indexOf(':');
        return separator >= 0 ? location.substring(separator + 1) : location;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int result = path.compareTo(other.path);
        return result != 0 ? result : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
