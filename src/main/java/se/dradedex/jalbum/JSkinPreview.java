package se.dradedex.jalbum;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The main window's glass pane: it dims the window and shows a skin's preview image, or a text
 * where there is none. A click hides it.
 */
public class JSkinPreview extends JComponent {

    private BufferedImage image;
    private String text;

    public JSkinPreview() {
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                setVisible(false);
            }
        });
    }

    /**
     * Shows the image in the file; an unreadable file shows its name instead.
     */
    public void setImage(File f) {
        try {
            image = ImageIO.read(f);
            text = image == null ? f.getName() : null;
        } catch (IOException ex) {
            image = null;
            text = ex.getMessage();
        }
        repaint();
    }

    public void setText(String text) {
        this.text = text;
        image = null;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        g.setColor(new Color(0, 0, 0, 128));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            // Scaled down to fit within three quarters of the window, then centered
            double scale = Math.min(1.0, Math.min(getWidth() * 0.75 / image.getWidth(),
                    getHeight() * 0.75 / image.getHeight()));
            int w = (int) (image.getWidth() * scale);
            int h = (int) (image.getHeight() * scale);
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 2;
            g.setColor(Color.white);
            g.fillRect(x - 4, y - 4, w + 8, h + 8);
            g.drawImage(image, x, y, w, h, null);
        } else if (text != null) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.white);
            g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, getHeight() / 2);
        }
    }
}
