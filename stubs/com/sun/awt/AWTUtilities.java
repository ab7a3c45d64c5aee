// Stand-in for com.sun.awt.AWTUtilities, the old JDK window translucency helper.
package com.sun.awt;

import java.awt.Color;
import java.awt.Window;

/**
 * Window translucency through the standard Window API.
 */
public class AWTUtilities {

    private AWTUtilities() {
    }

    /**
     * Makes the window's background transparent (opaque false) or opaque again.
     * @throws UnsupportedOperationException where per-pixel translucency is not supported
     */
    public static void setWindowOpaque(Window window, boolean opaque) {
        Color bg = window.getBackground();
        if (bg == null) {
            bg = Color.WHITE;
        }
        window.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), opaque ? 255 : 0));
    }
}
