/*
 * Draws a horizontal separator line near the component's bottom edge with optional text set into
 * it at the left, centre or right. paintComponent measures the text with the current font metrics,
 * draws it at the chosen x, then draws the line on both sides of it with a gap around the text.
 * getPreferredSize sizes the component to the text's bounds.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JLabel;

import se.dradedex.util.Platform;

public class JSmartSeparator extends JComponent {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	private int align = ALIGN_LEFT;
	private String text = "";
	private Color textColor = SystemColor.darkGray;
	private Color lineColor = new Color(0, 0, 0, 60);

	public JSmartSeparator() {
		this("");
	}

	public JSmartSeparator(String text) {
		this(text, ALIGN_LEFT);
	}

	public JSmartSeparator(String text, int align) {
		this.align = align;
		setText(text);
		Font f = (new JLabel()).getFont();
		if (Platform.isMac()) f = f.deriveFont(f.getSize2D() - 1);
		setFont(f);
	}

	/**
	 * Set the text to be used as header. Use "" for not
	 * using a text (i.e. drawing a solid line).
	 */
	public void setText(String text) {
		this.text = text;
		revalidate();
		repaint();
	}

	/**
	 * Get the text used for the header
	 */
	public String getText() {
		return text;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Dimension d = getSize();

		int w = d.width;
		int h = d.height;

		FontMetrics fm = g.getFontMetrics();

		Rectangle2D b = fm.getStringBounds(text, g);

		// The gap is a third of the ascent, and empty text gets no gap, so the two line parts
		// meet.
		int space = fm.getAscent() / 3;
		if (text.length() == 0) {
			space = 0;
		}

		int x1;

		// With w = 200, text width 60 and ascent 12 (space 4), centre gives x1 = (200 - 60) / 2 -
		// 4 = 66 and right gives 200 - 60 - 12 = 128, while left gives x1 = 12.
		if (align == ALIGN_LEFT) {
			x1 = fm.getAscent();
		} else if (align == ALIGN_CENTER) {
			x1 = (int) ((w - b.getWidth()) / 2 - space);
		} else {
			x1 = (int) (w - b.getWidth() - 3 * space);
		}

		int ty = h - fm.getDescent();
		int x2 = (int) (x1 + b.getWidth());
		// The line sits one descent plus one pixel above the text baseline, and the baseline sits
		// one descent above the bottom edge.
		int ly = ty - fm.getDescent() - 1;
		g.setColor(isEnabled() ? textColor : SystemColor.textInactiveText);
		g.drawString(text, x1, ty);
		g.setColor(lineColor);
		g.drawLine(0, ly, x1 - space - 1, ly);
		g.drawLine(x2 + space, ly, w, ly);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = new Dimension();
		// Without a Graphics context, which getGraphics gives only while the component is
		// displayable, the text can't be measured, so a fixed 4 by 4 size is returned.
		Graphics g = getGraphics();
		if (g == null) {
			size.width = 4;
			size.height = 4;
			return size;
		}
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r = fm.getStringBounds(text, g);
		g.dispose();

		size.width = (int) Math.ceil(r.getWidth());
		size.height = (int) Math.ceil(r.getHeight());
		return size;
	}
}
