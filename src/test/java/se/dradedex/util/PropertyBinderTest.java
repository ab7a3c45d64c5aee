/*
 * Round-trips a settings panel through PropertyBinder. getProperties collects values keyed by
 * field name, or by component name for named children, with each value typed by its component's
 * kind. syncUI applies a map of strings back and converts each one to the type its component
 * needs.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.Test;

class PropertyBinderTest {

    /** Like a skin's settings panel: one field and one named child component. */
    private static class Panel extends JPanel {
        JCheckBox showTitle = new JCheckBox();
        /**
         * The spinner runs from 1 to 10 in steps of 1 and starts at 3. The test sets 5, which is
         * in range and differs from the start value.
         */
        JSpinner columns = new JSpinner(new SpinnerNumberModel(3, 1, 10, 1));
        JPanel inner = new JPanel();

        Panel() {
            JTextField caption = new JTextField();
            caption.setName("caption");
            inner.add(caption);
            add(inner);
        }

        JTextField caption() {
            return (JTextField) inner.getComponent(0);
        }
    }

    @Test
    void getPropertiesAndSyncUIRoundTrip() {
        Panel ui = new Panel();
        ui.showTitle.setSelected(true);
        ui.columns.setValue(5);
        ui.caption().setText("Hello");

        Map<String, Object> values = PropertyBinder.getProperties(ui);
        assertEquals(Boolean.TRUE, values.get("showTitle"));
        // Comparing with the int 5 means the spinner's value comes back as an Integer.
        assertEquals(5, values.get("columns"));
        assertEquals("Hello", values.get("caption"));

        // String values, as read back from a project file, are converted to the component's kind
        Map<String, String> strings = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // The strings become "true", "5" and "Hello", which syncUI must turn back into a
            // selection, a number and text.
            strings.put(e.getKey(), e.getValue().toString());
        }
        Panel other = new Panel();
        PropertyBinder.syncUI(strings, other);
        assertTrue(other.showTitle.isSelected());
        assertEquals(5, other.columns.getValue());
        assertEquals("Hello", other.caption().getText());
    }
}
