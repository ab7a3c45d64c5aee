/*
 * Wraps an icon in blank space: the reported size adds the margins, and painting shifts the inner
 * icon by the left and top margins.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * An icon with empty margins around another icon.
 */
public class MarginIcon implements Icon {

    private final Insets margin;
    private final Icon icon;

    public MarginIcon(Insets margin, Icon icon) {
        this.margin = margin;
        this.icon = icon;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x + margin.left, y + margin.top);
    }

    /**
     * Example: a 16 by 16 icon with margins of 2 on every side reports 20 by 20 and is painted at
     * x + 2, y + 2.
     */
    public int getIconWidth() {
        return margin.left + icon.getIconWidth() + margin.right;
    }

    public int getIconHeight() {
        return margin.top + icon.getIconHeight() + margin.bottom;
    }
}
