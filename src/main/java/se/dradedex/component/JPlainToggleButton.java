package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button drawn as its icon alone, which changes to the rollover icon under the mouse. It
 * can have another tool tip while selected.
 */
public class JPlainToggleButton extends JToggleButton {

    private String selectedToolTipText;

    public JPlainToggleButton(Icon icon, Icon rollover) {
        super(icon);
        setRolloverIcon(rollover);
        setRolloverEnabled(true);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder());
    }

    public void setSelectedToolTipText(String selectedToolTipText) {
        this.selectedToolTipText = selectedToolTipText;
    }

    public String getToolTipText() {
        return isSelected() && selectedToolTipText != null ? selectedToolTipText : super.getToolTipText();
    }
}
