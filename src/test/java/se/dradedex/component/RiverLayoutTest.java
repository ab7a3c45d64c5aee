/*
 * Puts fixed-size boxes in a panel that uses RiverLayout(10, 5) and checks their bounds after one
 * layout pass at 400 pixels wide. "br" and "p" start new lines, with a larger gap for "p". "hfill"
 * stretches a box to the right side, and "tab" lines boxes up across lines.
 */
package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class RiverLayoutTest {

    private final JPanel panel = new JPanel(new RiverLayout(10, 5));

    private JComponent box(int width, int height) {
        JPanel box = new JPanel();
        box.setPreferredSize(new Dimension(width, height));
        return box;
    }

    /**
     * doLayout is called directly on a panel that is never shown, so the bounds are set at once.
     * The height comes from the preferred size, so every line fits.
     */
    private void layout(int width) {
        panel.setSize(width, panel.getPreferredSize().height);
        panel.doLayout();
    }

    @Test
    void brStartsALineAndPAParagraphWithMoreSpace() {
        JComponent a = box(50, 20);
        JComponent b = box(30, 20);
        JComponent c = box(40, 20);
        JComponent d = box(40, 20);
        panel.add(a);
        panel.add("br", b);
        panel.add("p", c);
        panel.add(d);
        layout(400);

        assertEquals(a.getX(), b.getX());
        assertEquals(a.getX(), c.getX());
        // Each gap runs from the bottom of one line to the top of the next. This works because
        // every box here is 20 high.
        int lineGap = b.getY() - a.getY() - a.getHeight();
        int paragraphGap = c.getY() - b.getY() - b.getHeight();
        assertTrue(lineGap > 0, "line gap " + lineGap);
        assertTrue(paragraphGap > lineGap, "paragraph gap " + paragraphGap + " vs line gap " + lineGap);
        assertEquals(c.getY(), d.getY());
        assertTrue(d.getX() >= c.getX() + c.getWidth());
    }

    @Test
    void hfillStretchesToTheRightEdge() {
        JComponent label = box(50, 20);
        JComponent field = box(60, 20);
        JComponent wide = box(60, 20);
        panel.add(label);
        panel.add("hfill", field);
        panel.add("br hfill", wide);
        layout(400);

        // With a panel 400 wide, both stretched boxes must end at 390, 10 in from the right side.
        // "br hfill" gives two constraints in one string.
        assertEquals(400 - 10, field.getX() + field.getWidth());
        assertEquals(400 - 10, wide.getX() + wide.getWidth());
        assertEquals(label.getX(), wide.getX());
    }

    @Test
    void tabAlignsAcrossLines() {
        JComponent shortLabel = box(30, 20);
        JComponent first = box(60, 20);
        JComponent longLabel = box(90, 20);
        JComponent second = box(60, 20);
        panel.add(shortLabel);
        panel.add("tab", first);
        panel.add("br", longLabel);
        panel.add("tab", second);
        layout(400);

        // Both boxes share one x past the end of the 90-wide label, even though the first line's
        // label is only 30 wide.
        assertEquals(first.getX(), second.getX());
        assertTrue(second.getX() > longLabel.getX() + longLabel.getWidth());
    }
}
