/*
 * Exercises BeanBinder's two bindings. One copies a bean's getter/setter properties to and from
 * java.util.Properties. The other copies them to and from Swing component fields, matched by field
 * name. Bean defaults to width 100 and skin "Basic", which shows when a property was left
 * untouched. UI has components for three of the four properties, plus one field that matches none.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class BeanBinderTest {

    /**
     * The defaults let the tests tell a property that was written from one that was left alone.
     */
    public static class Bean {
        private boolean linked;
        private int width = 100;
        private String skin = "Basic";
        private String style;

        public boolean isLinked() { return linked; }
        public void setLinked(boolean linked) { this.linked = linked; }
        public int getWidth() { return width; }
        public void setWidth(int width) { this.width = width; }
        public String getSkin() { return skin; }
        public void setSkin(String skin) { this.skin = skin; }
        public String getStyle() { return style; }
        public void setStyle(String style) { this.style = style; }
    }

    /**
     * linked is private, so the binding has to reach private fields too. Each style item pairs a
     * stored value with a label. unknown has no matching property.
     */
    private static class UI {
        private JCheckBox linked = new JCheckBox();
        JTextField width = new JTextField();
        JComboBox<Object> style = new JComboBox<Object>(new Object[] {new Item("Light.css", "Light"), new Item("Dark.css", "Dark")});
        JTextField unknown = new JTextField("left alone");
    }

    @Test
    void beanToPropertiesToNewBean() {
        Bean bean = new Bean();
        bean.setLinked(true);
        bean.setWidth(640);
        bean.setSkin("Other");

        Properties props = BeanBinder.getProperties(bean);
        // The int property is stored as the string "640".
        assertEquals("640", props.getProperty("width"));
        Bean copy = new Bean();
        BeanBinder.setProperties(copy, props);

        assertTrue(copy.isLinked());
        assertEquals(640, copy.getWidth());
        assertEquals("Other", copy.getSkin());
    }

    @Test
    void swingFieldsToBeanAndBackByFieldName() {
        UI ui = new UI();
        ui.linked.setSelected(true);
        ui.width.setText("800");
        ui.style.setSelectedIndex(1);

        Bean bean = new Bean();
        // With index 1 selected, style gets "Dark.css", the first argument of the Item, not its
        // label. skin has no component, so it keeps its default.
        BeanBinder.setProperties(bean, ui);
        assertTrue(bean.isLinked());
        assertEquals(800, bean.getWidth());
        assertEquals("Dark.css", bean.getStyle());
        assertEquals("Basic", bean.getSkin());

        bean.setLinked(false);
        bean.setWidth(320);
        bean.setStyle("Light.css");
        UI other = new UI();
        // Light.css selects index 0, and the field with no matching property keeps its text.
        BeanBinder.getProperties(bean, new Object[] {other});
        assertFalse(other.linked.isSelected());
        assertEquals("320", other.width.getText());
        assertEquals(0, other.style.getSelectedIndex());
        assertEquals("left alone", other.unknown.getText());
    }

    @Test
    void badInputNamesTheProperty() {
        UI ui = new UI();
        ui.width.setText("wide");
        // "wide" can't be converted for the int width, so binding fails with a BeanBinderException
        // whose message names the property.
        BeanBinderException ex = assertThrows(BeanBinderException.class, () -> BeanBinder.setProperties(new Bean(), ui));
        assertTrue(ex.getMessage().contains("width"), ex.getMessage());
    }
}
