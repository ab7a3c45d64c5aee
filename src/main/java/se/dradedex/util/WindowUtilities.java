package se.dradedex.util;

import java.awt.Dialog;
import java.awt.Window;

/**
 * Static helpers for windows.
 */
public class WindowUtilities {

    private WindowUtilities() {
    }

    /**
     * Keeps the window usable while an application-modal dialog is open, where the platform
     * supports it.
     */
    public static void setApplicationModalExclusion(Window w) {
        if (w.getToolkit().isModalExclusionTypeSupported(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)) {
            w.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        }
    }
}
