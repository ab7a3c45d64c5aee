package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A toggle button for an action that can hide the action's name. A hidden name is shown as the
 * tool tip instead, unless the action has a short description of its own.
 */
public class JSmartToggleButton extends JToggleButton {

    public JSmartToggleButton(Action action, boolean showLabel) {
        super(action);
        setHideActionText(!showLabel);
        actionPropertyChanged(action, Action.NAME);
    }

    protected void actionPropertyChanged(Action action, String propertyName) {
        super.actionPropertyChanged(action, propertyName);
        if (Action.NAME.equals(propertyName) && getHideActionText()
                && action.getValue(Action.SHORT_DESCRIPTION) == null) {
            setToolTipText((String) action.getValue(Action.NAME));
        }
    }
}
