/*
 * Models one album entry (a plain file, a folder or a LinkFile) around a java.io.File, with a
 * transient parent link, a lazily listed children list and a name map built from it. Folder
 * contents come from fc using the factory's filter, and setChildren writes the in-memory order
 * back to the ordering file. Rename, move and delete keep the comments map, the per-entry
 * properties file, the cached thumbnail in the hidden thumbs folder and the AlbumSynchronizer in
 * step with the disk. Comment, title, rating and flag are read from XMP first when the engine
 * allows it, then from properties or image metadata, and setters write to both.
 * getRepresentingIcon tries a cached file, an EXIF thumbnail, an ImageIO thumbnail and finally a
 * decoded image, and keeps the last result in a one-entry ThumbnailCache.
 */
package se.dradedex.jalbum;

import com.adobe.xmp.XMPException;
import com.apple.eio.FileManager;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import net.jalbum.filterManager.FilterList;
import net.jalbum.filterManager.FilterRenderer;

import org.jdesktop.jdic.fileutil.FileUtil;
import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.explorer.JAlbumObject;
import se.dradedex.io.LinkFile;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.StringCodec;

/**
 * Represents an image directory and manages image directory
 * metadata files.
 **/

public class AlbumObjectImpl implements AlbumObject, Serializable {

    /**
     * Name of the name-to-comment map kept in the folder that holds the entries; the static
     * setComment reads and writes it, and deleteFolderSafely removes it.
     */
    public static final String COMMENTS_FILE_NAME = "comments.properties";
    public static final String META_FILE_NAME = "meta.properties"; // Stores folder representing icon and other meta data:
    public static final String ALBUMFILES_FILE_NAME = "albumfiles.txt"; // Stores file ordering and filtering
    /**
     * Hidden folder created beside the entries; getThumbnailsFolder puts the thumbs subfolder
     * inside it, and deleteFolderSafely removes it recursively.
     */
    public static final String JALBUM_FOLDER_NAME = ".jalbum";

    /* Cache management of representing icon */
    private static class ThumbnailCache {
        /**
         * Holds a single icon together with the bounds and crop flag it was made for; a request
         * for another size or crop mode replaces the entry rather than adding a second one.
         */
        ImageIcon icon;
        Dimension bounds;
        boolean cropToBounds;
        void update(ImageIcon icon, Dimension bounds, boolean cropToBounds) {
            this.icon = icon;
            this.bounds = bounds;
            this.cropToBounds = cropToBounds;
        }
        /**
         * A hit needs a stored icon plus equal bounds and the same crop flag, so a cached 100x100
         * icon misses a request for 100x101 and null is returned.
         */
        ImageIcon getIcon(Dimension bounds, boolean cropToBounds) {
            if (icon != null && this.bounds.equals(bounds) && this.cropToBounds == cropToBounds) {
                return icon;
            }
            return null;
        }
        /**
         * Only the icon is dropped; the old bounds stay, but getIcon checks the icon first, so a
         * cleared cache always misses.
         */
        private void clear() {
            icon = null;
        }
    }

    // If either of the sides are bigger than this limit, we must create new cache image
    public static final Dimension THUMBNAIL_DIMENSION = new Dimension(160,160);
    /**
     * Cached thumbnails are saved as JPEG in this subfolder, named by AlbumBean.jpegName of the
     * image name (see getCachedThumbnailFile).
     */
    public static final String THUMBNAILS_FOLDER = "thumbs";

    // All album folders have this image associated with them
    private static ImageIcon folderImage = new ImageIcon
        (JAlbumObject.class.getResource("images/folder_closed.png"));
    /**
     * Drawn centred over a folder's representing image in getRepresentingIcon, so a folder icon
     * looks different from the image it borrows.
     */
    private static ImageIcon faintFolderImage = new ImageIcon
        (JAlbumObject.class.getResource("images/folder_closed_faint.png"));
    // Folders/files which are links can have this icon associated with them
    private static ImageIcon brokenLinkImage = new ImageIcon
        (JAlbumObject.class.getResource("images/broken_link.png"));

    /**
     * Order matters: getTransferData answers index 0 with this object and index 1 with a
     * one-element File array.
     */
    private static DataFlavor[] flavors = {
        AlbumObject.albumObjectFlavor, DataFlavor.javaFileListFlavor};

    /**
     * Transient; readObject fetches it again from the context after deserialization, together with
     * fc and the thumbnail cache.
     */
    transient AlbumObjectFactory factory;
    /**
     * Transient and not restored by readObject, so after deserialization it is null and
     * getPathFromRoot returns an empty string.
     */
    private transient AlbumObject parent;
    /**
     * May be a LinkFile, which isLink and getAlbumParentFile test; setName, moveTo and repairLink
     * reassign it.
     */
    File file;
    /**
     * Cached comment; null means it has not been read yet, and getComment leaves it null for a
     * folder without a stored description.
     */
    String comment;
    /**
     * Null until getChildren lists the folder; invalidate resets it, setChildren replaces it with
     * the caller's list, and several methods change the live list directly.
     */
    List<AlbumObject> children;
    /**
     * Built lazily from children by getNameMap; setChildren and invalidate set it to null so the
     * next lookup rebuilds it.
     */
    Map<String, AlbumObject> nameMap; // cache: file name -> child
    /**
     * False marks the entry as excluded; setChildren writes such entries with a leading '-'.
     */
    boolean included = true;
    boolean doCache = true;
    /**
     * Loaded once by getMetadata; the rotate methods set it to null so the new orientation is read
     * back from the file.
     */
    AlbumObjectMetadata meta;

    // Used for "touch ups", such as title or rating
    transient SoftReference<AlbumObjectProperties> properties;
    transient SoftReference<XmpManager> xmpProperties;

    /**
     * Filled on the first successful lookup and then kept; setRepresentingAlbumObject replaces or
     * clears it.
     */
    private AlbumObject representingAlbumObject;
    /**
     * Created when the first listener registers; while it is null, firePropertyChange does
     * nothing.
     */
    private WeakPropertyChangeSupport changeSupport;
    /**
     * At construction this is assigned only for folders; readObject assigns it whatever the entry
     * is.
     */
    transient FileCollection fc;
    // Caching of representing icon
    private transient ThumbnailCache thumbnailCache = new ThumbnailCache();

    /**
     * Transient; getVars builds it on first use when the entry has a parent.
     */
    private transient Scope vars;

    /**
     * The folder check hits the disk here, so fc stays null for a file, and the ordering getters
     * and setters that use fc need a folder entry.
     */
    AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {

        this.file = file;
        this.parent = parent;
        this.factory = factory;

        if (isFolder()) {
            fc = new FileCollection(factory.engine, file);
        }
    }

