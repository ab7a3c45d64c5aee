package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel for settings controls. It lays its children out with a RiverLayout, and enabling or
 * disabling it does the same to every component inside it.
 */
public class ControlPanel extends JPanel {

    public ControlPanel() {
        super(new RiverLayout());
    }

    /**
     * The title is shown in a titled border around the panel.
     */
    public ControlPanel(String title) {
        this();
        setBorder(BorderFactory.createTitledBorder(title));
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    private static void setChildrenEnabled(Container container, boolean enabled) {
        for (Component c : container.getComponents()) {
            // A nested ControlPanel passes the call on by itself.
            c.setEnabled(enabled);
            if (c instanceof Container && !(c instanceof ControlPanel)) {
                setChildrenEnabled((Container) c, enabled);
            }
        }
    }
}
