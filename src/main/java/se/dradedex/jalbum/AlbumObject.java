package se.dradedex.jalbum;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A file or folder of an album: its place in the album tree, its annotations and its icon.
 */
public interface AlbumObject extends Transferable {

    /** Drag and drop flavor that hands over the album object itself. */
    DataFlavor albumObjectFlavor = new DataFlavor(AlbumObject.class, "Album object");

    File getFile();

    String getName();

    AlbumObject getParent();

    String getPathFromRoot();

    boolean isFolder();

    boolean isIncluded();

    void setIncluded(boolean included);

    boolean isDisplayableImage();

    /** The children in album order, or null for a non-folder. */
    List<AlbumObject> getChildren();

    void setChildren(List<AlbumObject> children) throws IOException;

    AlbumObject getChild(String path);

    boolean containsName(String name);

    String getComment();

    void setComment(String comment) throws IOException;

    AlbumObjectProperties getProperties();

    String getThumbnailPath();

    long getLastModified();

    AlbumObjectMetadata getMetadata();

    ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException;

    File getRepresentingIconFile();

    void addPropertyChangeListener(PropertyChangeListener listener);
}
