// Stand-in for org.netbeans.editor.WeakPropertyChangeSupport of an editor library.
package org.netbeans.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Property-change support that holds its listeners weakly, so a listener registered here does
 * not keep itself alive. Listeners are not serialized.
 */
public class WeakPropertyChangeSupport implements Serializable {
    private transient List<Entry> entries;

    public WeakPropertyChangeSupport() {
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        addPropertyChangeListener(null, listener);
    }

    /**
     * Registers listener for the named property only; a null name means every property.
     */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.add(new Entry(propertyName, listener));
    }

    /**
     * Removes every registration of listener.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (entries != null) {
            entries.removeIf(e -> e.get() == null || e.get() == listener);
        }
    }

    /**
     * Notifies the live listeners for propertyName. Nothing is fired when both values are equal
     * and not null; two nulls do fire.
     */
    public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
        if (oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        List<PropertyChangeListener> targets = new ArrayList<>();
        synchronized (this) {
            if (entries == null) {
                return;
            }
            for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
                Entry e = it.next();
                PropertyChangeListener l = e.get();
                if (l == null) {
                    it.remove();
                } else if (e.propertyName == null || e.propertyName.equals(propertyName)) {
                    targets.add(l);
                }
            }
        }
        PropertyChangeEvent event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
        for (PropertyChangeListener l : targets) {
            l.propertyChange(event);
        }
    }

    private static class Entry extends WeakReference<PropertyChangeListener> {
        final String propertyName;

        Entry(String propertyName, PropertyChangeListener listener) {
            super(listener);
            this.propertyName = propertyName;
        }
    }
}
