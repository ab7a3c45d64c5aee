package se.dradedex.jalbum;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;

import se.dradedex.util.MultilingualAction;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The user interface texts, read from the bundle se/dradedex/jalbum/texts.properties. A missing
 * key gives the key itself. Texts fetched with arguments are formatted with MessageFormat.
 */
public class Msg {

    private static final String BUNDLE = "se.dradedex.jalbum.texts";

    private static volatile ResourceBundle bundle = load("");

    /**
     * The objects handed to maintainTranslated, held weakly so that they can be collected.
     */
    private static final List<WeakReference<Object>> maintained = new ArrayList<WeakReference<Object>>();

    private Msg() {
    }

    /**
     * Loads the bundle for a language code, the system language if it is empty. Without a bundle
     * for that language the base bundle is used, never the one of the system language.
     */
    private static ResourceBundle load(String language) {
        Locale locale = language.length() == 0 ? Locale.getDefault() : Locale.forLanguageTag(language);
        try {
            return ResourceBundle.getBundle(BUNDLE, locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String get(String key, Object... args) {
        String text = getString(key);
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }

    public static String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (RuntimeException ex) {
            return key;
        }
    }

    /**
     * Sets the texts of the Action fields marked with Text and ToolTipText, and keeps the object
     * so that the texts are set again when the language changes. A bare ToolTipText repeats the
     * text of the field's Text.
     */
    public static void maintainTranslated(Object o) {
        synchronized (maintained) {
            maintained.add(new WeakReference<Object>(o));
        }
        translate(o);
    }

    /**
     * Switches to the bundle of a language code ("" for the system language) and updates every
     * maintained object. Config calls this when its language property changes.
     */
    static void setLanguage(String language) {
        bundle = load(language);
        List<Object> objects = new ArrayList<Object>();
        synchronized (maintained) {
            for (int i = maintained.size() - 1; i >= 0; i--) {
                Object o = maintained.get(i).get();
                if (o == null) {
                    maintained.remove(i);
                } else {
                    objects.add(0, o);
                }
            }
        }
        for (Object o : objects) {
            translate(o);
        }
    }

    /**
     * The language of the loaded bundle; "en" for the base bundle.
     */
    static String getLanguage() {
        String language = bundle != null ? bundle.getLocale().getLanguage() : "";
        return language.length() > 0 ? language : "en";
    }

    /**
     * Sets NAME and SHORT_DESCRIPTION of the annotated Action fields, and lets each
     * MultilingualAction field set its own texts.
     */
    private static void translate(Object o) {
        for (Class<?> c = o.getClass(); c != null && !c.getName().startsWith("java"); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Action.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                Action action;
                try {
                    field.setAccessible(true);
                    action = (Action) field.get(o);
                } catch (Exception ex) {
                    continue;
                }
                if (action == null) {
                    continue;
                }
                Text text = field.getAnnotation(Text.class);
                if (text != null) {
                    action.putValue(Action.NAME, get(text.value()) + text.postfix());
                }
                ToolTipText toolTip = field.getAnnotation(ToolTipText.class);
                if (toolTip != null) {
                    String key = toolTip.value().length() > 0 ? toolTip.value() : text != null ? text.value() : null;
                    if (key != null) {
                        action.putValue(Action.SHORT_DESCRIPTION, get(key));
                    }
                }
                if (action instanceof MultilingualAction) {
                    ((MultilingualAction) action).languageUpdated();
                }
            }
        }
    }
}
