package se.dradedex.util;

import javax.swing.AbstractAction;

/**
 * An action that sets its own texts, for texts a plain message key cannot give.
 */
public abstract class MultilingualAction extends AbstractAction {

    public MultilingualAction() {
    }

    /**
     * Called when the texts of the program change; puts the action's texts anew.
     */
    public abstract void languageUpdated();
}
