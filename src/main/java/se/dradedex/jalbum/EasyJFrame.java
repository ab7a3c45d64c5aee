package se.dradedex.jalbum;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A JFrame with a simple message box. The constructor does not pack the frame.
 */
public class EasyJFrame extends JFrame {

    /** Flag and result: an OK button, and OK was pressed. */
    public static final int OK = 1;
    /** Flag and result: a Cancel button, and Cancel was pressed or the box closed. */
    public static final int CANCEL = 2;
    /** Flag: a warning icon. */
    public static final int WARNING = 16;
    /** Flag: an error icon. */
    public static final int ERROR = 32;

    public EasyJFrame() {
    }

    /**
     * Shows text in a plain message box with an OK button.
     */
    public int messageBox(String text) {
        return messageBox(text, 0);
    }

    /**
     * Shows text in a message box titled like this frame.
     */
    public int messageBox(String text, int flags) {
        return messageBox(text, flags, getTitle());
    }

    /**
     * Shows text in a message box. Flags are OR-ed bits: CANCEL adds a Cancel button beside OK,
     * WARNING and ERROR choose the icon; 3 is OK and Cancel, 19 the same with a warning and 32 an
     * error with OK only. Returns OK (1) when the user goes ahead, else CANCEL.
     */
    public int messageBox(String text, int flags, String title) {
        int type = (flags & ERROR) != 0 ? JOptionPane.ERROR_MESSAGE
                : (flags & WARNING) != 0 ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        if ((flags & CANCEL) == 0) {
            JOptionPane.showMessageDialog(this, text, title, type);
            return OK;
        }
        int answer = JOptionPane.showConfirmDialog(this, text, title, JOptionPane.OK_CANCEL_OPTION, type);
        return answer == JOptionPane.OK_OPTION ? OK : CANCEL;
    }
}
