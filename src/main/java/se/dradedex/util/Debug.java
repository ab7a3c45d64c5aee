package se.dradedex.util;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Error dialogs. They may be called from any thread; the dialog is shown on the event thread and
 * the call returns when it is closed. Every error is also printed to System.err.
 */
public class Debug {

    private Debug() {
    }

    /**
     * Shows the error's type and message.
     */
    public static void showErrorDialog(Component parent, Throwable t) {
        t.printStackTrace(System.err);
        show(parent, t.toString(), false, t.getClass().getSimpleName());
    }

    /**
     * Shows only the error's message, for errors the user can act on.
     */
    public static void showFriendlyErrorDialog(Component parent, Throwable t) {
        t.printStackTrace(System.err);
        show(parent, t.getMessage() != null ? t.getMessage() : t.toString(), false,
                UIManager.getString("OptionPane.messageDialogTitle"));
    }

    /**
     * Shows the whole stack trace as text that can be selected and copied.
     */
    public static void showStackTraceDialog(Component parent, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        t.printStackTrace(System.err);
        show(parent, sw.toString(), true, t.getClass().getSimpleName());
    }

    /**
     * Shows the error's message as text that can be selected and copied.
     */
    public static void showCopyableError(Component parent, Throwable t, String title) {
        t.printStackTrace(System.err);
        show(parent, t.getMessage() != null ? t.getMessage() : t.toString(), true, title);
    }

    private static JScrollPane textArea(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(area);
        Dimension d = sp.getPreferredSize();
        // A text cut to 700 wide gets a horizontal scroll bar, which must not hide its lines
        int height = d.width > 700 ? d.height + sp.getHorizontalScrollBar().getPreferredSize().height
                : d.height;
        sp.setPreferredSize(new Dimension(Math.min(d.width, 700), Math.min(height, 400)));
        return sp;
    }

    private static void show(final Component parent, final String text, final boolean copyable,
            final String title) {
        Runnable r = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, copyable ? textArea(text) : text, title,
                        JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                ex.getCause().printStackTrace(System.err);
            }
        }
    }
}
