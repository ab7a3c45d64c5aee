package se.dradedex.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that prints safely: toString() does not descend into maps, collections or arrays
 * among its values (which may hold the map itself), names them by type and size instead, and cuts
 * long value texts short.
 */
public class PrintSafeHashMap<K, V> extends HashMap<K, V> {

    private static final int MAX_VALUE_LENGTH = 100;

    public PrintSafeHashMap() {
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<K, V> e : entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=').append(shortText(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private String shortText(Object v) {
        if (v == this) {
            return "(this Map)";
        }
        if (v instanceof Map) {
            return v.getClass().getSimpleName() + "[" + ((Map) v).size() + "]";
        }
        if (v instanceof Collection) {
            return v.getClass().getSimpleName() + "[" + ((Collection) v).size() + "]";
        }
        if (v != null && v.getClass().isArray()) {
            return v.getClass().getComponentType().getSimpleName() + "[" + Array.getLength(v) + "]";
        }
        String s;
        try {
            s = String.valueOf(v);
        } catch (RuntimeException ex) {
            s = v.getClass().getName();
        }
        return s.length() > MAX_VALUE_LENGTH ? s.substring(0, MAX_VALUE_LENGTH) + "..." : s;
    }
}
