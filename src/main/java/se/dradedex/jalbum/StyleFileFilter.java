package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets (.css files) of a skin's styles folder.
 */
public class StyleFileFilter implements FileFilter {

    public StyleFileFilter() {
    }

    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".css");
    }
}
