/*
 * Draws one image centred over the panel's painted background and raises the preferred size so the
 * whole image fits. setBackgroundImage triggers a new layout and a repaint.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that paints an image, centred, over its background colour. The panel is at least as
 * large as the image.
 */
public class JBackgroundPanel extends JPanel {

    private Image backgroundImage;

    public JBackgroundPanel() {
    }

    public void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
        revalidate();
        repaint();
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // An explicit setPreferredSize wins. While the image's size is still unknown, getWidth
        // returns -1 and max keeps the layout's size.
        if (backgroundImage != null && !isPreferredSizeSet()) {
            d.width = Math.max(d.width, backgroundImage.getWidth(this));
            d.height = Math.max(d.height, backgroundImage.getHeight(this));
        }
        return d;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (backgroundImage != null) {
            // Example: a panel 300 wide and an image 200 wide give x = 50; an image wider than the
            // panel gets a negative x and is cut equally on both sides.
            int x = (getWidth() - backgroundImage.getWidth(this)) / 2;
            int y = (getHeight() - backgroundImage.getHeight(this)) / 2;
            g.drawImage(backgroundImage, x, y, this);
        }
    }
}
