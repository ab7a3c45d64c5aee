package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

import se.dradedex.util.FileFilters;

/**
 * Creates the album objects of one engine's album. By default the children of a folder include
 * the items albumfiles.txt excludes and the links whose target is missing; subclasses override
 * the is... methods to change that.
 */
public class AlbumObjectFactory {

    public AlbumBean engine;

    // Accepts sub-folders and the files the album can show; skips hidden files, the album's own
    // files and the output folder when it sits inside the image folder
    private final FileFilter filter = new FileFilter() {
        public boolean accept(File f) {
            if (f.getName().startsWith(".") || f.toPath().normalize().equals(engine.getInterpretedOutputDirectory().toPath())) {
                return false;
            }
            return f.isDirectory() || FileFilters.isFileSupported(f) || FileFilters.hasIcon(f);
        }
    };

    public AlbumObjectFactory(AlbumBean engine) {
        this.engine = engine;
    }

    public AlbumObject createInstance(File file) {
        return createInstance(file, null);
    }

    public AlbumObject createInstance(File file, AlbumObject parent) {
        return new AlbumObjectImpl(file, parent, this);
    }

    public FileFilter getFilter() {
        return filter;
    }

    public boolean isIncludeExcluded() {
        return true;
    }

    public boolean isIncludeMissing() {
        return true;
    }

    public boolean isCacheThumbnails() {
        return true;
    }
}
