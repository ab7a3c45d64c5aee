package se.dradedex.util;

/**
 * A JComboBox entry: a value shown by its label. toString() gives the label; an Item equals
 * another Item with an equal value, and also the bare value itself.
 */
public class Item {

    private final Object value;
    private final String label;

    public Item(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return label;
    }

    public boolean equals(Object o) {
        Object other = o instanceof Item ? ((Item) o).value : o;
        return value == null ? other == null : value.equals(other);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
