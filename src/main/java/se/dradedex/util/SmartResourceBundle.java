package se.dradedex.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle that never fails on a missing key: it gives the key itself instead, so a
 * template shows the key rather than stopping.
 */
public class SmartResourceBundle extends ResourceBundle {

    private final ResourceBundle bundle;

    /**
     * @param bundle the texts to look up, or null for none
     */
    public SmartResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    protected Object handleGetObject(String key) {
        return bundle != null && bundle.containsKey(key) ? bundle.getObject(key) : key;
    }

    public Enumeration<String> getKeys() {
        return bundle != null ? bundle.getKeys() : Collections.<String>emptyEnumeration();
    }
}
