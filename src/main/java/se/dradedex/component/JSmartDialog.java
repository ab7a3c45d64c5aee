package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog whose buttons are made from actions. getContentPane() returns a panel for the
 * subclass's own content; registerActions puts a row of buttons below it, at the right. The first
 * action is the default button and answers Enter; the last answers Escape and the window's close
 * button.
 */
public class JSmartDialog extends JDialog {

    private JPanel content;
    private JPanel buttonPanel;
    private Action closeAction;

    public JSmartDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public JSmartDialog(Frame owner, boolean modal) {
        super(owner, modal);
        init();
    }

    public JSmartDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        init();
    }

    private void init() {
        content = new JPanel(new BorderLayout());
        super.getContentPane().add(content, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (closeAction != null && closeAction.isEnabled()) {
                    closeAction.actionPerformed(new ActionEvent(JSmartDialog.this, ActionEvent.ACTION_PERFORMED,
                            "close"));
                }
            }
        });
    }

    /**
     * The panel that holds the dialog's content, above the buttons. It is a JComponent.
     */
    public Container getContentPane() {
        // While the JDialog constructor runs, init() has not run yet.
        return content != null ? content : super.getContentPane();
    }

    /**
     * Makes one button per action, in the given order. Calling it again replaces the buttons.
     */
    public void registerActions(Action... actions) {
        if (buttonPanel != null) {
            super.getContentPane().remove(buttonPanel);
        }
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 8, 4));
        for (Action action : actions) {
            buttonPanel.add(new JButton(action));
        }
        super.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton((JButton) buttonPanel.getComponent(0));

        closeAction = actions[actions.length - 1];
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getRootPane().getActionMap().put("close", closeAction);
    }
}