    /**
     * True for a non-null string that holds more than whitespace, so null, "" and "  " all count
     * as missing.
     */
    private static boolean exists(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Built from getChildren on first use and keyed by getName, so if two children share a name
     * the later one wins; for a non-folder it stays empty, making getChild return null and
     * containsName false.
     */
    private Map<String, AlbumObject> getNameMap() {
        // we need to update the name map even if the folder has no children
        if (nameMap == null) {
            nameMap = new HashMap<String, AlbumObject>();
            if (isFolder()) {
                for (AlbumObject ao : getChildren()) {
                    nameMap.put(ao.getName(), ao);
                }
            }
        }
        return nameMap;
    }

    /*
     * Looks up the folder icon chosen in the folder's meta properties, if any
     */
    private static AlbumObject doGetRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon,
                                                            Set<AlbumObject> alreadyVisited) {
        // Reads "folderIcon" from the folder's meta properties, resolves it as a slash-separated
        // path through getChild, and recurses when it names a subfolder so that folder's own
        // choice or fallback applies; an IOException while reading gives null.
        try {
            Map props = AlbumBean.getFolderProperties(ao.getFile());
            String folderIconPath = (String) props.get("folderIcon");
            if (!exists(folderIconPath)) {
                return null;
            }
            AlbumObject child = ao.getChild(folderIconPath);
            if (child == null) {
                return null;
            }
            if (!child.isFolder()) {
                return child;
            }
            // The shared visited set carries over, so a folder icon setting that points back up
            // the chain is caught by the cycle check.
            return getRepresentingAlbumObject(child, useThumbForFolderIcon, alreadyVisited);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns an AlbumObject that represents this object. For folders this is
     * the chosen folder icon, for files an existing thumb file, otherwise null.
     */
    public AlbumObject getRepresentingAlbumObject() {

        // Only a non-null result is stored, so a lookup that finds nothing runs again on the next
        // call.
        if (representingAlbumObject == null) {
            if (isFolder()) {
                // The engine setting decides whether a folder without a chosen icon falls back to
                // its first displayable child.
                representingAlbumObject = getRepresentingAlbumObject(this, factory.engine.isUseThumbForFolderIcon());
            }
            else {
                // A file is represented by its sibling thumb file when that exists; the equality
                // check stops a thumb file from representing itself.
                File thumbFile = IO.thumbFile(file);
                if (!file.equals(thumbFile) && thumbFile.exists()) {
                    representingAlbumObject = factory.createInstance(thumbFile);
                }
            }
        }

        return representingAlbumObject;
    }

    /**
     * Returns an AlbumObject that is displayable by a ImageIcon.
     * 
     * @param force if true then returns a displayable album object even when no representation
     * is chosen for a folder
     * @return the representing album object or null 
     */
    public AlbumObject getRepresentingAlbumObject(boolean force) {
        // The flag is passed as useThumbForFolderIcon, so true turns on the child fallback
        // whatever the engine setting is; this result is not stored in the field.
        return getRepresentingAlbumObject(this, force);
    }

    /*
     * @param useThumbForFolderIcon will automatically return the thumb for a folder if no representing
     * album object is found
     */
    private static AlbumObject getRepresentingAlbumObject(AlbumObject ao, boolean useThumbForFolderIcon) {

        // Each top-level lookup starts with an empty visited set.
        return getRepresentingAlbumObject(ao, useThumbForFolderIcon, new HashSet<AlbumObject>());
    }

    /*
     * @param useThumbForFolderIcon will automatically return the thumb for a folder if no representing
     * album object is found
     */
    private static AlbumObject getRepresentingAlbumObject
            (AlbumObject ao, boolean useThumbForFolderIcon, Set<AlbumObject> alreadyVisited) {

        // equals and hashCode compare names only, so a second folder on the lookup path that has
        // an already visited name is treated as a cycle and yields null.
        if (alreadyVisited.contains(ao)) {
            System.err.println("Circular folder link detected when entering " + ao.getFile());
            return null;
        }
        alreadyVisited.add(ao);
        // An explicit folderIcon choice takes precedence over the child fallback below.
        AlbumObject rep = doGetRepresentingAlbumObject(ao, useThumbForFolderIcon, alreadyVisited);
        // if null then automatically return the thumb for a folder if not found
        if (rep == null && useThumbForFolderIcon) {
            try {
                List<AlbumObject> children = ao.getChildren();
                // Search for a child file with a valid icon
                for (AlbumObject child : children) {
                    if (child.isIncluded() && !child.isFolder() && child.isDisplayableImage())
                    {
                        return child;
                    }
                }
                // If none, search recursively for subfolders with valid icons
                for (AlbumObject subfolder : children) {
                    if (subfolder.isFolder()) {
                        // Subfolders are searched whether or not they are included, and the same
                        // visited set prevents endless recursion.
                        rep = getRepresentingAlbumObject(subfolder, useThumbForFolderIcon, alreadyVisited);
                        if (rep != null) {
                            return rep;
                        }
                    }
                }
            } catch (Exception ex) {
            }
            // Also reached when listing or checking children throws, because the catch above
            // swallows it.
            return null;
        } else {
            return rep;
        }
    }

    public AlbumObject getParent() {
        return parent;
    }

    public File getFile() {
        return file;
    }

    /* (non-Javadoc)
     * @see se.dradedex.jalbum.AlbumObject#getLastModified()
     */
    public long getLastModified() {
        // Takes the newer of the file's time and its properties file's time, so editing title or
        // filters marks the entry as modified; File.lastModified gives 0 for a missing file, so a
        // file at 1000 with properties at 5000 reports 5000.
        long fileLastMod = file.lastModified();
        long filtersLastMod = 0;
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        if (propFile.exists()) {
            filtersLastMod = propFile.lastModified();
        }

        return Math.max(fileLastMod, filtersLastMod);
    }

    /* (non-Javadoc)
     * @see se.dradedex.jalbum.AlbumObject#loadImage()
     */
    public Image loadImage() throws IOException {
        // Decodes at full resolution with no subsampling and no target size.
        return loadImage(false, null);
    }

    public Image loadImage(boolean useFastLoading, Dimension imageDim) throws IOException {

        if (!isDisplayableImage()) {
            return null;
        }
        BufferedImage im;
        if (useFastLoading) {
            // The subsampling factor is worked out for imageDim, which is used only on this fast
            // path.
            int scale = FileFilters.calculateSubsamplingByScale(file, imageDim);
            im = FileFilters.loadImage(file, scale);
        } else {
            im = FileFilters.loadImage(file);
        }
        // getMetadata wraps a load failure in a RuntimeException, so a broken metadata block fails
        // this call even when decoding succeeded.
        getMetadata(); // Load metadata right away if not already loaded
        // Orientation is adjusted only when the decoded width exceeds the height; square and
        // taller images are returned as decoded.
        if (im.getWidth() > im.getHeight()) {
            return RotationSupport.adjustOrientation(im, file);
        }
        return im;
    }

    public AlbumObjectFactory getFactory() {
        return factory;
    }

    /**
     * Reads the orientation from meta directly, so metadata must already be loaded before this
     * call.
     */
    public void rotateLeft() throws IOException {
        thumbnailCache.clear();
        int r = RotationSupport.getOrientation(meta.metadata);
        // Only orientation 1 (becomes 8) and 6 (becomes 1) are handled; any other value writes
        // nothing and fires no event, though the cache is still cleared and metadata reloaded.
        switch (r) {
            case 1: RotationSupport.setOrientation(8, file); // 90° CCW
                firePropertyChange("orientation", r, 8);
                break;
            case 6: RotationSupport.setOrientation(1, file); // Normal
                firePropertyChange("orientation", r, 1);
                break;
        }
        // Rebuilding meta from the file makes the next rotate see the value just written.
        meta = null; // Reload metadata with the new orientation
        getMetadata();
    }

    public void rotateRight() throws IOException {
        thumbnailCache.clear();
        // Mirror of rotateLeft: 1 becomes 6 and 8 becomes 1; any other value leaves the file
        // unchanged.
        int r = RotationSupport.getOrientation(meta.metadata);
        switch (r) {
            case 1: RotationSupport.setOrientation(6, file); // 90° CW
                firePropertyChange("orientation", r, 6);
                break;
            case 8: RotationSupport.setOrientation(1, file); // Normal
                firePropertyChange("orientation", r, 1);
                break;
        }
        meta = null; // Reload metadata with the new orientation
        getMetadata();
    }

    private void deleteFromParent() throws IOException {

        // Casts the parent to this class and uses its loaded children list directly, then calls
        // setChildren so the parent's ordering file is rewritten without this entry; removal
        // matches by name through equals.
        AlbumObjectImpl pao = (AlbumObjectImpl) parent;
        if (pao != null) {
            pao.children.remove(this);
            pao.setChildren(pao.children);
        }
    }

    /**
     * Order: clear the comment, send file and thumb to the trash unless this is a link, fall back
     * to a plain delete, remove the properties file and cached thumbnail, tell the synchronizer,
     * then drop the entry from the parent.
     */
    public void delete() throws IOException, PermissionException {

        if (parent != null) {
            // An empty comment removes this entry's key from the comments map (or blanks the
            // folder description); setComment skips this when the cached comment is already "".
            this.setComment("");
        }

        // A link is never sent to the trash or deleted on disk, so only the link entry and its
        // sidecar data go away.
        if (!isLink()) {
            try {
                File thumbFile = IO.thumbFile(file);
                if (Platform.isMac()) {
                    // A false result from the trash move becomes an IOException, which the
                    // Throwable handler below turns into a plain delete.
                    if (!FileManager.moveToTrash(file)) {
                        throw new IOException("Unable to recycle");
                    }
                    if (thumbFile.exists()) {
                        FileManager.moveToTrash(thumbFile);
                    }
                } else {
                    FileUtil fu = new FileUtil();
                    fu.recycle(file);
                    if (thumbFile.exists()) {
                        fu.recycle(thumbFile);
                    }
                }
            } catch (Throwable t) {
                // If recycling fails, do a plain delete
                if (isFolder()) {
                    // A folder that still lists children under the current filter raises
                    // PermissionException instead of being deleted.
                    List<AlbumObject> children = getChildren();
                    if (children.size() > 0) {
                        throw new PermissionException
                                (Msg.get("edit.folderNotEmptyError", getName()));
                    } else {
                        // Removes only known sidecar and system files, so a folder holding
                        // anything else survives.
                        deleteFolderSafely(file);
                    }
                } else {
                    file.delete();
                    IO.thumbFile(file).delete();
                }
            }
        }

        // The properties file is removed for links as well as for real files.
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        if (propFile.exists()) {
            propFile.delete();
        }

        File cachedThumbnailFile = getCachedThumbnailFile(file);
        if (cachedThumbnailFile.exists()) {
            cachedThumbnailFile.delete();
        }

        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        albumSynchronizer.delete(albumSynchronizer.translate(this));

        // Runs last, so the parent's ordering file is rewritten after the disk changes are done.
        deleteFromParent();
    }

    /**
     * Each listed file is deleted without checking the result; the final folder.delete succeeds
     * only if nothing else was left, and its boolean is what the method returns.
     */
    private boolean deleteFolderSafely(File folder) throws IOException {
        // These files are created by JAlbum, so we know that they can be deleted
        // 1. Comments file
        File f = new File(folder,COMMENTS_FILE_NAME);
        f.delete();
        // 2. Meta file
        f = new File(folder,META_FILE_NAME);
        f.delete();
        // 3. Album order file
        f = new File(folder,ALBUMFILES_FILE_NAME);
        f.delete();
        // 4. Various data in .jalbum folder
        File jalbumFolder = new File(folder,JALBUM_FOLDER_NAME);
        if (jalbumFolder.exists()) {
            deleteDirRecursively(jalbumFolder);
        }
        // 5. OS X file
        File dsStore = new File(folder,".DS_Store");
        dsStore.delete();
        // 6. Windows file
        File thumbsDb = new File(folder, "THUMBS.DB");
        thumbsDb.delete();
        // 7. If these objects were all that the folder contained, then delete it!
        return folder.delete();
    }

    /**
     * Depth-first: files and subfolders go first, so the dir.delete at the end sees an empty
     * folder when those deletes succeeded.
     */
    private static void deleteDirRecursively(File dir) {
        for (File f: dir.listFiles()) {
            if (f.isDirectory()) {
                deleteDirRecursively(f);
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    public AlbumObject createFolder(String suggestedName) throws IOException {
        File folderFile = new File(file, suggestedName);
        if (folderFile.exists()) {
            // Finds the first free name by appending a counter: if "New" is taken, "New1" is
            // tried, then "New2", and so on.
            int i = 1;
            while (true) {
                folderFile = new File(file, suggestedName + i);
                if (!folderFile.exists()) {
                    break;
                }
                i++;
            }
        }
        getChildren(); // Make sure the children list is loaded, before the new folder is on disk
        folderFile.mkdir();
        // Only the in-memory children list gets the new entry; setChildren is not called, so the
        // ordering file is not rewritten here.
        AlbumObject ao = factory.createInstance(folderFile, this);
        children.add(ao);
        return ao;
    }

    public String getName() {
        return file.getName();
    }

    public String getWebName() {
        return AlbumBean.jpegName(getName());
    }

    public boolean setName(String newName) {

        // newName must be non-null; the conflict check below uses the trimmed value.
        newName = newName.trim(); // Strip surrounding whitespace

        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);
        String oldName = file.getName();
        File renamedFile = new File(file.getParentFile(), newName);
        // For a file whose requested extension differs from the current one, the requested base
        // name is kept and the current extension is appended; folders keep the name exactly as
        // typed.
        if (!isFolder() && !IO.extensionOf(newName).equalsIgnoreCase(IO.extensionOf(file))) {
            // When changing base name, preserve the existing extension
            renamedFile = new File(renamedFile.getParentFile(),
                                   IO.baseName(renamedFile) + "." + IO.extensionOf(file));
        }

        // An empty name, or the name the file gets being used by a sibling, is refused before
        // anything on disk is touched.
        if (getParent() != null && getParent().containsName(renamedFile.getName()) ||
            newName.length() == 0) {
            // Because the parent's name map includes this entry, a rename to its own current name
            // also returns false.
            return false; // Don't rename to conflicting names
        }

        if (isLink()) {
            // This is a quite unique case, the link target name can be
            // obscured by the alias file name. We must be sure to keep
            // the link target file name and only rename the alias file
            // name.
            renamedFile = new LinkFile(((LinkFile) file).getLink().getParentFile(),
                    renamedFile.getName(), file.getAbsoluteFile());
        }

        // The sidecar moves below run only after the rename succeeds; a failed renameTo changes
        // nothing and returns false.
        if (file.renameTo(renamedFile)) {
            // Move comment in the comment file
            if (parent != null) {
                // Moves the comment from the old name's key to the new one in the comments map;
                // the root has no parent, so the engine's directory is repointed instead.
                setComment(getComment(), renamedFile, file);
            } else {
                factory.engine.setDirectory(renamedFile.getAbsolutePath());
            }

            // Move the customized properties file
            File propFile = AlbumObjectProperties.getPropertyFile(file);
            File renamedPropFile = AlbumObjectProperties.getPropertyFile(renamedFile);
            if (propFile.exists()) {
                propFile.renameTo(renamedPropFile);
            }

            // Move the cached thumbnail
            File thumbFile = getCachedThumbnailFile(file);
            File renamedThumbFile = getCachedThumbnailFile(renamedFile);
            if (thumbFile.exists()) {
                thumbFile.renameTo(renamedThumbFile);
            }

            // Adjust album ordering

            File fromTranslated = albumSynchronizer.translate(this);
            // file is reassigned between the two translate calls so the synchronizer gets both the
            // old and the new location; translating both after the reassignment would yield the
            // same path twice.
            file = renamedFile;
            File toTranslated = albumSynchronizer.translate(this);
            albumSynchronizer.moveTo(fromTranslated, toTranslated);

            // Ugly: Force setChildren(), so the order file is updated
            try {
                if (parent != null) {
                    // The parent's list holds this same object, whose file now carries the new
                    // name, so setChildren writes the new name into the ordering file.
                    parent.setChildren(parent.getChildren());
                }
            } catch (IOException ex) {
            }

            // Better: Invalidate the children list
            invalidate();

            // The event carries the requested newName, which differs from the actual file name
            // when the extension was kept.
            firePropertyChange("name", oldName, newName);

            return true;
        }
        return false;
    }

    public String getComment() {
        // A cached value wins, including an XMP-independent comment read earlier.
        if (this.comment != null) {
            return this.comment;
        }
        if (isFolder()) {
            try {
                // The folder description lives under "descript" in the meta properties; when it is
                // missing, "" is returned but the field stays null, so the file is read again next
                // time.
                Map props = getFolderProperties();
                this.comment = (String) props.get("descript");
                return this.comment != null ? this.comment : "";
            } catch (IOException ex) {
                return "";
            }
        } else {
            // When enabled and present, the XMP description wins; it is returned without being
            // cached in the comment field.
            if (factory.engine.isReadXmp()) {
                XmpManager mgr = getXmpManager();
                if (mgr != null) {
                    String comment = mgr.getDescription();
                    if (comment != null) {
                        return comment;
                    }
                }
            }

            getMetadata();
            // Otherwise the engine reads the comment from the parent folder (or the file's own
            // parent directory for the root) together with the loaded metadata, and the result is
            // cached.
            this.comment = factory.engine.readComment(file,
                parent != null ? parent.getFile() : file.getParentFile(), meta.metadata);
        }
        return this.comment;
    }

    public void setComment(String newComment) throws IOException {
        String oldComment = comment;
        // newComment must be non-null; it is compared with the cached field rather than
        // getComment, so an uncached comment is always written.
        if (newComment.equals(oldComment)) {
            return;
        }
        if (isFolder()) {
            Map props = getFolderProperties();
            props.put("descript", newComment);
            setFolderProperties(props);
            this.comment = newComment;
        } else {
            // Passing the same file as old and new removes and then re-adds the key in the same
            // comments map with a single write.
            setComment(newComment, file, file);
            this.comment = newComment;
        }

        // Write new comment to a XMP manager
        if (Config.getConfig().isWriteXmp()) {
            // getXmpManager returns null except for JPEG files, and a failed XMP save is only
            // printed, so the comment event below still fires.
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    xmpProps.setDescription(newComment);
                    xmpProps.save();
                } catch (Exception ex) { // XMPException or IOException
                    // TODO: Remove this statement
                    ex.printStackTrace(System.err);
                }
            }
        }

        firePropertyChange("comment", oldComment, newComment);
    }

    public String getTitle() {
        // Lookup order: XMP title, then the "title" property, then the IPTC field chosen by the
        // engine's title source; "" when none gives a value.
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                String title = xmpProps.getTitle();
                if (title != null) {
                    return title;
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        String title = (String) aop.get("title");

        // If there is no user set title, then try to get it from
        // metadata.
        if (title == null) {
            AlbumObjectMetadata aoMeta = getMetadata();
            Metadata md = aoMeta.getMetadata();
            if (md != null && md.containsDirectory(IptcDirectory.class)) {
                IptcDirectory iptc = md.getDirectory(IptcDirectory.class);
                // Title sources other than the two IPTC cases leave title null, so "" is returned.
                switch (factory.engine.getTitleSource()) {
                    case IPTCObjectName:
                        if (iptc.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
                            title = iptc.getString(IptcDirectory.TAG_OBJECT_NAME);
                        }
                        break;
                    case IPTCHeadline:
                        if (iptc.containsTag(IptcDirectory.TAG_HEADLINE)) {
                            title = iptc.getString(IptcDirectory.TAG_HEADLINE);
                        }
                        break;
                }
            }
        }

        return title != null ? title : "";
    }

    public boolean setTitle(String newTitle) {

        // Compares against the effective title, so setting a title equal to one already coming
        // from IPTC or XMP writes nothing and returns true.
        String oldTitle = getTitle();
        if (!newTitle.equals(oldTitle)) {

            // Write new title to a XMP manager
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setTitle(newTitle);
                        xmpProps.save();
                    } catch (Exception ex) { // XMPException or IOException
                        // TODO: Remove this statement
                        ex.printStackTrace(System.err);
                    }
                }
            }

            AlbumObjectProperties aop = getProperties();
            aop.put("title", newTitle);
            // The result reflects only the properties save; an XMP failure above is printed and
            // does not affect it.
            return aop.save();
        } else {
            return true;
        }
    }

