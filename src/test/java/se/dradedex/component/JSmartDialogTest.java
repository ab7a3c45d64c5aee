/*
 * Checks which registered action a JSmartDialog runs for Enter, for Escape and for a window close,
 * by recording the names of the actions as they fire. Each test builds and shows a new dialog on
 * the event thread and disposes of it afterwards. Key and window events are dispatched on that
 * thread too, so the recorded list is complete by the time invokeAndWait returns.
 */
package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JSmartDialogTest {

    /**
     * Names in the order the actions fire. The tests compare whole lists, so an action run twice,
     * or a second action run, fails them.
     */
    private final List<String> performed = new ArrayList<String>();
    private JSmartDialog dialog;
    private JTextField field;

    private AbstractAction action(final String name) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                performed.add(name);
            }
        };
    }

    @BeforeEach
    void showDialog() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            dialog = new JSmartDialog((Frame) null, false);
            field = new JTextField(10);
            dialog.getContentPane().add(field);
            // The order matters: "ok" is first and "cancel" last. "other" sits between them, so a
            // test fails if an end is picked by the wrong rule.
            dialog.registerActions(action("ok"), action("other"), action("cancel"));
            dialog.pack();
            dialog.setVisible(true);
        });
    }

    @AfterEach
    void disposeDialog() throws Exception {
        SwingUtilities.invokeAndWait(() -> dialog.dispose());
    }

    private void type(Component target, int keyCode) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            long now = System.currentTimeMillis();
            // Sent straight to the field, so no focus is needed. No KEY_TYPED event follows, so
            // only bindings on press or release can react.
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        });
    }

    @Test
    void enterPerformsTheFirstAction() throws Exception {
        type(field, KeyEvent.VK_ENTER);
        assertEquals(List.of("ok"), performed);
    }

    @Test
    void escapePerformsTheLastAction() throws Exception {
        type(field, KeyEvent.VK_ESCAPE);
        assertEquals(List.of("cancel"), performed);
    }

    @Test
    void closingTheWindowPerformsTheLastAction() throws Exception {
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertEquals(List.of("cancel"), performed);
    }
}
