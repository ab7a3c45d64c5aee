package se.dradedex.util;

import java.util.Map;

/**
 * Binds the component fields of a window, and its named descendants, to a map of values by
 * name, as PropertyBinder does.
 */
public class MapBinder {

    private MapBinder() {
    }

    /**
     * Sets the components whose names are keys of values.
     */
    public static void syncUI(Map<String, Object> values, JComponentHolder ui) {
        PropertyBinder.syncUI(values, ui);
    }

    /**
     * The values of the window's components by name: Strings for text, Booleans for check boxes,
     * the selected item for combo boxes, numbers for spinners and sliders.
     */
    public static Map<String, Object> getMap(JComponentHolder ui) {
        return PropertyBinder.getProperties(ui);
    }
}
