/*
 * Helpers over javax.jcr nodes and properties. They walk and clear the properties a caller owns
 * while skipping the jcr: ones, store a string map in one property, and escape names through
 * Jackrabbit's Text. clearProperties builds on forEachNonJcrProperty, and readMap reverses
 * writeMap.
 */
package com.torrotro.deployit.jcr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.util.Text;

public class JcrUtils {

    public interface PropertyCallback {
        void apply(Property property) throws RepositoryException;
    }

    /**
     * Calls the callback for each property of the node outside the jcr: namespace.
     */
    public static void forEachNonJcrProperty(Node node, PropertyCallback callback) throws RepositoryException {
        PropertyIterator properties = node.getProperties();
        while (properties.hasNext()) {
            Property property = properties.nextProperty();
            // The test is on the qualified name's prefix, so properties such as jcr:primaryType
            // are never handed to the callback or removed by clearProperties.
            if (!property.getName().startsWith("jcr:")) {
                callback.apply(property);
            }
        }
    }

    public static void clearProperties(Node node) throws RepositoryException {
        // Properties are gathered first and removed afterwards, so none is removed while the
        // node's property iterator is still being walked.
        List<Property> properties = new ArrayList<>();
        forEachNonJcrProperty(node, properties::add);
        for (Property property : properties) {
            property.remove();
        }
    }

    public static String escapeIllegalJcrChars(String name) {
        return Text.escapeIllegalJcrChars(name);
    }

    public static String unescapeIllegalJcrChars(String name) {
        return Text.unescapeIllegalJcrChars(name);
    }

    /**
     * Reads a map kept as a multi-valued property of key=value entries.
     */
    public static Map<String, String> readMap(Property property) throws RepositoryException {
        Map<String, String> map = new HashMap<>();
        for (Value value : property.getValues()) {
            String entry = value.getString();
            // The key ends at the first '=', so "a=b=c" reads as key "a" and value "b=c"; an entry
            // without '=' gets -1 here and substring throws.
            int separator = entry.indexOf('=');
            map.put(entry.substring(0, separator), entry.substring(separator + 1));
        }
        return map;
    }

    public static void writeMap(Node node, String name, Map<String, String> map) throws RepositoryException {
        // Keys must hold no '=' to read back unchanged; entries follow the map's iteration order,
        // and an empty map writes an empty multi-valued property.
        node.setProperty(name, map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new));
    }
}
