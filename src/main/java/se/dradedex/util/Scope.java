package se.dradedex.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of variables that reads through to a parent map and writes locally: a key put here hides
 * the parent's value of that key, and the parent is never changed.
 */
public class Scope extends AbstractMap<String, Object> {

    private final Map parent;
    private final Map<String, Object> local = new HashMap<String, Object>();

    public Scope(Map parent) {
        this.parent = parent;
    }

    public Object get(Object key) {
        return local.containsKey(key) ? local.get(key) : parent.get(key);
    }

    public boolean containsKey(Object key) {
        return local.containsKey(key) || parent.containsKey(key);
    }

    public Object put(String key, Object value) {
        Object old = get(key);
        local.put(key, value);
        return old;
    }

    /**
     * Removes only the local value; a parent value of the key shows through again.
     */
    public Object remove(Object key) {
        return local.remove(key);
    }

    public void clear() {
        local.clear();
    }

    /**
     * A snapshot of the visible entries: the parent's, overridden by the local ones.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        Map<String, Object> all = new LinkedHashMap<String, Object>(parent);
        all.putAll(local);
        return all.entrySet();
    }
}
