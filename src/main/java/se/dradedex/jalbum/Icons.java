package se.dradedex.jalbum;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The program's icons by key "size.name", e.g. "small.settings". The image is read from
 * icons/&lt;size&gt;/&lt;name&gt;.png beside this class. Where there is none, a blank icon of the
 * size stands in. Icons are cached.
 */
public class Icons {

    private static final Map<String, Integer> SIZES = new HashMap<String, Integer>();
    static {
        SIZES.put("tiny", 12);
        SIZES.put("small", 16);
        SIZES.put("toolbar", 24);
        SIZES.put("big", 32);
        SIZES.put("large", 48);
        SIZES.put("decorations", 64);
    }

    private static final Map<String, Icon> cache = new HashMap<String, Icon>();

    private Icons() {
    }

    /**
     * Never throws: a key without a known size gives a blank 16 pixel icon.
     */
    public static synchronized Icon getIcon(String key) {
        Icon icon = cache.get(key);
        if (icon == null) {
            int dot = key.indexOf('.');
            String size = dot > 0 ? key.substring(0, dot) : "";
            Integer pixels = SIZES.get(size);
            int side = pixels != null ? pixels : 16;
            try {
                URL url = Icons.class.getResource("icons/" + size + "/" + key.substring(dot + 1) + ".png");
                if (url != null) {
                    ImageIcon image = new ImageIcon(url);
                    if (image.getIconWidth() > 0) {
                        icon = image;
                    }
                }
            } catch (RuntimeException ex) {
                // A broken image file gets the blank icon
            }
            if (icon == null) {
                icon = new ImageIcon(new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB));
            }
            cache.put(key, icon);
        }
        return icon;
    }
}
