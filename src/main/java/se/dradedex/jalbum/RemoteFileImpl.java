package se.dradedex.jalbum;

import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.util.Date;

import se.dradedex.util.IO;

/**
 * A file of a published album, with its path relative to the album folder. Equality and order
 * go by that path only.
 */
public class RemoteFileImpl implements RemoteFile {
    private final String fullPath;
    private final long size;
    private final long lastModified;

    public RemoteFileImpl(String fullPath, long size, long lastModified) {
        this.fullPath = fullPath;
        this.size = size;
        this.lastModified = lastModified;
    }

    public RemoteFileImpl(String fullPath) {
        this(fullPath, 0, 0);
    }

    /**
     * Describes a local file of the album folder root.
     */
    public RemoteFileImpl(File file, File root) {
        this(IO.relativePath(file, root), file.length(), file.lastModified());
    }

    public String getName() {
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    public String getFullPath() {
        return fullPath;
    }

    public long size() {
        return size;
    }

    public Date getModificationDate() {
        return new Date(lastModified);
    }

    public boolean isDirectory() {
        return false;
    }

    public int compareTo(RemoteFile o) {
        return fullPath.compareTo(o.getFullPath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteFile && fullPath.equals(((RemoteFile) o).getFullPath());
    }

    @Override
    public int hashCode() {
        return fullPath.hashCode();
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