    public int getRating() {
        // Same lookup order as getTitle, ending with 0 when neither XMP nor the properties hold a
        // rating.
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                Integer rating = xmpProps.getRating();
                if (rating != null) {
                    return rating.intValue();
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        // setRating stores the value through put, which autoboxes it to an Integer, so this cast
        // matches what is stored.
        Integer r = (Integer) aop.get("rating");
        if (r == null) {
            r = new Integer(0);
        }
        return r.intValue();
    }

    public void setRating(int rating) {
        // Compares with the effective rating, so a value equal to the XMP rating is not written to
        // either store; the save result is ignored.
        int oldRating = getRating();
        if (rating != oldRating) {

            // Write new rating to a XMP manager
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setRating(rating);
                        xmpProps.save();
                    } catch (Exception ex) { // XMPException or IOException
                        // TODO: Remove this statement
                        ex.printStackTrace(System.err);
                    }
                }
            }

            AlbumObjectProperties aop = getProperties();
            aop.put("rating", rating);
            aop.save();
        }
    }

    public Flag getFlag() {
        if (factory.engine.isReadXmp()) {
            XmpManager xmpProps = getXmpManager();
            if (xmpProps != null) {
                try {
                    Flag flag = xmpProps.getFlag();
                    // An XMP NoFlag counts as unset and falls through to the properties, and an
                    // XMPException is ignored the same way.
                    if (flag != Flag.NoFlag) {
                        return flag;
                    }
                } catch (XMPException ex) {
                }
            }
        }
        AlbumObjectProperties aop = getProperties();
        Flag flag = (Flag) aop.get("flag");
        return flag != null ? flag : Flag.NoFlag;
    }

    public void setFlag(Flag flag) {
        Flag oldFlag = getFlag();
        // Compared with the effective flag; when it changes, NoFlag removes the "flag" key instead
        // of storing it.
        if (flag != oldFlag) {

            // Write new flag to a XMP manager
            if (Config.getConfig().isWriteXmp()) {
                XmpManager xmpProps = getXmpManager();
                if (xmpProps != null) {
                    try {
                        xmpProps.setFlag(flag);
                        xmpProps.save();
                    } catch (Exception ex) { // XMPException or IOException
                        // TODO: Remove this statement
                        ex.printStackTrace(System.err);
                    }
                }
            }

            AlbumObjectProperties aop = getProperties();
            if (flag == Flag.NoFlag) {
                aop.remove("flag");
            } else {
                aop.put("flag", flag);
            }
            aop.save();
        }
    }

    /**
     * Copy metadata like comment, title and rating to XMP.
     */
    public boolean copyFileMetadataToXmp() throws XMPException, IOException {

        // Reading XMP is switched off so getComment takes the comment from the comments file or
        // metadata rather than from XMP itself; the finally block restores the setting even when
        // copying throws.
        boolean readXmp = factory.engine.isReadXmp();
        factory.engine.setReadXmp(false);
        try {
            XmpManager xmpProps = getXmpManager();
            // Counts the fields copied and saves only when at least one was set; for example an
            // empty comment, title "Sunset" and no rating give 1, so the file is saved and true is
            // returned.
            int modCount = 0;
            if (xmpProps != null) {
                // Copy comment
                if (getComment().length() > 0) {
                    xmpProps.setDescription(getComment());
                    modCount++;
                }

                // Copy title
                AlbumObjectProperties aop = getProperties();
                String title = (String) aop.get("title");
                if (title != null) {
                    xmpProps.setTitle(title);
                    modCount++;
                }

                // Copy rating
                Integer rating = (Integer) aop.get("rating");
                if (rating != null) {
                    xmpProps.setRating(rating);
                    modCount++;
                }

                // Any changes to save?
                if (modCount > 0) {
                    xmpProps.save();
                    return true;
                }
            }
            return false;
        } finally {
            factory.engine.setReadXmp(readXmp); // Restore setting
        }
    }

    public String getPathFromRoot() {

        // The root gives "", a child of the root its name, and deeper entries join the names with
        // '/', e.g. "Trips/Rome/a.jpg".
        if (parent == null) {
            return "";
        }
        if (parent.getParent() == null) {
            return getName();
        }
        return parent.getPathFromRoot() + '/' + this.getName();
    }

    /**
     * @return Returns the meta.
     */
    public AlbumObjectMetadata getMetadata() {
        // Created once and reused; any exception is rethrown as a RuntimeException, so callers
        // such as getTitle and loadImage see unchecked failures.
        if (meta == null) {
            try {
                meta = new AlbumObjectMetadata(file);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return meta;
    }

    public AlbumObjectProperties getProperties() {
        // A new properties object is made whenever the soft reference is empty, so a cleared
        // reference means the next call reads the stored properties again.
        AlbumObjectProperties aop = properties != null ? properties.get() : null;
        if (aop == null) {
            aop = new AlbumObjectProperties(this);
            properties = new SoftReference<AlbumObjectProperties>(aop);
        }
        return aop;
    }

    public XmpManager getXmpManager() {
        XmpManager xmpProps = xmpProperties != null ? xmpProperties.get() : null;
        // Built only for non-folders whose name ends in .jpg or .jpeg in any case; a failed
        // construction returns null and is not remembered, so the next call tries again.
        if (xmpProps == null && !isFolder() && isJPEGImage()) {
            try {
                xmpProps = new XmpManager(this);
                xmpProperties = new SoftReference<XmpManager>(xmpProps);
            } catch (Exception ex) {
                return null;
            }
        }

        return xmpProps;
    }

    private boolean isJPEGImage() {
        String name = getFile().getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    public boolean isDisplayableImage() {
        // True when the file exists and FileFilters reports no icon for it.
        return file.exists() && !FileFilters.hasIcon(file);
    }

    public boolean isLink() {
        return file instanceof LinkFile;
    }

    public boolean isFolder() {
        // Asked of the disk on each call, so a folder that was removed or a link whose target is
        // missing stops counting as a folder.
        return file.isDirectory();
    }

    public boolean isIncluded() {
        return this.included;
    }

    public void setIncluded(boolean included) {

        // Only the flag changes; the ordering file reflects it once setChildren is called for the
        // parent.
        boolean oldIncluded = this.included;
        this.included = included;
        firePropertyChange("included", new Boolean(oldIncluded), new Boolean(included));
    }

    public List<AlbumObject> getChildren() {

        // Built once per invalidation and returned as the live list, which moveTo and the add
        // methods change directly; for a non-folder the field stays null and null is returned.
        if (isFolder() && children == null) {
            children = new ArrayList<AlbumObject>();
            // After setName or moveTo reassigns file, fc's base dir no longer matches, so a new
            // one is made for the current path.
            if (!file.equals(fc.getBaseDir())) {
                fc = new FileCollection(factory.engine, file);
            }
            fc.setDoSort(true);
            File[] files = fc.listFiles(factory.getFilter(), factory.isIncludeExcluded(),
                                        factory.isIncludeMissing());

            for (File element : files) {
                AlbumObject ao = new AlbumObjectImpl(element, this, factory);
                // Children reported as excluded get included=false; no listeners exist on a new
                // object yet, so the event goes nowhere.
                if (fc.isExcluded(element)) {
                    ao.setIncluded(false);
                }
                children.add(ao);
            }
        }
        return children;
    }

    public AlbumObject getChild(String path) {
        // Splits on the first slash and recurses, so "a/b/c.jpg" looks up "a" here and then
        // "b/c.jpg" in that child; an empty segment such as in "a//b" finds nothing.
        int slashIndex = path.indexOf('/'); // This is ok, as long as object names do NOT contain slashes
        if (slashIndex >= 0) {
            AlbumObject child = getChild(path.substring(0, slashIndex));
            if (child != null) {
                return child.getChild(path.substring(slashIndex + 1));
            } else {
                return null;
            }
        } else {
            return getNameMap().get(path);
        }
    }

    public void setChildren(List<AlbumObject> children) throws IOException {

        // Keeps the caller's list itself, not a copy, and clears the name map so later lookups
        // reflect the new list.
        this.children = children;
        nameMap = null; // Invalidate folder's name map
        StringBuilder content = new StringBuilder();
        content.append("# This file is created by JAlbum. It sets custom file filtering and ordering for this image directory.\r\n"
            + "# Each row indicate a file and it's order. Files not listed here are added to the end of the album\r\n"
            + "# Rows beginning with \"-\" indicate excluded files.\r\n"
            + "# Rows containing a tab character indicate links, where the text before the tab is the logical file name\r\n"
            + "# and the path to the right is the target path.\r\n"
            + "# Note: This file allows absolute paths to files and directories in other locations and thereby\r\n"
            + "# allows you to compile albums consisting of files from several different locations.\r\n");
        content.append("\r\n");
        // Each row is an optional '-', the file name, and for a link a tab plus the file's
        // absolute path, ended by CRLF; every element must be an AlbumObjectImpl because of the
        // cast.
        Iterator it = children.iterator();
        while (it.hasNext()) {
            AlbumObjectImpl ao = (AlbumObjectImpl) it.next();
            if (!ao.isIncluded()) {
                content.append('-');
            }
            content.append(ao.file.getName());
            // if link
            if (ao.file instanceof LinkFile) {
                content.append('\t');
                content.append(ao.file.getAbsolutePath());
            }
            content.append("\r\n");
        }
        File orderingFile = new File(file, ALBUMFILES_FILE_NAME);

        // UTF-8 is used when the engine asks for it; otherwise the engine's encoding is used
        // unless it cannot represent the text, in which case UTF-8 is used anyway.
        String textEncoding = factory.engine.isWriteUTF8() ? "UTF-8" : factory.engine.getTextEncoding();
        String s = content.toString();
        // Check if encoding is possible. If not - use UTF-8.
        if (!textEncoding.equals("UTF-8") && !StringCodec.isEncodable(s, textEncoding)) {
            textEncoding = "UTF-8";
        }
        IO.writeTextFile(s, orderingFile, textEncoding);

        // TODO: Create a separate event for children
        firePropertyChange("children", null, children);
    }

    /**
    * Check if this (folder) object contains an object with the particular name.
    * The search is only performed among the direct children of this object.
    *
    * @param name The name searched for.
    * @return True if this (folder) object contains an object with the given name.
    */
    public boolean containsName(String name) {
        // Looks only at direct children through the name map, which lists the folder on first use.
        return getNameMap().containsKey(name);
    }

    public void moveTo(AlbumObject newParent) throws IOException {
        // -1 means append at the end of the new parent's list.
        moveTo(newParent, -1);
    }

    public boolean repairLink(File newTarget) throws IOException {
        // Only a link whose current target is missing can be repaired, and only to a target that
        // exists; the link keeps its location and name, and the parent (which must be set)
        // rewrites its ordering file with the new target path.
        if (isLink() && !file.exists() && newTarget.exists()) {
            file = new LinkFile(((LinkFile) file).getLink().getParentFile(), file.getName(), newTarget);
            invalidate();
            parent.setChildren(parent.getChildren());
            return true;
        } else {
            return false;
        }
    }

    public void moveTo(AlbumObject newParent, int position) throws IOException {

        // Both checks run before anything changes on disk, so a clash leaves the entry where it
        // was.
        if (!newParent.isFolder()) {
            throw new IllegalArgumentException("Argument must be a folder");
        }

        if (newParent.containsName(getName())) {
            throw new IOException(Msg.get("edit.objectAlreadyExists", getName()));
        }

        AlbumSynchronizer albumSynchronizer = new AlbumSynchronizer(factory.engine);

        // Translated before file changes; the matching call after the reassignment gives the
        // destination.
        File fromTranslated = albumSynchronizer.translate(this);

        File newFile;
        // A link is not moved on disk: a new LinkFile under the new parent points at the same
        // target, while a real file is renamed and a false renameTo throws.
        if (isLink()) {
            newFile = new LinkFile(newParent.getFile(), getName(), file.getAbsoluteFile());
        } else {
            newFile = new File(newParent.getFile(), getName());
            if (!file.renameTo(newFile)) {
                throw new IOException(Msg.get("edit.moveError", file, newFile));
            }
            // Move thumbnail as well
            IO.thumbFile(file).renameTo(IO.thumbFile(newFile));
        }

        // Move comment in the comment file
        if (parent != null) {
            // With different old and new folders, the key is removed from the old folder's
            // comments map and written into the new folder's map.
            setComment(getComment(), newFile, file);
        }

        // Move the customized properties file
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        File renamedPropFile = AlbumObjectProperties.getPropertyFile(newFile);
        if (propFile.exists()) {
            // If moved to a folder with no filters yet
            renamedPropFile.getParentFile().mkdir();
            propFile.renameTo(renamedPropFile);
        }

        // Move the cached thumbnail
        File thumbFile = getCachedThumbnailFile(file);
        File renamedThumbFile = getCachedThumbnailFile(newFile);
        if (thumbFile.exists()) {
            // If moved to a folder previously not having a cache yet
            renamedThumbFile.getParentFile().mkdirs();
            thumbFile.renameTo(renamedThumbFile);
        }

        // Update parent as well and invalidate
        invalidate();

        // Update children of the old parent
        deleteFromParent();

        // Update children of the new parent
        file = newFile;
        // Reassigned only after deleteFromParent above, which still needed the old parent to drop
        // this entry from its list.
        parent = newParent;

        File toTranslated = albumSynchronizer.translate(this);

        albumSynchronizer.moveTo(fromTranslated, toTranslated);

        // The new parent's live list is changed in place; a given position must lie between 0 and
        // its size, and setChildren then writes its ordering file.
        List l = newParent.getChildren();
        if (position != -1) {
            l.add(position, this);
        } else {
            l.add(this);
        }
        newParent.setChildren(l);
    }

    public void add(List<File> files) throws IOException {
        try {
            // Make sure the children list is loaded
            getChildren();
            for (File f : files) {
                // A clash throws partway through the loop, but the finally block still writes the
                // links added so far; with [a.jpg, b.jpg] where b.jpg exists, the a.jpg link stays
                // recorded.
                if (this.containsName(f.getName())) {
                    throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
                }
                AlbumObject ao = factory.createInstance(new LinkFile(this.file, f.getName(), f), this);
                this.children.add(ao);
            }

        } finally {
            setChildren(this.children);
        }
    }

    public void add(Set<AlbumObject> objects) throws IOException {
        // Passing the current size makes the objects go to the end.
        add(getChildren().size(), objects);
    }

    public void add(int index, Set<AlbumObject> objects) throws IOException {
        try {
            // Each object is reparented first; their old parents' lists and ordering files are not
            // touched here.
            for (AlbumObject ao : objects) {
                ((AlbumObjectImpl) ao).parent = this;
            }
            // Make sure the children list is loaded
            getChildren();
            // Objects that sit before the index are removed while counting down the index, so the
            // insertion point keeps its meaning: with [A,B,C,D], {B} and index 3, B is removed,
            // the index becomes 2, and the result is [A,C,B,D].
            if (index < this.children.size()) {
                int indexAfterRemoval = index;
                Iterator<AlbumObject> it = this.children.iterator();
                for (int i = 0; i < index && it.hasNext(); i++) {
                    AlbumObject ao = it.next();
                    if (objects.contains(ao)) {
                        if (nameMap != null) {
                            nameMap.remove(ao.getName());
                        }
                        it.remove();
                        indexAfterRemoval--;
                    }
                }
                // Removes remaining copies at or after the index by name-based equality; the
                // inserted order follows the set's iteration order.
                this.children.removeAll(objects);
                this.children.addAll(indexAfterRemoval, objects);
            } else {
                // An index at or past the end moves the objects to the end after removing them
                // from their old places.
                this.children.removeAll(objects);
                this.children.addAll(objects);
            }

        } finally {
            setChildren(this.children);
        }
    }

    public String getOrdering() {
        return fc.getOrdering();
    }

    public void setOrdering(String ordering) throws IOException {
        // These setters only pass the value on; a loaded children list keeps its old order until
        // invalidate is called.
        fc.setOrdering(ordering);
    }

    public String getFolderOrdering() {
        return fc.getFolderOrdering();
    }

    public void setFolderOrdering(String folderOrdering) throws IOException {
        fc.setFolderOrdering(folderOrdering);
    }

    public boolean isFoldersFirst() {
        return fc.isFoldersFirst();
    }

    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        fc.setFoldersFirst(foldersFirst);
    }

    public boolean isReverseOrdering() {
        return fc.isReverseOrdering();
    }

    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        fc.setReverseOrdering(reverseOrdering);
    }

    public boolean isReverseFolderOrdering() {
        return fc.isReverseFolderOrdering();
    }

    public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        fc.setReverseFolderOrdering(reverseFolderOrdering);
    }

    public void invalidate() {
        // The next getChildren or getNameMap lists the folder again; the representing object and
        // the thumbnail cache are left as they are.
        children = null;
        nameMap = null;
    }

    /**
     * @param bi <code>BufferedImage</code>
     * @param dDim <code>Dimension</code> for the bounding area of the image
     * @return <code>BufferedImage</code> cropped image based on image aspect ratio
     */
    private static BufferedImage cropToShape(BufferedImage bi, Dimension dDim) {

        // Wider images are cropped around the centre, while taller ones keep one sixth of the
        // excess above the crop, favouring the top; 300x100 into square bounds keeps x 100 to 199,
        // and 100x200 keeps rows 16 to 115.
        Dimension sDim = new Dimension(bi.getWidth(), bi.getHeight());
        double sAspekt = (double) sDim.width / (double) sDim.height;
        double dAspekt = (double) dDim.width / (double) dDim.height;
        if (sAspekt > dAspekt) { // Image is wider than bounding shape
            int newWidth = (int) (dAspekt * sDim.height);
            return bi.getSubimage((sDim.width - newWidth) / 2, 0, newWidth, sDim.height);
        } else if (sAspekt < dAspekt) { // Image is higher than bounding shape
            int newHeight = (int) (sDim.width / dAspekt);
            return bi.getSubimage(0, (sDim.height - newHeight) / 6, sDim.width, newHeight);
        } else {
            return bi;
        }
    }

    /**
     * Get a representing icon for this object. An icon can only be generated if the object
     * is a displayable image or a folder containing displayable images.
     * In the case of a displayable image, the stored thumbnail will first
     * be used, if any, otherwise it will be generated.
     * In the case of a folder, the icon of an image or folder in this folder,
     * or its descendants, will be returned.
     *
     * @param bounds the bounding area of the image
     * @return the icon image.
     */
    public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException {
        // Asks for an uncropped icon.
        return getRepresentingIcon(bounds, false, enlarge);
    }

    /**
     * Get a representing icon for this object. An icon can only be generated if the object
     * is a displayable image or a folder containing displayable images.
     * In the case of a displayable image, the stored thumbnail will first
     * be used, if any, otherwise it will be generated.
     * In the case of a folder, the icon of an image or folder in this folder,
     * or its descendants, will be returned.
     *
     * @param bounds the bounding area of the image
     * @return the icon image.
     */
    public ImageIcon getRepresentingIcon(Dimension bounds, boolean cropToBounds, boolean enlarge) throws IOException {

        // Checked for every kind of entry, but only the thumbnail, EXIF and ImageIO branches below
        // store into it, so folder and placeholder icons are rebuilt on each call.
        ImageIcon rep = thumbnailCache.getIcon(bounds, cropToBounds);
        if (rep != null) {
            return rep;
        }

        if (!isDisplayableImage()) {
            ImageIcon repIcon = null;
            if (getRepresentingAlbumObject() != null) {
                    // The representative is asked for an uncropped icon of the same bounds,
                    // whatever cropToBounds was.
                    repIcon = representingAlbumObject.getRepresentingIcon(bounds, enlarge);

                    // The overlay is added only when a folder borrows a file's icon; it is
                    // centred, so a 160x120 icon with a 32x32 overlay puts it at (64, 44).
                    if (isFolder() && !representingAlbumObject.isFolder() && repIcon != null) {
                        // Overlay a faint folder image on the representing icon
                        Image ri = repIcon.getImage();
                        ri = factory.engine.createBufferedImage(ri);
                        Graphics2D g = (Graphics2D) ri.getGraphics();
                        Image fi = faintFolderImage.getImage();
                        g.drawImage(fi, (ri.getWidth(null) - fi.getWidth(null)) / 2,
                            (ri.getHeight(null) - fi.getHeight(null)) / 2, null);
                        g.dispose();
                        repIcon = new ImageIcon(ri);
                    }
                    return repIcon;
            } else {
                // Placeholders: a missing file gets the broken-link image, a folder with no
                // representative the folder image, and other files the icon that FileFilters gives
                // for them.
                if (!file.exists()) {
                    repIcon = brokenLinkImage;
                } else if (isFolder()) {
                    repIcon = folderImage;
                } else {
                    repIcon = new ImageIcon(FileFilters.getIconFor(file, factory.engine).toURL());
                }
                return repIcon;
            }
        } else {
            // Try the cached thumbnail first
            try {
                // First choice is the JPEG cached in the hidden thumbs folder; any exception in
                // this step moves on to the next one.
                File thumbnailFile = getCachedThumbnailFile(file);
                if (thumbnailFile.exists()) {
                    // Regenerate the cached thumbnail if it is older than the image
                    if (thumbnailFile.lastModified() < file.lastModified()) {
                        // Rewrites the cached file before it is loaded below, so the fresh version
                        // is the one shown.
                        updateRepresentingIcon();
                    }
                    BufferedImage bi = FileFilters.loadImage(thumbnailFile);

                    if (cropToBounds) {
                        bi = cropToShape(bi, bounds);
                    }

                    ImageIcon ii = new ImageIcon(bi);
                    // Scaling happens before the orientation of the source file is applied.
                    ii = RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge),file);
                    thumbnailCache.update(ii,bounds,cropToBounds);
                    return ii;
                }
            } catch (Exception ex) {
            }
            // Try to extract an EXIF thumbnail
            try {
                getMetadata(); // Load metadata right away if not already loaded
                // Second choice is the EXIF thumbnail bytes held in the loaded metadata.
                if (meta.metadata != null && meta.metadata.containsDirectory(ExifThumbnailDirectory.class)) {
                    Directory dir = meta.metadata.getDirectory(ExifThumbnailDirectory.class);
                    byte[] rawImage = ((ExifThumbnailDirectory) dir).getThumbnailData();

                    ImageIcon ii = new ImageIcon(rawImage);

                    if (cropToBounds) {
                        // An icon decoded from bytes may not be a BufferedImage, so it is drawn
                        // into one before cropping.
                        BufferedImage bi = ensureBuffered(ii);
                        bi = cropToShape(bi, bounds);
                        ii = new ImageIcon(bi);
                    }

                    ii = RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge),file);
                    thumbnailCache.update(ii,bounds,cropToBounds);
                    return ii;
                }
            } catch (Exception ex) { // No exif thumbnail
            }

            // Try to extract a thumbnail with an image reader
            try {
                // Third choice is a thumbnail embedded in the file, read by the first ImageIO
                // reader registered for its extension; the stream is closed in finally even when
                // reading fails.
                Iterator it = ImageIO.getImageReadersBySuffix(IO.extensionOf(file));
                if (it.hasNext()) {
                    ImageReader ir = (ImageReader) it.next();
                    ImageInputStream iis = null;
                    try {
                        iis = ImageIO.createImageInputStream(file);
                        ir.setInput(iis);
                        int minIndex = ir.getMinIndex();
                        if (ir.hasThumbnails(minIndex)) {
                            BufferedImage bi = ir.readThumbnail(minIndex, minIndex);
                            if (bi != null) {
                                if (cropToBounds) {
                                    bi = cropToShape(bi, bounds);
                                }
                                ImageIcon ii = RotationSupport.adjustOrientation
                                        (scaleToFit(new ImageIcon(bi), bounds, enlarge), file);
                                thumbnailCache.update(ii,bounds,cropToBounds);
                                return ii;
                            }
                        }
                    } finally {
                        if (iis != null) {
                            iis.close();
                        }
                    }
                }
            } catch (Exception ex) { // No embedded thumbnail or no reader
            }

            // Render a thumbnail from the image

            try {
                // Last choice decodes the image subsampled toward THUMBNAIL_DIMENSION; this path
                // saves to the disk cache but does not fill the in-memory cache.
                int scale = FileFilters.calculateSubsamplingByScale(file, THUMBNAIL_DIMENSION);
                BufferedImage bi = FileFilters.loadImage(file, scale);
                BufferedImage uncropped = bi; // The thumbnail cached on disk is never cropped

                if (cropToBounds) {
                    bi = cropToShape(bi, bounds);
                }

                ImageIcon ii = new ImageIcon(bi);

                try { // Try to cache the rendered thumbnail
                    // The uncropped image is cached with changed=false, so no imageUpdated event
                    // fires, and a failure here does not stop the icon from being returned.
                    setRepresentingIcon(uncropped,false);
                } catch (Exception e) { }

                try {
                    return RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge), file);
                } catch (Exception e) { // Unable to adjust orientation, return unrotated icon
                    // If orientation cannot be applied, the scaled but unrotated icon is returned.
                    return scaleToFit(ii, bounds, enlarge);
                }
            } catch (Exception ex) {
            }
        }
        // Reached when every branch for a displayable image fails.
        return null;
    }

    /**
     * Get the file with the actual image that's behind the representing AlbumObject.
     * It's the scaled down (rotated) image of getRepresentingIcon() corresponding file.
     *
     * @return the file with the representing image.
     */
    public File getRepresentingIconFile() {
        // Follows the representative chain down; a folder without a representative gives null, and
        // a file without one gives its own file.
        if (getRepresentingAlbumObject() != null) {
            return representingAlbumObject.getRepresentingIconFile();
        } else if (isFolder()) {
            return null;
        } else {
            return file;
        }
    }

    /* (non-Javadoc)
     * @see se.dradedex.jalbum.AlbumObject#setRepresentingAlbumObject(se.dradedex.jalbum.AlbumObject)
     */
    public void setRepresentingAlbumObject(AlbumObject rep) {
        try {
            // Read before the properties change so the event carries the previous value.
            AlbumObject oldRep = getRepresentingAlbumObject();
            Map props = getFolderProperties();
            if (rep == null) {
                props.remove("folderIcon");
                representingAlbumObject = null;
            } else {
                // Stored relative to this folder, computed from both root-relative paths, which
                // doGetRepresentingAlbumObject later resolves through getChild; an IOException is
                // printed and no event fires.
                String path = IO.relativePath(rep.getPathFromRoot(), getPathFromRoot());
                props.put("folderIcon", path);
                representingAlbumObject = rep;
            }
            setFolderProperties(props);
            firePropertyChange("representingAlbumObject", oldRep, representingAlbumObject);
        } catch (IOException ex) {
            // TODO: Remove this statement
            ex.printStackTrace(System.err);
        }
    }

    public String getThumbnailPath() {

        // Uses the forced fallback, so a path is found even for a folder with no chosen icon.
        AlbumObject rep = getRepresentingAlbumObject(this, true);
        if (rep != null) {
            String pathFromRoot = rep.getPathFromRoot();
            String path = "";
            String name;
            // Splits the root-relative path at its last slash: "Trips/Rome/a.jpg" gives path
            // "Trips/Rome" and name "a.jpg", while a root-level "a.jpg" keeps an empty path.
            int slashIndex = pathFromRoot.lastIndexOf('/');
            if (slashIndex == -1) {
                name = pathFromRoot;
            } else {
                path = pathFromRoot.substring(0, slashIndex);
                name = pathFromRoot.substring(slashIndex + 1);
            }
            path = IO.combinePaths(path, factory.engine.getThumbnailDirectory());
            // Thumbnails are named after the JPEG name of the image, with the user's prefix
            path = IO.combinePaths(path, factory.engine.getThumbnailPrefix() + AlbumBean.jpegName(name));
            return path;
        } else {
            return null;
        }
    }

    public static ImageIcon scaleToFit(ImageIcon ii, Dimension boundingBox, boolean enlarge) {
        int width = ii.getIconWidth();
        int height = ii.getIconHeight();
        // Without enlarge, an image that already fits is returned as the same instance.
        if (!enlarge && width <= boundingBox.width && height <= boundingBox.height) {
            return ii; // no need for resize
        }
        double widthScale = (double) width / boundingBox.width;
        double heightScale = (double) height / boundingBox.height;
        // Dividing by the larger ratio makes both sides fit: 400x300 into 160x160 gives ratios 2.5
        // and 1.875 and a result of 160x120, and with enlarge 80x60 gives 0.5 and 0.375, also
        // 160x120; the casts truncate.
        double maxScale = Math.max(widthScale, heightScale);
        int newWidth = (int) (width / maxScale);
        int newHeight = (int) (height / maxScale);
        BufferedImage scaled = ensureBuffered(ii.getImage(), width, height);
        scaled = GraphicsUtilities.getFasterScaledInstance
                (scaled, newWidth, newHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
        return new ImageIcon(scaled);
    }

    private static BufferedImage ensureBuffered(ImageIcon ii) {
        return ensureBuffered(ii.getImage(), ii.getIconWidth(), ii.getIconHeight());
    }

    /**
     * A BufferedImage is returned as is; anything else is drawn onto a new opaque RGB image, which
     * drops transparency.
     */
    private static BufferedImage ensureBuffered(Image img, int iw, int ih) {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    public String toString() {
        return getName();
    }

    /**
     * Compares names only, so entries with the same name in different folders are equal; list
     * removal, set membership and the visited set in the representing lookup all rely on this.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AlbumObject)) {
            return false;
        } else {
            AlbumObjectImpl otherAO = (AlbumObjectImpl) o;
            return this.getName().equals(otherAO.getName());
        }
    }

    /**
     * Name-based to stay consistent with equals.
     */
    public int hashCode() {
        return this.getName().hashCode();
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        // A null listener is ignored, and the support object is created only once a real listener
        // arrives.
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Does nothing until a listener has been added; this object is passed as the event source.
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
    }

    // TODO: Get rid of this method, move functionality to
    // AlbumObject, but make it package "private"
    static void setComment(String comment, File file, File oldFile) {
        // The old key is removed from the comments map in oldFile's folder; if both files live in
        // the same folder, the new key is set (or removed for an empty comment) and that map is
        // written once, otherwise the old map is written and the new folder's map is read or
        // started empty and updated; IOExceptions are printed and swallowed.
        boolean done = false;
        try {
            File oldMapFile = new File(getAlbumParentFile(oldFile), COMMENTS_FILE_NAME);
            File newMapFile = new File(getAlbumParentFile(file), COMMENTS_FILE_NAME);
            if (oldMapFile.exists()) {
                Map map = IO.readMapFile(oldMapFile);
                if (oldFile != null) {
                    map.remove(oldFile.getName());
                }
                // The same folder, as in a rename or a plain comment edit, needs only this single
                // write.
                if (newMapFile.equals(oldMapFile)) {
                    if (comment.length() > 0) {
                        map.put(file.getName(), comment);
                    } else {
                        map.remove(file.getName());
                    }
                    done = true;
                }
                IO.writeMapFile(map, oldMapFile);
                if (done) {
                    return;
                }
            }
            Map map = new HashMap();
            if (newMapFile.exists()) {
                map = IO.readMapFile(newMapFile);
            }
            if (comment.length() > 0) {
                map.put(file.getName(), comment);
            } else {
                map.remove(file.getName());
            }
            IO.writeMapFile(map, newMapFile);
        } catch (IOException ex) {
            // TODO: Remove this statement
            ex.printStackTrace(System.err);
        }
    }

    private Map getFolderProperties() throws IOException {
        // Folder properties are read through AlbumBean for this folder itself.
        return AlbumBean.getFolderProperties(file);
    }

    private void setFolderProperties(Map properties) throws IOException {
        // Written as the meta file inside this folder, which is where getFolderProperties reads it
        // from.
        IO.writeMapFile(properties, new File(file, META_FILE_NAME));
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy, so callers cannot reorder the shared static array that getTransferData indexes.
        return flavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor element : flavors) {
            if (flavor.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

        if (flavor.equals(flavors[0])) {
            return this;
        } else if (flavor.equals(flavors[1])) {
            return new File[]{file};
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public void setRepresentingIcon(BufferedImage thumbnail, boolean changed) throws IOException {
        // Nothing is written unless the factory caches thumbnails, but the imageUpdated event
        // below still fires when changed is true.
        if (factory.isCacheThumbnails()) {
            try {
                // Swapping the two quarter-turn values turns the saved image the opposite way of
                // the file's orientation; getRepresentingIcon applies the file's orientation again
                // when it loads the cached file, and other values pass through unchanged.
                int existingOrientation = RotationSupport.getOrientation(file);
                if (existingOrientation == 6) {
                    existingOrientation = 8;
                } else if  (existingOrientation == 8) {
                    existingOrientation = 6;
                }
                thumbnail = RotationSupport.adjustOrientation(thumbnail,existingOrientation);
            } catch (IOException ex) { // No EXIF orientation
            }
            AlbumImage ai = new AlbumImage(thumbnail,factory.engine);
            // Scaled to fit 160x160 and saved as JPEG in the thumbs folder, whose parent folders
            // are created first.
            ai = ai.scaleToFit(THUMBNAIL_DIMENSION);
            File thumbnailFile = getCachedThumbnailFile(file);
            thumbnailFile.getParentFile().mkdirs();
            ai.saveJPEG(thumbnailFile);
            // The in-memory icon is dropped so the next request loads the new file.
            thumbnailCache.clear();
        }
        if (changed) {
            firePropertyChange("imageUpdated", null, null);
        }
    }

    public void updateRepresentingIcon() throws IOException {
        // Decodes subsampled toward the thumbnail size, applying orientation only to images wider
        // than tall, like loadImage.
        int scale = FileFilters.calculateSubsamplingByScale(file, THUMBNAIL_DIMENSION);
        BufferedImage im = FileFilters.loadImage(file, scale);
        if (im.getWidth() > im.getHeight()) {
            im = RotationSupport.adjustOrientation(im, file);
        }

        FilterRenderer filterRenderer = new FilterRenderer();
        AlbumObjectProperties props = this.getProperties();
        FilterList fl = (FilterList) props.get("filterList");
        // When the properties hold a filter list, prescale filters run, the image is scaled to fit
        // 600x600, then postscale filters run before caching.
        if (fl != null) {
            filterRenderer.setFilterList(fl);
            im = filterRenderer.applyPrescaleFilters(im);
            im = factory.engine.scaleToFit(im, new Dimension(600, 600), "ScaleFast");
            im = filterRenderer.applyPostscaleFilters(im);
        }
        setRepresentingIcon(im, true);
    }

    static File getThumbnailsFolder(File f) {
        // The thumbs folder sits inside the hidden folder next to the entry, which for a link is
        // next to the link rather than its target.
        return new File(getJAlbumFolder(f), THUMBNAILS_FOLDER);
    }

    static private File getCachedThumbnailFile(File f) {
        return new File(getThumbnailsFolder(f), AlbumBean.jpegName(f.getName()));
    }

    static File getAlbumParentFile(File f) {
        // For a LinkFile the parent of getLink() is used, otherwise the file's own parent.
        return f instanceof LinkFile ? ((LinkFile) f).getLink().getParentFile() : f.getParentFile();
    }

    static File getJAlbumFolder(File f) {
        return new File(getAlbumParentFile(f), JALBUM_FOLDER_NAME);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Restores the transient collaborators: the factory from the context, an fc for the stored
        // file whatever its kind, and an empty thumbnail cache; parent, properties, XMP and vars
        // stay null.
        System.out.println("Read object called");
        ois.defaultReadObject();
        factory = JAlbumContext.getInstance().getAlbumObjectfactory();
        fc = new FileCollection(factory.engine,file);
        thumbnailCache = new ThumbnailCache();
    }

    public Scope getVars() {
        // The root has no parent, so it gets no scope here and returns null unless setVars was
        // called.
        if (vars == null && getParent() != null) {
            // vars is assigned before registerVariables runs, so a getVars call made during
            // registration sees this scope rather than building another.
            vars = new Scope(factory.engine.globalVariables);
            factory.engine.fileVariables.put(this.file, vars);
            try {
                // Registration targets the output directory joined with the parent's root-relative
                // path; an IOException is rethrown unchecked.
                factory.engine.registerVariables(this,
                    new File(factory.engine.getInterpretedOutputDirectory(),
                        getParent().getPathFromRoot()),true);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return vars;
    }

    public void setVars(Scope vars) {
        // Replaces the scope without adding it to the engine's file variable map, unlike the lazy
        // build in getVars.
        this.vars = vars;
    }

}
