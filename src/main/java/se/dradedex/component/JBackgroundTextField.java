/*
 * Paints a grey hint over an empty text field after the field's normal painting, so typed text and
 * the hint never show together.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint text while it is empty.
 */
public class JBackgroundTextField extends JTextField {

    private String backgroundText;

    public JBackgroundTextField(int cols) {
        super(cols);
    }

    public void setBackgroundText(String backgroundText) {
        this.backgroundText = backgroundText;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (backgroundText != null && getDocument().getLength() == 0) {
            Insets in = getInsets();
            g.setColor(Color.GRAY);
            g.setFont(getFont());
            int ascent = g.getFontMetrics().getAscent();
            int height = g.getFontMetrics().getHeight();
            // Centres the text line in the space inside the insets, then adds the ascent to get
            // the baseline. Example: height 26, insets 3 and 3, font height 16, ascent 12 give y =
            // 3 + 2 + 12 = 17.
            int y = in.top + (getHeight() - in.top - in.bottom - height) / 2 + ascent;
            g.drawString(backgroundText, in.left + getMargin().left, y);
        }
    }
}
