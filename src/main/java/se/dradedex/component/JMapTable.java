package se.dradedex.component;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A read-only table of a map's entries in two columns, sorted by key.
 */
public class JMapTable extends JTable {

    private final TreeMap<String, String> map = new TreeMap<String, String>();
    private String[] keys = new String[0];

    public JMapTable(final String keyHeader, final String valueHeader) {
        setModel(new AbstractTableModel() {
            public int getRowCount() {
                return map.size();
            }

            public int getColumnCount() {
                return 2;
            }

            public String getColumnName(int column) {
                return column == 0 ? keyHeader : valueHeader;
            }

            public Object getValueAt(int row, int column) {
                return column == 0 ? keys[row] : map.get(keys[row]);
            }
        });
    }

    /**
     * Adds the entries of the map, keys and values shown as strings.
     */
    public void putAll(Map<?, ?> entries) {
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        keys = map.keySet().toArray(keys);
        ((AbstractTableModel) getModel()).fireTableDataChanged();
    }
}
