package se.dradedex.jalbum;

import java.awt.Image;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The main window's own images: the window icon in three sizes, the open-folder icon and the tip
 * icon, read from images/ beside this class.
 */
public class JAlbumFrameIcons {

    private static JAlbumFrameIcons theInstance;

    private final ImageIcon windowIcon16 = image("window16.png");
    public final ImageIcon windowIcon = image("window32.png");
    private final ImageIcon windowIcon48 = image("window48.png");
    public final Icon openIcon = image("open.png");
    public final Icon tipIcon = image("tip.png");

    private JAlbumFrameIcons() {
    }

    public static synchronized JAlbumFrameIcons getInstance() {
        if (theInstance == null) {
            theInstance = new JAlbumFrameIcons();
        }
        return theInstance;
    }

    private static ImageIcon image(String name) {
        return new ImageIcon(JAlbumFrameIcons.class.getResource("images/" + name));
    }

    /**
     * The window icon, smallest first, for the window manager to choose from.
     */
    public List<? extends Image> getWindowIcons() {
        return Arrays.asList(windowIcon16.getImage(), windowIcon.getImage(), windowIcon48.getImage());
    }
}
