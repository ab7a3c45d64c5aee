package se.dradedex.io;

import java.io.File;

/**
 * The folder that skins or extensions are installed into and looked up in. As a File it is that
 * folder, so its listings are the folder's own.
 */
public class ChainedDirectory extends File {

    public ChainedDirectory(File dir) {
        super(dir.getPath());
    }

    /**
     * The folder things are installed into.
     */
    public File getDirectory() {
        return this;
    }

    /**
     * The named entry of the folder, whether it exists or not.
     */
    public File getFile(String name) {
        return new File(this, name);
    }
}
