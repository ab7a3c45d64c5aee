package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * A button drawn as its icon alone, which changes to the rollover icon under the mouse.
 */
public class JPlainButton extends JButton {

    public JPlainButton(Icon normal, Icon rollover) {
        super(normal);
        setRolloverIcon(rollover);
        setRolloverEnabled(true);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setRealBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Sets the border that gives the space around the icon. It is not painted.
     */
    public void setRealBorder(Border border) {
        setBorder(border);
    }
}
