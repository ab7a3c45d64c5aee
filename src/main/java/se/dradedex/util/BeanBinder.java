package se.dradedex.util;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Binds the JavaBean properties of a bean (a getter or isX together with a setter) by name to
 * Properties/Maps and to UI objects. In a UI object, a property binds to the component field of
 * the same name, as PropertyBinder finds them. Names that match nothing are skipped.
 * <p>
 * As Strings, properties of type String, int, long, double, float, boolean (and their wrappers),
 * File (its path), Color ("#rrggbb", "#aarrggbb" when not opaque; also read as a decimal RGB int)
 * and enums (the constant's name) are stored. Properties of other types, such as Maps, are only
 * moved as objects of their own type.
 */
public class BeanBinder {

    private BeanBinder() {
    }

    /**
     * The bean's properties as Strings, for storing in a project file.
     */
    public static Properties getProperties(Object bean) {
        return getProperties(bean, true);
    }

    /**
     * The bean's properties. With asStrings false the values are kept as the getters return
     * them, of every type, so that setProperties can later restore them unchanged. Null values are
     * left out.
     */
    public static Properties getProperties(Object bean, boolean asStrings) {
        Properties props = new Properties();
        for (PropertyDescriptor pd : properties(bean)) {
            if (!asStrings || isSimple(pd.getPropertyType())) {
                Object value = read(bean, pd);
                if (value != null) {
                    props.put(pd.getName(), asStrings ? toText(value) : value);
                }
            }
        }
        return props;
    }

    /**
     * Copies the bean's properties into target: a Map gets them as Strings, a UI object into its
     * components, and an Object[] into each of its elements.
     */
    public static void getProperties(Object bean, Object target) {
        if (target instanceof Object[]) {
            for (Object t : (Object[]) target) {
                getProperties(bean, t);
            }
        } else if (target instanceof Map) {
            ((Map) target).putAll(getProperties(bean));
        } else {
            Map<String, Object> comps = PropertyBinder.components(target, false);
            for (PropertyDescriptor pd : properties(bean)) {
                Object comp = comps.get(pd.getName());
                if (comp != null) {
                    PropertyBinder.setValue(pd.getName(), comp, read(bean, pd));
                }
            }
        }
    }

    /**
     * Sets the bean's properties from source: a Map (such as Properties) of Strings or values of
     * the property's type, a UI object's components, or each element of an Object[] in turn.
     * Null values are skipped.
     * @throws BeanBinderException naming the property when a value cannot be converted or the
     * setter fails
     */
    public static void setProperties(Object bean, Object source) {
        if (source instanceof Object[]) {
            for (Object s : (Object[]) source) {
                setProperties(bean, s);
            }
            return;
        }
        Map values = source instanceof Map ? (Map) source : PropertyBinder.values(source, false);
        for (PropertyDescriptor pd : properties(bean)) {
            Object value = values.get(pd.getName());
            if (value != null && (isSimple(pd.getPropertyType()) || wrap(pd.getPropertyType()).isInstance(value))) {
                invoke(pd.getName(), pd.getWriteMethod(), bean, convert(pd.getName(), value, pd.getPropertyType()));
            }
        }
    }

    private static List<PropertyDescriptor> properties(Object bean) {
        try {
            List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null && pd.getWriteMethod() != null && pd.getPropertyType() != null) {
                    list.add(pd);
                }
            }
            return list;
        } catch (IntrospectionException ex) {
            throw new BeanBinderException(bean.getClass().getName() + ": " + ex.getMessage(), ex);
        }
    }

    private static Object read(Object bean, PropertyDescriptor pd) {
        return invoke(pd.getName(), pd.getReadMethod(), bean);
    }

    private static Object invoke(String name, Method m, Object bean, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(bean, args);
        } catch (InvocationTargetException ex) {
            throw new BeanBinderException(name + ": " + ex.getCause(), ex.getCause());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new BeanBinderException(name + ": " + ex, ex);
        }
    }

    private static boolean isSimple(Class<?> type) {
        Class<?> t = wrap(type);
        return t == String.class || t == Integer.class || t == Long.class || t == Double.class || t == Float.class
                || t == Boolean.class || t == File.class || t == Color.class || t.isEnum();
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class
                ? Double.class : type == float.class ? Float.class : type == boolean.class ? Boolean.class
                : type == char.class ? Character.class : type == short.class ? Short.class : Byte.class;
    }

    /**
     * The String form of a value, as described for the class.
     */
    static String toText(Object value) {
        if (value instanceof Color) {
            Color c = (Color) value;
            return c.getAlpha() == 255 ? String.format("#%06x", c.getRGB() & 0xffffff)
                    : String.format("#%08x", c.getRGB());
        } else if (value instanceof File) {
            return ((File) value).getPath();
        } else if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        return String.valueOf(value);
    }

    /**
     * Converts value to type: unchanged when it already is one, a Number to another Number type,
     * anything else through its String form.
     * @throws BeanBinderException naming name when that fails
     */
    static Object convert(String name, Object value, Class<?> type) {
        Class<?> t = wrap(type);
        if (t.isInstance(value)) {
            return value;
        }
        try {
            if (value instanceof Number && (t == Integer.class || t == Long.class || t == Double.class
                    || t == Float.class)) {
                Number n = (Number) value;
                return t == Integer.class ? n.intValue() : t == Long.class ? n.longValue()
                        : t == Double.class ? (Object) n.doubleValue() : (Object) n.floatValue();
            }
            String s = toText(value);
            if (t == String.class) {
                return s;
            } else if (t == File.class) {
                return new File(s);
            } else if (t == Integer.class) {
                return Integer.valueOf(s.trim());
            } else if (t == Long.class) {
                return Long.valueOf(s.trim());
            } else if (t == Double.class) {
                return Double.valueOf(s.trim());
            } else if (t == Float.class) {
                return Float.valueOf(s.trim());
            } else if (t == Boolean.class) {
                return Boolean.valueOf(s.trim());
            } else if (t == Color.class) {
                s = s.trim();
                return s.startsWith("#") && s.length() == 9 ? new Color((int) Long.parseLong(s.substring(1), 16), true)
                        : Color.decode(s);
            } else if (t.isEnum()) {
                return Enum.valueOf((Class<Enum>) t, s.trim());
            }
            throw new IllegalArgumentException("no conversion to " + type.getName());
        } catch (RuntimeException ex) {
            throw new BeanBinderException("Invalid value \"" + value + "\" for " + name, ex);
        }
    }
}
