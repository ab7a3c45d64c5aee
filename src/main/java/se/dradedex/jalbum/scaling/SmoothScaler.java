package se.dradedex.jalbum.scaling;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The "ScaleSmooth" scaler without Java2D acceleration: area averaging.
 */
public class SmoothScaler extends ImageScaler {

    public BufferedImage scale(Image src, int width, int height) {
        // ImageIcon waits until the scaled image is complete
        Image scaled = new ImageIcon(src.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING)).getImage();
        return createBufferedImage(scaled, width, height);
    }
}
