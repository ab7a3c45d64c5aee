package se.dradedex.io;

import java.io.File;

/**
 * An album entry that links to a file elsewhere. It shows its own (logical) name, while its path,
 * existence and other file operations refer to the target.
 */
public class LinkFile extends File {

    private final File link;

    /**
     * @param linkDir the album folder holding the link
     * @param logicalName the name the link shows
     * @param target the linked file
     */
    public LinkFile(File linkDir, String logicalName, File target) {
        super(target.getPath());
        link = new File(linkDir, logicalName);
    }

    /**
     * The link's own place: the folder holding it, with the logical name.
     */
    public File getLink() {
        return link;
    }

    public String getName() {
        return link.getName();
    }
}
