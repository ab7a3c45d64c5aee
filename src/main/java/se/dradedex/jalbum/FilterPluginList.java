/*
 * A process-wide registry of filter class names, kept in insertion order without duplicates. Every
 * method synchronizes on the one instance, and getFilterClasses hands out a copy, so callers never
 * see later changes.
 */
package se.dradedex.jalbum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The class names of the image filters that plugins supply.
 */
public class FilterPluginList {

    private static final FilterPluginList instance = new FilterPluginList();

    private final List<String> filterClasses = new ArrayList<String>();

    public static FilterPluginList getInstance() {
        return instance;
    }

    public synchronized void addFilterClass(String className) {
        if (!filterClasses.contains(className)) {
            filterClasses.add(className);
        }
    }

    public synchronized List<String> getFilterClasses() {
        return new ArrayList<String>(filterClasses);
    }

    public synchronized void sort() {
        Collections.sort(filterClasses);
    }
}
