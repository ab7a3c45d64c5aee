/*
 * Sets visible components side by side from the left inset, each at its preferred width and the
 * full inner height. The width left over, which can be negative, is split between the components
 * whose constraint is "*". The constraints map is filled by both addLayoutComponent methods and is
 * the only state. Sizes are recomputed on each call.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out components in one row, each as wide as it prefers and as high as the container. The
 * components added with the constraint "*" share the width left over.
 */
public class PercentLayout implements LayoutManager2 {

    private final Map<Component, Object> constraints = new HashMap<Component, Object>();

    public PercentLayout() {
    }

    public void addLayoutComponent(Component comp, Object constraint) {
        constraints.put(comp, constraint);
    }

    /**
     * Routes the name form to the constraint form, so add(comp, "*") marks a sharing component
     * either way.
     */
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean isRest(Component comp) {
        return "*".equals(constraints.get(comp));
    }

    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension size = new Dimension();
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = c.getPreferredSize();
                    size.width += d.width;
                    size.height = Math.max(size.height, d.height);
                }
            }
            Insets in = parent.getInsets();
            size.width += in.left + in.right;
            size.height += in.top + in.bottom;
            return size;
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * The row may be stretched without limit; the leftover goes to the "*" components.
     */
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            // The preferred width already includes the insets, so rest is exactly the width beyond
            // what the components prefer.
            int rest = parent.getWidth() - preferredLayoutSize(parent).width;
            int shares = 0;
            for (Component c : parent.getComponents()) {
                // When no component is marked, shares stays 0 and the division below is never
                // reached.
                if (c.isVisible() && isRest(c)) {
                    shares++;
                }
            }
            int x = in.left;
            int height = parent.getHeight() - in.top - in.bottom;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                int width = c.getPreferredSize().width;
                // Example: rest 100 over 3 shares gives 33, then 67/2 = 33, then 34, so the pieces
                // always add up to rest.
                if (isRest(c)) {
                    // The last one takes the rounding remainder.
                    int share = rest / shares--;
                    // When the container is narrower than preferred, the negative share shrinks
                    // the component, but never below zero width.
                    width = Math.max(0, width + share);
                    rest -= share;
                }
                c.setBounds(x, in.top, width, height);
                x += width;
            }
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing is cached between calls, so there is nothing to clear.
     */
    public void invalidateLayout(Container target) {
    }
}
