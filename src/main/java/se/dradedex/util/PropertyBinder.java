package se.dradedex.util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

/**
 * Binds the input components of a UI object to a map by name, without a bean. The components are
 * the object's fields (of any visibility, declared in its class and superclasses up to the Swing
 * and AWT classes) and, for a Container, its descendants that have a name set with setName.
 * Bound are text components (text), toggle buttons and check boxes (Boolean), combo boxes (the
 * selected item, an Item by its value), spinners and sliders (their number) and any other object
 * with isSelected and setSelected (Boolean).
 */
public class PropertyBinder {

    private PropertyBinder() {
    }

    /**
     * The values of the UI's components by name. Components without a value, such as a combo box
     * with nothing selected, are left out.
     */
    public static Map<String, Object> getProperties(Object ui) {
        return values(ui, true);
    }

    /**
     * Puts the values of the UI's components into target as Strings.
     */
    public static void getProperties(Object ui, Properties target) {
        for (Map.Entry<String, Object> e : getProperties(ui).entrySet()) {
            target.setProperty(e.getKey(), BeanBinder.toText(e.getValue()));
        }
    }

    /**
     * Sets each component whose name is a key of values. String values are converted to the kind
     * of the component; other components are left as they are.
     * @throws BeanBinderException when a value does not fit its component
     */
    public static void syncUI(Map values, Object ui) {
        for (Map.Entry<String, Object> e : components(ui, true).entrySet()) {
            if (values.containsKey(e.getKey())) {
                setValue(e.getKey(), e.getValue(), values.get(e.getKey()));
            }
        }
    }

    static Map<String, Object> values(Object ui, boolean named) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : components(ui, named).entrySet()) {
            Object value = getValue(e.getValue());
            if (value != null) {
                values.put(e.getKey(), value);
            }
        }
        return values;
    }

    /**
     * The bindable components of ui by name: its fields, and with named set, the named
     * descendants of a Container. Fields win over descendants of the same name.
     */
    static Map<String, Object> components(Object ui, boolean named) {
        Map<String, Object> comps = new LinkedHashMap<String, Object>();
        for (Class<?> c = ui.getClass(); c != null && !c.getName().startsWith("java.")
                && !c.getName().startsWith("javax."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || comps.containsKey(f.getName())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object value = f.get(ui);
                    if (isBindable(value)) {
                        comps.put(f.getName(), value);
                    }
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // A field that cannot be read is not bound
                }
            }
        }
        if (named && ui instanceof Container) {
            addNamed((Container) ui, comps);
        }
        return comps;
    }

    private static void addNamed(Container parent, Map<String, Object> comps) {
        for (Component c : parent.getComponents()) {
            if (isBindable(c)) {
                if (c.getName() != null && !comps.containsKey(c.getName())) {
                    comps.put(c.getName(), c);
                }
            } else if (c instanceof Container) {
                addNamed((Container) c, comps);
            }
        }
    }

    private static boolean isBindable(Object o) {
        return o instanceof JTextComponent || o instanceof JComboBox || o instanceof JSpinner
                || o instanceof JSlider || isToggle(o) || (o != null && selectMethods(o) != null);
    }

    private static boolean isToggle(Object o) {
        return o instanceof AbstractButton && ((AbstractButton) o).getModel() instanceof JToggleButton.ToggleButtonModel;
    }

    // isSelected and setSelected of an object that is no component, such as a wrapper of a check box
    private static Method[] selectMethods(Object o) {
        if (o instanceof Component) {
            return null;
        }
        try {
            Method is = o.getClass().getMethod("isSelected");
            Method set = o.getClass().getMethod("setSelected", boolean.class);
            is.setAccessible(true);
            set.setAccessible(true);
            return is.getReturnType() == boolean.class ? new Method[] {is, set} : null;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * The value of a bindable component, null when it has none.
     */
    static Object getValue(Object comp) {
        if (comp instanceof JTextComponent) {
            return ((JTextComponent) comp).getText();
        } else if (comp instanceof JComboBox) {
            Object item = ((JComboBox) comp).getSelectedItem();
            return item instanceof Item ? ((Item) item).getValue() : item;
        } else if (comp instanceof JSpinner) {
            return ((JSpinner) comp).getValue();
        } else if (comp instanceof JSlider) {
            return ((JSlider) comp).getValue();
        } else if (isToggle(comp)) {
            return ((AbstractButton) comp).isSelected();
        }
        try {
            return selectMethods(comp)[0].invoke(comp);
        } catch (ReflectiveOperationException ex) {
            throw new BeanBinderException(ex.toString(), ex);
        }
    }

    /**
     * Sets a bindable component to value. A combo box selects the item whose value has the same
     * text as value. Null empties a text component and leaves the others.
     * @throws BeanBinderException naming name when the value does not fit the component
     */
    static void setValue(String name, Object comp, Object value) {
        if (comp instanceof JTextComponent) {
            ((JTextComponent) comp).setText(value == null ? "" : BeanBinder.toText(value));
        } else if (value == null) {
            return;
        } else if (comp instanceof JComboBox) {
            JComboBox combo = (JComboBox) comp;
            String text = BeanBinder.toText(value);
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                if (text.equals(BeanBinder.toText(item instanceof Item ? ((Item) item).getValue() : item))) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
            combo.setSelectedItem(value);
        } else if (comp instanceof JSpinner) {
            JSpinner spinner = (JSpinner) comp;
            Object current = spinner.getValue();
            spinner.setValue(current == null ? value : BeanBinder.convert(name, value, current.getClass()));
        } else if (comp instanceof JSlider) {
            ((JSlider) comp).setValue((Integer) BeanBinder.convert(name, value, int.class));
        } else if (isToggle(comp)) {
            ((AbstractButton) comp).setSelected((Boolean) BeanBinder.convert(name, value, boolean.class));
        } else {
            try {
                selectMethods(comp)[1].invoke(comp, BeanBinder.convert(name, value, boolean.class));
            } catch (ReflectiveOperationException ex) {
                throw new BeanBinderException(name + ": " + ex, ex);
            }
        }
    }
}
