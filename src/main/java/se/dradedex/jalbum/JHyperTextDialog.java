package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import se.dradedex.component.JSmartDialog;

/**
 * A modal dialog showing an HTML message. The type is a JOptionPane message type and picks the
 * icon (PLAIN_MESSAGE, -1, shows none). With a confirm text, the OK button carries that text and a
 * Cancel button is added; isOkPressed tells whether the user confirmed.
 */
public class JHyperTextDialog extends JSmartDialog {

    private static final String[] ICON_KEYS = {"OptionPane.errorIcon", "OptionPane.informationIcon",
            "OptionPane.warningIcon", "OptionPane.questionIcon"};
    private static final int WIDTH = 420;
    private static final int MAX_HEIGHT = 360;

    private boolean okPressed;

    public JHyperTextDialog(Dialog owner, String title, String html, int type) {
        this(owner, title, html, type, null);
    }

    public JHyperTextDialog(Dialog owner, String title, String html, int type, String confirmText) {
        super(owner, true);
        setTitle(title);
        JComponent c = (JComponent) getContentPane();
        c.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (type >= JOptionPane.ERROR_MESSAGE && type <= JOptionPane.QUESTION_MESSAGE) {
            JLabel icon = new JLabel(UIManager.getIcon(ICON_KEYS[type]));
            icon.setVerticalAlignment(JLabel.TOP);
            icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
            c.add(icon, BorderLayout.WEST);
        }

        // The text wraps at the dialog's width; a text too high for the dialog scrolls.
        JHtmlBox box = new JHtmlBox(html);
        box.setSize(WIDTH, Short.MAX_VALUE);
        int height = box.getPreferredSize().height;
        if (height <= MAX_HEIGHT) {
            box.setPreferredSize(new Dimension(WIDTH, height));
            c.add(box, BorderLayout.CENTER);
        } else {
            JScrollPane scrollPane = new JScrollPane(box);
            scrollPane.setPreferredSize(new Dimension(WIDTH, MAX_HEIGHT));
            c.add(scrollPane, BorderLayout.CENTER);
        }

        Action okAction = new AbstractAction(confirmText != null ? confirmText : Msg.get("ok")) {
            public void actionPerformed(ActionEvent e) {
                okPressed = true;
                setVisible(false);
            }
        };
        Action cancelAction = new AbstractAction(Msg.get("cancel")) {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };
        if (confirmText != null) {
            registerActions(okAction, cancelAction);
        } else {
            registerActions(okAction);
        }
        pack();
        setLocationRelativeTo(owner);
    }

    public boolean isOkPressed() {
        return okPressed;
    }
}
