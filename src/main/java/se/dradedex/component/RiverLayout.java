package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out components left to right in lines, like text flowing in a river. The string given when a
 * component is added holds its constraints, separated by spaces: "br" starts a new line, "p" a new
 * paragraph (a line with extra space above), "tab" moves to the next tab stop (tab stops line up
 * across all lines), "hfill" stretches the component over the width left on its line, "vtop" aligns
 * it to the top of its line instead of the middle, and "center" or "right" aligns its line. The gaps
 * are also kept as margins around the whole layout.
 */
public class RiverLayout implements LayoutManager {

    private int hgap;
    private int vgap;
    private final Map<Component, String> constraints = new HashMap<Component, String>();

    public RiverLayout() {
        this(10, 5);
    }

    public RiverLayout(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
    }

    public void addLayoutComponent(String name, Component comp) {
        constraints.put(comp, name == null ? "" : " " + name.trim() + " ");
    }

    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean has(Component comp, String word) {
        String c = constraints.get(comp);
        return c != null && c.contains(" " + word + " ");
    }

    /** One line of components, split into segments at each "tab". */
    private class Line {
        final List<List<Component>> segments = new ArrayList<List<Component>>();
        int gapAbove;
        int height;
        float align;

        Line(int gapAbove) {
            this.gapAbove = gapAbove;
            segments.add(new ArrayList<Component>());
        }

        boolean isEmpty() {
            return segments.size() == 1 && segments.get(0).isEmpty();
        }

        int segmentWidth(int i) {
            int w = 0;
            for (Component c : segments.get(i)) {
                w += (w > 0 ? hgap : 0) + c.getPreferredSize().width;
            }
            return w;
        }
    }

    private List<Line> lines(Container target) {
        List<Line> lines = new ArrayList<Line>();
        Line line = new Line(0);
        lines.add(line);
        for (Component c : target.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            boolean p = has(c, "p");
            if ((p || has(c, "br")) && !line.isEmpty()) {
                line = new Line(p ? 2 * vgap : vgap);
                lines.add(line);
            }
            if (has(c, "tab")) {
                line.segments.add(new ArrayList<Component>());
            }
            if (has(c, "center")) {
                line.align = 0.5f;
            } else if (has(c, "right")) {
                line.align = 1f;
            }
            line.segments.get(line.segments.size() - 1).add(c);
            line.height = Math.max(line.height, c.getPreferredSize().height);
        }
        return lines;
    }

    /** Tab stop i is where segment i starts, measured from the left margin. */
    private int[] tabStops(List<Line> lines) {
        int count = 0;
        for (Line line : lines) {
            count = Math.max(count, line.segments.size());
        }
        int[] stops = new int[count];
        for (int i = 1; i < count; i++) {
            for (Line line : lines) {
                if (line.segments.size() > i) {
                    stops[i] = Math.max(stops[i], stops[i - 1] + line.segmentWidth(i - 1) + hgap);
                }
            }
        }
        return stops;
    }

    private int lastStart(Line line, int[] stops) {
        return stops[line.segments.size() - 1];
    }

    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            List<Line> lines = lines(target);
            int[] stops = tabStops(lines);
            int width = 0;
            int height = 0;
            for (Line line : lines) {
                width = Math.max(width, lastStart(line, stops) + line.segmentWidth(line.segments.size() - 1));
                height += line.gapAbove + line.height;
            }
            Insets in = target.getInsets();
            return new Dimension(width + 2 * hgap + in.left + in.right, height + 2 * vgap + in.top + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container target) {
        return preferredLayoutSize(target);
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            List<Line> lines = lines(target);
            int[] stops = tabStops(lines);
            int left = in.left + hgap;
            int right = target.getWidth() - in.right - hgap;
            int y = in.top + vgap;
            for (Line line : lines) {
                y += line.gapAbove;
                int fills = 0;
                for (List<Component> segment : line.segments) {
                    for (Component c : segment) {
                        if (has(c, "hfill")) {
                            fills++;
                        }
                    }
                }
                int last = line.segments.size() - 1;
                int extra = right - left - lastStart(line, stops) - line.segmentWidth(last);
                int shift = fills > 0 ? 0 : Math.max(0, Math.round(extra * line.align));
                for (int i = 0; i <= last; i++) {
                    int x = left + stops[i] + shift;
                    for (Component c : line.segments.get(i)) {
                        Dimension d = c.getPreferredSize();
                        int w = d.width;
                        if (has(c, "hfill")) {
                            // The last filler takes the rounding remainder.
                            int share = extra / fills--;
                            w = Math.max(c.getMinimumSize().width, w + share);
                            extra -= share;
                        }
                        int h = Math.min(d.height, line.height);
                        int top = has(c, "vtop") ? y : y + (line.height - h) / 2;
                        c.setBounds(x, top, w, h);
                        x += w + hgap;
                    }
                }
                y += line.height;
            }
        }
    }
}
