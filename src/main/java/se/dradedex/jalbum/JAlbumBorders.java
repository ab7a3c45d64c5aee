package se.dradedex.jalbum;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Borders shared by the main window's parts.
 */
public class JAlbumBorders {

    private JAlbumBorders() {
    }

    /**
     * A separator line above the status bar, with some room around its content.
     */
    public static Border createStatusbarBorder() {
        Color line = UIManager.getColor("Separator.foreground");
        return BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, line != null ? line : Color.GRAY),
                BorderFactory.createEmptyBorder(2, 4, 2, 4));
    }
}
