package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A panel with a title that shows or hides its content panel when clicked. It starts collapsed and
 * fires the bound property "expanded" on each change.
 */
public class JCollapsiblePanel extends JPanel {

    private final JToggleButton title;
    private final JPanel contentPanel = new JPanel();

    public JCollapsiblePanel(String titleText) {
        super(new BorderLayout());
        title = new JToggleButton(titleText, UIManager.getIcon("Tree.collapsedIcon"));
        title.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));
        title.setBorderPainted(false);
        title.setContentAreaFilled(false);
        title.setFocusPainted(false);
        title.setHorizontalAlignment(JToggleButton.LEADING);
        title.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean expanded = title.isSelected();
                contentPanel.setVisible(expanded);
                revalidate();
                firePropertyChange("expanded", !expanded, expanded);
            }
        });
        contentPanel.setVisible(false);
        add(title, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * The panel shown while expanded; callers fill it.
     */
    public JPanel getContentPanel() {
        return contentPanel;
    }
}
